/*
 * Keeps one STOMP-over-SockJS session per topic for the SDK, and turns the messages received on it
 * into acknowledgements sent back through ClientManage. A subscribe call goes through
 * getConnection and doConnect, which reuse or open the topic's session, and then subscribes with a
 * frame handler. The handler parses each JSON frame and runs the caller's MessageHandler, either
 * inline or on that handler's own pool. Each result becomes an AckTask in a static queue, which a
 * background thread drains and sends, re-queuing any that fail. All connection state lives in
 * static maps on a lazily created singleton, and ConnectHandler rebuilds a topic's listener under
 * a new topic after a transport error.
 */
package com.allerio.sdk.business;

import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.Transport;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;
import org.springframework.web.socket.sockjs.frame.Jackson2SockJsMessageCodec;

import com.alibaba.fastjson.JSONObject;
import com.allerio.sdk.domain.AckReceipt;
import com.allerio.sdk.domain.AllerioSDKVo;
import com.allerio.sdk.domain.MessageEntity;
import com.allerio.sdk.exception.SDKCode;
import com.allerio.sdk.exception.SDKException;
import com.allerio.sdk.properties.PropertiesValue;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.log4j.Logger;

/**
 * The singleton must be created through getInstance before any connection is made, because its
 * constructor sets the endpoint URL and starts the ack thread.
 */
public class WebSocketConnection{
    /**
     * Set once by the constructor from the properties, and read by doConnect and by the connect
     * log.
     */
    private static String WS_ENDPOINT_URL;
    /**
     * Unbounded queue filled by frame handlers and drained by the ack thread. The frame handler
     * also scans it for message ids that are still waiting to be acknowledged.
     */
    private static BlockingQueue<AckTask> ackReceiptQueue = new LinkedBlockingQueue<>();
    /**
     * Replaced by a new thread whenever getConnection or handleAck finds the current one dead.
     */
    private static Thread ackSendThread;

    /**
     * Per-topic state. The queue settings, handler and cid are stored here so that ConnectHandler
     * can rebuild the listener after the connection drops.
     */
    @Data
    @EqualsAndHashCode
    @ToString
    protected class WebSocketInstance {
        private StompSession stompSession;
        private StompSession.Subscription subscription;
        private MessageHandler messageHandler;
        private String topic;
        private String cid;
        private String qmName;
        private String queueName;
        private Boolean useBlockModel;
        private Integer prePull;
        private Integer exp;
        /**
         * Set only after a successful handshake. unsubscribe shuts it down.
         */
        private ThreadPoolTaskScheduler heartbeatTask;

        private WebSocketInstance() {
        }

        /**
         * The three helpers below return null or false, instead of throwing, while the instance
         * has no session or no subscription yet.
         */
        private String getSubscriptionId() {
            return subscription == null ? null : subscription.getSubscriptionId();
        }
        private String getSessionId() {
            return stompSession == null ? null : stompSession.getSessionId();
        }
        private boolean isConnected() {
            return stompSession == null ? false : stompSession.isConnected();
        }
    }

    //websocket connection
    private static ConcurrentHashMap<String,WebSocketInstance> webSocketInstanceMap = new ConcurrentHashMap<>();

    // topic map
    private static ConcurrentHashMap<String,List<String>> topicMap = new ConcurrentHashMap<>();
	private static Logger logger = Logger.getLogger(WebSocketConnection.class);
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile WebSocketConnection instance = null;

	protected static WebSocketConnection getInstance(){
		if (instance == null){
			synchronized (WebSocketConnection.class) {
				if (instance == null){
					instance = new WebSocketConnection();
				}
			}
		}
		return instance;
	}

