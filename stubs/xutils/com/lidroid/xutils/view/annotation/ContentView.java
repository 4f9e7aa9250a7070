// Stands in for xUtils 2 (com.lidroid.xutils) in this app: layout set by ViewUtils.inject(Activity).
package com.lidroid.xutils.view.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContentView {
	int value();
}
