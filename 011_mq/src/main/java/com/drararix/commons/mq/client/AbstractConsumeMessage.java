/*
 * Base listener that stores the container it is attached to and forwards reply checks and replies
 * to that container. setContainer must be called before needReply or reply, because getContainer
 * asserts the container is non-null.
 */
package com.drararix.commons.mq.client;

import cn.hutool.core.lang.Assert;

import com.drararix.commons.mq.core.RocketMQListener;
import com.drararix.commons.mq.support.DefaultRocketMQListenerContainer;

public abstract class AbstractConsumeMessage<T> implements RocketMQListener<T> {
	private DefaultRocketMQListenerContainer container;

	@Override
	public DefaultRocketMQListenerContainer getContainer() {
		Assert.notNull(container);
		return container;
	}

	@Override
	public void setContainer(DefaultRocketMQListenerContainer container) {
		this.container = container;
	}

	/**
	 * 是否需要回复
	 *
	 * @return
	 */
	public boolean needReply() {
		return getContainer().needReply();
	}

	/**
	 * 回复消息
	 *
	 * @throws Exception
	 */
	public void reply() throws Exception {
		// Sends a reply with no payload by passing null on to the container.
		reply(null);
	}

	/**
	 * 回复消息
	 *
	 * @param object
	 * @throws Exception
	 */
	public void reply(Object object) throws Exception {
		getContainer().doReply(object);
	}


}
