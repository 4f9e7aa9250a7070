// Stands in for xUtils 2 (com.lidroid.xutils) in this app: image display handed on to Universal Image Loader.
package com.lidroid.xutils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Shows images through Universal Image Loader's shared instance, which the first BitmapUtils
 * constructed sets up with the library's default configuration; caching in memory and on disk is
 * always on.
 */
public class BitmapUtils {
	public BitmapUtils(Context context) {
		if (!ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
	}

	/** Shows the image at uri in an ImageView container (other views are left alone). */
	public <T extends View> void display(T container, String uri, BitmapDisplayConfig config) {
		if (!(container instanceof ImageView))
			return;
		DisplayImageOptions.Builder b = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
		ImageSize size = null;
		if (config != null) {
			b.bitmapConfig(config.getBitmapConfig()).showImageOnLoading(config.getLoadingDrawable())
					.showImageOnFail(config.getLoadFailedDrawable()).showImageForEmptyUri(config.getLoadFailedDrawable());
			if (config.getBitmapMaxSize() != null)
				size = new ImageSize(config.getBitmapMaxSize().getWidth(), config.getBitmapMaxSize().getHeight());
		}
		ImageLoader.getInstance().displayImage(uri, new ImageViewAware((ImageView) container), b.build(), size, null, null);
	}
}
