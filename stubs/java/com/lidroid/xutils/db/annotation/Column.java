// Stand-in for the xUtils 2.x @Column annotation: column is the SQLite column name DbUtils uses for the field.
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	/**
	 * No defaultValue element here, unlike xUtils.
	 */
	String column();
}
