/*
 * Maps queue operations onto requests to two server endpoint families: a request/response service
 * under /reqServer and a push service under /pushServer. Requests go out through
 * ClientHttpManage.sendPost, and the JSON replies are parsed with fastjson into AllerioSDKResult.
 * The first instance built loads the properties, calls init on the task and ACK managers, and
 * fills the static URLs and default cluster that all instances share. The connection-based methods
 * need connect to store a cid in this instance first, and they route by channel name through
 * businessSplit. The compose methods send the queue manager name and cluster with every request
 * and route by that name through composeBusinessSplit. Get-style calls report every outcome
 * through ClientAckManage.sendACK, and failed sends on PS channels are placed on
 * PushFailManage.waitToSaveQueue.
 */
package com.allerio.sdk.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allerio.sdk.constant.BusinessType;
import com.allerio.sdk.constant.ClientHttpManage;
import com.allerio.sdk.constant.Constants;
import com.allerio.sdk.constant.XmlUtil;
import com.allerio.sdk.domain.AckReceipt;
import com.allerio.sdk.domain.Cluster;
import com.allerio.sdk.domain.EsbEntry;
import com.allerio.sdk.domain.AllerioSDKResult;
import com.allerio.sdk.domain.AllerioSDKVo;
import com.allerio.sdk.domain.MessageEntity;
import com.allerio.sdk.exception.SDKCode;
import com.allerio.sdk.exception.SDKException;
import com.allerio.sdk.properties.PropertiesService;
import com.allerio.sdk.properties.PropertiesValue;
import com.allerio.sdk.util.DateUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Per-instance connection state (cidCache, queNameCache, identification) sits on top of static
 * configuration shared by every instance. connect and disconnect are synchronized on this object,
 * so two callers of the same instance cannot both pass the cidCache check at once. The send, get
 * and browse methods are not synchronized and read cidCache through its volatile field. The
 * compose methods never touch cidCache, so they work on an instance that was never connected.
 */
public class AllerioServiceTool {

    private static Logger logger = Logger.getLogger(AllerioServiceTool.class);

    /**
     * SDK对外提供连接Id，每次调用connect，对应唯一cid
     */
    public volatile String cidCache;
    /**
     * 队列名称缓存
     */
    public volatile String queNameCache;
    /**
     * 服务端路径前缀
     */
    private static String urlPrefix = null;
    /**
     * Base of every PUSH_* URL, taken once from PropertiesValue.pushServerIp inside the
     * constructor, just as urlPrefix is taken from PropertiesValue.serverIp for the req URLs. Both
     * stay null until the first instance has been built.
     */
    private static String pushUrlPrefix = null;

	/**
	 * 是否开启客户端缓存 0 :不开启,1:开启(默认)
	 * 仅对PS开头的队列发送失败时生效
	 */
	public static volatile int isClientCache = 1;

    /**
     * Route of the most recent request made through this instance, "push" or "req". connect,
     * businessSplit and composeBusinessSplit all overwrite it. disconnect goes to the service
     * that connect used, picked from queNameCache.
     */
    private String identification = "req";

    /**
     * 客户端的运行环境标识，默认为DEFAULT
     */
    public static volatile String clientRunningEnv = "DEFAULT";

    //默认集群设置
    public static Cluster DEFAULT_CLUSTER;

    /*
    * 服务器URL拼接后缀
    */
    private static String CONNECT_URL = null;
    /**
     * Like CONNECT_URL, these req-service URLs are null until the first constructor run fills
     * them. Each operation passes one of them as reqrespUrl to businessSplit or
     * composeBusinessSplit, together with the PUSH_* URL of the same operation.
     */
    private static String DISCONNECT_URL = null;
    private static String PUTMSG_URL = null;
    private static String PUTMSGWITHID_URL = null;
    private static String GETMSG_URL = null;
    private static String GETMSGBYID_URL = null;
    private static String BROWSEMSG_URL = null;
    private static String BROWSEMSGBYID_URL = null;
    // 组合式接口URL
    private static String COMPOSEPUTMSG_URL = null;
    /**
     * Endpoints for the stateless compose methods, which name the queue manager and cluster in
     * each request instead of using a cid obtained from connect.
     */
    private static String COMPOSEPUTMSGWITHID_URL = null;
    private static String COMPOSEGETMSG_URL = null;
    private static String COMPOSEGETMSGBYID_URL = null;
    private static String COMPOSEPUTANDGETMSG = null;
    private static String COMPOSEPUTWITHIDANDGETMSG = null;


    /**
     * PUSH服务器URL拼接后缀
     */
    private static String PUSH_CONNECT_URL = null;
    /**
     * Push-service twins of the req URLs, with identical path endings under /pushServer. The split
     * helpers always choose between one pair, so a new operation needs both members assigned in
     * the constructor.
     */
    private static String PUSH_DISCONNECT_URL = null;
    private static String PUSH_PUTMSG_URL = null;
    private static String PUSH_PUTMSGWITHID_URL = null;
    private static String PUSH_GETMSG_URL = null;
    private static String PUSH_GETMSGBYID_URL = null;
    private static String PUSH_BROWSEMSG_URL = null;
    private static String PUSH_BROWSEMSGBYID_URL = null;
    private static String PUSH_COMPOSEPUTMSG_URL = null;
    private static String PUSH_COMPOSEPUTMSGWITHID_URL = null;
    private static String PUSH_COMPOSEGETMSG_URL = null;
    private static String PUSH_COMPOSEGETMSGBYID_URL = null;
    private static String PUSH_COMPOSEPUTANDGETMSG = null;
    private static String PUSH_COMPOSEPUTWITHIDANDGETMSG = null;

    /**
     * 防止多次初始化锁
     */
    private static AtomicBoolean INIT_LOCK = new AtomicBoolean();


