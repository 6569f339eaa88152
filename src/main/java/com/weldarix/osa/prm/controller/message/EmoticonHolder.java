/*
 * Caches one row's emoticon ImageView so the lookup happens once per row.
 */
package com.weldarix.osa.prm.controller.message;

import android.widget.ImageView;

/**
 * 表情Holder， 提升性能
 * 
 */
final class EmoticonHolder {

	// 表情图标
	ImageView emoticonImage;

	EmoticonHolder(EmoticonAdapter adapter) {

	}
}
