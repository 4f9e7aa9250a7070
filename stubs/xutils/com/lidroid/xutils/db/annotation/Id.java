// Stands in for xUtils 2 (com.lidroid.xutils) in this app: primary key field (int/long keys auto-increment).
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
	String column() default "";
}
