/*
 * Process-wide singleton that decodes the default icon drawable once and then returns the same
 * Bitmap. The Bitmap is stored in a map keyed by its resource id.
 */
package com.weldarix.osa.prm.controller;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weldarix.osa.prm.activities.R;

import java.util.HashMap;

public final class IconCache{
	private static IconCache instance;
	private static Object lock = new Object();
	private HashMap iconCache = new HashMap(10);

	public static IconCache getInstance(){
		// Creation uses a double check: the lock is taken only while no instance exists, and the
		// inner check stops a waiting caller from creating a second one.
		if (instance == null){
			synchronized (lock){
				if (instance == null)
					instance = new IconCache();
			}
		}
		return instance;
	}

	public final Bitmap getDefaultIcon(Resources resources){
		Bitmap bitmap = null;
		if (iconCache.containsKey(R.drawable.default_icon))
			bitmap = (Bitmap)this.iconCache.get(R.drawable.default_icon);
		else{
			bitmap = BitmapFactory.decodeResource(resources, R.drawable.default_icon);
			iconCache.put(R.drawable.default_icon, bitmap);
		}
		return bitmap;
	}
}
