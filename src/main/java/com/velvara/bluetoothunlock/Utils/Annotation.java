/*
 * Declares InsertView, a field annotation carrying one int and kept at runtime so reflection can
 * read it.
 */
package com.velvara.bluetoothunlock.Utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class Annotation {
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface InsertView {
		int value();
	}
}