    /**
     * Builds the shared static configuration at most once per class loading, using double-checked
     * locking. The unsynchronized INIT_LOCK.get() skips the lock once setup is done, and the
     * second check inside the lock stops a thread that waited from repeating the setup. INIT_LOCK
     * is set only as the final step, so if any step throws, the flag stays false and the next
     * constructor call retries the whole sequence. Because AtomicBoolean.set is a volatile write,
     * a thread that later reads true also sees every URL and DEFAULT_CLUSTER assigned before it.
     */
    public AllerioServiceTool() {

        if (!INIT_LOCK.get()) {
            synchronized (AllerioServiceTool.class) {
                if (!INIT_LOCK.get()) {
                    // 初始化配置参数
                    PropertiesService.initProperties();
                    // 初始化客户端任务管理
                    ClientTaskManage.init();
                    // 初始化ACK管理
                    ClientAckManage.init();
                    // 初始化配置
                    Init.initConfig();
                    //初始化push消息发送失败的处理
                    PushFailManage.getInstance();

                    // Read only after PropertiesService.initProperties has run above, so serverIp
                    // holds the loaded setting. Each req URL is that prefix followed by a fixed
                    // path; for example, a prefix P gives P/reqServer/serverConnect and
                    // P/reqServer/serverPutMsg.
                    urlPrefix = PropertiesValue.serverIp;
                    CONNECT_URL = urlPrefix + "/reqServer/serverConnect";
                    DISCONNECT_URL = urlPrefix + "/reqServer/clientDisconnect";
                    PUTMSG_URL = urlPrefix + "/reqServer/serverPutMsg";
                    PUTMSGWITHID_URL = urlPrefix + "/reqServer/serverPutMsgWithId";
                    GETMSG_URL = urlPrefix + "/reqServer/serverGetMsg";
                    GETMSGBYID_URL = urlPrefix + "/reqServer/serverGetMsgById";
                    BROWSEMSG_URL = urlPrefix + "/reqServer/serverBrowseMsg";
                    BROWSEMSGBYID_URL = urlPrefix + "/reqServer/serverBrowseMsgById";
                    COMPOSEPUTMSG_URL = urlPrefix + "/reqServer/serverComposePutMsg";
                    COMPOSEPUTMSGWITHID_URL = urlPrefix + "/reqServer/serverComposePutMsgWithId";
                    COMPOSEGETMSG_URL = urlPrefix + "/reqServer/serverComposeGetMsg";
                    COMPOSEGETMSGBYID_URL = urlPrefix + "/reqServer/serverComposeGetMsgById";
                    COMPOSEPUTANDGETMSG = urlPrefix + "/reqServer/serverComposePutAndGetMsg";
                    COMPOSEPUTWITHIDANDGETMSG = urlPrefix + "/reqServer/serverComposePutWithIdAndGetMsg";

                    // The push URLs use the separate pushServerIp setting, so the two services can
                    // have different prefixes. Their paths mirror the req paths one for one under
                    // /pushServer.
                    pushUrlPrefix = PropertiesValue.pushServerIp;
                    PUSH_CONNECT_URL = pushUrlPrefix + "/pushServer/serverConnect";
                    PUSH_DISCONNECT_URL = pushUrlPrefix + "/pushServer/clientDisconnect";
                    PUSH_PUTMSG_URL = pushUrlPrefix + "/pushServer/serverPutMsg";
                    PUSH_PUTMSGWITHID_URL = pushUrlPrefix + "/pushServer/serverPutMsgWithId";
                    PUSH_GETMSG_URL = pushUrlPrefix + "/pushServer/serverGetMsg";
                    PUSH_GETMSGBYID_URL = pushUrlPrefix + "/pushServer/serverGetMsgById";
                    PUSH_BROWSEMSG_URL = pushUrlPrefix + "/pushServer/serverBrowseMsg";
                    PUSH_BROWSEMSGBYID_URL = pushUrlPrefix + "/pushServer/serverBrowseMsgById";
                    PUSH_COMPOSEPUTMSG_URL = pushUrlPrefix + "/pushServer/serverComposePutMsg";
                    PUSH_COMPOSEPUTMSGWITHID_URL = pushUrlPrefix + "/pushServer/serverComposePutMsgWithId";
                    PUSH_COMPOSEGETMSG_URL = pushUrlPrefix + "/pushServer/serverComposeGetMsg";
                    PUSH_COMPOSEGETMSGBYID_URL = pushUrlPrefix + "/pushServer/serverComposeGetMsgById";
                    PUSH_COMPOSEPUTANDGETMSG = pushUrlPrefix + "/pushServer/serverComposePutAndGetMsg";
                    PUSH_COMPOSEPUTWITHIDANDGETMSG = pushUrlPrefix + "/pushServer/serverComposePutWithIdAndGetMsg";

                    // DEFAULT_CLUSTER is attached to connect and to every compose request.
                    // Cluster.Type.valueOf needs clusterType to match an enum constant name
                    // exactly; on any other value it throws before INIT_LOCK is set, so
                    // construction keeps failing and retrying until the setting is valid.
                    DEFAULT_CLUSTER = new Cluster(Cluster.Type.valueOf(PropertiesValue.clusterType), PropertiesValue.clusterRetry);
                    INIT_LOCK.set(true);
                }
            }
        }

    }

    /**
     * 连接到消息服务器
     *
     * @return 返回客户端全局Id, 标识本连接
     * @throws SDKException
     */
    public synchronized String connect(String queueManagerName) throws SDKException {
        // This environment gate opens every request method in the class. A blank runningFlag, or
        // one equal to DEFAULT, lets any client through; otherwise runningFlag must equal
        // clientRunningEnv. For example, runningFlag PROD with clientRunningEnv left at DEFAULT
        // throws NOT_ALLOWED_ENVIRONMENT, and after setting clientRunningEnv to PROD the same call
        // proceeds.
        if (StringUtils.isNotBlank(PropertiesValue.runningFlag) && !"DEFAULT".equals(PropertiesValue.runningFlag) && !PropertiesValue.runningFlag.equals(clientRunningEnv)) {
            throw (new SDKException(SDKCode.NOT_ALLOWED_ENVIRONMENT));
        }

        //已存在连接时不允许重复连接
        AllerioSDKVo params = new AllerioSDKVo();
        // The connect request carries the default cluster and the queue manager name but no cid;
        // the cid arrives in the response data.
        params.setCluster(DEFAULT_CLUSTER);
        params.setQueueManagerName(queueManagerName);
        // Allows one connection per instance. A non-empty cidCache makes connect fail with
        // CONNECTEXISTS without contacting the server, so switching queue managers requires
        // disconnect first.
        if (StringUtils.isEmpty(cidCache)) {
            // Returned only after the success branch assigns it; every other path out of the try
            // throws.
            String cid = "";
            try {
                //发起connect请求
                String connJson = "";
                // Names starting with QMGR.P go to the push service. Every other name, including a
                // null or blank one, goes to the req service.
                if (StringUtils.isNotBlank(queueManagerName) && queueManagerName.startsWith("QMGR.P")) {
                    identification = "push";
                    connJson = ClientHttpManage.sendPost(PUSH_CONNECT_URL, params);
                } else {
                    identification = "req";
                    connJson = ClientHttpManage.sendPost(CONNECT_URL, params);
                }
                //处理返回结果
                AllerioSDKResult result = JSON.parseObject(connJson, AllerioSDKResult.class);
                // A successful result with null data is still treated as failure (DATAEMPTY). A
                // server-reported failure is rethrown with the server's own code and message.
                if (result.isSuccessful()) {
                    if (null != result.getData()) {
                        // The data object is turned back into text with toString and parsed again
                        // as a JSON map, and only its cid entry is read. If that entry is absent,
                        // map.get returns null, so cidCache becomes null, connect returns null,
                        // and the instance counts as unconnected.
                        Map<String, String> map = JSONObject.parseObject(result.getData().toString(), Map.class);
                        cid = map.get("cid");
                        cidCache = cid;
                        // Kept so that disconnect can repeat the same routing test. disconnect
                        // never clears it; only the next successful connect overwrites it.
                        queNameCache = queueManagerName;
                    } else {
                        throw new SDKException(SDKCode.DATAEMPTY);
                    }
                } else {
                    throw new SDKException(result.getCode(), result.getMsg());
                }
            } catch (SDKException e) {
                // Only SDKException is caught here, and it is passed on unchanged. Runtime errors,
                // such as a fastjson parse exception on a malformed reply, propagate without an
                // SDK code.
                throw e;
            }
            return cid;
        } else {
            throw new SDKException(SDKCode.CONNECTEXISTS);
        }

    }

    /**
     * 要求Server进行client注销
     *
     * @return 成功返回1
     * @throws SDKException
     */
    public synchronized String disconnect() throws SDKException {
        // The same environment gate as connect. It runs before the cid check, so in a disallowed
        // environment NOT_ALLOWED_ENVIRONMENT is reported even when no connection exists.
        if (StringUtils.isNotBlank(PropertiesValue.runningFlag) && !"DEFAULT".equals(PropertiesValue.runningFlag) && !PropertiesValue.runningFlag.equals(clientRunningEnv)) {
            throw (new SDKException(SDKCode.NOT_ALLOWED_ENVIRONMENT));
        }

        // With no cached cid, HAVENOCONNECT is thrown locally and no request is sent.
        if (StringUtils.isNotEmpty(cidCache)) {
            try {
                // Only the cid goes into this request; the queue manager name and cluster are not
                // sent.
                AllerioSDKVo allerioSDKVo = new AllerioSDKVo();
                allerioSDKVo.setCid(cidCache);
                String returnStr = null;
                if (StringUtils.isNotBlank(queNameCache) && queNameCache.startsWith("QMGR.P")) {
                    identification = "push";
                    returnStr = ClientHttpManage.sendPost(PUSH_DISCONNECT_URL, allerioSDKVo);
                } else {
                    identification = "req";
                    returnStr = ClientHttpManage.sendPost(DISCONNECT_URL, allerioSDKVo);
                }

                //处理返回结果
                AllerioSDKResult result = JSON.parseObject(returnStr, AllerioSDKResult.class);

                // Besides a successful result, code HAVENOCONNECT also counts as disconnected and
                // clears the cached cid. Any other failure keeps cidCache, so the instance stays
                // connected and connect keeps refusing.
                if (result.isSuccessful() || result.getCode().equals(SDKCode.HAVENOCONNECT.getCode())) {
                    cidCache = null;
                    // Success is always the string 1; failures never return and are thrown
                    // instead.
                    return "1";
                } else {
                    throw new SDKException(result.getCode(), result.getMsg());
                }

            } catch (SDKException e) {
                throw e;
            }
        } else {
            throw new SDKException(SDKCode.HAVENOCONNECT);
        }
    }

