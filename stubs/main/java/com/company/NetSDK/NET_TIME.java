package com.company.NetSDK;

import java.io.Serializable;

/** Stand-in for the vendor SDK's time struct (NetSDK stand-in, see INetSDK). */
public class NET_TIME implements Serializable {
    public long dwYear;
    public long dwMonth;
    public long dwDay;
    public long dwHour;
    public long dwMinute;
    public long dwSecond;
}
