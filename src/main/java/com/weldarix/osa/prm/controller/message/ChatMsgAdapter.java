/*
 * Binds a chat session's message items to list rows of four layouts: sent text, received text,
 * sent voice and received voice. getView picks a builder by item class. Each builder inflates a
 * row once and keeps its child views in a holder stored as the row's tag. On every bind it sets
 * the item as the tag of the clickable views and attaches new listener objects built with this
 * adapter. Voice playback goes through the shared MediaWrap instance, and playingButton remembers
 * which waveform control last started, so a tap can stop it or switch to another.
 * createItemContextMenu records the touched item for getSelectedItem.
 */
package com.weldarix.osa.prm.controller.message;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldarix.osa.prm.activities.ChatActivity;
import com.weldarix.osa.prm.activities.EmoticonNames;
import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.activities.controls.ButtonWaveView;
import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.controller.contact.ContactInfo;
import com.weldarix.osa.prm.core.log.FileManager;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.MessageStatus;
import com.weldarix.osa.prm.utils.MediaWrap;
import com.weldarix.osa.prm.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消息聊天中显示控制类.
 * 
 */
public final class ChatMsgAdapter extends BaseAdapter {
	// 消息列表
	private List messages = null;
	/**
	 * Must be a ChatActivity for onMessageClick, which casts it; it is also used for inflating,
	 * resources and toasts.
	 */
	Context context;
	private LayoutInflater inflater;
	// 当前正在显示的会话
	private SessionBase session;

	/**
	 * The list view keeps one recycle pool per view type, so getItemViewType may return only the
	 * four constants below, each in the range 0 to 3.
	 */
	private final int typeCount = 4;
	private final int typeSentText = 0;
	private final int typeReceivedText = 1;
	private final int typeSentVoice = 2;
	private final int typeReceivedVoice = 3;

	private int sentStateNone = 0;
	private int readStateNone = 0;

	private int receivedStateDefault = 1;
	private int receivedStateSecond = 2;
	private int unreadNone = 0;

	private int sendingStateDefault = 1;
	private int voiceStateNone = 0;

	// 对话项View
	View rootView;
	
	// 正在播放语音的按钮
	private ButtonWaveView playingButton;
	
	/**
	 * @param context
	 *            当前视图所在的上下文Context
	 * @param messages
	 *            消息列表
	 */
	public ChatMsgAdapter(Context context, List messages, SessionBase session) {
		// The list is kept by reference, so changes made to it appear after refreshMessages.
		// EmoticonNames is initialised here, before any row build calls addSmileySpans on its
		// instance.
		this.context = context;
		this.messages = messages;
		this.session = session;
		// 初始化表情
		EmoticonNames.init(context);
		inflater = LayoutInflater.from(context);
	}

	/**
	 * The photo is looked up with the session's getCuid() value as the contact key; with no
	 * contact or no photo the default icon is used, and a recycled bitmap only logs, leaving
	 * whatever image the recycled row already showed.
	 */
	private void setPortraitImage(ImageView imageView) {
		ContactInfo contactInfo = PrmService.getInstance().getBuddyManager()
				.findById(this.session.getCuid());
		if ((null != contactInfo) && (null != contactInfo.getPhoto())) {
			if (contactInfo.getPhoto().isRecycled()) {
				Logger
						.logInfo("ChatMsgAdapter.setPortraitImg(), contactInfo != null， bitmap is recycled!");
			} else {
				imageView.setImageBitmap(contactInfo.getPhoto());
			}
		} else {
			imageView.setImageDrawable(context.getResources().getDrawable(
					R.drawable.default_icon));
		}
	}

	/**
	 * NotSend shows the sending icon, SendCompleted and SendSms show sent, and Received shows
	 * delivered. Every other value, null included, falls through to the read icon.
	 */
	private static void setStatusIcon(ImageView imageView, MessageStatus sendState) {
		if (sendState == MessageStatus.NotSend) {
			imageView.setImageResource(R.drawable.sending);
		} else if (sendState == MessageStatus.SendCompleted
				|| sendState == MessageStatus.SendSms) {
			imageView.setImageResource(R.drawable.sent);
		} else if (sendState == MessageStatus.Received) {
			imageView.setImageResource(R.drawable.delivered);
		} else {
			imageView.setImageResource(R.drawable.read);
		}
	}

	// 设置时间
	private static void setTimeText(TextView timeView, MsgItemBase item) {
		// Only items marked by markTimeShown show a time; others collapse with GONE so a reused row
		// does not keep a stale time line.
		if (item.isTimeShown()) {
			timeView.setVisibility(View.VISIBLE);
			timeView.setText(item.getTimeText());
		} else {
			timeView.setVisibility(View.GONE);
		}
	}