    /**
     * 往MQ发送消息
     *
     * @param cid     与server进行连接后获取的cid
     * @param channel 目标队列名称
     * @param message 要写入的消息
     * @return 返回发送的消息Id, 全局唯一, 发送消息接口将返回该消息Id
     * @throws SDKException
     */
    @Deprecated
    public String putMsg(@Deprecated String cid, String channel, Object message)
            throws SDKException {

        //deprecated
        return putMsg(channel, message);

    }


    /**
     * Sends one message over the connection made by connect. The cid always comes from cidCache,
     * so the cid argument of the deprecated overload above is ignored. The channel name chooses
     * the service in businessSplit. A request failure is also handed to add2Queue before being
     * rethrown. On success, the server's data object supplies the returned messageId.
     */
    @Deprecated
    public String putMsg(String channel, Object message) throws SDKException {
        if (StringUtils.isNotBlank(PropertiesValue.runningFlag) && !"DEFAULT".equals(PropertiesValue.runningFlag) && !PropertiesValue.runningFlag.equals(clientRunningEnv)) {
            throw (new SDKException(SDKCode.NOT_ALLOWED_ENVIRONMENT));
        }

        // Checked before the message, so an unconnected caller sees PARAMCIDMISSING even when the
        // message is also empty.
        if (StringUtils.isBlank(cidCache)) {
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }

        // The blank test uses toString, so an EsbEntry is judged by its own toString output. A
        // null message, or a String made only of whitespace, is rejected with PARAMMSGMISSING.
        if (null == message || StringUtils.isBlank(message.toString())) {
            throw new SDKException(SDKCode.PARAMMSGMISSING);
        }

        //判断传入消息类型
        String messStr = "";
        // An EsbEntry is marshalled to XML through XmlUtil. Any other object is cast to String, so
        // a message that is neither ends in a ClassCastException rather than an SDKException.
        if (message instanceof EsbEntry) {
            EsbEntry messEntry = (EsbEntry) message;
            messStr = XmlUtil.esbEntryBeanToXml(messEntry, EsbEntry.class);
        } else {
            messStr = (String) message;
        }

        //添加节点信息
        messStr = addEsbInfo(messStr);


        //请求参数
        AllerioSDKVo param = new AllerioSDKVo();
        // Request body of the cid-based put: channel, processed message text and cached cid.
        // Unlike the compose variants, it sends no queue manager name or cluster.
        param.setDataChannel(channel);
        param.setMessage(messStr);
        param.setCid(cidCache);


        try {
            String resultJson = "";
            // This inner try only hands an SDKException thrown by businessSplit itself to
            // add2Queue. Failures reported inside a parsed result further down are thrown without
            // being queued.
            try {

                //根据不同的类型进行请求
                resultJson = businessSplit(channel, param, PUSH_PUTMSG_URL, PUTMSG_URL);

            } catch (SDKException e) {
                //进行判断是否push服务，并且开启了本地缓存
                this.add2Queue(channel, " ", messStr, queNameCache, DateUtil.getDateTime(), e.getMessage(), isClientCache);
                // A single space stands in as the messageId in the queued record, because this put
                // has no caller-supplied id.
                throw e;
            }

            //处理返回结果
            AllerioSDKResult result = JSON.parseObject(resultJson, AllerioSDKResult.class);

            //请求失败或无数据时抛出异常
            if (result.isSuccessful() && null != result.getData()) {
                // Success requires both the successful flag and non-null data. The messageId read
                // from the data is returned as is, so it is null if the server leaves that key
                // out.
                Map<String, String> map = JSONObject.parseObject(result.getData().toString(), Map.class);
                return map.get("messageId");
            } else {
                throw new SDKException(result.getCode(), result.getMsg());
            }


        } catch (SDKException e) {
            throw e;
        }

    }

    /**
     * 往MQ队列指定Id发送消息, 消息体以参数形式传入, Id由调用接口方维护
     *
     * @param cid       与server进行连接后获取的cid
     * @param channel   目标队列名称
     * @param message   要写入的消息
     * @param messageId 指定需要写入的消息Id
     * @return 是否发送成功
     * @throws SDKException
     */
    @Deprecated
    public boolean putMsgWithId(@Deprecated String cid, String channel, Object message, String messageId)
            throws SDKException {

        return putMsgWithId(channel, message, messageId);
    }


    /**
     * Follows the same flow as putMsg, adding the caller's messageId to the request and returning
     * a boolean. true is returned only for a successful result with non-null data; every other
     * outcome throws, so false is never returned.
     */
    @Deprecated
    public boolean putMsgWithId(String channel, Object message, String messageId)
            throws SDKException {
        if (StringUtils.isNotBlank(PropertiesValue.runningFlag) && !"DEFAULT".equals(PropertiesValue.runningFlag) && !PropertiesValue.runningFlag.equals(clientRunningEnv)) {
            throw (new SDKException(SDKCode.NOT_ALLOWED_ENVIRONMENT));
        }

        if (StringUtils.isBlank(cidCache)) {
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }

        if (null == message || StringUtils.isBlank(message.toString())) {
            throw new SDKException(SDKCode.PARAMMSGMISSING);
        }

        if (StringUtils.isBlank(messageId)) {
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }

        //判断传入消息类型
        String messStr = "";
        if (message instanceof EsbEntry) {
            EsbEntry messEntry = (EsbEntry) message;
            messStr = XmlUtil.esbEntryBeanToXml(messEntry, EsbEntry.class);
        } else {
            messStr = (String) message;
        }

        //添加节点信息
        messStr = addEsbInfo(messStr);


        //请求参数
        AllerioSDKVo param = new AllerioSDKVo();
        // The caller's messageId travels with the message body and the cached cid.
        param.setDataChannel(channel);
        param.setMessage(messStr);
        param.setMessageId(messageId);
        param.setCid(cidCache);


        try {
            String resultJson = "";
            try {
                //根据不同的类型进行请求
                resultJson = businessSplit(channel, param, PUSH_PUTMSGWITHID_URL, PUTMSGWITHID_URL);

            } catch (SDKException e) {
                // Unlike putMsg, which queues a single space, this queues the caller's messageId
                // with the failed message.
                this.add2Queue(channel, messageId, messStr, queNameCache, DateUtil.getDateTime(), e.getMessage(), isClientCache);
                throw e;
            }


            //处理返回结果
            AllerioSDKResult result = JSON.parseObject(resultJson, AllerioSDKResult.class);

            //请求失败或无数据时抛出异常
            if (result.isSuccessful() && null != result.getData()) {
                return true;
            } else {
                throw new SDKException(result.getCode(), result.getMsg());
            }
        } catch (SDKException e) {
            throw e;
        }

    }


    /**
     * 从MQ队列取数据, waitInterval为等待时间间隔；
     * 取到的第一条消息映射到messageEntity返回，请求失败或无数据时抛出异常
     *
     * @param cid          与server进行连接后获取的cid
     * @param channel      要读取的队列名称
     * @param waitInterval 指定的等待时间间隔
     * @return 消息体为Entity的messageEntity(可直接使用)
     * @throws SDKException
     */
    @Deprecated
    public MessageEntity getMsg(@Deprecated String cid, String channel, int waitInterval)
            throws SDKException {

        return getMsg(channel, waitInterval);
    }


