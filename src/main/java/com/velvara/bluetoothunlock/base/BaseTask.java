/*
 * Empty abstract base with no members, for task classes to extend.
 */
package com.velvara.bluetoothunlock.base;

public abstract class BaseTask {
}
