package com.allerio.sdk.business;

import com.alibaba.fastjson.JSONObject;
import com.allerio.sdk.constant.ClientHttpManage;
import com.allerio.sdk.domain.AllerioSDKResult;
import com.allerio.sdk.domain.AllerioSDKVo;
import com.allerio.sdk.exception.SDKCode;
import com.allerio.sdk.exception.SDKException;
import com.allerio.sdk.properties.PropertiesValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * sdk初始化与资源释放工具类，一般情况下无需调用此类，单独创建主题的情况下，需要调用
 *
 */
public class AllerioServiceTopicTool {
	/**
	 * Lazily created by getInstance; only the first construction in the JVM submits the
	 * ClientManage task, which INIT_LOCK enforces.
	 */
	private static AllerioServiceTopicTool allerioServiceTopicTool;
	// 初始化容器参数
	private final int corePoolSize = 1;
	private final int maximumPoolSize = 1;
	private final long keepAliveTime = 0;
	// 初始化连接信息线程
	private final ExecutorService topicListenerService = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
			keepAliveTime, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
			Executors.defaultThreadFactory());
	/**
	 * Set once during the first construction, from PropertiesValue.websocketIp with
	 * "/allerioServer/getTopicUrl" appended.
	 */
	private static String BUILDTOPICURL = null;
	private static AtomicBoolean INIT_LOCK = new AtomicBoolean();

	public static AllerioServiceTopicTool getInstance() {
		if (allerioServiceTopicTool == null)
			synchronized (AllerioServiceTopicTool.class) {
				if (allerioServiceTopicTool == null)
					allerioServiceTopicTool = new AllerioServiceTopicTool();
			}
		return allerioServiceTopicTool;
	}

	private AllerioServiceTopicTool() {
		// 做初始化操作，确保只进行一次初始化
		if (!INIT_LOCK.get()) {
			// Double check on INIT_LOCK: only the first constructor call submits ClientManage and
			// sets BUILDTOPICURL, even if several instances are created.
			synchronized (AllerioServiceTool.class) {
				if (!INIT_LOCK.get()) {
					// The single worker with an unbounded queue runs submitted tasks one at a
					// time, in order, without rejecting them.
					topicListenerService.execute(new ClientManage());
					BUILDTOPICURL = PropertiesValue.websocketIp + "/allerioServer/getTopicUrl";
					INIT_LOCK.set(true);
				}
			}
		}
	}

	/**
	 * 创建消息订阅
	 *
	 * @param queueManageName
	 *            队列管理器
	 * @param queueName
	 *            队列名称
	 * @param systemCode
	 *            订阅的系统标识(已作废)
	 * @param messageHandler
	 *            消息消费
	 * @return 返回订阅地址
	 */
	@Deprecated
	public String buildTopicListener(String queueManageName, String queueName, @Deprecated String systemCode,
									 MessageHandler messageHandler) throws SDKException {
		// systemCode is ignored; no old topic is passed, so no earlier subscription is removed.
		return buildTopicListener(queueManageName, queueName, messageHandler, null);
	}

	/**
	 * 创建消息订阅
	 *
	 * @param queueManageName
	 *            队列管理器
	 * @param queueName
	 *            队列名称
	 * @param messageHandler
	 *            消息消费
	 * @param oldTopic
	 *            原订阅地址
	 * @return 返回订阅地址
	 */
	public String buildTopicListener(String queueManageName, String queueName, MessageHandler messageHandler,
									 String oldTopic) throws SDKException {
		AllerioSDKVo params = new AllerioSDKVo();
		params.setQueueManagerName(queueManageName);
		params.setQueueName(queueName);
		params.setOldTopic(oldTopic);
		return buildTopicListener(params, messageHandler);
	}

	/**
	 * 创建消息订阅
	 *
	 * @param queueManageName
	 *            队列管理器
	 * @param queueName
	 *            队列名称
	 * @param messageHandler
	 *            消息消费
	 * @param oldTopic
	 *            原订阅地址
	 * @return 返回订阅地址
	 */
	protected String buildTopicListener(String queueManageName, String queueName, MessageHandler messageHandler,
										String oldTopic, Boolean useBlockModel, Integer prePull, Integer exp) throws SDKException {
		AllerioSDKVo params = new AllerioSDKVo();
		params.setQueueManagerName(queueManageName);
		params.setQueueName(queueName);
		params.setOldTopic(oldTopic);
		params.setUseBlockModel(useBlockModel);
		params.setPrePull(prePull);
		params.setExp(exp);
		return buildTopicListener(params, messageHandler);
	}

	/**
	 * 创建消息订阅
	 *
	 * @param params
	 *            订阅参数
	 * @param messageHandler
	 *            消息消费类
	 * @return 返回订阅地址
	 * @throws SDKException
	 */
	protected String buildTopicListener(AllerioSDKVo params, MessageHandler messageHandler) throws SDKException {
		WebSocketConnection webSocketConnection = WebSocketConnection.getInstance();
		// A failed server result throws before any subscription or local bookkeeping is touched.
		String retJson = ClientHttpManage.sendPost(BUILDTOPICURL, params);
		AllerioSDKResult result = JSONObject.parseObject(retJson, AllerioSDKResult.class);
		if (!result.isSuccessful()) {
			throw new SDKException(result.getCode(), result.getMsg());
		}
		// If the server omits topicUrl or cid, null is passed on to subscribeGreetings and
		// saveTopic.
		String topic = result.getData("topicUrl") == null ? null : result.getData("topicUrl").toString();
		String cid = result.getData("cid") == null ? null : result.getData("cid").toString();
		// Subscribe first and record the new topic second, so the old topic is dropped only after
		// the new one exists.
		webSocketConnection.subscribeGreetings(topic, messageHandler, cid);
		webSocketConnection.saveTopic(params, topic);
		// The old topic's entries are removed from the local maps only; no unsubscribe call is
		// made for it here.
		if (params.getOldTopic() != null) {
			// 存在旧订阅的情况下需要清除旧订阅在SDK中的保存
			webSocketConnection.getWebSocketInstanceMap().remove(params.getOldTopic());
			webSocketConnection.removeTopicMap(params.getQueueManagerName(), params.getQueueName(), params.getOldTopic());
		}
		return topic;
	}

	/**
	 * 删除订阅地址
	 *
	 * @param queueManageName
	 * @param queueName
	 * @throws SDKException
	 */
	public void destroyTopicListener(String queueManageName, String queueName) throws SDKException {
		WebSocketConnection webSocketConnection = WebSocketConnection.getInstance();
		List<String> topicByQueue = webSocketConnection.getTopicByQueue(queueManageName, queueName);
		if (topicByQueue == null || topicByQueue.isEmpty()) {
			// With no recorded topic for this queue, nothing is attempted and the call fails at
			// once.
			throw new SDKException(SDKCode.WEBSOCKER_NOSUB_ERROR);
		}
		// Succeeds if at least one topic unsubscribes; individual failures are swallowed, and it
		// throws only when every attempt failed. A copy is iterated, as saveTopic may add to the list.
		boolean result = false;
		for (String topic : new ArrayList<>(topicByQueue)) {
			try {
				webSocketConnection.unsubscribe(topic);
				result = true;
			} catch (Exception e) {
			}
		}
		if (!result) {
			throw new SDKException(SDKCode.WEBSOCKER_NOSUB_ERROR);
		}
	}

	/**
	 * 取消订阅topic
	 *
	 * @param topic
	 * @throws SDKException
	 */
	public void destroyTopicListener(String topic) throws SDKException {
		WebSocketConnection webSocketConnection = WebSocketConnection.getInstance();
		webSocketConnection.unsubscribe(topic);
	}

	/**
	 * 获取订阅topic集合
	 *
	 * @param queueManageName
	 * @param queueName
	 * @return
	 */
	public List<String> getTopicByQueue(String queueManageName, String queueName) {
		return WebSocketConnection.getInstance().getTopicByQueue(queueManageName, queueName);
	}

}
