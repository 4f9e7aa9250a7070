// Stands in for xUtils 2 (com.lidroid.xutils) in this app: NOT NULL column.
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NotNull {
}
