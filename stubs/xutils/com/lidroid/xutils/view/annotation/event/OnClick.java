// Stands in for xUtils 2 (com.lidroid.xutils) in this app: method(View) bound as click listener.
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnClick {
	int[] value();
}
