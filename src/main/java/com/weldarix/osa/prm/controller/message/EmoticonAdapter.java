package com.weldarix.osa.prm.controller.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.weldarix.osa.prm.activities.R;

/**
 * Grid adapter over emoticon drawable ids; setEmoticons must be called before use, since it sets
 * both the array and the inflater.
 */
public final class EmoticonAdapter extends BaseAdapter {
	private Context context;
	private int emoticons[];
	private LayoutInflater inflater;

	public EmoticonAdapter(Context context) {
		this.context = context;
	}

	public final void setEmoticons(int drawableIdArray[]) {
		emoticons = drawableIdArray;
		inflater = (LayoutInflater) context
				.getSystemService("layout_inflater");
	}

	@Override
	public final int getCount() {
		return emoticons.length;
	}

	@Override
	public final Object getItem(int position) {
		return emoticons[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View contentView = convertView;
		// Reuses the recycled row when given, but attaches a new holder on every call.
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.emoticon_item,
					null);
		}
		EmoticonHolder emoticonHolder = new EmoticonHolder(this);
		emoticonHolder.emoticonImage = (ImageView) contentView
				.findViewById(R.id.itemImage);
		contentView.setTag(emoticonHolder);

		emoticonHolder.emoticonImage.setImageDrawable(context.getResources()
				.getDrawable(emoticons[position]));
		return contentView;
	}
}