	/**
	 * 通知聊天界面消息被点击, 由消息项的点击监听器调用
	 */
	final void onMessageClick() {
		// The cast assumes the adapter was built with a ChatActivity context; any other Context
		// fails the cast here.
		if (context != null) {
			ChatActivity activity = (ChatActivity) context;
			if (activity != null) {
				activity.showTextInput();
			}
		}
	}

	/**
	 * 按消息类型创建消息项的上下文菜单, 并记录当前选中的消息
	 */
	final void createItemContextMenu(ContextMenu menu, MsgItemBase item) {
		// Menu ids are reused across item types. Id 0 means copy for text but ear playback for
		// voice, id 1 is delete for all, and id 2 exists only for sent text, so the selection
		// handler must check getSelectedItem to interpret an id.
		menu.setHeaderTitle("消息选项");
		// A null item gives a menu with only the header and keeps the previous selection.
		if (item != null) {
			if (item instanceof SentTextMsgItem) {
				menu.add(0, 0, 0, "复制");
				menu.add(0, 1, 0, "删除");
				menu.add(0, 2, 0, "转短信");
			} else if (item instanceof ReceivedTextMsgItem) {
				menu.add(0, 0, 0, "复制");
				menu.add(0, 1, 0, "删除");
			} else if (item instanceof VoiceMsgItem || item instanceof SentVoiceItem) {
				menu.add(0, 0, 0, "耳边播放");
				menu.add(0, 1, 0, "删除");
			}
			selectedItem = item;
		}
	}

	public final View getRootView() {
		return rootView;
	}

	/**
	 * 母视图点击事件
	 */
	public final void onParentVoiceClick(View parentView) {
		if (null != parentView) {
			View btnVoiceplay = null;

			// Received voice rows use a RelativeLayout container and sent voice rows a
			// LinearLayout, so the container's class decides which waveform id to look up. Any
			// other view finds nothing and the tap is dropped, and the position passed on is
			// always 0.
			if (parentView instanceof RelativeLayout) {
				// 收到的语音
				btnVoiceplay = parentView.findViewById(R.id.btnVoicePlay);
			} else if (parentView instanceof LinearLayout) {
				// 发出的语音
				btnVoiceplay = parentView.findViewById(R.id.btnSentVoicePlay);
			}

			if (null != btnVoiceplay) {
				onVoiceButtonClick(btnVoiceplay, 0);
			}
		} else {
			Logger.logError("ChatMsgAdapter.parentViewVoiceClick: parentView == null");
		}
	}

