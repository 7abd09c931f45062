/*
 * Runs each EchoTestTool call against the message server stub and counts the log lines a log4j
 * appender captures, since the tool reports outcomes in its log. It covers a working server, a
 * push side that is down, an empty echo reply, and a blank system code.
 */
package com.allerio.sdk;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import com.allerio.sdk.business.EchoTestTool;
import com.allerio.sdk.exception.SDKCode;
import com.allerio.sdk.properties.PropertiesValue;
import com.allerio.stub.MessageServerStub;

public class EchoTestToolTest {

    /** Keeps what EchoTestTool logs. */
    static class Kept extends AppenderSkeleton {
        final List<String> lines = new ArrayList<>();

        @Override
        protected synchronized void append(LoggingEvent event) {
            // Only the rendered message is kept, so layout and level play no part in the counts.
            lines.add(event.getRenderedMessage());
        }

        long count(String part) {
            return lines.stream().filter(l -> l.contains(part)).count();
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    }

    @Test
    public void everyEchoCallSucceedsOnBothServices() throws Exception {
        MessageServerStub stub = TestSupport.stub();
        EchoTestTool echo = EchoTestTool.getInstance();
        Kept kept = new Kept();
        Logger.getLogger(EchoTestTool.class).addAppender(kept);
        try {
            echo.connect();
            echo.putMsg();
            echo.putMsgWithId();
            echo.getMsg();
            echo.getMsgById();
            echo.disconnect();
            // Six calls, each tested on the REQ- and PUSH- services, give 12 success lines; REQ-
            // appears once per call, so 6 in all. The captured lines serve as the failure message.
            assertEquals(kept.lines.toString(), 12, kept.count("测试成功"));
            assertEquals(kept.lines.toString(), 6, kept.count("REQ-"));

            kept.lines.clear();
            // With pushDown set, only the push side fails: connect logs one REQ- success and one
            // PUSH- failure.
            stub.pushDown = true;
            echo.connect();
            assertEquals(kept.lines.toString(), 1, kept.count("REQ-connect方法测试成功"));
            assertEquals(kept.lines.toString(), 1, kept.count("PUSH-connect方法测试失败"));

            // an empty reply is logged as a failure of each service, not thrown
            stub.pushDown = false;
            stub.echoReply = "";
            echo.getMsgById();
            // Both services log their own failure for getMsgById, one line each.
            assertEquals(kept.lines.toString(), 1, kept.count("REQ-getMsgById方法测试失败"));
            assertEquals(kept.lines.toString(), 1, kept.count("PUSH-getMsgById方法测试失败"));
        } finally {
            // The stub flags and the appender are reset even when an assertion fails, so later
            // tests see the stub and logger as before.
            stub.pushDown = false;
            stub.echoReply = null;
            Logger.getLogger(EchoTestTool.class).removeAppender(kept);
        }

        String sysCode = PropertiesValue.sysCode;
        // A single space counts as missing, so connect fails with PROPERTIES_SYSCODE_MISSING; the
        // field is restored afterwards.
        PropertiesValue.sysCode = " ";
        try {
            TestSupport.assertCode(SDKCode.PROPERTIES_SYSCODE_MISSING.getCode(), echo::connect);
        } finally {
            PropertiesValue.sysCode = sysCode;
        }
    }
}
