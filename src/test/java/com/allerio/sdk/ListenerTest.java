/*
 * Tests topic listeners end to end against the message server stub: building and destroying them,
 * ACK receipts, pooled handlers, server unsubscribe, commands sent on /topic/public, compressed
 * command answers, and reconnecting after a drop. RecordingHandler collects messages, thread names
 * and errors in blocking queues, so a test can wait for delivery on other threads. The helpers
 * wait until the server has a subscription, send a command and decode the client's PUBLIC: answer.
 * Receipts are read from an index taken before each step, so earlier receipts do not match.
 */
package com.allerio.sdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.allerio.sdk.business.AllerioServiceTool;
import com.allerio.sdk.business.AllerioServiceTopicTool;
import com.allerio.sdk.business.Init;
import com.allerio.sdk.business.MessageHandler;
import com.allerio.sdk.business.PushFailManage;
import com.allerio.sdk.domain.MessageEntity;
import com.allerio.sdk.exception.SDKCode;
import com.allerio.sdk.properties.PropertiesValue;
import com.allerio.stub.MessageServerStub;

public class ListenerTest {

    /**
     * Queue manager name used by every test in this class.
     */
    static final String QM = "QMGR.L";

    /** Keeps what it gets; a message that starts with "fail" throws. */
    static class RecordingHandler extends MessageHandler {
        /**
         * Blocking queues let the test thread wait, with a timeout, for what listener threads hand
         * over.
         */
        final BlockingQueue<MessageEntity> messages = new LinkedBlockingQueue<>();
        final BlockingQueue<String> threads = new LinkedBlockingQueue<>();
        final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();
        final boolean pool;

        RecordingHandler(boolean pool) {
            this.pool = pool;
        }

        @Override
        public void onMessage(MessageEntity messageEntity) {
            // The thread name is recorded before the fail check, so a refused message also leaves
            // an entry; the pooled test reads it to see which thread ran onMessage.
            threads.add(Thread.currentThread().getName());
            if (messageEntity.getMsg().startsWith("fail")) {
                // The throw becomes a failed receipt carrying this text, and it reaches
                // onException, as listenerGetsMessagesAndAcksThem checks.
                throw new IllegalStateException("refused " + messageEntity.getMsg());
            }
            messages.add(messageEntity);
        }

        @Override
        public void onException(Throwable e, MessageEntity messageEntity) {
            errors.add(e);
        }

        @Override
        public boolean enableThreadPool() {
            return pool;
        }
    }

    final AllerioServiceTool tool = TestSupport.tool();
    final MessageServerStub stub = TestSupport.stub();

    String received(RecordingHandler handler) throws InterruptedException {
        // Waits up to 30 seconds; null means nothing arrived, which makes the following
        // assertEquals fail.
        MessageEntity got = handler.messages.poll(30, SECONDS);
        return got == null ? null : got.getMsg();
    }

    /** Waits until the queue's listener topic, other than old, is subscribed at the server. */
    String subscribed(String queue, String old) throws InterruptedException {
        // Excluding old means that after a restart or reconnect, the wait ends only when a new
        // topic has replaced it and the server has a subscriber on that topic.
        TestSupport.await(() -> {
            List<String> topics = tool.getTopicByQueue(QM, queue);
            return topics != null && !topics.isEmpty() && !topics.contains(old) && stub.hasSubscribers(topics.get(0));
        });
        // Asks again after the wait and takes the first topic as the queue's listener.
        return tool.getTopicByQueue(QM, queue).get(0);
    }