    /**
     * 从MQ队列取数据, waitInterval为等待时间间隔；
     * 取到的第一条消息映射到messageEntity返回，请求失败或无数据时抛出异常
     *
     * @param channel      要读取的队列名称
     * @param waitInterval 指定的等待时间间隔
     * @return 消息体为Entity的messageEntity(可直接使用)
     * @throws SDKException
     */
    @Deprecated
    public MessageEntity getMsg(String channel, int waitInterval)
            throws SDKException {

        if (StringUtils.isNotBlank(PropertiesValue.runningFlag) && !"DEFAULT".equals(PropertiesValue.runningFlag) && !PropertiesValue.runningFlag.equals(clientRunningEnv)) {
            throw (new SDKException(SDKCode.NOT_ALLOWED_ENVIRONMENT));
        }


        // Gets work only on the cached connection. The waitInterval is copied into the request
        // unchanged, with no local range or sign check.
        if (StringUtils.isBlank(cidCache)) {
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }


        //请求参数
        AllerioSDKVo param = new AllerioSDKVo();
        param.setDataChannel(channel);
        param.setWaitInterval(waitInterval);
        param.setCid(cidCache);

        // The receipt starts as a failed GETMSG with an empty message, and only the success branch
        // marks it successful. Every thrown path, including a failed send inside businessSplit, is
        // therefore acknowledged as a failure.
        AckReceipt ackReceipt = new AckReceipt(BusinessType.GETMSG, false, "");
        // Stays empty when the request fails before a result is parsed, so receipts for those
        // failures carry no operation id.
        String operation_identification = "";
        try {
            String resultJson = businessSplit(channel, param, PUSH_GETMSG_URL, GETMSG_URL);


            //处理返回结果
            AllerioSDKResult result = JSON.parseObject(resultJson, AllerioSDKResult.class);

            // Read before the success test, so a server-reported failure is still acknowledged
            // under the operation id the server returned.
            operation_identification = result.getOperation_identification();
            //请求失败或无数据时抛出异常
            if (result.isSuccessful() && null != result.getData()) {
                Map<String, String> map = JSONObject.parseObject(result.getData().toString(), Map.class);
                // Every retrieval in this class passes null as the third MessageEntity argument;
                // only messageId and message come from the response.
                MessageEntity messageEntity = new MessageEntity(map.get("messageId"), map.get("message"), null);

                ackReceipt.setStatus(true);
                // The ACK records the id the server reported for the message it delivered, which
                // lets the server update that message's status.
                ackReceipt.setMsgId(map.get("messageId"));
                return messageEntity;
            } else {
                throw new SDKException(result.getCode(), result.getMsg());
            }

        } catch (SDKException e) {
            // The exception text becomes the receipt's message, so a failure ACK states why the
            // get failed before the exception continues upward.
            ackReceipt.setMsg(e.getMessage());
            throw e;
        } finally {
            // The finally block runs on both return and throw, so every call that reaches the try
            // sends one ACK. Calls rejected by the earlier checks send none. The cid comes from
            // cidCache, not from the response.
            ackReceipt.setCid(cidCache);
            ackReceipt.setOperation_identification(operation_identification);
            ackReceipt.setAckDate(System.currentTimeMillis());

            //发送ack到服务器,更新发送状态
            ClientAckManage.sendACK(ackReceipt);
        }
    }

    /**
     * 从MQ队列取指定Id的数据, 返回消息体为Entity的messageEntity，请求失败或无数据时抛出异常
     *
     * @param cid          与server进行连接后获取的cid
     * @param channel      要读取的队列名称
     * @param waitInterval 指定的等待时间间隔
     * @param messageId    要读取的消息id
     * @return 消息体为Entity的messageEntity(可直接使用)
     * @throws SDKException
     */
    @Deprecated
    public MessageEntity getMsgById(@Deprecated String cid, String channel, int waitInterval, String messageId)
            throws SDKException {

        return getMsgById(channel, waitInterval, messageId);
    }


    /**
     * Same as getMsg, except that the request names the message to fetch. A blank messageId is
     * refused with PARAMMSGIDMISSING before any request or ACK.
     */
    @Deprecated
    public MessageEntity getMsgById(String channel, int waitInterval, String messageId)
            throws SDKException {

        if (StringUtils.isNotBlank(PropertiesValue.runningFlag) && !"DEFAULT".equals(PropertiesValue.runningFlag) && !PropertiesValue.runningFlag.equals(clientRunningEnv)) {
            throw (new SDKException(SDKCode.NOT_ALLOWED_ENVIRONMENT));
        }

        if (StringUtils.isBlank(cidCache)) {
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }

        if (StringUtils.isBlank(messageId)) {
            throw new SDKException(SDKCode.PARAMMSGIDMISSING);
        }


        //请求参数
        AllerioSDKVo param = new AllerioSDKVo();
        // Request body for the fetch by id: channel, waitInterval, the wanted messageId and the
        // cached cid.
        param.setDataChannel(channel);
        param.setWaitInterval(waitInterval);
        param.setMessageId(messageId);
        param.setCid(cidCache);


        AckReceipt ackReceipt = new AckReceipt(BusinessType.GETMSG, false, "");
        String operation_identification = "";
        try {
            //根据不同的类型进行请求
            String resultJson = businessSplit(channel, param, PUSH_GETMSGBYID_URL, GETMSGBYID_URL);


            //处理返回结果
            AllerioSDKResult allerioSDKResult = JSON.parseObject(resultJson, AllerioSDKResult.class);


            operation_identification = allerioSDKResult.getOperation_identification();
            //请求失败或无数据时抛出异常
            if (allerioSDKResult.isSuccessful() && null != allerioSDKResult.getData()) {
                Map<String, String> data = JSONObject.parseObject(allerioSDKResult.getData().toString(), Map.class);

                ackReceipt.setStatus(true);
                // The acknowledged id is the one in the response data, not the messageId argument.
                ackReceipt.setMsgId(data.get("messageId"));
                return new MessageEntity(data.get("messageId"), data.get("message"), null);
            } else {
                throw new SDKException(allerioSDKResult.getCode(), allerioSDKResult.getMsg());
            }

        } catch (SDKException e) {
            // As in getMsg, a failed lookup is recorded in the ACK with the exception text before
            // the exception is rethrown.
            ackReceipt.setMsg(e.getMessage());
            throw e;
        } finally {

            ackReceipt.setCid(cidCache);
            ackReceipt.setOperation_identification(operation_identification);
            ackReceipt.setAckDate(System.currentTimeMillis());
            ClientAckManage.sendACK(ackReceipt);
        }

    }

    /**
     * 浏览MQ队列取数据, 所取得数据依然保留在队列只做查看, waitInterval为等待时间间隔；
     * 取到的第一条消息映射到messageEntity返回，请求失败或无数据时抛出异常
     *
     * @param cid          与server进行连接后获取的cid
     * @param channel      要读取的消息队列
     * @param waitInterval 指定的等待时间间隔
     * @return 消息体为Entity的messageEntity(可直接使用)
     * @throws SDKException
     */
    @Deprecated
    public MessageEntity browseMsg(@Deprecated String cid, String channel, int waitInterval)
            throws SDKException {
        return browseMsg(channel, waitInterval);
    }

