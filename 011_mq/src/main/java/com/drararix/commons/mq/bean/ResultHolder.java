/*
 * Serializable value holding the outcome of a send: message id, topic, success flag, and an
 * optional reply id and payload. Fields are set only through the constructors and are read through
 * getters, so an instance does not change after it is built.
 */
package com.drararix.commons.mq.bean;

import java.io.Serializable;

public class ResultHolder implements Serializable {
	private static final long serialVersionUID = -4752011211945062943L;
	/**
	 * The message ID
	 */
	private String messageId;
	/**
	 * The message destination topic 消息目的地主题
	 */
	private String topic;
	/**
	 * The reply message ID
	 */
	private String replyMessageId;

	private String payload;

	/**
	 * status of result is successful of not
	 */
	private boolean isSuccess = false;

	public ResultHolder() {
	}

	/**
	 * The two-argument form assumes success, unlike the no-arg constructor, which leaves isSuccess
	 * false and every string null.
	 */
	public ResultHolder(String messageId, String topic) {
		this(messageId, topic, true);
	}

	public ResultHolder(String messageId, String topic, boolean isSuccess) {
		this.messageId = messageId;
		this.topic = topic;
		this.isSuccess = isSuccess;
	}

	/**
	 * Full form for results that involve a reply; in the other constructors replyMessageId and
	 * payload stay null.
	 */
	public ResultHolder(String messageId, String topic, boolean isSuccess, String replyMessageId, String payload) {
		this.messageId = messageId;
		this.topic = topic;
		this.isSuccess = isSuccess;
		this.replyMessageId = replyMessageId;
		this.payload = payload;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getTopic() {
		return topic;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public String getReplyMessageId() {
		return replyMessageId;
	}

	public String getPayload() {
		return payload;
	}

	@Override
	public String toString() {
		return "SendResult[topic=" + topic +
				", messageId=" + messageId +
				", isSuccess=" + isSuccess +
				", replyMessageId=" + replyMessageId +
				", payload=" + payload +
				']';
	}
}
