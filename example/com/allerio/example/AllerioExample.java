package com.allerio.example;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.allerio.sdk.business.AllerioServiceTool;
import com.allerio.sdk.business.EchoTestTool;
import com.allerio.sdk.business.MessageHandler;
import com.allerio.sdk.domain.MessageEntity;

/**
 * The SDK as a business system uses it, against the server that SDKConfig.properties names (see
 * README: start the stand-in server first).
 */
public class AllerioExample {

    public static void main(String[] args) throws Exception {
        AllerioServiceTool tool = new AllerioServiceTool();

        System.out.println("connect: " + tool.connect("QMGR.R1"));
        System.out.println("putMsg: " + tool.putMsg("EXAMPLE.Q1", "hello from the example"));
        System.out.println("getMsg: " + tool.getMsg("EXAMPLE.Q1", 1000));
        System.out.println("composePutAndGetMsg: " + tool.composePutAndGetMsg("QMGR.P1", "EXAMPLE.Q2", 1000, "composed"));

        final CountDownLatch received = new CountDownLatch(1);
        String topic = tool.buildTopicListener("QMGR.R1", "EXAMPLE.LISTEN", new MessageHandler() {
            @Override
            public void onMessage(MessageEntity messageEntity) {
                System.out.println("listener got: " + messageEntity);
                received.countDown();
            }

            @Override
            public void onException(Throwable e, MessageEntity messageEntity) {
                System.out.println("listener failed on " + messageEntity + ": " + e);
            }
        });
        System.out.println("buildTopicListener: " + topic);
        // give the subscription a moment to reach the server
        Thread.sleep(1000);
        System.out.println("composePutMsg: " + tool.composePutMsg("QMGR.R1", "EXAMPLE.LISTEN", "for the listener"));
        System.out.println("listener message arrived: " + received.await(10, TimeUnit.SECONDS));
        // the listener's receipt goes back as an ACK, on its own thread
        Thread.sleep(1000);
        tool.destroyTopicListener(topic);
        System.out.println("destroyTopicListener: done");

        System.out.println("disconnect: " + tool.disconnect());

        EchoTestTool.getInstance().connect();
        System.out.println("echo test connect: done (see the log)");
        System.exit(0);
    }
}