    /**
     * 浏览MQ队列取数据, 所取得数据依然保留在队列只做查看, waitInterval为等待时间间隔；
     * 取到的第一条消息映射到messageEntity返回，请求失败或无数据时抛出异常
     *
     * @param channel      要读取的消息队列
     * @param waitInterval 指定的等待时间间隔
     * @return 消息体为Entity的messageEntity(可直接使用)
     * @throws SDKException
     */
    public MessageEntity browseMsg(String channel, int waitInterval)
            throws SDKException {
        // Browsing reads a message that stays in the queue. Unlike getMsg, this method builds and
        // sends no AckReceipt on any path.
        if (StringUtils.isNotBlank(PropertiesValue.runningFlag) && !"DEFAULT".equals(PropertiesValue.runningFlag) && !PropertiesValue.runningFlag.equals(clientRunningEnv)) {
            throw (new SDKException(SDKCode.NOT_ALLOWED_ENVIRONMENT));
        }


        if (StringUtils.isBlank(cidCache)) {
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }


        //请求参数
        AllerioSDKVo param = new AllerioSDKVo();
        // Same request shape as getMsg: channel, wait interval and cached cid, routed by channel
        // name.
        param.setDataChannel(channel);
        param.setWaitInterval(waitInterval);
        param.setCid(cidCache);


        try {
            //根据不同的类型进行请求
            String resultJson = businessSplit(channel, param, PUSH_BROWSEMSG_URL, BROWSEMSG_URL);

            //处理返回结果
            AllerioSDKResult allerioSDKResult = JSON.parseObject(resultJson, AllerioSDKResult.class);

            //请求失败或无数据时抛出异常
            if (allerioSDKResult.isSuccessful() && null != allerioSDKResult.getData()) {
                // Only messageId and message are read from the response data; any other keys are
                // ignored.
                Map<String, String> data = JSONObject.parseObject(allerioSDKResult.getData().toString(), Map.class);
                MessageEntity messageEntity = new MessageEntity(data.get("messageId"), data.get("message"), null);
                return messageEntity;
            } else {
                throw new SDKException(allerioSDKResult.getCode(), allerioSDKResult.getMsg());
            }

        } catch (SDKException e) {
            throw e;
        }
    }

    /**
     * 浏览MQ队列指定Id的数据, 所取得数据依然保留在队列只做查看, waitInterval为等待时间间隔；
     * 取到的消息映射到messageEntity返回，请求失败或无数据时抛出异常
     *
     * @param cid          与server进行连接后获取的cid
     * @param channel      要读取的队列名称
     * @param messageId    要读取的消息id, 不能为空
     * @param waitInterval 指定的等待时间间隔
     * @return 消息体为Entity的messageEntity(可直接使用)
     * @throws SDKException
     */
    @Deprecated
    public MessageEntity browseMsgById(@Deprecated String cid, String channel, int waitInterval, String messageId)
            throws SDKException {

        return browseMsgById(channel, waitInterval, messageId);
    }

    /**
     * 浏览MQ队列指定Id的数据, 所取得数据依然保留在队列只做查看, waitInterval为等待时间间隔；
     * 取到的消息映射到messageEntity返回，请求失败或无数据时抛出异常
     *
     * @param channel      要读取的队列名称
     * @param messageId    要读取的消息id, 不能为空
     * @param waitInterval 指定的等待时间间隔
     * @return 消息体为Entity的messageEntity(可直接使用)
     * @throws SDKException
     */
    public MessageEntity browseMsgById(String channel, int waitInterval, String messageId)
            throws SDKException {
        // Checks run in this order: environment, connection, then messageId. An unconnected caller
        // therefore sees PARAMCIDMISSING even when the id is blank as well.
        if (StringUtils.isNotBlank(PropertiesValue.runningFlag) && !"DEFAULT".equals(PropertiesValue.runningFlag) && !PropertiesValue.runningFlag.equals(clientRunningEnv)) {
            throw (new SDKException(SDKCode.NOT_ALLOWED_ENVIRONMENT));
        }

        if (StringUtils.isBlank(cidCache)) {
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }

        if (StringUtils.isBlank(messageId)) {
            throw new SDKException(SDKCode.PARAMMSGIDMISSING);
        }


        //请求参数
        AllerioSDKVo param = new AllerioSDKVo();
        // Identical to browseMsg's request plus the messageId; as with browseMsg, no ACK follows.
        param.setDataChannel(channel);
        param.setWaitInterval(waitInterval);
        param.setMessageId(messageId);
        param.setCid(cidCache);

        try {
            //根据不同的类型进行请求
            String resultJson = businessSplit(channel, param, PUSH_BROWSEMSGBYID_URL, BROWSEMSGBYID_URL);
            //处理返回结果
            AllerioSDKResult allerioSDKResult = JSON.parseObject(resultJson, AllerioSDKResult.class);

            //请求失败或无数据时抛出异常
            if (allerioSDKResult.isSuccessful() && null != allerioSDKResult.getData()) {
                Map<String, String> data = JSONObject.parseObject(allerioSDKResult.getData().toString(), Map.class);
                return new MessageEntity(data.get("messageId"), data.get("message"), null);
            } else {
                throw new SDKException(allerioSDKResult.getCode(), allerioSDKResult.getMsg());
            }


        } catch (SDKException e) {
            throw e;
        }

    }


    /**
     * 监听队列管理器与队列对应的主题
     *
     * @param queueManageName 队列管理器名称
     * @param queueName       队列名称
     * @param systemCode      已废弃参数
     * @param messageHandler  消息处理接口
     * @return 返回成功或失败的信息
     * @throws SDKException
     */

    @Deprecated
    public String buildTopicListener(String queueManageName, String queueName, @Deprecated String systemCode, MessageHandler messageHandler) throws SDKException {
        //deprecated参数
        return buildTopicListener(queueManageName, queueName, messageHandler);
    }

    /**
     * Shortcut with no previous topic. It passes null as oldTopic to the protected four-argument
     * overload, which leaves out the subscription options.
     */
    public String buildTopicListener(String queueManageName, String queueName, MessageHandler messageHandler) throws SDKException {
        return buildTopicListener(queueManageName, queueName, messageHandler, null);
    }

    /**
     * 带附加订阅参数的主题监听
     *
     * @param queueManageName
     * @param queueName
     * @param useBlockModel
     * @param prePull
     * @param exp
     * @param messageHandler
     * @return
     * @throws SDKException
     */
    public String buildTopicListener(String queueManageName, String queueName, Boolean useBlockModel, Integer prePull, Integer exp, MessageHandler messageHandler) throws SDKException {

        // Passes null as oldTopic and forwards useBlockModel, prePull and exp exactly as given,
        // nulls included, to the seven-argument overload.
        return buildTopicListener(queueManageName, queueName, messageHandler, null, useBlockModel, prePull, exp);
    }


    //***********************************针对主题订阅的操作分创建和销毁****************************************

    /**
     * 监听队列管理器与队列对应的主题
     *
     * @param queueManageName 队列管理器名称
     * @param queueName       队列名称
     * @param messageHandler  消息处理接口
     * @param oldTopic        前一个主题
     * @return 返回成功或失败的信息
     * @throws SDKException
     */

    public String buildTopicListener(String queueManageName, String queueName, MessageHandler messageHandler, String oldTopic, Boolean useBlockModel, Integer prePull, Integer exp) throws SDKException {
        // Every instance delegates to the same AllerioServiceTopicTool.getInstance(). Listeners are
        // therefore registered there, not on this object or its connection.
        AllerioServiceTopicTool allerioServiceTopicTool = AllerioServiceTopicTool.getInstance();
        return allerioServiceTopicTool.buildTopicListener(queueManageName, queueName, messageHandler, oldTopic, useBlockModel, prePull, exp);
    }


    /**
     * 监听队列管理器与队列对应的主题
     *
     * @param queueManageName 队列管理器名称
     * @param queueName       队列名称
     * @param messageHandler  消息处理接口
     * @param oldTopic        前一个主题
     * @return 返回成功或失败的信息
     * @throws SDKException
     */
    protected String buildTopicListener(String queueManageName, String queueName, MessageHandler messageHandler, String oldTopic) throws SDKException {
        // This protected overload calls the topic tool's four-argument method instead of the
        // seven-argument one, so no subscription options reach it.
        AllerioServiceTopicTool allerioServiceTopicTool = AllerioServiceTopicTool.getInstance();
        return allerioServiceTopicTool.buildTopicListener(queueManageName, queueName, messageHandler, oldTopic);
    }

    /**
     * 根据传入的队列管理器名称以及队列名称，取消此主题的消息监听器
     *
     * @param queueManageName
     * @param queueName
     * @throws SDKException
     */
    public void destroyTopicListener(String queueManageName, String queueName) throws SDKException {
        // Removal goes through the same AllerioServiceTopicTool.getInstance() call used to build
        // listeners. This method applies no environment or connection check.
        AllerioServiceTopicTool allerioServiceTopicTool = AllerioServiceTopicTool.getInstance();
        allerioServiceTopicTool.destroyTopicListener(queueManageName, queueName);
    }

