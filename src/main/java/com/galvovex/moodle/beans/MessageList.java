/*
 * Wraps the message array of that reply, and getMessages returns null when the reply had none.
 */
package com.galvovex.moodle.beans;

import com.galvovex.moodle.entities.MessageResult;

import java.util.List;

/**
 * core_message_get_messages 的返回
 */
public class MessageList {
	private List<MessageResult> messages;

	public List<MessageResult> getMessages() {
		return messages;
	}
}
