/*
 * Binds a list of SessionBase conversations to session_item rows. Each row shows the contact
 * avatar, display name, formatted last-message time, a pending-count badge and a preview of the
 * last message. getView reuses rows through a ViewHolder kept in the row tag and reads every field
 * from sessions.get(position) on each bind. For text the preview shows the content, and for voice
 * it shows the duration over a voice background. When the last message was outgoing,
 * setSessionStatusIcon picks the send-state icon.
 */
package com.weldarix.osa.prm.controller.message;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.controller.IconCache;
import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.controller.contact.ContactInfo;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.MessageStatus;
import com.weldarix.osa.prm.core.model.MessageType;
import com.weldarix.osa.prm.utils.StringUtils;
import com.weldarix.osa.prm.utils.TimeUtils;
import com.weldarix.osa.prm.utils.Utility;

import java.util.ArrayList;

/**
 * 会话列表控制显示类.
 * 
 */
public final class SessionsAdapter extends BaseAdapter {

	// Tag
	private String TAG = "SessionsAdapter.";

	/**
	 * The list is stored by reference and read on every getView, so changes appear once the
	 * adapter is notified.
	 */
	private ArrayList sessions;

	// 上下文Context
	private Context context;

	private LayoutInflater inflater;

	public SessionsAdapter(Context context,
			ArrayList sessionList) {

		this.sessions = sessionList;
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		if (null != this.sessions) {
			return this.sessions.size();
		}

		return 0;
	}

	@Override
	public Object getItem(int position) {
		return (null == this.sessions) ? null : this.sessions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows have no stable ids.
		return 0;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		// 使用ViewHolder支持列表的滑动
		ViewHolder viewHolder;
		View view;

		// Child views are found once when a row is inflated and cached in the holder tag; recycled
		// rows take them back from there.
		if (contentView == null) {
			viewHolder = new ViewHolder(this);
			view = inflater.inflate(R.layout.session_item, null);
			viewHolder.avatar = (ImageView) view.findViewById(R.id.chat_user_icon);
			viewHolder.nameView = (TextView) view.findViewById(R.id.name);
			viewHolder.timeView = (TextView) view.findViewById(R.id.time);
			viewHolder.sendStateIcon = (ImageView) view.findViewById(R.id.status);
			viewHolder.contentView = (TextView) view.findViewById(R.id.content);
			viewHolder.unreadCountView = (TextView) view.findViewById(R.id.number);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) contentView.getTag();
			view = contentView;
		}

		// 设置头像
		setPortraitImage(viewHolder.avatar, position);
		viewHolder.nameView
				.setText(((SessionBase) sessions.get(position)).getDisplayName());
		String time = TimeUtils.formatTime(((SessionBase) sessions
				.get(position)).getLastMsgDate());
		viewHolder.timeView.setText(time);

		int unreadCount = ((SessionBase) sessions.get(position))
				.getPendingCount();

		// A zero or negative pending count hides the badge; a count of 3, for example, shows "3".
		if (unreadCount <= 0) {
			viewHolder.unreadCountView.setVisibility(View.GONE);
		} else {
			viewHolder.unreadCountView.setVisibility(View.VISIBLE);
			viewHolder.unreadCountView.setText(String.valueOf(unreadCount));
		}