    /**
     * 根据传入的主题，取消此主题的消息监听器
     *
     * @param topic
     * @throws SDKException
     */
    public void destroyTopicListener(String topic) throws SDKException {
        // Removes a listener by topic name alone, through the same shared topic tool.
        AllerioServiceTopicTool allerioServiceTopicTool = AllerioServiceTopicTool.getInstance();
        allerioServiceTopicTool.destroyTopicListener(topic);
    }

    /**
     * 根据队列以及队列管理器查询此对应的所有主题列表
     *
     * @param queueManageName
     * @param queueName
     * @return
     */
    public List<String> getTopicByQueue(String queueManageName, String queueName) {
        // The topic list is answered by the topic tool alone. This class sends no server request
        // for it and applies no environment or connection check.
        AllerioServiceTopicTool allerioServiceTopicTool = AllerioServiceTopicTool.getInstance();
        return allerioServiceTopicTool.getTopicByQueue(queueManageName, queueName);
    }


    //**************************************************************组合式接口****************************************

    /**
     * 组合式发送消息：队列管理器名称以QMGR.P开头时请求push服务，否则请求req服务
     *
     * @return 返回发送的消息Id
     * @throws SDKException
     */
    public String composePutMsg(String queueManagerName, String channel, Object message) throws SDKException {
        // A stateless put. It needs no earlier connect and never reads cidCache; instead the queue
        // manager name and DEFAULT_CLUSTER travel with each message.
        if (StringUtils.isNotBlank(PropertiesValue.runningFlag) && !"DEFAULT".equals(PropertiesValue.runningFlag) && !PropertiesValue.runningFlag.equals(clientRunningEnv)) {
            throw (new SDKException(SDKCode.NOT_ALLOWED_ENVIRONMENT));
        }

        if (null == message || StringUtils.isBlank(message.toString())) {
            throw new SDKException(SDKCode.PARAMMSGMISSING);
        }

        //判断传入消息类型
        String messStr = "";
        // The same EsbEntry-or-String conversion and addEsbInfo step as putMsg, so messages from
        // both paths get identical header processing.
        if (message instanceof EsbEntry) {
            EsbEntry messEntry = (EsbEntry) message;
            messStr = XmlUtil.esbEntryBeanToXml(messEntry, EsbEntry.class);
        } else {
            messStr = (String) message;
        }

        //添加节点信息
        messStr = addEsbInfo(messStr);


        //请求参数
        AllerioSDKVo param = new AllerioSDKVo();
        // Unlike putMsg, the request carries no cid.
        param.setDataChannel(channel);
        param.setQueueManagerName(queueManagerName);
        param.setMessage(messStr);
        param.setCluster(DEFAULT_CLUSTER);


        try {
            String connJson = "";
            // composeBusinessSplit routes on the queue manager name, not on the channel. A channel
            // starting with PS under a manager that does not start with QMGR.P still goes to the
            // req service.
            try {

                //根据不同的类型进行请求
                connJson = composeBusinessSplit(queueManagerName, param, PUSH_COMPOSEPUTMSG_URL, COMPOSEPUTMSG_URL);

            } catch (SDKException e) {
                // The failed message is queued with the caller's queueManagerName rather than
                // queNameCache, again only when the channel begins with PS.
                this.add2Queue(channel, " ", messStr, queueManagerName, DateUtil.getDateTime(), e.getMessage(), isClientCache);
                throw e;
            }

            //处理返回结果
            AllerioSDKResult result = JSON.parseObject(connJson, AllerioSDKResult.class);


            if (result.isSuccessful()) {
                Map<String, String> map = JSONObject.parseObject(result.getData().toString(), Map.class);
                return map.get("messageId");
            } else {
                throw new SDKException(result.getCode(), result.getMsg());
            }

        } catch (SDKException e) {
            throw e;
        }
    }


    /**
     * 往MQ队列指定Id发送消息, 消息体以参数形式传入, Id由调用接口方维护
     *
     * @param channel   目标队列名称
     * @param message   要写入的消息
     * @param messageId 指定需要写入的消息Id
     * @return 是否发送成功
     * @throws SDKException
     */
    public Boolean composePutMsgWithId(String queueManagerName, String channel, Object message, String messageId)
            throws SDKException {
        // Returns Boolean true on success. Any failed result throws, so false is never returned.
        if (StringUtils.isNotBlank(PropertiesValue.runningFlag) && !"DEFAULT".equals(PropertiesValue.runningFlag) && !PropertiesValue.runningFlag.equals(clientRunningEnv)) {
            throw (new SDKException(SDKCode.NOT_ALLOWED_ENVIRONMENT));
        }

        if (null == message || StringUtils.isBlank(message.toString())) {
            throw new SDKException(SDKCode.PARAMMSGMISSING);
        }

        if (StringUtils.isBlank(messageId)) {
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }

        //判断传入消息类型
        String messStr = "";
        if (message instanceof EsbEntry) {
            EsbEntry messEntry = (EsbEntry) message;
            messStr = XmlUtil.esbEntryBeanToXml(messEntry, EsbEntry.class);
        } else {
            messStr = (String) message;
        }

        //添加节点信息
        messStr = addEsbInfo(messStr);


        //请求参数
        AllerioSDKVo param = new AllerioSDKVo();
        // The caller's messageId is added to the compose put request alongside the manager name
        // and cluster.
        param.setDataChannel(channel);
        param.setQueueManagerName(queueManagerName);
        param.setMessage(messStr);
        param.setMessageId(messageId);
        param.setCluster(DEFAULT_CLUSTER);

        try {
            String connJson;
            try {
                connJson = composeBusinessSplit(queueManagerName, param, PUSH_COMPOSEPUTMSGWITHID_URL, COMPOSEPUTMSGWITHID_URL);

            } catch (SDKException e) {
                // The caller's messageId is recorded with the failed message, as in putMsgWithId.
                this.add2Queue(channel, messageId, messStr, queueManagerName, DateUtil.getDateTime(), e.getMessage(), isClientCache);
                throw e;
            }

            //处理返回结果
            AllerioSDKResult result = JSON.parseObject(connJson, AllerioSDKResult.class);


            //请求失败时抛出异常
            if (result.isSuccessful()) {
                return true;
            } else {
                throw new SDKException(result.getCode(), result.getMsg());
            }

        } catch (SDKException e) {
            throw e;
        }
    }

