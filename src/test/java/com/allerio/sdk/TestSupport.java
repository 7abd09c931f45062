package com.allerio.sdk;

import static org.junit.Assert.fail;

import java.util.function.Predicate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allerio.sdk.business.AllerioServiceTool;
import com.allerio.stub.MessageServerStub;
import com.allerio.stub.StubServer;

/** The stand-in server starts before the SDK's first start-up in this JVM. */
final class TestSupport {

    private TestSupport() {
    }

    static MessageServerStub stub() {
        return StubServer.start();
    }

    static AllerioServiceTool tool() {
        stub();
        return new AllerioServiceTool();
    }

    /** Waits up to 10 s for a kept receipt (a JSON object) that matches. */
    static JSONObject awaitReceipt(Predicate<JSONObject> match) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String receipt : stub().receipts()) {
                if (receipt.startsWith("{") && match.test(JSON.parseObject(receipt))) {
                    return JSON.parseObject(receipt);
                }
            }
            Thread.sleep(100);
        }
        fail("no such receipt in " + stub().receipts());
        return null;
    }
}
