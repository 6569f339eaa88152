/*
 * Shows the emoticon picker as a grid. onCreate inflates the layout, initialises EmoticonNames
 * with this context, fills an EmoticonAdapter with the static id array from EmoticonResources,
 * attaches the adapter to the grid, and sends item taps to EmoticonItemClickListener.
 */
package com.weldarix.osa.prm.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import com.weldarix.osa.prm.controller.message.EmoticonAdapter;
import com.weldarix.osa.prm.core.log.Logger;

public class EmoticonDialog extends Activity
{
	private GridView emoticonGrid;
	private EmoticonAdapter adapter;
	private int[] emoticons;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emotion_dialog);
		emoticonGrid = (GridView) this.findViewById(R.id.chat_emotion);
		adapter = new EmoticonAdapter(this);
		// The field refers to the shared static array itself, so the adapter and EmoticonResources
		// use the same array object.
		emoticons = EmoticonResources.emoticonIds;
		Logger.logInfo("EmoticonDialog.findview(), _emotionList.hashcode=" + emoticons.hashCode());
		// This runs before the adapter gets its data and is attached, so names are initialised
		// before the grid can ask the adapter for items.
		EmoticonNames.init(this);
		adapter.setEmoticons(emoticons); // 设置表情数据
		emoticonGrid.setAdapter(adapter);
		emoticonGrid.setOnItemClickListener(new EmoticonItemClickListener(this));
	}
}