    /**
     * 从MQ队列取数据, waitInterval为等待时间间隔；
     * 取到的第一条消息映射到messageEntity返回，请求失败或无数据时抛出异常
     *
     * @param channel      要读取的队列名称
     * @param waitInterval 指定的等待时间间隔
     * @return 消息体为Entity的messageEntity(可直接使用)
     * @throws SDKException
     */
    public MessageEntity composeGetMsg(String queueManagerName, String channel, int waitInterval)
            throws SDKException {
        // Retrieval without a connection. The request carries the queue manager name, wait
        // interval and cluster, and the cid used in the ACK comes from the server's response
        // rather than from cidCache.
        if (StringUtils.isNotBlank(PropertiesValue.runningFlag) && !"DEFAULT".equals(PropertiesValue.runningFlag) && !PropertiesValue.runningFlag.equals(clientRunningEnv)) {
            throw (new SDKException(SDKCode.NOT_ALLOWED_ENVIRONMENT));
        }

        //请求参数
        AllerioSDKVo param = new AllerioSDKVo();
        param.setDataChannel(channel);
        param.setQueueManagerName(queueManagerName);
        param.setWaitInterval(waitInterval);
        param.setCluster(DEFAULT_CLUSTER);

        AckReceipt ackReceipt = new AckReceipt(BusinessType.GETMSG, false, "");
        String operation_identification = "";
        // Stays empty unless the success branch reads a cid from the response, so failure receipts
        // are sent with an empty cid.
        String cid = "";
        try {
            //根据不同的类型进行请求
            String connJson = composeBusinessSplit(queueManagerName, param, PUSH_COMPOSEGETMSG_URL, COMPOSEGETMSG_URL);
            //处理返回结果
            AllerioSDKResult result = JSON.parseObject(connJson, AllerioSDKResult.class);

            // Captured before the success test, so a failure reported by the server still carries
            // its operation id into the ACK.
            operation_identification = result.getOperation_identification();

            //请求失败或无数据时抛出异常
            if (result.isSuccessful() && null != result.getData()) {
                Map<String, String> map = JSONObject.parseObject(result.getData().toString(), Map.class);
                // For compose retrievals the response data carries the cid the server used for
                // this operation, together with messageId and message.
                cid = map.get("cid");

                MessageEntity messageEntity = new MessageEntity(map.get("messageId"), map.get("message"), null);
                ackReceipt.setStatus(true);
                ackReceipt.setMsgId(map.get("messageId"));

                return messageEntity;
            } else {
                throw new SDKException(result.getCode(), result.getMsg());
            }
        } catch (SDKException e) {
            // The exception text goes into the receipt, as in getMsg, before the exception is
            // rethrown.
            ackReceipt.setMsg(e.getMessage());
            throw e;
        } finally {

            // Sent from finally, as in getMsg, but the receipt's cid is the one from the response,
            // or empty after a failure.
            ackReceipt.setCid(cid);
            ackReceipt.setOperation_identification(operation_identification);
            ackReceipt.setAckDate(System.currentTimeMillis());

            //发送ack到服务器,更新发送状态
            ClientAckManage.sendACK(ackReceipt);
        }
    }

    /**
     * 从MQ队列取指定Id的数据, 返回消息体为Entity的messageEntity，请求失败或无数据时抛出异常
     *
     * @param channel      要读取的队列名称
     * @param waitInterval 指定的等待时间间隔
     * @param messageId    要读取的消息id
     * @return 消息体为Entity的messageEntity(可直接使用)
     * @throws SDKException
     */


    public MessageEntity composeGetMsgById(String queueManagerName, String channel, int waitInterval, String messageId)
            throws SDKException {

        // Only the environment and messageId are checked here. A blank queueManagerName is allowed
        // and routes to the req service.
        if (StringUtils.isNotBlank(PropertiesValue.runningFlag) && !"DEFAULT".equals(PropertiesValue.runningFlag) && !PropertiesValue.runningFlag.equals(clientRunningEnv)) {
            throw (new SDKException(SDKCode.NOT_ALLOWED_ENVIRONMENT));
        }

        if (StringUtils.isBlank(messageId)) {
            throw new SDKException(SDKCode.PARAMMSGIDMISSING);
        }


        //请求参数
        AllerioSDKVo param = new AllerioSDKVo();
        // Request for the compose fetch by id: channel, manager name, wait interval, the wanted id
        // and the default cluster.
        param.setDataChannel(channel);
        param.setQueueManagerName(queueManagerName);
        param.setWaitInterval(waitInterval);
        param.setMessageId(messageId);
        param.setCluster(DEFAULT_CLUSTER);

        AckReceipt ackReceipt = new AckReceipt(BusinessType.GETMSG, false, "");
        String operation_identification = "";
        String cid = "";
        try {

            //根据不同的类型进行请求
            String connJson = composeBusinessSplit(queueManagerName, param, PUSH_COMPOSEGETMSGBYID_URL, COMPOSEGETMSGBYID_URL);
            //处理返回结果
            AllerioSDKResult result = JSON.parseObject(connJson, AllerioSDKResult.class);

            operation_identification = result.getOperation_identification();
            //请求失败或无数据时抛出异常
            if (result.isSuccessful() && null != result.getData()) {
                Map<String, String> map = JSONObject.parseObject(result.getData().toString(), Map.class);
                // The cid for the ACK is taken from the response, just as in composeGetMsg.
                cid = map.get("cid");
                MessageEntity messageEntity = new MessageEntity(map.get("messageId"), map.get("message"), null);
                ackReceipt.setStatus(true);
                ackReceipt.setMsgId(map.get("messageId"));
                return messageEntity;
            } else {
                throw new SDKException(result.getCode(), result.getMsg());
            }
        } catch (SDKException e) {
            ackReceipt.setMsg(e.getMessage());
            throw e;
        } finally {

            ackReceipt.setCid(cid);
            ackReceipt.setOperation_identification(operation_identification);
            ackReceipt.setAckDate(System.currentTimeMillis());

            //发送ack到服务器,更新发送状态
            ClientAckManage.sendACK(ackReceipt);
        }


    }

    /**
     * putmsg并getmsg
     */
    public MessageEntity composePutAndGetMsg(String queueManagerName, String channel, int waitInterval, Object message) throws SDKException {
        // Combines a put and a get in one request. The message body gets the same EsbEntry
        // conversion and addEsbInfo processing as the puts, and the response is handled like
        // composeGetMsg, with one ACK per call.
        if (StringUtils.isNotBlank(PropertiesValue.runningFlag) && !"DEFAULT".equals(PropertiesValue.runningFlag) && !PropertiesValue.runningFlag.equals(clientRunningEnv)) {
            throw (new SDKException(SDKCode.NOT_ALLOWED_ENVIRONMENT));
        }

        //校验消息内容
        if (null == message || StringUtils.isBlank(message.toString())) {
            throw new SDKException(SDKCode.PARAMMSGMISSING);
        }

        //判断传入消息类型
        String messStr = "";
        if (message instanceof EsbEntry) {
            EsbEntry messEntry = (EsbEntry) message;
            messStr = XmlUtil.esbEntryBeanToXml(messEntry, EsbEntry.class);
        } else {
            messStr = (String) message;
        }

        //添加节点信息
        messStr = addEsbInfo(messStr);

        //请求参数
        AllerioSDKVo param = new AllerioSDKVo();
        // This request carries both the outgoing message and the wait interval for the reply.
        param.setMessage(messStr);
        param.setDataChannel(channel);
        param.setQueueManagerName(queueManagerName);
        param.setWaitInterval(waitInterval);
        param.setCluster(DEFAULT_CLUSTER);

        // The receipt type is GETMSG even though the request also puts a message.
        AckReceipt ackReceipt = new AckReceipt(BusinessType.GETMSG, false, "");
        String operation_identification = "";
        String cid = "";
        try {

            String connJson;
            try {
                //根据不同的类型进行请求
                connJson = composeBusinessSplit(queueManagerName, param, PUSH_COMPOSEPUTANDGETMSG, COMPOSEPUTANDGETMSG);
            } catch (SDKException e) {
                // A failure while sending both queues the outgoing message for PS channels and,
                // through the outer finally, sends a failed ACK.
                this.add2Queue(channel, " ", messStr, queueManagerName, DateUtil.getDateTime(), e.getMessage(), isClientCache);
                throw e;
            }

            //处理返回结果
            AllerioSDKResult result = JSON.parseObject(connJson, AllerioSDKResult.class);


            operation_identification = result.getOperation_identification();

            //请求失败或无数据时抛出异常
            if (result.isSuccessful() && null != result.getData()) {
                // Success needs non-null data; the returned entity is the message the server
                // delivered back, with its cid used for the ACK.
                Map<String, String> map = JSONObject.parseObject(result.getData().toString(), Map.class);
                cid = map.get("cid");
                MessageEntity messageEntity = new MessageEntity(map.get("messageId"), map.get("message"), null);

                ackReceipt.setStatus(true);
                ackReceipt.setMsgId(map.get("messageId"));

                return messageEntity;
            } else {
                throw new SDKException(result.getCode(), result.getMsg());
            }

        } catch (SDKException e) {

            throw e;
        } finally {
            ackReceipt.setCid(cid);
            ackReceipt.setOperation_identification(operation_identification);
            ackReceipt.setAckDate(System.currentTimeMillis());
            //发送ack到服务器,更新发送状态
            ClientAckManage.sendACK(ackReceipt);
        }


    }

