/*
 * Stand-in for the Allerio message server's HTTP services, for tests and tries: the req and push
 * services (the same handling under both), the environment flag, the business-system settings and
 * the batch receipts, and the listener topics: a message put on a queue whose listener topic has a
 * subscriber goes to that topic instead of the queue. Queues, connections and topics live in memory.
 */
package com.allerio.stub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessageType;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.broker.SimpleBrokerMessageHandler;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allerio.sdk.domain.AllerioSDKResult;
import com.allerio.sdk.domain.AllerioSDKVo;

/**
 * Each call to serve picks its handling from the operation name. An echo-test request ("2") is
 * answered before any connection check. serverConnect maps a random cid to the named queue
 * manager; other plain operations find their queue manager by cid and fail with NO_CONNECTION when
 * it is unknown, while compose operations take it straight from the request. A name containing Put
 * goes through put, which sends the message to the first listener topic on that queue that has a
 * subscriber, found through the simple broker's subscription registry, and otherwise appends it to
 * the in-memory list and wakes waiters. A name containing Get or Browse then calls take, which
 * waits on that list until its deadline. It matches by id for names ending in ById or containing
 * WithId, and leaves the message in place when the name contains Browse. An empty wait ends in
 * NO_MESSAGE. Replies are AllerioSDKResult JSON built by ok or fail, and receipts are added and
 * copied under one lock.
 */
@RestController
public class MessageServerStub {

    static final String JSON_UTF8 = "application/json;charset=UTF-8";
    /** The code the SDK reads as "not connected". */
    public static final String NO_CONNECTION = "SDK20211";
    public static final String NO_MESSAGE = "MQ2033";

    /** Environment flag that getCurrentEnv answers. */
    @Value("${stub.env:DEFAULT}")
    public volatile String env;
    /** bscClientMsgCache of getBusinessSystemConf: 1 caches failed push puts, 2 does not. */
    @Value("${stub.client-cache:1}")
    public volatile int clientCache;
    /** When true, the push service answers 503, as if it were down. */
    public volatile boolean pushDown;
    /** When set, the echo test is answered with this text as it stands. */
    public volatile String echoReply;

    /** cid to the queue manager it connected to. */
    private final Map<String, String> connections = new ConcurrentHashMap<>();
    /** queue manager + "/" + queue to its messages, oldest first. */
    private final Map<String, LinkedList<String[]>> queues = new ConcurrentHashMap<>();
    /** Receipts, from batchReceiveAck and ACK frames, in the order they came. */
    private final List<String> receipts = new ArrayList<>();
    /** listener topic to its queue (queue manager + "/" + queue). */
    private final Map<String, String> topics = new ConcurrentHashMap<>();

    @Autowired
    private ApplicationContext context;

