package com.weldarix.osa.prm.controller.message;

import android.widget.ImageView;

/**
 * 头像Holder， 提升性能
 * 
 */
final class AvatarHolder {

	// 头像图标
	ImageView avatarImage;

	/**
	 * The adapter argument is not used.
	 */
	AvatarHolder(EmoticonAdapter adapter) {

	}
}