    /**
     * 指定消息Id的putmsg并getmsg
     */

    public MessageEntity composePutWithIdAndGetMsg(String queueManagerName, String channel, int waitInterval, Object message, String messageId)
            throws SDKException {
        // Same as composePutAndGetMsg with a caller-chosen messageId. A blank id is refused before
        // any conversion, request or ACK.
        if (StringUtils.isNotBlank(PropertiesValue.runningFlag) && !"DEFAULT".equals(PropertiesValue.runningFlag) && !PropertiesValue.runningFlag.equals(clientRunningEnv)) {
            throw (new SDKException(SDKCode.NOT_ALLOWED_ENVIRONMENT));
        }

        //校验消息内容
        if (null == message || StringUtils.isBlank(message.toString())) {
            throw new SDKException(SDKCode.PARAMMSGMISSING);
        }

        if (StringUtils.isBlank(messageId)) {
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }

        //判断传入消息类型
        String messStr = "";
        if (message instanceof EsbEntry) {
            EsbEntry messEntry = (EsbEntry) message;
            messStr = XmlUtil.esbEntryBeanToXml(messEntry, EsbEntry.class);
        } else {
            messStr = (String) message;
        }

        //添加节点信息
        messStr = addEsbInfo(messStr);


        //请求参数
        AllerioSDKVo param = new AllerioSDKVo();
        // The request carries both the caller's id and the message body, together with the manager
        // name, wait interval and cluster.
        param.setDataChannel(channel);
        param.setQueueManagerName(queueManagerName);
        param.setWaitInterval(waitInterval);
        param.setMessageId(messageId);
        param.setMessage(messStr);
        param.setCluster(DEFAULT_CLUSTER);

        AckReceipt ackReceipt = new AckReceipt(BusinessType.GETMSG, false, "");
        String operation_identification = "";
        String cid = "";
        try {

            String connJson;
            try {
                //根据不同的类型进行请求
                connJson = composeBusinessSplit(queueManagerName, param, PUSH_COMPOSEPUTWITHIDANDGETMSG, COMPOSEPUTWITHIDANDGETMSG);

            } catch (SDKException e) {

                // The caller's messageId is queued with the failed message, as in the other
                // id-based puts.
                this.add2Queue(channel, messageId, messStr, queueManagerName, DateUtil.getDateTime(), e.getMessage(), isClientCache);
                throw e;
            }

            //处理返回结果
            AllerioSDKResult result = JSON.parseObject(connJson, AllerioSDKResult.class);


            operation_identification = result.getOperation_identification();

            //请求失败或无数据时抛出异常
            if (result.isSuccessful() && null != result.getData()) {
                Map<String, String> map = JSONObject.parseObject(result.getData().toString(), Map.class);
                cid = map.get("cid");
                MessageEntity messageEntity = new MessageEntity(map.get("messageId"), map.get("message"), null);


                ackReceipt.setStatus(true);
                ackReceipt.setMsgId(map.get("messageId"));

                return messageEntity;
            } else {
                throw new SDKException(result.getCode(), result.getMsg());
            }

        } catch (SDKException e) {
            throw e;
        } finally {
            // The finally block sends the ACK on both success and failure, with the cid from the
            // response or empty.
            ackReceipt.setCid(cid);
            ackReceipt.setOperation_identification(operation_identification);
            ackReceipt.setAckDate(System.currentTimeMillis());
            //发送ack到服务器,更新发送状态
            ClientAckManage.sendACK(ackReceipt);
        }


    }
    //**************************************************************组合式接口----结束****************************************

    private void add2Queue(String channel, String messageId, String messStr, String queueManagerName, String recordTime, String errorMessage, Integer isClientCache) {

        // Places a failed send on PushFailManage.waitToSaveQueue as a six-element list in the
        // order channel, messageId, message, queue manager, time, error text. Nothing is queued
        // unless the channel starts with PS and the flag passed in equals Constants.ISCLENTCACHE.
        // Callers pass the static isClientCache, so its value at the moment of failure decides.
        try {
            // Only the PS prefix is tested. A four-part name such as A.B.PSX.D, which
            // businessSplit sends to push, is therefore not queued here.
            if (StringUtils.isNotBlank(channel) && channel.startsWith("PS") && Constants.ISCLENTCACHE.equals(isClientCache)) {
                // If put throws InterruptedException, the catch restores the thread's interrupt
                // status so code higher up can still see it; that message is then not queued.
                PushFailManage.waitToSaveQueue.put(Arrays.asList(channel, messageId, messStr, queueManagerName, recordTime, errorMessage));
            }
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 根据不同的类型进行请求，push请求与普通请求
     *
     * @param channel
     * @param param
     * @param pushUrl
     * @param reqrespUrl
     * @return
     * @throws SDKException
     */
    private String businessSplit(String channel, AllerioSDKVo param, String pushUrl, String reqrespUrl) throws SDKException {
        // Chooses the push or req endpoint from the channel name, sends param there through
        // ClientHttpManage.sendPost, and returns the raw response text for the caller to parse.
        // Two forms count as push: a name beginning with PS, or a dot-separated name of exactly
        // four parts whose third part begins with PS.
        String resultJson;
        if (StringUtils.isNotBlank(channel) && channel.startsWith("PS")) {
            identification = "push";
            resultJson = ClientHttpManage.sendPost(pushUrl, param);
        } else {

            // Worked cases: A.B.PSX.D splits into four parts with PSX third, so it goes to push.
            // A.B.C.PSD has PS only in the fourth part, so it goes to req. A.PS.C has three parts,
            // so it goes to req. String.split drops trailing empty strings, so A.B.PS. yields
            // three parts and goes to req.
            if (StringUtils.isNotBlank(channel) && channel.split("\\.").length == 4 && channel.split("\\.")[2].startsWith("PS")) {

                //四段式队列名中第三段以PS开头时走push服务
                identification = "push";
                resultJson = ClientHttpManage.sendPost(pushUrl, param);
            } else {
                identification = "req";
                resultJson = ClientHttpManage.sendPost(reqrespUrl, param);
            }

        }
        return resultJson;
    }

    /**
     * 组合式接口调用方法
     *
     * @param queueManagerName
     * @param param
     * @param pushUrl
     * @param reqrespUrl
     * @return
     * @throws SDKException
     */
    private String composeBusinessSplit(String queueManagerName, AllerioSDKVo param, String pushUrl, String reqrespUrl) throws SDKException {
        // The same test as connect: a queue manager name starting with QMGR.P means push, and
        // anything else, including null or blank, means req. The channel plays no part in the
        // choice.
        String connJson;
        if (StringUtils.isNotBlank(queueManagerName) && queueManagerName.startsWith("QMGR.P")) {
            identification = "push";
            connJson = ClientHttpManage.sendPost(pushUrl, param);
        } else {
            identification = "req";
            connJson = ClientHttpManage.sendPost(reqrespUrl, param);
        }
        return connJson;
    }

    /**
     * 添加ESB的附加属性
     *
     * @param messStr
     * @return
     */
    private String addEsbInfo(String messStr) {
        // Applied to every outgoing message after EsbEntry conversion, plain strings included, so
        // those strings are handed to the XmlUtil helpers as XML. A blank esbProjectNo skips
        // adding the ProjectNo node under MessageHeader.
        if (StringUtils.isNotBlank(PropertiesValue.esbProjectNo)) {
            messStr = XmlUtil.addNode(messStr, "MessageHeader", "ProjectNo", PropertiesValue.esbProjectNo);
        }

        //替换SysFlag节点
        if (StringUtils.isNotBlank(PropertiesValue.esbSysFlag)) {
            // A blank esbSysFlag leaves the message's SysFlag value untouched; otherwise the
            // configured value replaces it. With both settings blank the message passes through
            // unchanged.
            messStr = XmlUtil.replaceNodeValue(messStr, "SysFlag", PropertiesValue.esbSysFlag);
        }
        return messStr;
    }
}