	/**
	 * Builds the endpoint URL, registers a shutdown hook and starts the ack thread, in that order.
	 */
	private WebSocketConnection(){
		WS_ENDPOINT_URL = buildEndpointUrl();
		// 注册JVM退出时的处理函数
		Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    for (WebSocketInstance webSocketInstance : webSocketInstanceMap.values()) {
                        try {
                            webSocketInstance.getStompSession().disconnect();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Gives the ack thread up to 10 seconds (10 waits of 1000 ms) to empty the
                    // queue before the JVM exits.
                    int i = 10;
                    while (i > 0 && ackReceiptQueue.size() != 0){
                        --i;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // Re-setting the interrupt flag makes every later sleep throw at once,
                            // so the remaining waits are skipped.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
		);
		initAckSendThread();
	}

	private static String buildEndpointUrl() {
		String ip = PropertiesValue.websocketIp;
		String base;
		if (ip.contains("://")) {
			String scheme = ip.substring(0, ip.indexOf("://"));
			String prefix = ("https".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme)) ? "wss:" : "ws:";
			// The first "/" is the one inside "://", so the substring starts with "//host...".
			base = prefix + ip.substring(ip.indexOf("/"));
		} else {
			base = "ws://" + ip;
		}
		return base + "/" + PropertiesValue.websocketEndpoint;
	}

	/**
	 * Synchronized on the singleton, which is the same monitor getConnection and unsubscribe use.
	 * This keeps callers on those paths from starting the thread at the same moment.
	 */
	private synchronized void initAckSendThread(){
		ackSendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendAck();
            }
		});
		ackSendThread.start();
	}

    /**
     *  获取队列的所有topic
     * @param qmName
     * @param queueName
     * @return
     */
	protected List<String> getTopicByQueue(String qmName, String queueName){
	    // The key is the plain concatenation of qmName and queueName. It returns null if saveTopic
	    // has never run for that queue.
	    return topicMap.get(qmName + queueName);
    }

    /**
     * 保存每个队列的topicName
     * @param params
     * @param topic
     */
	protected void saveTopic(AllerioSDKVo params, String topic){
	    String qmName = params.getQueueManagerName();
	    String queueName = params.getQueueName();
	    Boolean useBlockModel = params.getUseBlockModel();
	    Integer prePull = params.getPrePull();
	    Integer exp = params.getExp();
	    String queueInfo = qmName + queueName;

	    // putIfAbsent followed by get means two threads saving the first topic of a queue end up
	    // adding to the same synchronized list.
	    topicMap.putIfAbsent(queueInfo, Collections.synchronizedList(new ArrayList<>()));
	    List<String> topics = topicMap.get(queueInfo);
	    topics.add(topic);

        WebSocketInstance webSocketInstance = webSocketInstanceMap.get(topic);
	    webSocketInstance.setQmName(qmName);
	    webSocketInstance.setQueueName(queueName);
	    webSocketInstance.setUseBlockModel(useBlockModel);
	    webSocketInstance.setPrePull(prePull);
	    webSocketInstance.setExp(exp);
    }

    /**
     * 移除topic
     * @param qmName
     * @param queueName
     * @param topic
     * @return
     */
	protected boolean removeTopicMap(String qmName, String queueName, String topic){
        String queueInfo = qmName + queueName;
        List<String> topics = topicMap.get(queueInfo);
        // Returns false if the queue has no list or the topic is not in it.
        return topics != null && topics.remove(topic);
    }

    /**
     * 移除topic
     */
	protected void removeEldestTopic(){
        if (topicMap == null || topicMap.size() <= 0) {
            return;
        }

        Set<String> infos  = topicMap.keySet();
        for (String queueInfo : infos) {
            List<String> topics = topicMap.get(queueInfo);
            if (topics.size() >= 15) {
                // Removal is collected first and done after the loop, because removing from the
                // list while iterating it would throw ConcurrentModificationException.
                // A copy is iterated, so a topic added by saveTopic meanwhile doesn't break the loop.
                List<String> removeTopics = new ArrayList<>();
                for (String topic : new ArrayList<>(topics)) {
                    WebSocketInstance wsi = webSocketInstanceMap.get(topic);
                    // A null subscription means the topic was never subscribed or was cleared by
                    // unsubscribe. Topics without an instance are left alone.
                    if (wsi != null && wsi.subscription == null) {
                        removeTopics.add(topic);
                        if ((topics.size() - removeTopics.size()) < 15) {
                            break;
                        }
                    }
                }

                if (removeTopics != null && removeTopics.size() > 0) {
                    for (String topic : removeTopics) {
                        logger.info("当前topic："+topic+"下的监听实例缓存超过15个，清除远端的未监听状态下的topic信息");
                        WebSocketInstance removeWsi = webSocketInstanceMap.remove(topic);
                        // The removed instance supplies the queue key needed to drop the topic
                        // from topicMap.
                        removeTopicMap(removeWsi.qmName, removeWsi.queueName, topic);
                    }
                }
            }
        }
    }

    protected ConcurrentHashMap<String, WebSocketInstance> getWebSocketInstanceMap() {
        return webSocketInstanceMap;
    }

    /**
     * 获取websocket连接，如果引连接存在直接返回
     * @param topic
     * @return
     * @throws SDKException
     */
    private synchronized WebSocketInstance getConnection(String topic, int retry) throws SDKException {
        WebSocketInstance webSocketInstance = webSocketInstanceMap.get(topic);
        if (webSocketInstance == null) {
            webSocketInstance = new WebSocketInstance();
            webSocketInstanceMap.putIfAbsent(topic, webSocketInstance);
        }

        if (!webSocketInstance.isConnected()) {
            ConnectHandler connectHandler = new ConnectHandler(topic, retry);
            // Blocks until the STOMP handshake completes, or throws SDKException.
            StompSession stompSession = doConnect(connectHandler, webSocketInstance);
            webSocketInstance.setStompSession(stompSession);

            // check the ack thread working status, if it is dead then try to restart it
            if (!ackSendThread.isAlive()) {
                initAckSendThread();
            }
        }
        try {
            removeEldestTopic();
        }
        catch (Exception e) {
            logger.error("removeEldestTopic时发生异常", e);
        }
        return webSocketInstance;
    }

    protected String getSessionId(String topic) {
        WebSocketInstance webSocketInstance = webSocketInstanceMap.get(topic);
        return webSocketInstance == null ? null : webSocketInstance.getSessionId();
    }

    protected String getSubscriptionId(String topic) {
        WebSocketInstance webSocketInstance = webSocketInstanceMap.get(topic);
        return webSocketInstance == null ? null : webSocketInstance.getSubscriptionId();
    }

	/**
	 * 建立连接
	 * @throws SDKException
	 */
    private StompSession doConnect(ConnectHandler connectHandler, WebSocketInstance webSocketInstance) throws SDKException{
		// Each connection has its own heartbeat scheduler, shut down when the handshake fails or
		// when unsubscribe closes the connection.
		ThreadPoolTaskScheduler task = new ThreadPoolTaskScheduler();
    	try {
			WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
			Transport webSocketTransport = new WebSocketTransport(new StandardWebSocketClient());
			List<Transport> transports = Collections.singletonList(webSocketTransport);
			SockJsClient sockJsClient = new SockJsClient(transports);
			sockJsClient.setMessageCodec(new Jackson2SockJsMessageCodec());
			WebSocketStompClient stompClient = new WebSocketStompClient(sockJsClient);
			stompClient.setReceiptTimeLimit(30000L);
            //default client heartbeat
			stompClient.setDefaultHeartbeat(new long[]{5000,5000});
			task.setPoolSize(1);
			task.setThreadNamePrefix("ws-heartbeat-thread-");
			task.initialize();
			stompClient.setTaskScheduler(task);
            //set the message max size
			stompClient.setInboundMessageSizeLimit(30*1024*1024);
			StompHeaders stompHeaders = new StompHeaders();
			//connect identification
			buildStompHeaderIdentify(stompHeaders);
			ListenableFuture<StompSession> f = stompClient.connect(WS_ENDPOINT_URL, headers, stompHeaders, connectHandler);
			StompSession stompSession = f.get();
			// With auto-receipt on, later frames such as SUBSCRIBE carry a receipt header.
			stompSession.setAutoReceipt(true);
			webSocketInstance.setHeartbeatTask(task);
			return stompSession;
		} catch (Exception e) {
			// Stops the heartbeat thread, since the failed session will not use it. The endpoint
			// and cause are wrapped in SDKException.
			task.shutdown();
			String exMsg = "连接到endpoint："+WS_ENDPOINT_URL+"异常："+e.getMessage();
			throw new SDKException(SDKCode.WEBSOCKER_CONNECT_ENDPOINT_ERROR.getCode(), exMsg);
		}
	}

    /**
     * Identifies the client in the CONNECT frame: login is sysCode, passcode is clientKey and host
     * is clientIp.
     */
    private void buildStompHeaderIdentify(StompHeaders stompHeaders){
        stompHeaders.setLogin(PropertiesValue.sysCode);
        stompHeaders.setPasscode(PropertiesValue.clientKey);
        stompHeaders.setHost(PropertiesValue.clientIp);
    }

    /**
	 * 异步订阅
	 * @param topic
	 * @param messageHandler
	 * @throws SDKException
	 */
	protected void subscribeGreetings(String topic, MessageHandler messageHandler, String cid) throws SDKException {
        WebSocketInstance webSocketInstance = getConnection(topic, Init.RECONNCOUNT);
        webSocketInstance.setCid(cid);
        webSocketInstance.setTopic(topic);
        webSocketInstance.setMessageHandler(messageHandler);
        subscribeGreetings(webSocketInstance);
	}

	/**
	 * Relies on a previous call having stored the topic and handler on this instance.
	 */
	protected  void subscribeGreetings(String topic) throws SDKException {
        WebSocketInstance webSocketInstance = getConnection(topic, Init.RECONNCOUNT);
        subscribeGreetings(webSocketInstance);
    }

	/**
	 * The payload type is byte[], so frames arrive raw and are decoded as UTF-8 JSON here. The
	 * passcode header carries the current time in milliseconds.
	 */
	private synchronized void subscribeGreetings(WebSocketInstance webSocketInstance) {
        String topic = webSocketInstance.getTopic();
        MessageHandler messageHandler = webSocketInstance.getMessageHandler();

        StompHeaders stompHeaders = new StompHeaders();
        stompHeaders.setDestination(topic);
        stompHeaders.setPasscode(String.valueOf(System.currentTimeMillis()));
        StompSession.Subscription subscription = webSocketInstance.getStompSession().subscribe(stompHeaders, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders stompHeaders) {
                return byte[].class;
            }
            @Override
            public void handleFrame(StompHeaders stompHeaders, Object o) {
                MessageEntity messageEntity = null;
                AckReceipt ackReceipt = null;
                String errorMsg = null;
                try {
                    String recv = new String((byte[])o,"UTF-8");
                    Map<String, Object> retData = JSONObject.parseObject(recv);
                    // Every frame needs a "message" key. The value "UNSUBSCRIBE" is a server
                    // command that closes this topic's subscription and session.
                    String message = retData.get("message").toString();
                    if (message.equals("UNSUBSCRIBE")) {
                        try {
                            unsubscribe(topic);
                        } catch (SDKException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        // Other frames need "operation_identification" and "messageId". A missing
                        // key throws, goes to handleException and produces no ack, because
                        // ackReceipt is still null.
                        String oid = retData.get("operation_identification").toString();
                        String cid = getCid(topic);
                        messageEntity = new MessageEntity();
                        messageEntity.setMsg(message);
                        messageEntity.setMsgId(retData.get("messageId").toString());

                        // Skips a message whose id is still waiting in the ack queue. This is a
                        // linear scan of the whole queue.
                        if (ackReceiptQueue.stream().map(t -> t.getAckReceipt().getMsgId()).noneMatch(messageEntity.getMsgId()::equals)) {
                            if (!messageHandler.enableThreadPool()) {
                                // The receipt is created before onMessage, so an exception from
                                // onMessage still produces a failed ack in the finally block.
                                ackReceipt = new AckReceipt(messageEntity.getMsgId(), oid, cid, topic);
                                messageHandler.onMessage(messageEntity);
                            }
                            else {
                                // The pooled path acks from its own finally block and leaves the
                                // outer ackReceipt null, so each message is acked at most once.
                                final MessageEntity messageEntity2 = messageEntity;
                                final AckReceipt ackReceipt2 = new AckReceipt(messageEntity.getMsgId(), oid, cid, topic);
                                messageHandler.executeMessageTask(new Runnable() {
                                    @Override
                                    public void run() {
                                        String errorMsg = null;
                                        try {
                                            messageHandler.onMessage(messageEntity2);
                                        } catch (Throwable e) {
                                            errorMsg = handleException(e, messageHandler, messageEntity2);
                                        } finally {
                                            handleAck(topic, ackReceipt2, errorMsg);
                                        }
                                    }
                                });
                            }
                        }
                    }

                } catch (Throwable e) {
                    errorMsg = handleException(e, messageHandler, messageEntity);
                } finally {
                    // ackReceipt stays null for UNSUBSCRIBE, duplicates, pooled dispatch and parse
                    // failures, and none of these are acked here.
                    if (ackReceipt != null) {
                        handleAck(topic, ackReceipt, errorMsg);
                    }
                }
            }
        });
        webSocketInstance.setSubscription(subscription);

        logger.info(PropertiesValue.sysCode+"使用Session ID："+webSocketInstance.getSessionId()+" 订阅topic："+topic+"，SubscriptionId："+webSocketInstance.getSubscriptionId());
    }

    /**
     * Wraps the failure as BUSINESS_SYSTEM_ERROR and caps the text at 1024 UTF-8 bytes. A
     * multi-byte character cut at the limit decodes as a replacement character. It returns null
     * only if building the message itself failed.
     */
    private String handleException(Throwable e, MessageHandler messageHandler, MessageEntity messageEntity) {
        String errorMsg = null;
        try {
            SDKException sdkException = new SDKException(SDKCode.BUSINESS_SYSTEM_ERROR.getCode(), SDKCode.BUSINESS_SYSTEM_ERROR.getDescription()+"："+e.getMessage(),e);
            byte[] bytes = sdkException.getMessage().getBytes("UTF-8");
            if (bytes.length > 1024) {
                byte[] errorMsgBytes = new byte[1024];
                System.arraycopy(bytes,0,errorMsgBytes,0,1024);
                errorMsg = new String(errorMsgBytes,"UTF-8");
            }
            else {
                errorMsg = sdkException.getMessage();
            }
        } catch (Exception e1) {
            e = e1;
            logger.error("webScoket的异常信息的ACK处理时发生异常:"+e.getMessage());
        } finally {
            // The handler is told in every case, with the encoding error in place of the original
            // when that error occurred.
            messageHandler.onException(e,messageEntity);
        }
        return errorMsg;
    }

    /**
     * A null errorMsg means success. Otherwise the receipt is marked failed and carries the
     * truncated message.
     */
    private void handleAck(String topic, AckReceipt ackReceipt, String errorMsg) {
        if (errorMsg != null) {
            ackReceipt.setStatus(false);
            ackReceipt.setMsg(errorMsg);
        }
        else {
            ackReceipt.setStatus(true);
        }
        //add to ack queue
        AckTask ackTask = new AckTask(ackReceipt, topic);
        ackReceiptQueue.add(ackTask);

        // check the ack thread working status, if it is dead then try to restart it
        if (!ackSendThread.isAlive()) {
            initAckSendThread();
        }
    }

    @Data
    private class AckTask {
	    private AckReceipt ackReceipt;
	    private String topic;
	    private AckTask(AckReceipt ackReceipt, String topic) {
	        this.ackReceipt = ackReceipt;
	        this.topic = topic;
        }

        @Override
        public boolean equals(Object obj) {
            return obj.toString().equals(ackReceipt.getMsgId());
        }

        @Override
        public int hashCode() {
            return ackReceipt.getMsgId().hashCode();
        }
    }

    /**
     * send ACK
     */
    private void sendAck() {
        while (!Thread.currentThread().isInterrupted()) {
            AckTask ackTask = null;
            try {
                ackTask = ackReceiptQueue.take();
                AckReceipt ackReceipt = ackTask.getAckReceipt();
                ClientManage.sendAck(JSONObject.toJSONString(ackReceipt));
                // Cleared after a successful send so the catch block never re-queues an ack that
                // was already delivered.
                ackTask = null;
            } catch (Exception e) {
                if (ackTask != null) {
                    // 重试发送
                    ackReceiptQueue.add(ackTask);
                }
                e.printStackTrace();
                //wait 10s before the next attempt
                try {
                    // Waits 10000 ms after any failure before taking the next task.
                    Thread.sleep(10000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    logger.info("ACK-Thread interrupt");
                    Thread.currentThread().interrupt();
                }
                continue;
            }
        }
    }

	/**
	 * unsubscribe
	 * @param topic
	 * @throws SDKException
	 */
	protected synchronized void unsubscribe(String topic) throws SDKException {
		WebSocketInstance webSocketInstance = webSocketInstanceMap.get(topic);
		notNull(webSocketInstance, SDKCode.WEBSOCKER_NOCONNECTED_ERROR);
		StompSession.Subscription subscription = webSocketInstance.getSubscription();
        notNull(subscription, SDKCode.WEBSOCKER_NOSUB_ERROR);
		StompSession stompSession = webSocketInstance.getStompSession();
        notNull(stompSession, SDKCode.WEBSOCKER_NOSUB_ERROR);
        // Cleared before the network calls, so the topic counts as unsubscribed even if one of
        // those calls throws.
        webSocketInstance.setSubscription(null);

		subscription.unsubscribe();
        // Each topic has its own session, so unsubscribing also closes that topic's connection
        // and its heartbeat scheduler.
        stompSession.disconnect();
        webSocketInstance.getHeartbeatTask().shutdown();
	}

	/**
	 * Throws WEBSOCKER_NOSUB_ERROR when the topic has no instance. The frame handler catches this
	 * as a processing error.
	 */
	private String getCid(String topic) throws SDKException {
        WebSocketInstance webSocketInstance = getWebSocketInstance(topic);
        notNull(webSocketInstance, SDKCode.WEBSOCKER_NOSUB_ERROR);
        return webSocketInstance.getCid();
    }

    private WebSocketInstance getWebSocketInstance(String topic) {
        return webSocketInstanceMap.get(topic);
    }

	/**
	 * Throws an SDKException with the given code when the value is null.
	 */
	private void notNull(Object o, SDKCode sdkCode) throws SDKException {
		if (o == null) {
			throw new SDKException(sdkCode);
		}
	}

	/**
	 * inner class for connectHandler
	 */
	private class ConnectHandler extends StompSessionHandlerAdapter {

		private int retry;
		private String topic;

		private ConnectHandler(String topic, int retry) {
			this.topic = topic;
			this.retry = retry;
		}

		@Override
		public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
			// reset the reconnect count
			this.retry = Init.RECONNCOUNT;
            String sessionId = session.getSessionId();
			logger.info(PropertiesValue.sysCode+"使用Session ID："+sessionId+" 连接端点："+WS_ENDPOINT_URL);
		}

		@Override
		public void handleException(StompSession session, StompCommand command, StompHeaders headers, byte[] payload, Throwable exception) {
			logger.info("###===================>>>>ConnectHandler.handleException");
		}

		@Override
		public void handleTransportError(StompSession session, Throwable exception) {
            logger.info(session.getSessionId());
			logger.info("###===================>>>>ConnectHandler.handleTransportError");
			exception.printStackTrace();
			//除去已断的连接从map中
			WebSocketInstance webSocketInstance = webSocketInstanceMap.get(topic);
			if (webSocketInstance == null) {
                return;
            }
            try {
			    unsubscribe(topic);
            }catch(Exception e){
			}
			boolean isConnected = false;
			String newTopic = null;
			// A positive retry count is decremented before each attempt, and zero stops the loop.
			// Example: 3 gives attempts logged as 2, 1 and 0, then a break. A negative count
			// matches neither branch and so never stops retrying.
			while(!isConnected){
				if(this.retry >0){
				    retry--;
				} else if (this.retry == 0) {
					break;
				}
				try {
                    logger.info("开始重连"+this.retry+" :"+this.topic);
					// Waits Init.RECONNECT_TIME before each attempt, including the first.
					Thread.sleep(Init.RECONNECT_TIME);
					//重建连接
                    AllerioServiceTool tool = new AllerioServiceTool();
                    // Opens a new listener on the same queue and returns its new topic name.
                    newTopic = tool.buildTopicListener(webSocketInstance.getQmName(), webSocketInstance.getQueueName(),
                            webSocketInstance.getMessageHandler(), topic, webSocketInstance.getUseBlockModel(),
                            webSocketInstance.getPrePull(), webSocketInstance.getExp());
                    //重连成功后移除旧topic
                    webSocketInstanceMap.remove(topic);
                    removeTopicMap(webSocketInstance.getQmName(), webSocketInstance.getQueueName(), topic);
					// Later callbacks on this handler, including the final log, use the new topic.
					this.topic = newTopic;
                    isConnected = true;
                } catch (Exception e1) {
					e1.printStackTrace();
					isConnected = false;
				}
			}
			if (isConnected) {
			    logger.info("重连成功newTopic:"+newTopic);
            }
			else {
                logger.info("重连失败:"+topic);
            }
		}
	}
}