		// Only Text and Voice last messages update the icon and preview; for any other type those
		// views keep what the recycled row last showed.
		if (((SessionBase) sessions.get(position)).getLastMsgType() == MessageType.Text) {
			// 文字消息
			if (!StringUtils.isEmpty(((SessionBase) sessions.get(position))
					.getLastMsgContent())) {
				if (((SessionBase) sessions.get(position)).isLastMsgSendType()) {
					// 最后一条消息的类型是发送
					setSessionStatusIcon(viewHolder.sendStateIcon, position);
				} else {
					// 最后一条消息的类型是接收
					viewHolder.sendStateIcon
							.setBackgroundResource(R.drawable.chat_list_status);
				}
				viewHolder.contentView
						.setText(((SessionBase) sessions.get(position)).getLastMsgContent());
				// Clearing the background and setting left gravity removes the voice styling a
				// recycled row may carry.
				viewHolder.contentView.setBackgroundResource(0);
				viewHolder.contentView.setGravity(Gravity.LEFT);
			} else {
				// An empty text message shows the incoming-style icon whatever its direction and
				// blanks the preview.
				viewHolder.sendStateIcon
						.setBackgroundResource(R.drawable.chat_list_status);
				viewHolder.contentView.setText("");
				viewHolder.contentView.setBackgroundResource(0);
			}
		} else if (((SessionBase) sessions.get(position)).getLastMsgType() == MessageType.Voice) {
			// 语音消息
			if (((SessionBase) sessions.get(position)).isLastMsgSendType()) {
				// 最后一条消息的类型是发送
				setSessionStatusIcon(viewHolder.sendStateIcon, position);
			} else {
				// 最后一条消息的类型是接收
				viewHolder.sendStateIcon
						.setBackgroundResource(R.drawable.chat_list_status);
			}
			// The background is cleared and then set to the voice drawable. The duration is cast
			// to int before formatting, so a duration of 3.7 is shown from 3.
			viewHolder.contentView.setBackgroundResource(0);
			viewHolder.contentView.setBackgroundResource(R.drawable.chat_list_voice);
			viewHolder.contentView.setText(Utility.toQuotedInt((int)((SessionBase) sessions.get(position)).getLastVoiceDuration()));
			viewHolder.contentView.setGravity(Gravity.RIGHT);
		}

		return view;
	}

	/**
	 * This uses background resources, unlike the image resources in ChatMsgAdapter. Any status
	 * other than NotSend, SendCompleted, SendSms or Received, null included, shows the read icon.
	 */
	private void setSessionStatusIcon(ImageView voiceStatus, int position) {
		// As in ChatMsgAdapter.setStatusIcon, SendSms is shown as sent.
		if (((SessionBase) sessions.get(position)).getLastMsgStatus() == MessageStatus.NotSend) {
			// 发送中
			voiceStatus.setBackgroundResource(R.drawable.chat_list_sending);
		} else if (((SessionBase) sessions.get(position)).getLastMsgStatus() == MessageStatus.SendCompleted
				|| ((SessionBase) sessions.get(position)).getLastMsgStatus() == MessageStatus.SendSms) {
			// 发送成功
			voiceStatus.setBackgroundResource(R.drawable.chat_list_sent);
		} else if (((SessionBase) sessions.get(position)).getLastMsgStatus() == MessageStatus.Received) {
			// 送达
			voiceStatus.setBackgroundResource(R.drawable.chat_list_delivered);
		} else {
			// 已读
			voiceStatus.setBackgroundResource(R.drawable.chat_list_read);
		}
	}

	// 显示头像
	private void setPortraitImage(ImageView imageView, int position) {
		// An invalid cuid skips the contact lookup and shows the cached default icon. A contact
		// whose bitmap has been recycled only logs, leaving the row's previous image.
		short cuid = ((SessionBase) sessions.get(position)).getCuid();
		if (!Utility.isValidCuid(cuid)) {
			imageView.setImageBitmap(IconCache.getInstance().getDefaultIcon(
					context.getResources()));
		} else {
			ContactInfo contactInfo = PrmService.getInstance().getBuddyManager()
					.findById(cuid);
			if ((null != contactInfo) && (null != contactInfo.getPhoto())) {
				if (contactInfo.getPhoto().isRecycled()) {
					Logger
							.logInfo("SessionsAdapter.setPortraitImg(), contactInfo != null, bitmap isRecycled！");
				} else {
					imageView.setImageBitmap(contactInfo.getPhoto());
				}
			} else {
				// 设置为默认头像
				imageView
						.setImageBitmap(IconCache.getInstance()
								.getDefaultIcon(
										context.getResources()));
			}
		}
	}
}