    /** Sends a command on /topic/public and gives the client's PUBLIC: answer as JSON. */
    JSONObject command(String command) throws Exception {
        // The client hears commands only on its /topic/public subscription, so the command is sent
        // only once that subscription exists.
        TestSupport.await(() -> stub.hasSubscribers("/topic/public"));
        // Receipts below this index belong to earlier steps; only later PUBLIC: answers are
        // matched.
        int from = stub.receipts().size();
        stub.send("/topic/public", command);
        String answer = TestSupport.awaitKept(from, r -> r.startsWith("PUBLIC:")).substring("PUBLIC:".length());
        // An answer that does not start with { is Base64 of gzip data, the form GZIPUtils.compress
        // produces; it is unpacked back to UTF-8 JSON.
        if (!answer.startsWith("{")) {
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(answer)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            answer = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        return JSONObject.parseObject(answer);
    }

    /** Sends a command that gets no answer, after the public topic is subscribed. */
    void order(String command) throws Exception {
        TestSupport.await(() -> stub.hasSubscribers("/topic/public"));
        stub.send("/topic/public", command);
    }

    /**
     * Finds the status that a CHECK answer reports for the topic; 0 means the topic is not listed.
     * In these tests, 1 follows a running subscription and 2 a stopped one.
     */
    static int status(JSONObject check, String topic) {
        for (Object info : check.getJSONArray("topicInfos")) {
            if (topic.equals(((JSONObject) info).getString("topic"))) {
                return ((JSONObject) info).getIntValue("status");
            }
        }
        return 0;
    }

    @Test
    public void listenerGetsMessagesAndAcksThem() throws Exception {
        RecordingHandler handler = new RecordingHandler(false);
        String topic = tool.buildTopicListener(QM, "Q.LISTEN", handler);
        // Building returns the topic, and getTopicByQueue lists it as the queue's only topic.
        assertEquals(Collections.singletonList(topic), tool.getTopicByQueue(QM, "Q.LISTEN"));
        // The put waits until the server has the subscription, so the message is pushed to this
        // listener.
        subscribed("Q.LISTEN", null);
        String id = tool.composePutMsg(QM, "Q.LISTEN", "pushed");
        assertEquals("pushed", received(handler));
        // The receipt with the put's message id is the ACK: status true, type LISTEN, and the
        // listener's topic.
        JSONObject ack = TestSupport.awaitReceipt(r -> id.equals(r.getString("msgId")));
        assertTrue(ack.getBooleanValue("status"));
        assertEquals("LISTEN", ack.getString("ackType"));
        assertEquals(topic, ack.getString("topicUrl"));

        // A message that starts with fail makes the handler throw, so the receipt reports false
        // and includes the exception text.
        String failed = tool.composePutMsg(QM, "Q.LISTEN", "fail this");
        assertTrue(handler.errors.poll(30, SECONDS).getMessage().contains("refused fail this"));
        JSONObject nack = TestSupport.awaitReceipt(r -> failed.equals(r.getString("msgId")));
        assertFalse(nack.getBooleanValue("status"));
        assertTrue(nack.getString("msg"), nack.getString("msg").contains("refused fail this"));
        tool.destroyTopicListener(topic);
    }

    @Test
    public void pooledHandlerRunsOnItsPoolAndAcks() throws Exception {
        RecordingHandler handler = new RecordingHandler(true);
        // Uses the topic tool's four-argument form, with null as its last argument.
        String topic = AllerioServiceTopicTool.getInstance().buildTopicListener(QM, "Q.POOL", handler, null);
        subscribed("Q.POOL", null);
        String id = tool.composePutMsg(QM, "Q.POOL", "pooled");
        assertEquals("pooled", received(handler));
        // Executors.newCachedThreadPool names its threads pool-N-thread-M, so this shows onMessage
        // ran on the handler's own pool.
        assertTrue(handler.threads.poll().startsWith("pool-"));
        assertTrue(TestSupport.awaitReceipt(r -> id.equals(r.getString("msgId"))).getBooleanValue("status"));
        // Destroyed by queue rather than by topic; the wait below confirms the server dropped the
        // subscription.
        tool.destroyTopicListener(QM, "Q.POOL");
        TestSupport.await(() -> !stub.hasSubscribers(topic));
    }

    /**
     * Counts live heartbeat threads by name prefix, so the test can check that destroying
     * listeners ends theirs.
     */
    static long heartbeatThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("ws-heartbeat-thread-")).count();
    }

    @Test
    public void destroyedListenersGetNothing() throws Exception {
        // Taken before anything is built, so the final wait compares against threads that already
        // existed.
        long heartbeats = heartbeatThreads();
        String byQueue = tool.buildTopicListener(QM, "Q.DESTROY", null, null, 5, new RecordingHandler(false));
        subscribed("Q.DESTROY", null);
        tool.destroyTopicListener(QM, "Q.DESTROY");
        TestSupport.await(() -> !stub.hasSubscribers(byQueue));
        String byTopic = tool.buildTopicListener(QM, "Q.DESTROY", "unused", new RecordingHandler(false));
        TestSupport.await(() -> stub.hasSubscribers(byTopic));
        tool.destroyTopicListener(byTopic);
        TestSupport.await(() -> !stub.hasSubscribers(byTopic));
        // With both listeners destroyed, the put stays on the queue, and composeGetMsg with a wait
        // of 100 reads it back.
        tool.composePutMsg(QM, "Q.DESTROY", "kept");
        assertEquals("kept", tool.composeGetMsg(QM, "Q.DESTROY", 100).getMsg());
        // Destroying by a queue that never had a listener fails with WEBSOCKER_NOSUB_ERROR.
        TestSupport.assertCode(SDKCode.WEBSOCKER_NOSUB_ERROR.getCode(), () -> tool.destroyTopicListener(QM, "Q.NEVER"));
        // a destroyed listener's heartbeat thread ends with it
        TestSupport.await(() -> heartbeatThreads() <= heartbeats);
    }

    @Test
    public void serverUnsubscribeDropsTheListener() throws Exception {
        String topic = tool.buildTopicListener(QM, "Q.UNSUB", new RecordingHandler(false));
        subscribed("Q.UNSUB", null);
        // An UNSUBSCRIBE message on the listener's topic makes the client drop its subscription,
        // so the next put stays on the queue.
        stub.send(topic, "{\"message\":\"UNSUBSCRIBE\"}");
        TestSupport.await(() -> !stub.hasSubscribers(topic));
        tool.composePutMsg(QM, "Q.UNSUB", "left on queue");
        assertEquals("left on queue", tool.composeGetMsg(QM, "Q.UNSUB", 100).getMsg());
    }

    @Test
    public void serverCommandsOnThePublicTopic() throws Exception {
        RecordingHandler handler = new RecordingHandler(false);
        String topic = tool.buildTopicListener(QM, "Q.CMD", handler);
        // The CHECK answer lists the new listener with status 1.
        assertEquals(1, status(command("1:CHECK"), topic));

        // STOP_SUB names a topic; afterwards the server has no subscriber on it, and CHECK reports
        // status 2.
        order("2:STOP_SUB:" + topic);
        TestSupport.await(() -> !stub.hasSubscribers(topic));
        assertEquals(2, status(command("3:CHECK"), topic));

        // START_SUB subscribes again under a new topic, which subscribed finds by excluding the
        // old one.
        order("4:START_SUB:" + topic);
        String restarted = subscribed("Q.CMD", topic);
        tool.composePutMsg(QM, "Q.CMD", "after start");
        assertEquals("after start", received(handler));

        tool.destroyTopicListener(restarted);
        // STARTALL_SUB takes topics separated by &; the unknown one is ignored, and the destroyed
        // listener returns under yet another topic.
        order("5:STARTALL_SUB:/topic/unknown&" + restarted);
        subscribed("Q.CMD", restarted);
        tool.composePutMsg(QM, "Q.CMD", "after start all");
        assertEquals("after start all", received(handler));

        // RUNNING_ENV_SYNC answers with this client's IP and system code.
        JSONObject env = command("6:RUNNING_ENV_SYNC");
        assertEquals(PropertiesValue.clientIp, env.getString("clientIp"));
        assertEquals(PropertiesValue.sysCode, env.getString("sysCode"));

        order("7:NOCLIENTCACH_SUB:OTHER");
        // The NOCLIENTCACH_SUB order for another system code leaves the flag at 1; the CHECK
        // answer shows that the order was read before the flag is checked.
        command("71:CHECK");
        assertEquals(1, AllerioServiceTool.isClientCache);
        // failed puts still queued when the cache stops are saved before its thread ends
        String channel = "PS.STOP" + System.nanoTime();
        // The channel name is unique per run, and 5000 entries are enough that some are still
        // queued when the stop order arrives.
        for (int i = 0; i < 5000; i++) {
            PushFailManage.waitToSaveQueue.put(Arrays.asList(channel, " ", "queued " + i, QM, "now", "push down"));
        }
        // With this client's own system code, the flag becomes 2 and the save queue must drain.
        order("8:NOCLIENTCACH_SUB:" + PropertiesValue.sysCode);
        TestSupport.await(() -> AllerioServiceTool.isClientCache == 2);
        TestSupport.await(PushFailManage.waitToSaveQueue::isEmpty);
        // the push-failure cache starts again, and clears folders older than fail.msg.clear.inteval
        File old = new File(PropertiesValue.failMsgFilePath, "2000-01-01" + File.separator + "00");
        // The folder is created before the cache restarts and must be removed together with its
        // parent date folder.
        old.mkdirs();
        order("9:ISCLIENTCACH_SUB:" + PropertiesValue.sysCode);
        TestSupport.await(() -> AllerioServiceTool.isClientCache == 1);
        TestSupport.await(() -> !old.getParentFile().exists());

        // SERVER_RUNNING_ENV_NOW_SUB sets clientRunningEnv to the named environment; TEST and then
        // DEFAULT check that the value changes both ways.
        order("10:SERVER_RUNNING_ENV_NOW_SUB:TEST");
        TestSupport.await(() -> "TEST".equals(AllerioServiceTool.clientRunningEnv));
        order("11:SERVER_RUNNING_ENV_NOW_SUB:DEFAULT");
        TestSupport.await(() -> "DEFAULT".equals(AllerioServiceTool.clientRunningEnv));
        // the cache thread is started again before later commands are read
        command("12:CHECK");
    }

    @Test
    public void longCheckAnswerIsCompressed() throws Exception {
        // A 5000-character queue name makes the CHECK answer long enough to be sent compressed,
        // which shows up as a PUBLIC: receipt that does not start with {.
        String queue = "Q.LONG." + StringUtils.repeat("X", 5000);
        String topic = tool.buildTopicListener(QM, queue, new RecordingHandler(false));
        int from = stub.receipts().size();
        JSONObject check = command("20:CHECK");
        assertTrue(stub.receipts().subList(from, stub.receipts().size()).stream()
                .anyMatch(r -> r.startsWith("PUBLIC:") && !r.startsWith("PUBLIC:{")));
        assertEquals(1, status(check, topic));
        tool.destroyTopicListener(topic);
    }

    @Test
    public void listenersAndPublicTopicReconnectAfterADrop() throws Exception {
        Integer wait = Init.RECONNECT_TIME;
        // Shortened so the reconnect happens quickly; finally restores it because it is a shared
        // static.
        Init.RECONNECT_TIME = 200;
        try {
            RecordingHandler handler = new RecordingHandler(false);
            String topic = tool.buildTopicListener(QM, "Q.DROP", handler);
            TestSupport.await(() -> stub.hasSubscribers("/topic/public"));
            // After the stub drops the connection, the listener returns under a new topic and
            // still receives puts.
            stub.drop();
            String again = subscribed("Q.DROP", topic);
            assertNotEquals(topic, again);
            tool.composePutMsg(QM, "Q.DROP", "after drop");
            assertEquals("after drop", received(handler));
            // sent again while its ACK waits for the public topic, a message is handled once
            String twice = "{\"message\":\"twice\",\"messageId\":\"DUP-" + System.nanoTime() + "\",\"operation_identification\":\"o\"}";
            stub.send(again, twice);
            assertEquals("twice", received(handler));
            // If the duplicate were delivered again, received would return twice here instead of
            // next.
            stub.send(again, twice);
            stub.send(again, "{\"message\":\"next\",\"messageId\":\"NEXT\",\"operation_identification\":\"o\"}");
            assertEquals("next", received(handler));
            // The final CHECK shows that the public topic answers again after the drop.
            command("30:CHECK");
        } finally {
            Init.RECONNECT_TIME = wait;
        }
    }
}
