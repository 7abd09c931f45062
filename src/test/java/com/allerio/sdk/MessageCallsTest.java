/*
 * Runs AllerioServiceTool against the MessageServerStub that TestSupport starts, and checks the
 * results and SDKException codes of its connect, put, get, browse and compose calls. It also
 * covers the environment gate, the file cache of failed push puts and the client cache flag.
 * PropertiesValue fields, the server's fields and its kept receipts are shared across the JVM, so
 * tests reset the settings they change in finally blocks and match receipts on msgId or cid.
 */
package com.allerio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.allerio.sdk.TestSupport.assertCode;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.allerio.sdk.business.AllerioServiceTool;
import com.allerio.sdk.business.ClientAckManage;
import com.allerio.sdk.business.ClientTaskManage;
import com.allerio.sdk.domain.EsbEntry;
import com.allerio.sdk.domain.MessageEntity;
import com.allerio.sdk.exception.SDKCode;
import com.allerio.sdk.properties.PropertiesValue;
import com.allerio.sdk.util.DateUtil;
import com.allerio.stub.MessageServerStub;

public class MessageCallsTest {

    /**
     * Disconnect before connect gives HAVENOCONNECT, a second connect on one tool gives
     * CONNECTEXISTS, and a disconnect that succeeds returns "1".
     */
    @Test
    public void connectAndDisconnectOnReqAndPush() throws Exception {
        AllerioServiceTool req = TestSupport.tool();
        assertCode(SDKCode.HAVENOCONNECT.getCode(), req::disconnect);
        assertNotNull(req.connect("QMGR.R1"));
        assertCode(SDKCode.CONNECTEXISTS.getCode(), () -> req.connect("QMGR.R1"));
        assertEquals("1", req.disconnect());

        // QMGR.P1 goes through the push service: with pushDown set, MessageServerStub answers 503
        // on /pushServer/ paths, which arrives as HTTP_REQUEST_ERROR, while the req connect below
        // still succeeds.
        AllerioServiceTool push = TestSupport.tool();
        TestSupport.stub().pushDown = true;
        try {
            assertCode(SDKCode.HTTP_REQUEST_ERROR.getCode(), () -> push.connect("QMGR.P1"));
            assertNotNull(req.connect("QMGR.R1"));
        } finally {
            TestSupport.stub().pushDown = false;
        }
        assertEquals("1", req.disconnect());
        String cid = push.connect("QMGR.P1");
        push.putMsg("PS.CONNECTED", "on push");
        assertEquals("1", push.disconnect());
        // Disconnect cleared the tool's cid, so the SDK refuses the put itself with
        // PARAMCIDMISSING, a code MessageServerStub never sends.
        assertCode(SDKCode.PARAMCIDMISSING.getCode(), () -> push.putMsg("PS.CONNECTED", "x"));
        // the push service knows the cid no more: a put with it is refused
        push.cidCache = cid;
        // clientDisconnect removed the cid from MessageServerStub's connections map, so the lookup
        // gives null and the put is answered with NO_CONNECTION.
        assertCode(MessageServerStub.NO_CONNECTION, () -> push.putMsg("PS.CONNECTED", "x"));
    }

