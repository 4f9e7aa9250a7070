// Stands in for xUtils 2 (com.lidroid.xutils) in this app: method(AdapterView,View,int,long) bound as item click listener.
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnItemClick {
	int[] value();
}
