/*
 * Defines a support-library Fragment subclass that adds no members.
 */
package com.velvara.bluetoothunlock;

import android.support.v4.app.Fragment;

public class KeyFragment extends Fragment {

}