    /**
     * Checks the receipts of a get that takes a message, of a get that finds none, and of a get
     * made while the receipt pool is full.
     */
    @Test
    public void putThenGetSendsReceipts() throws Exception {
        AllerioServiceTool tool = TestSupport.tool();
        String cid = tool.connect("QMGR.R1");
        // A message of blanks only counts as missing, and the SDK refuses it with PARAMMSGMISSING,
        // though MessageServerStub would store it.
        assertCode(SDKCode.PARAMMSGMISSING.getCode(), () -> tool.putMsg("Q.PUTGET", "  "));
        String id = tool.putMsg("Q.PUTGET", "hello");
        MessageEntity got = tool.getMsg("Q.PUTGET", 500);
        assertEquals(id, got.getMsgId());
        assertEquals("hello", got.getMsg());
        // Matched by msgId because the server's receipt list keeps every receipt sent in this JVM,
        // from all tests.
        JSONObject receipt = TestSupport.awaitReceipt(r -> id.equals(r.getString("msgId")));
        assertTrue(receipt.getBooleanValue("status"));
        assertEquals("GETMSG", receipt.getString("ackType"));
        assertEquals(cid, receipt.getString("cid"));

        // The queue is empty now, so MessageServerStub.take finds nothing before its deadline and
        // answers MQ2033, which reaches the caller as the exception code.
        assertCode(MessageServerStub.NO_MESSAGE, () -> tool.getMsg("Q.PUTGET", 100));
        JSONObject failed = TestSupport.awaitReceipt(r -> cid.equals(r.getString("cid")) && !r.getBooleanValue("status"));
        assertTrue(failed.getString("msg").contains("Q.PUTGET"));

        // every receipt thread busy and the pool's queue full: the receipt is still sent
        ThreadPoolExecutor pool = ClientAckManage.executor;
        // Blockers wait at most 20 s on this latch, and finally counts it down so pool threads are
        // freed even when an assertion fails.
        CountDownLatch release = new CountDownLatch(1);
        Runnable blocker = () -> {
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        TestSupport.await(() -> pool.getActiveCount() == 0);
        try {
            int core = pool.getCorePoolSize();
            for (int i = 0; i < core; i++) {
                pool.execute(blocker);
            }
            // With every core thread held, ThreadPoolExecutor sends new tasks to its queue before
            // it adds threads above core.
            TestSupport.await(() -> pool.getActiveCount() == core);
            // The start value is read once: the queue's free room plus the threads allowed above
            // core. For example, capacity 10, max 4 and core 2 give 12 blockers, after which a new
            // task can neither queue nor get a thread.
            for (int i = pool.getQueue().remainingCapacity() + pool.getMaximumPoolSize() - core; i > 0; i--) {
                pool.execute(blocker);
            }
            String busy = tool.putMsg("Q.PUTGET", "while busy");
            tool.getMsg("Q.PUTGET", 500);
            assertTrue(TestSupport.awaitReceipt(r -> busy.equals(r.getString("msgId"))).getBooleanValue("status"));
        } finally {
            release.countDown();
        }
        tool.disconnect();
    }

    /**
     * Browse reads without taking and get takes: MessageServerStub passes remove as false only for
     * Browse ops, so ID-1 is still there for the plain get.
     */
    @Test
    public void putWithIdGetByIdAndBrowse() throws Exception {
        AllerioServiceTool tool = TestSupport.tool();
        tool.connect("QMGR.R1");
        assertTrue(tool.putMsgWithId("Q.BYID", "first", "ID-1"));
        assertTrue(tool.putMsgWithId("Q.BYID", "second", "ID-2"));
        assertEquals("first", tool.browseMsg("Q.BYID", 100).getMsg());
        assertEquals("second", tool.browseMsgById("Q.BYID", 100, "ID-2").getMsg());
        assertEquals("second", tool.getMsgById("Q.BYID", 100, "ID-2").getMsg());
        assertTrue(TestSupport.awaitReceipt(r -> "ID-2".equals(r.getString("msgId"))).getBooleanValue("status"));
        assertEquals("ID-1", tool.getMsg("Q.BYID", 100).getMsgId());
        // An empty id is refused by the SDK with PARAMMSGIDMISSING before the server is asked.
        assertCode(SDKCode.PARAMMSGIDMISSING.getCode(), () -> tool.getMsgById("Q.BYID", 100, ""));

        // An EsbEntry is put as XML, and the checks below expect ProjectNo and SysFlag in its
        // header from the PropertiesValue settings set here.
        EsbEntry entry = new EsbEntry();
        entry.setMessageHeader(new EsbEntry.MessageHeader());
        entry.getMessageHeader().setSysFlag("OLD");
        entry.setMsgInfo(new EsbEntry.MsgInfo());
        entry.getMsgInfo().setMsg("body");
        PropertiesValue.esbProjectNo = "P7";
        PropertiesValue.esbSysFlag = "SF7";
        try {
            tool.putMsg("Q.BYID", entry);
        } finally {
            PropertiesValue.esbProjectNo = null;
            PropertiesValue.esbSysFlag = null;
        }
        String xml = tool.getMsg("Q.BYID", 100).getMsg();
        assertTrue(xml, xml.startsWith("<ESBEntry>"));
        assertTrue(xml, xml.contains("<ProjectNo>P7</ProjectNo>"));
        assertTrue(xml, xml.contains("<SysFlag>SF7</SysFlag>"));
        tool.disconnect();
    }

    /**
     * Compose calls name the queue manager each time and need no connect. For ops starting with
     * serverCompose, MessageServerStub reads the queue manager from the request, where other ops
     * look it up by cid.
     */
    @Test
    public void composeCallsNeedNoConnect() throws Exception {
        AllerioServiceTool tool = TestSupport.tool();
        String id = tool.composePutMsg("QMGR.P2", "Q.COMPOSE", "c1");
        assertTrue(tool.composePutMsgWithId("QMGR.P2", "Q.COMPOSE", "c2", "CID-2"));
        assertEquals("c2", tool.composeGetMsgById("QMGR.P2", "Q.COMPOSE", 100, "CID-2").getMsg());
        assertEquals(id, tool.composeGetMsg("QMGR.P2", "Q.COMPOSE", 100).getMsgId());
        // another queue manager has a queue of its own
        assertCode(MessageServerStub.NO_MESSAGE, () -> tool.composeGetMsg("QMGR.R2", "Q.COMPOSE", 0));
        assertEquals("c3", tool.composePutAndGetMsg("QMGR.R2", "Q.COMPOSE", 100, "c3").getMsg());
        assertEquals("CID-4", tool.composePutWithIdAndGetMsg("QMGR.R2", "Q.COMPOSE", 100, "c4", "CID-4").getMsgId());
        JSONObject receipt = TestSupport.awaitReceipt(r -> "CID-4".equals(r.getString("msgId")));
        assertTrue(receipt.getBooleanValue("status"));
        // No connect was made, yet the receipt has a cid, since MessageServerStub adds a new one
        // to each compose get answer.
        assertNotNull(receipt.getString("cid"));
    }

    /**
     * With runningFlag TEST and the server's env DEFAULT, connect and compose calls are refused
     * with NOT_ALLOWED_ENVIRONMENT. Once syncEnvFlag has copied the server's TEST into
     * clientRunningEnv, connect works.
     */
    @Test
    public void environmentGate() throws Exception {
        AllerioServiceTool tool = TestSupport.tool();
        MessageServerStub stub = TestSupport.stub();
        PropertiesValue.runningFlag = "TEST";
        try {
            assertCode(SDKCode.NOT_ALLOWED_ENVIRONMENT.getCode(), () -> tool.connect("QMGR.R1"));
            assertCode(SDKCode.NOT_ALLOWED_ENVIRONMENT.getCode(), () -> tool.composePutMsg("QMGR.R1", "Q.ENV", "x"));
            assertCode(SDKCode.NOT_ALLOWED_ENVIRONMENT.getCode(), () -> tool.composePutWithIdAndGetMsg("QMGR.R1", "Q.ENV", 0, "x", "E1"));
            stub.env = "TEST";
            ClientTaskManage.syncEnvFlag();
            assertEquals("TEST", AllerioServiceTool.clientRunningEnv);
            tool.connect("QMGR.R1");
            tool.disconnect();
        } finally {
            PropertiesValue.runningFlag = "DEFAULT";
            stub.env = "DEFAULT";
            ClientTaskManage.syncEnvFlag();
        }
    }

    /**
     * A push put that fails with HTTP_REQUEST_ERROR is saved as error_1.txt under
     * failMsgFilePath/yyyy-MM-dd/HH/channel, with channel and queue manager in brackets and the
     * message at the end.
     */
    @Test
    public void failedPushPutIsCachedToFile() throws Exception {
        AllerioServiceTool tool = TestSupport.tool();
        MessageServerStub stub = TestSupport.stub();
        tool.connect("QMGR.R1");
        String channel = "PS.FAIL" + System.nanoTime();
        stub.pushDown = true;
        try {
            assertCode(SDKCode.HTTP_REQUEST_ERROR.getCode(), () -> tool.putMsg(channel, "lost message"));
        } finally {
            stub.pushDown = false;
        }
        Date now = new Date();
        File file = new File(PropertiesValue.failMsgFilePath + File.separator + DateUtil.format(now, "yyyy-MM-dd")
                + File.separator + DateUtil.format(now, "HH") + File.separator + channel, "error_1.txt");
        for (int i = 0; i < 50 && !file.exists(); i++) {
            Thread.sleep(100);
        }
        String text = new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
        assertTrue(text, text.endsWith("lost message"));
        assertTrue(text, text.contains("[channel:" + channel + "]"));
        assertTrue(text, text.contains("[queueManagerName:QMGR.R1]"));

        // a record that can't be saved (no file size setting) doesn't stop the saving of later ones
        String next = "PS.NEXT" + System.nanoTime();
        String size = PropertiesValue.failMsgFileSize;
        PropertiesValue.failMsgFileSize = null;
        stub.pushDown = true;
        try {
            assertCode(SDKCode.HTTP_REQUEST_ERROR.getCode(), () -> tool.putMsg(channel, "unsaved"));
            assertCode(SDKCode.HTTP_REQUEST_ERROR.getCode(), () -> tool.putMsg(next, "saved"));
            // The file's parent is the channel folder and its parent is the hour folder, so this
            // is error_1.txt for next in the same hour.
            File saved = new File(file.getParentFile().getParentFile(), next + File.separator + "error_1.txt");
            TestSupport.await(saved::exists);
        } finally {
            stub.pushDown = false;
            PropertiesValue.failMsgFileSize = size;
        }
        tool.disconnect();
    }

    /**
     * isClientCache follows bscClientMsgCache from getBusinessSystemConf: it reads 2 after the
     * server's value changes to 2 and syncClientCache runs, and 1 again once that is reset.
     */
    @Test
    public void clientCacheFlagFromServer() throws Exception {
        TestSupport.tool();
        MessageServerStub stub = TestSupport.stub();
        assertEquals(1, AllerioServiceTool.isClientCache);
        stub.clientCache = 2;
        try {
            ClientTaskManage.syncClientCache();
            assertEquals(2, AllerioServiceTool.isClientCache);
        } finally {
            stub.clientCache = 1;
            ClientTaskManage.syncClientCache();
        }
        assertEquals(1, AllerioServiceTool.isClientCache);
    }
}