	/**
	 * 播放语音
	 * 
	 * @param v
	 *            语音按钮相对应的播放波形图控件
	 * @param position
	 *            位置
	 */
	public final void onVoiceButtonClick(View v, int position) {
		// The view must be a ButtonWaveView whose tag was set to its item by
		// getViewByReceivedVoice or getViewBySendVoice; only tags that are VoiceItemBase get
		// played.
		final ButtonWaveView btnCurrentPlay = (ButtonWaveView) v;
		Object obj = btnCurrentPlay.getTag();
		
		// 播放语音
		if (null == obj) {
			Logger.logError("ChatMsgAdapter.btnPlayVoice: obj == null");
			return;
		}
		
		// Playback is refused with a toast when external storage is not mounted.
		if (!FileManager.isExternalStorageMounted()) {
			Toast.makeText(context, context.getString(R.string.no_sdcard),
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (obj instanceof VoiceItemBase) {
			// 停止正在播放的语音
			if (MediaWrap.getInstance().isPlaying()) {
				// If something is playing but no button was recorded, the tap is ignored and
				// nothing is stopped.
				if (null == playingButton) {
					return;
				}
				
				// 点击自己，进行停止
				if (playingButton == btnCurrentPlay) {
					// playingButton still points at this button after the stop; MediaWrap then
					// reports not playing, so the next tap on it goes straight to play.
					MediaWrap.getInstance().stop();
					btnCurrentPlay.stopPlayback();
					return;
				}
				
				// A different button was tapped. For example, with A playing and B tapped, the
				// shared player stops and A's wave resets. B then plays below and becomes
				// playingButton if play succeeds.
				MediaWrap.getInstance().stop();
				
				// 停止之前正在播放的按钮
				playingButton.stopPlayback();
			}
			
			boolean bResult = ((VoiceItemBase) obj).play(this.session,
					position, this.context, btnCurrentPlay);
			// A failed play leaves playingButton unchanged, still naming the previous button.
			if (bResult) {
				// 语音播放成功，记录下来
				playingButton = btnCurrentPlay;
			}
		}
	}

	/**
	 * @return 当前正在选中的消息 Item
	 */
	public final MsgItemBase getSelectedItem() {
		return this.selectedItem;
	}

	public final void refreshMessages() {
		// notifyDataSetChanged must run on the main thread; the log records which thread called.
		Logger.logInfo("ChatMsgAdapter.updateMsgAdapter(). curThreadName="
				+ Thread.currentThread().getName());
		notifyDataSetChanged();
	}

	public final ArrayList getMessageList() {
		// The cast requires the list given to the constructor to be an ArrayList, or null.
		return (ArrayList) messages;
	}

	/**
	 * 记录当前选中的该消息
	 */
	MsgItemBase selectedItem;

	public final int getCount() {
		// A null list gives an empty adapter; getItem and getItemId likewise fall back to null and
		// 0.
		return messages != null ? messages.size() : 0;
	}

	public final Object getItem(int position) {
		return messages != null ? messages.get(position) : null;
	}

	public final long getItemId(int position) {
		// Row ids are each item's database key.
		return messages != null ? ((MsgItemBase) messages.get(position)).getDbKeyId() : 0;
	}

	public final int getViewTypeCount() {
		return typeCount;
	}

	@Override
	public final int getItemViewType(int position) {
		// The checks run in this order, so an item matching more than one class gets the first
		// type. An unmatched item or a null list falls back to typeSentText after logging.
		if (messages != null) {
			if (messages.get(position) instanceof SentTextMsgItem) {
				return typeSentText;
			} else if (messages.get(position) instanceof ReceivedTextMsgItem) {
				return typeReceivedText;
			} else if (messages.get(position) instanceof SentVoiceItem) {
				return typeSentVoice;
			} else if (messages.get(position) instanceof VoiceMsgItem) {
				return typeReceivedVoice;
			} else {
				Logger.logError("ChatMsgAdapter.getItemViewType(): 没有匹配到消息类型");
			}
		}

		return typeSentText;
	}

	public final View getView(int position, View contentView, ViewGroup parent) {
		// The dispatch order differs from getItemViewType: VoiceMsgItem is tested before the
		// SentVoiceItem fallback, and any item matching none of the first three is cast to
		// SentVoiceItem. The recycled contentView comes from the pool for getItemViewType's type,
		// so the two methods must agree for each item.
		MsgItemBase item = (MsgItemBase) this.messages.get(position);

		if (item instanceof ReceivedTextMsgItem) {
			contentView = getViewByReceivedText((ReceivedTextMsgItem) item,
					contentView);
		} else if (item instanceof SentTextMsgItem) {
			contentView = getViewBySentText((SentTextMsgItem) item, contentView);
		} else if (item instanceof VoiceMsgItem) {
			contentView = getViewByReceivedVoice((VoiceMsgItem) item,
					contentView);
		} else {
			contentView = getViewBySendVoice((SentVoiceItem) item, contentView);
		}

		return contentView;
	}

	/**
	 * 获取收到的文字消息视图
	 * 
	 * @param item
	 *            消息
	 * @param contentView
	 *            输入控件
	 * @return 收到的文字消息视图
	 */
	private View getViewByReceivedText(ReceivedTextMsgItem item,
			View contentView) {
		// A null item returns the incoming view unchanged, which may be null.
		if (null == item) {
			return contentView;
		}

		ReceivedTextHolder holder;
		// A new row is inflated without a parent and its child lookups run only once; later binds
		// take the holder back from the tag.
		if (contentView == null) {
			holder = new ReceivedTextHolder(this);
			contentView = inflater.inflate(
					R.layout.chat_item, null);
			holder.image = (ImageView) contentView
					.findViewById(R.id.left_avatar);
		    // The left avatar is made visible only when the row is first inflated.
		    holder.image.setVisibility(View.VISIBLE);
			holder.bubble = contentView.findViewById(R.id.chat_content);
			holder.timeView = (TextView) contentView.findViewById(R.id.times);
			holder.nameView = (TextView) contentView
					.findViewById(R.id.info);

			contentView.setTag(holder);
		} else {
			holder = (ReceivedTextHolder) contentView.getTag();
		}

		// The tag and listeners are reset on every bind because a recycled row may have shown
		// another message.
		holder.bubble.setTag(item);
		holder.bubble.setOnCreateContextMenuListener(new MessageContextMenuListener(this));
		holder.bubble.setOnClickListener(new ReceivedTextClickListener(this));

		// 设置头像
		setPortraitImage(holder.image);

		// 设置消息时间
		setTimeText(holder.timeView, item);

		TextView contentTv = holder.nameView;
		String content = item.getMsgContent();

		// Emoticon codes in the text are replaced by image spans before display.
		contentTv.setText(EmoticonNames.getInstance().addSmileySpans(content));

		return contentView;
	}

	/**
	 * 获取文字消息视图
	 * 
	 * @param item
	 *            消息
	 * @param contentView
	 *            输入控件
	 * @return 文字消息视图
	 */
	private View getViewBySentText(SentTextMsgItem item, View contentView) {
		if (null == item) {
			return contentView;
		}

		SentTextHolder textHolder;
		if (contentView == null) {
			textHolder = new SentTextHolder(this);
			contentView = inflater.inflate(
					R.layout.sent_text_item, null);
			textHolder.sendStateIcon = (ImageView) contentView
					.findViewById(R.id.img);
			textHolder.textLayout = (LinearLayout) contentView
					.findViewById(R.id.chat_content);
			textHolder.timeView = (TextView) contentView
					.findViewById(R.id.times);
			textHolder.nameView = (TextView) contentView
					.findViewById(R.id.info);

			contentView.setTag(textHolder);
		} else {
			textHolder = (SentTextHolder) contentView.getTag();
		}

		// As in the received text row, the bubble's tag and listeners are rebound each time
		// because the row may be recycled.
		textHolder.textLayout.setTag(item);
		textHolder.textLayout.setOnCreateContextMenuListener(new MessageContextMenuListener(this));
		textHolder.textLayout.setOnClickListener(new SentTextClickListener(this));

		// 设置消息时间
		setTimeText(textHolder.timeView, item);

		TextView contentTv = textHolder.nameView;
		String content = item.getMsgContent();

		contentTv.setText(EmoticonNames.getInstance().addSmileySpans(content));

		// 设置发送状态的图片显示
		setStatusIcon(textHolder.sendStateIcon, item.getSendState());
		return contentView;
	}

	/**
	 * 获取收到的语音消息视图
	 * 
	 * @param item
	 *            消息
	 * @param contentView
	 *            输入控件
	 * @return 收到的语音消息视图
	 */
	private View getViewByReceivedVoice(VoiceMsgItem item, View contentView) {
		if (null == item) {
			Logger.logError("ChatMsgAdapter.getViewByReceivedVoice(): item==null");
			return contentView;
		}

		ReceivedVoiceHolder voiceHolder = new ReceivedVoiceHolder(this);
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.received_voice_item,
					null);
			voiceHolder.container = (RelativeLayout) contentView
					.findViewById(R.id.chat_list_received_voice_rl);

			voiceHolder.avatar = (ImageView) contentView
					.findViewById(R.id.left_avatar);

			voiceHolder.unreadFlag = (ImageView) contentView
					.findViewById(R.id.chat_unread_flag);

			voiceHolder.timeView = (TextView) contentView
					.findViewById(R.id.times);
			voiceHolder.waveView = (ButtonWaveView) contentView
					.findViewById(R.id.btnVoicePlay);
			voiceHolder.durationText = (TextView) contentView
					.findViewById(R.id.voice_dur);

			contentView.setTag(voiceHolder);
		} else {
			voiceHolder = (ReceivedVoiceHolder) contentView.getTag();
		}

		// The container carries the item as its tag; onParentVoiceClick finds the waveform inside
		// such a RelativeLayout container.
		voiceHolder.container.setTag(item);
		
		// 设置头像图标
		setPortraitImage(voiceHolder.avatar);

		voiceHolder.container.setOnClickListener(new VoicePlayClickListener(this));
		voiceHolder.container.setOnCreateContextMenuListener(new VoiceContextMenuListener(this));

		// 消息时间
		setTimeText(voiceHolder.timeView, item);

		// The duration label is built from getDuration().
		String time = Utility.formatOneDecimalQuoted(item.getDuration());
		voiceHolder.durationText.setText(time);
		
		// The checks run in priority order. Playing gives state 1, isReceivedOrLater gives -1, and
		// isUnReceived gives 0 with the unread flag. Otherwise unread items get 2 with the flag
		// and read items get 3. If none applies, only a log is written, and the flag and wave
		// state keep whatever the recycled row last showed.
		if (item.isPlaying()) {
			Logger.logInfo("ChatMsgAdapter.getViewByReceivedVoice(). item.isPlayVoice() == true");

			// 播放中
			voiceHolder.waveView.setState(1);
			voiceHolder.unreadFlag.setVisibility(View.GONE);
		} else if (item.isReceivedOrLater()) {
			// 停止
			voiceHolder.waveView.setState(-1);
			voiceHolder.unreadFlag.setVisibility(View.GONE);
		} else if (item.isUnReceived()) {
			voiceHolder.unreadFlag.setVisibility(View.VISIBLE);

			// 未读
			voiceHolder.waveView.setState(0);
		} else {
			// 再分
			boolean bUnPlay = !item.isRead();

			if (bUnPlay) {
				// Because isUnReceived() was already false in the branch above, this recheck
				// never changes bUnPlay.
				bUnPlay = item.isUnReceived() ? false : true;
			}

			if (bUnPlay) {
				voiceHolder.unreadFlag.setVisibility(View.VISIBLE);
				// 未播放
				voiceHolder.waveView.setState(2);
			} else if (item.isRead()) {
				voiceHolder.unreadFlag.setVisibility(View.GONE);
				// 已播放
				voiceHolder.waveView.setState(3);
			} else {
				Logger.logInfo("ChatMsgAdapter.getViewByReceivedVoice, 未知语音消息状态");
			}
		}
		
		
		
		// 语音波形图数据
		byte[] waveData = item.getWaveData();

		// 设置语音参数
		if (item.isPlaying()) {
			voiceHolder.waveView.showTime(item.getStartPlayTime());
		} else {
			voiceHolder.waveView.showTime((Date)null);
		}
		
		// The duration is passed as a float alongside the raw wave bytes.
		voiceHolder.waveView.setAudio(waveData, (float)item.getDuration());
		// onVoiceButtonClick reads this tag to find the item to play.
		voiceHolder.waveView.setTag(item);
		voiceHolder.waveView.setWaveClickListener(new VoiceWaveClickListener(this));
			return contentView;
	}

