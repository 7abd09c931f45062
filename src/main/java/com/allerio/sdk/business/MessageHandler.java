/*
 * Base type that business code extends to take listener messages; when enableThreadPool is
 * overridden to return true, executeMessageTask runs each task on a cached pool that belongs to
 * this handler.
 */
package com.allerio.sdk.business;

import com.allerio.sdk.domain.MessageEntity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 主题监听的消息处理类，由业务系统实现
 * enableThreadPool返回true时，消息在处理类自己的线程池中处理
 */
public abstract class MessageHandler {

	private ExecutorService messageTaskPool;

	/**
	 * 处理接收到的消息，抛出异常时回执为失败
	 */
	public abstract void onMessage(MessageEntity messageEntity) throws Exception;

	/**
	 * 消息处理发生异常时调用
	 */
	public abstract void onException(Throwable e, MessageEntity messageEntity);

	/**
	 * 是否使用线程池处理消息，默认不使用
	 */
	public boolean enableThreadPool() {
		return false;
	}

	/**
	 * 在处理类自己的线程池中执行消息处理任务
	 */
	public void executeMessageTask(Runnable task) {
		// The lock makes sure concurrent first calls create one pool only, and execute runs
		// outside the lock.
		synchronized (this) {
			if (messageTaskPool == null) {
				messageTaskPool = Executors.newCachedThreadPool();
			}
		}
		messageTaskPool.execute(task);
	}
}