    @PostMapping(value = {"/reqServer/{op}", "/pushServer/{op}"}, produces = JSON_UTF8)
    public ResponseEntity<String> serve(@PathVariable String op, @RequestBody(required = false) String body,
                                        javax.servlet.http.HttpServletRequest request) throws InterruptedException {
        if (pushDown && request.getRequestURI().startsWith("/pushServer/")) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body("push service down");
        }
        AllerioSDKVo vo = body == null ? new AllerioSDKVo() : JSON.parseObject(body, AllerioSDKVo.class);
        if ("2".equals(vo.getEchoTest())) {
            return ResponseEntity.ok(echoReply == null ? ok(null, null) : echoReply);
        }
        boolean compose = op.startsWith("serverCompose");
        String qm = compose ? vo.getQueueManagerName() : connections.get(String.valueOf(vo.getCid()));
        if ("serverConnect".equals(op)) {
            String cid = UUID.randomUUID().toString();
            connections.put(cid, String.valueOf(vo.getQueueManagerName()));
            return ResponseEntity.ok(ok(data("cid", cid), null));
        }
        if (!compose && qm == null) {
            return ResponseEntity.ok(fail(NO_CONNECTION, "unknown cid " + vo.getCid()));
        }
        if ("clientDisconnect".equals(op)) {
            connections.remove(vo.getCid());
            return ResponseEntity.ok(ok(null, null));
        }
        String queue = qm + "/" + vo.getDataChannel();
        String messageId = vo.getMessageId();
        if (op.contains("Put")) {
            messageId = put(queue, messageId, vo.getMessage());
            if (!op.contains("Get")) {
                return ResponseEntity.ok(ok(data("messageId", messageId), null));
            }
        }
        if (!op.contains("Get") && !op.contains("Browse")) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("no such call " + op);
        }
        boolean byId = op.endsWith("ById") || op.contains("WithId");
        String[] message = take(queue, byId ? messageId : null,
                vo.getWaitInterval() == null ? 0 : vo.getWaitInterval(), !op.contains("Browse"));
        if (message == null) {
            return ResponseEntity.ok(fail(NO_MESSAGE, "no message on " + queue));
        }
        JSONObject data = data("messageId", message[0]);
        data.put("message", message[1]);
        if (compose) {
            data.put("cid", UUID.randomUUID().toString());
        }
        return ResponseEntity.ok(ok(data, UUID.randomUUID().toString()));
    }

    @PostMapping(value = "/allerioServer/getTopicUrl", produces = JSON_UTF8)
    public String topicUrl(@RequestBody String body) {
        AllerioSDKVo vo = JSON.parseObject(body, AllerioSDKVo.class);
        if (vo.getOldTopic() != null) {
            topics.remove(vo.getOldTopic());
        }
        String topic = "/topic/" + UUID.randomUUID();
        topics.put(topic, vo.getQueueManagerName() + "/" + vo.getQueueName());
        JSONObject data = data("topicUrl", topic);
        data.put("cid", UUID.randomUUID().toString());
        return ok(data, null);
    }

    /** Sends text to a destination, such as a command to /topic/public. */
    @PostMapping("/stub/send")
    public void send(@RequestParam String destination, @RequestBody String text) {
        context.getBean(SimpMessagingTemplate.class).convertAndSend(destination, text);
    }

    /** Closes every STOMP session, as a server that goes down would. */
    @PostMapping("/stub/drop")
    public void drop() throws Exception {
        context.getBean(TopicServerStub.class).dropAll();
    }

    public boolean hasSubscribers(String topic) {
        SimpMessageHeaderAccessor accessor = SimpMessageHeaderAccessor.create(SimpMessageType.MESSAGE);
        accessor.setDestination(topic);
        return !context.getBean("simpleBrokerMessageHandler", SimpleBrokerMessageHandler.class).getSubscriptionRegistry()
                .findSubscriptions(MessageBuilder.createMessage(new byte[0], accessor.getMessageHeaders())).isEmpty();
    }

    @PostMapping("/allerioServer/getCurrentEnv")
    public String currentEnv() {
        return env;
    }

    @PostMapping(value = "/allerioBusiness/getBusinessSystemConf", produces = JSON_UTF8)
    public String businessSystemConf() {
        return ok(data("businessSystemConf", JSON.toJSONString(data("bscClientMsgCache", clientCache))), null);
    }

    @PostMapping(value = "/allerioServer/batchReceiveAck", produces = JSON_UTF8)
    public String batchReceiveAck(@RequestBody String body) {
        for (Object receipt : JSON.parseArray(body)) {
            keepReceipt(JSON.toJSONString(receipt));
        }
        return ok(null, null);
    }

    /** Lists the receipts kept so far, oldest first. */
    @GetMapping(value = "/stub/receipts", produces = JSON_UTF8)
    public String listReceipts() {
        return JSON.toJSONString(receipts());
    }

    public List<String> receipts() {
        synchronized (receipts) {
            return new ArrayList<>(receipts);
        }
    }

    void keepReceipt(String receipt) {
        synchronized (receipts) {
            receipts.add(receipt);
        }
    }

    String put(String queue, String messageId, String message) {
        String id = messageId == null || messageId.trim().isEmpty() ? UUID.randomUUID().toString() : messageId;
        for (Map.Entry<String, String> topic : topics.entrySet()) {
            if (topic.getValue().equals(queue) && hasSubscribers(topic.getKey())) {
                JSONObject pushed = data("message", message);
                pushed.put("messageId", id);
                pushed.put("operation_identification", UUID.randomUUID().toString());
                context.getBean(SimpMessagingTemplate.class).convertAndSend(topic.getKey(), pushed.toJSONString());
                return id;
            }
        }
        LinkedList<String[]> messages = queues.computeIfAbsent(queue, q -> new LinkedList<>());
        synchronized (messages) {
            messages.add(new String[]{id, message});
            messages.notifyAll();
        }
        return id;
    }

    /** The oldest message, or the one with messageId, waiting up to waitInterval ms; null if none came. */
    private String[] take(String queue, String messageId, long waitInterval, boolean remove) throws InterruptedException {
        LinkedList<String[]> messages = queues.computeIfAbsent(queue, q -> new LinkedList<>());
        long deadline = System.currentTimeMillis() + waitInterval;
        synchronized (messages) {
            while (true) {
                for (Iterator<String[]> it = messages.iterator(); it.hasNext(); ) {
                    String[] message = it.next();
                    if (messageId == null || messageId.equals(message[0])) {
                        if (remove) {
                            it.remove();
                        }
                        return message;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                messages.wait(left);
            }
        }
    }

    static JSONObject data(String key, Object value) {
        JSONObject data = new JSONObject();
        data.put(key, value);
        return data;
    }

    static String ok(Object data, String operationIdentification) {
        AllerioSDKResult result = new AllerioSDKResult();
        result.setSuccessful(true);
        result.setCode("0");
        result.setMsg("success");
        result.setData(data);
        result.setOperation_identification(operationIdentification);
        return JSON.toJSONString(result);
    }

    static String fail(String code, String msg) {
        AllerioSDKResult result = new AllerioSDKResult();
        result.setCode(code);
        result.setMsg(msg);
        return JSON.toJSONString(result);
    }
}
