/*
 * Declares an empty class with no fields or methods.
 */
package com.velvara.bluetoothunlock.data;

public class DeviceManagerNew {
}
