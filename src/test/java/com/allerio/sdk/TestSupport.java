package com.allerio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allerio.sdk.business.AllerioServiceTool;
import com.allerio.sdk.exception.SDKException;
import com.allerio.stub.MessageServerStub;
import com.allerio.stub.StubServer;

/** The stand-in server starts before the SDK's first start-up in this JVM. */
final class TestSupport {

    private TestSupport() {
    }

    interface Call {
        void run() throws Exception;
    }

    /** The call throws an SDKException with this code. */
    static void assertCode(String code, Call call) throws Exception {
        try {
            call.run();
            fail("expected " + code);
        } catch (SDKException e) {
            assertEquals(e.getMessage(), code, e.getCode());
        }
    }

    static MessageServerStub stub() {
        return StubServer.start();
    }

    static AllerioServiceTool tool() {
        stub();
        return new AllerioServiceTool();
    }

    /** Waits up to 30 s for a kept receipt (a JSON object) that matches. */
    static JSONObject awaitReceipt(Predicate<JSONObject> match) throws InterruptedException {
        return JSON.parseObject(awaitKept(0, r -> r.startsWith("{") && match.test(JSON.parseObject(r))));
    }

    /** Waits up to 30 s for a receipt or ACK id, kept at index from or later, that matches. */
    static String awaitKept(int from, Predicate<String> match) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            List<String> kept = stub().receipts();
            for (String receipt : kept.subList(Math.min(from, kept.size()), kept.size())) {
                if (match.test(receipt)) {
                    return receipt;
                }
            }
            Thread.sleep(100);
        }
        fail("nothing such kept in " + stub().receipts());
        return null;
    }

    /** Waits up to 30 s for a condition. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
