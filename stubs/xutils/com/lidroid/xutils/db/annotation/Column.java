// Stands in for xUtils 2 (com.lidroid.xutils) in this app: column name of a field.
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	String column() default "";
}
