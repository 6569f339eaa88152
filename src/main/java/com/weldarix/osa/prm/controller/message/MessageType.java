package com.weldarix.osa.prm.controller.message;

/**
 * Message kinds; the Ex kinds are not counted by isSelfSent or by the MsgItemBase outgoing check.
 */
public enum MessageType {
	/**
	 * 发出去的文本
	 */
	sentText,
	/**
	 * 收到的文本
	 */
	receivedText,
	/**
	 * 发出去的声音
	 */
	sentVoice,
	/**
	 * 收到的声音
	 */
	receivedVoice,
	/**
	 * 发出去的群聊的文本
	 */
	sentGroupText,
	/**
	 * 发出去的群聊的声音
	 */
	sentGroupVoice,
	/**
	 * 扩展的 收到的 语音
	 */
	receivedVoiceEx,
	/**
	 * 扩展的 发送的 语音
	 */
	sentVoiceEx;
	
	
}
