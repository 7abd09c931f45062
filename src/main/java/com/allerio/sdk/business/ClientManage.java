/*
 * Keeps this client connected to the server's public STOMP topic over SockJS and WebSocket, and
 * carries out the text commands the server publishes there. run retries init with a growing delay
 * until a connection and subscription succeed. init builds the endpoint URL and a heartbeat
 * scheduler, then runStompClient connects, stores the session in a shared static field and
 * subscribes. Each frame on the topic is parsed into a command that starts or stops topic
 * listeners, switches cache or environment settings, or sends a status report back through the
 * stored session. On a transport error the handler reconnects every five seconds, and a shutdown
 * hook disconnects the session and stops the scheduler.
 */
package com.allerio.sdk.business;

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
import com.allerio.sdk.constant.Constants;
import com.allerio.sdk.constant.GZIPUtils;
import com.allerio.sdk.domain.AllerioSDKVo;
import com.allerio.sdk.domain.PublicTopicVo;
import com.allerio.sdk.exception.SDKCode;
import com.allerio.sdk.exception.SDKException;
import com.allerio.sdk.properties.PropertiesValue;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ClientManage implements Runnable{

    /**
     * Heartbeat scheduler given to every STOMP client built in doConnect; created by init and shut
     * down by exit.
     */
    private static ThreadPoolTaskScheduler task = null;

    /**
     * Set only after a successful connect and subscribe; run and init both test it, so once it is
     * true neither connects again.
     */
    private static AtomicBoolean INIT_LOCK = new AtomicBoolean();


    private static String WS_ENDPOINT_URL = null;
    private static String WS_PUBLIC_TOPIC = "/topic/public";

    /**
     * Length of the JSON text, in characters, above which a status reply is compressed before it
     * is sent.
     */
    private static int ACK_COMPRESS_LIMIT = 5000;

    /**
     * Because the work queue is unbounded, this pool never grows past its 10 core threads.
     */
    private final static ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 20, 20L,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Replaced by every successful runStompClient, reconnects included; sendAck and the status
     * replies use whichever session is current, so they need init to have succeeded first.
     */
    private static StompSession stompSession = null;

    private static Logger logger = Logger.getLogger(ClientManage.class);

    /**
     * Called by the shutdown hook; either field may still be null if init never got that far.
     */
    private static void exit(){
        if (stompSession != null) {
            stompSession.disconnect();
        }

        if(task != null){
            task.shutdown();
        }
    }

    @Override
    public void run() {
        // The delay grows by five seconds after each failed attempt: 5 s, then 10 s, then 15 s,
        // with no upper bound.
        int sleepTime = 5000;
        while(!INIT_LOCK.get()){
            try {
                logger.info("尝试订阅公有TOPIC！");
                init();
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("公有TOPIC订阅失败！将在"+sleepTime/1000+"秒后进行重新尝试……");
                try {
                    Thread.sleep(sleepTime);
                    sleepTime += 5000;
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        logger.info("公有TOPIC订阅成功！");
    }

    protected static void init() throws Exception {
        if(!INIT_LOCK.get()){
            synchronized(ClientManage.class){
                // Checked again inside the class lock so that two threads calling init at once
                // connect only once.
                if(!INIT_LOCK.get()){
                    // The hook and the scheduler are made by the first attempt only; a retry
                    // after a failed one reuses them.
                    if(task == null){
                        Runtime.getRuntime().addShutdownHook(new Thread(){
                            @Override
                            public void run() {
                                exit();
                            }
                        });

                        task = new ThreadPoolTaskScheduler();
                        task.setThreadNamePrefix("ws-clientManege-heartbeat-");
                        task.initialize();
                    }

                    WS_ENDPOINT_URL = PropertiesValue.websocketIp.contains("://") ?
                            wsScheme(PropertiesValue.websocketIp) + PropertiesValue.websocketIp.substring(PropertiesValue.websocketIp.indexOf("/"))
                            :"ws://"+ PropertiesValue.websocketIp;
                    WS_ENDPOINT_URL += "/"+PropertiesValue.websocketEndpoint;

                    try {
                        runStompClient(true);
                        // Reached only when connect and subscribe both return; on failure the flag
                        // stays false and the cause is wrapped so run can retry.
                        INIT_LOCK.set(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new Exception(new SDKException(SDKCode.INITERROR.getCode(), e.getMessage()));
                    }
                }
            }
        }
    }

    private static String wsScheme(String address) {
        // The scheme is trimmed and lower-cased: https and wss give "wss:", and anything else,
        // such as http, gives "ws:". The colon is kept because the caller appends the rest
        // starting at "//".
        String scheme = address.substring(0, address.indexOf("://")).trim().toLowerCase();
        return ("https".equals(scheme) || "wss".equals(scheme)) ? "wss:" : "ws:";
    }

    private static void runStompClient(boolean reConnect) throws ExecutionException, InterruptedException {
        ListenableFuture<StompSession> f = doConnect(WS_ENDPOINT_URL,new MyHandler(reConnect));
        // Blocks until the handshake and the STOMP connect finish; a failed connect comes out here
        // as an ExecutionException.
        stompSession = f.get();
        // Auto-receipt asks the server for a RECEIPT for each frame sent, and the 300 ms receipt
        // time limit set in doConnect applies to those receipts.
        stompSession.setAutoReceipt(true);
        subscribeGreetings(stompSession);
    }

    /**
     * 返回执行成功后的ack
     * @param content
     */
    protected static void sendAck(String content){
        // Sends an ACK frame, not a NACK because consumed is true, whose id is the given content;
        // stompSession is null until the first successful connect.
        stompSession.acknowledge(content,true);
    }

    private static void subscribeGreetings(StompSession stompSession) {
        stompSession.subscribe(WS_PUBLIC_TOPIC, new StompFrameHandler() {
            public Type getPayloadType(StompHeaders stompHeaders) {
                // Frames are delivered as raw bytes and decoded as UTF-8 below.
                return byte[].class;
            }

            public void handleFrame(StompHeaders stompHeaders, Object o) {
                try{
                    WebSocketConnection webSocketConnection = WebSocketConnection.getInstance();
                    String recv = new String((byte[])o,"UTF-8");

                    logger.info("接收到服务端指令："+recv);

                    // Frames read as id:command:argument. A frame with no colon throws here and is
                    // only printed by the catch at the end; an argument holding a colon is cut at
                    // that colon, since only contents[2] is read.
                    String[] contents = recv.split(":");
                    String cmdId = contents[0];
                    String cmd = contents[1];

                    // Its message is set to OK only to trigger the log line after the branches;
                    // these commands send nothing back.
                    AllerioSDKVo allerioSDKVo = new AllerioSDKVo();

                    if("STOP_SUB".equals(cmd)){
                        String topic = contents[2];

                        String subscriptionId = webSocketConnection.getSubscriptionId(topic);

                        // Unsubscribes only a topic that has a subscription id; otherwise nothing
                        // happens.
                        if(StringUtils.isNotBlank(subscriptionId)) {
                            webSocketConnection.unsubscribe(topic);
                            allerioSDKVo.setMessage("OK");
                        }
                    }else if("START_SUB".equals(cmd)){
                        String topic = contents[2];

                        ConcurrentHashMap<String,WebSocketConnection.WebSocketInstance> webSocketInstanceMap = webSocketConnection.getWebSocketInstanceMap();

                        // Only topics already registered in the connection's map can be restarted;
                        // the stored settings and message handler are reused to build a fresh
                        // listener.
                        if(webSocketInstanceMap.containsKey(topic)){
                            WebSocketConnection.WebSocketInstance webSocketInstance = webSocketInstanceMap.get(topic);
                            AllerioServiceTool allerioServiceTool = new AllerioServiceTool();
                            allerioServiceTool.buildTopicListener(webSocketInstance.getQmName(),webSocketInstance.getQueueName(),
                                    webSocketInstance.getMessageHandler(),topic,webSocketInstance.getUseBlockModel(),
                                    webSocketInstance.getPrePull(),webSocketInstance.getExp());
                        }
                    }else if("ISCLIENTCACH_SUB".equals(cmd)){
                        String topic = contents[2];
                        // Applies only when the argument equals this client's sysCode: client-side
                        // caching is switched on and the PushFailManage thread is started.
                        // NOCLIENTCACH_SUB below reverses both.
                        if(StringUtils.isNotBlank(PropertiesValue.sysCode) && PropertiesValue.sysCode.equals(topic)) {

                            AllerioServiceTool.isClientCache = Constants.ISCLENTCACHE;
                            allerioSDKVo.setMessage("OK");

                            PushFailManage.getInstance().initThread();
                        }
                    }else if("NOCLIENTCACH_SUB".equals(cmd)){
                        String topic = contents[2];
                        if(StringUtils.isNotBlank(PropertiesValue.sysCode) && PropertiesValue.sysCode.equals(topic)) {
                            AllerioServiceTool.isClientCache = Constants.NOCLENTCACHE;
                            allerioSDKVo.setMessage("OK");

                            PushFailManage.getInstance().stopThread();
                        }
                    }else if("SERVER_RUNNING_ENV_NOW_SUB".equals(cmd)){
                        String serverRunningEnv = contents[2];
                        if(StringUtils.isNotBlank(serverRunningEnv)) {
                            // The server's environment value replaces the client's, and
                            // ClientTaskManage.stopTask is called after the switch.
                            AllerioServiceTool.clientRunningEnv = serverRunningEnv;

                            ClientTaskManage.stopTask();

                            allerioSDKVo.setMessage("OK");
                        }
                    }else if("STARTALL_SUB".equals(cmd)){
                        String topicStr = contents[2];

                        // The argument is a list of topics joined by "&"; topics missing from the
                        // map are skipped.
                        List<String> topicList = Arrays.asList(topicStr.split("&"));

                        ConcurrentHashMap<String,WebSocketConnection.WebSocketInstance> webSocketInstanceMap = webSocketConnection.getWebSocketInstanceMap();

                        for(String topic : topicList){
                            if(webSocketInstanceMap.containsKey(topic)){
                                WebSocketConnection.WebSocketInstance webSocketInstance = webSocketInstanceMap.get(topic);
                                AllerioServiceTool allerioServiceTool = new AllerioServiceTool();
                                allerioServiceTool.buildTopicListener(webSocketInstance.getQmName(),webSocketInstance.getQueueName(),
                                        webSocketInstance.getMessageHandler(),topic,webSocketInstance.getUseBlockModel(),
                                        webSocketInstance.getPrePull(),webSocketInstance.getExp());
                            }
                        }
                    }else if("CHECK".equals(cmd)){
                        ConcurrentHashMap<String,WebSocketConnection.WebSocketInstance> webSocketInstanceMap = webSocketConnection.getWebSocketInstanceMap();

                        PublicTopicVo publicTopicVo = new PublicTopicVo();
                        publicTopicVo.setCommand(cmd);
                        publicTopicVo.setEnvFlag(PropertiesValue.runningFlag);

                        for(WebSocketConnection.WebSocketInstance webSocketInstance : webSocketInstanceMap.values()){
                            // Status 1 means the instance holds a subscription object, and 2 means
                            // it holds none.
                            publicTopicVo.addTopicInfo(webSocketInstance.getTopic(),webSocketInstance.getSubscription()!=null?1:2,webSocketInstance.getQmName(),webSocketInstance.getQueueName());
                        }

                        String publicTopicVoStr = JSONObject.toJSONString(publicTopicVo);

                        // For example, a 6000-character report is over the 5000 limit and is
                        // replaced by the GZIPUtils.compress output before sending.
                        if(publicTopicVoStr.length()>ACK_COMPRESS_LIMIT){
                            publicTopicVoStr = GZIPUtils.compress(publicTopicVoStr);
                            logger.info("回传的check数据过大，进行压缩."+publicTopicVoStr);
                        }

                        // The report goes back as the id of an ACK frame, prefixed with "PUBLIC:".
                        stompSession.acknowledge("PUBLIC:"+publicTopicVoStr,true);

                        logger.info("响应服务端指令"+cmd+":\n"+JSONObject.toJSONString(publicTopicVo,true));
                    }else if("RUNNING_ENV_SYNC".equals(cmd)){
                        PublicTopicVo publicTopicVo = new PublicTopicVo();
                        publicTopicVo.setCommand(cmd);
                        publicTopicVo.setEnvFlag(PropertiesValue.runningFlag);
                        // Unlike CHECK, this reply carries the client address, the sysCode and the
                        // current time in milliseconds, not topic details.
                        publicTopicVo.setClientIp(PropertiesValue.clientIp);
                        publicTopicVo.setSysCode(PropertiesValue.sysCode);
                        publicTopicVo.setSyncTime(System.currentTimeMillis());

                        String publicTopicVoStr = JSONObject.toJSONString(publicTopicVo);

                        if(publicTopicVoStr.length()>ACK_COMPRESS_LIMIT){
                            publicTopicVoStr = GZIPUtils.compress(publicTopicVoStr);
                            logger.info("回传的check数据过大，进行压缩."+publicTopicVoStr);
                        }

                        stompSession.acknowledge("PUBLIC:"+publicTopicVoStr,true);

                        logger.info("响应服务端指令"+cmd+":\n"+JSONObject.toJSONString(publicTopicVo,true));
                    }

                    if(StringUtils.isNotBlank(allerioSDKVo.getMessage())){
                        logger.info("响应服务端指令"+cmd+":\n"+allerioSDKVo.toJson(true));
                    }
                }catch (Throwable e){
                    // Any error, including a malformed frame, is printed and not rethrown.
                    e.printStackTrace();
                }
            }
        });
    }

    private static ListenableFuture<StompSession> doConnect(String url, MyHandler myHandler){
        // Uses one transport only: SockJS over a standard WebSocket client.
        List<Transport> transports = Collections.singletonList(new WebSocketTransport(new StandardWebSocketClient()));
        SockJsClient sockJsClient = new SockJsClient(transports);
        sockJsClient.setMessageCodec(new Jackson2SockJsMessageCodec());

        WebSocketStompClient stompClient = new WebSocketStompClient(sockJsClient);

        // Receipts not answered within 300 ms count as lost. Heartbeats are sent and expected
        // every 5 s, which is why the scheduler from init must be set.
        stompClient.setReceiptTimeLimit(300l);
        stompClient.setDefaultHeartbeat(new long[]{5000, 5000});
        stompClient.setTaskScheduler(task);
        // Lifts the inbound size cap so that large command frames are not rejected.
        stompClient.setInboundMessageSizeLimit(Integer.MAX_VALUE);

        StompHeaders stompHeaders = new StompHeaders();
        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();

        return stompClient.connect(url, headers, stompHeaders, myHandler);
    }

    private static class MyHandler extends StompSessionHandlerAdapter {

        /**
         * Handlers made by init start with true. Those made by a reconnect start with false, so if
         * that attempt fails and reports a transport error, it does not start a second retry loop.
         * afterConnected sets the flag to true once the connection is up.
         */
        private boolean reConnect;

        private MyHandler(boolean reConnect) {
            this.reConnect = reConnect;
        }

        @Override
        public void afterConnected(StompSession stompSession, StompHeaders stompHeaders) {
            reConnect = true;

            String sessionid = stompSession.getSessionId();

            logger.info("Subscribing to greeting " + WS_PUBLIC_TOPIC +" using sessionid " + sessionid);
        }

        @Override
        public void handleTransportError(StompSession session, Throwable exception) {
            exception.printStackTrace();

            // Errors from disconnecting a session that is already broken are ignored.
            try{
                session.disconnect();
            }catch (Exception e){
            }

            boolean isConnected = false;

            // Retries every five seconds with no limit on attempts. Each try builds a new client,
            // session and public-topic subscription, and it runs on the thread that reported the
            // error.
            while ((!isConnected) && reConnect) {
                try {
                    Thread.sleep(5000);
                    runStompClient(false);
                    isConnected = true;
                } catch (Exception e) {
                }
            }

            if (isConnected && reConnect) {
                logger.info(WS_PUBLIC_TOPIC + " reconnect");
            }
        }
    }
}