	private View getViewBySendVoice(SentVoiceItem item, View contentView) {
		if (null == item) {
			Logger.logError("ChatMsgAdapter.getViewBySendVoice(): item==null");
			return contentView;
		}

		SentVoiceHolder voiceHolder;
		if (contentView == null) {
			voiceHolder = new SentVoiceHolder(this);
			contentView = inflater.inflate(R.layout.sent_voice_item,
					null);
			voiceHolder.contentLayout = (LinearLayout)contentView
					.findViewById(R.id.chat_sent_voice_content);
			voiceHolder.statusImage = (ImageView) contentView
					.findViewById(R.id.chat_voice_status_img);
			voiceHolder.timeView = (TextView) contentView
					.findViewById(R.id.chat_sent_voice_times);
			voiceHolder.playButton = (ButtonWaveView) contentView
					.findViewById(R.id.btnSentVoicePlay);
			voiceHolder.durationText = (TextView) contentView
					.findViewById(R.id.tv_sent_voice_dur);
			contentView.setTag(voiceHolder);
		} else {
			voiceHolder = (SentVoiceHolder) contentView.getTag();
		}

		// 时间显示
		setTimeText(voiceHolder.timeView, item);

		// 设置发送状态的图片显示
		setStatusIcon(voiceHolder.statusImage, item.getSendState());

		// 设置时长
		String time = Utility.formatOneDecimalQuoted(item.getDuration());
		voiceHolder.durationText.setText(time);

		byte[] waveData = item.getWaveData();
		// Sent voice rows use only two wave states, 1 while playing and -1 otherwise, and have no
		// unread flag.
		if (item.isPlaying()) {
			// 播放状态
			voiceHolder.playButton.showTime(item.getStartPlayTime());
			voiceHolder.playButton.setState(1);
		} else {
			voiceHolder.playButton.showTime((Date)null);
			voiceHolder.playButton.setState(-1);
		}
		voiceHolder.playButton.setAudio(waveData, (float)item.getDuration());
		voiceHolder.playButton.setTag(item);
		// Both the waveform and its LinearLayout container carry the item; onParentVoiceClick
		// looks up btnSentVoicePlay inside such a container.
		voiceHolder.contentLayout.setTag(item);
		voiceHolder.contentLayout.setOnClickListener(new SentVoicePlayClickListener(this));
		voiceHolder.contentLayout.setOnCreateContextMenuListener(new SentVoiceContextMenuListener(this));
		voiceHolder.playButton.setWaveClickListener(new VoiceWaveClickListener(this));
			
		return contentView;
	}
}
