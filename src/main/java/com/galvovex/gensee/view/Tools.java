/*
 * Reports whether external storage is mounted by comparing the current external storage state with
 * MEDIA_MOUNTED.
 */
package com.galvovex.gensee.view;

import android.os.Environment;

 public class Tools {
	  public static boolean hasSdcard() {
	    String status = Environment.getExternalStorageState();
	    if (status.equals(Environment.MEDIA_MOUNTED)) {
	      return true;
	    } else {
	      return false;
	    }
	  }
}
