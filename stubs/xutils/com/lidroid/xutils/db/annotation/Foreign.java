// Stands in for xUtils 2 (com.lidroid.xutils) in this app: field stored as the related row's column value.
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Foreign {
	String column();

	String foreign();
}
