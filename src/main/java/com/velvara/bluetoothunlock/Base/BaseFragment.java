/*
 * Empty subclass of the support-library Fragment, adding no behaviour of its own.
 */
package com.velvara.bluetoothunlock.Base;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
