/*
 * Batches message-consumption receipts and posts them to the server over HTTP. Callers hand
 * receipts to sendACK, which only enqueues them. init sets the target URL, builds one collector
 * thread and one sender pool, and starts the thread. The collector drains the shared queue in
 * rounds, passes each non-empty round to the pool through commitTask, and sizes the next round by
 * how full this one was. Each pool task cuts its round into chunks and posts each chunk as a JSON
 * array, so receipts queued before init wait until the collector starts.
 */
package com.allerio.sdk.business;

import com.alibaba.fastjson.JSON;
import com.allerio.sdk.constant.ClientHttpManage;
import com.allerio.sdk.domain.AckReceipt;
import com.allerio.sdk.exception.SDKException;
import com.allerio.sdk.properties.PropertiesValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ClientAckManage {

    /**
     * 回执发送地址
     */
    private static String SENDACK;

    /** 回传数据缓存队列 */
    private static LinkedBlockingQueue<AckReceipt> ackQueue = new LinkedBlockingQueue<AckReceipt>();
    /** 消费者程序，将消息的消费结果通过http协议返回给server，线程池*/
    public static ThreadPoolExecutor executor;
    /** 线程队列的管理线程*/
    private static Thread ackThread = null;

    private static Logger logger = Logger.getLogger(ClientAckManage.class);


    protected static void init() {

        // Rebuilt on every init call from the configured server address; every chunk is posted
        // here.
        SENDACK = PropertiesValue.serverIp + "/allerioServer/batchReceiveAck";
        //启动单个线程，批量取出数据放入处理线程中
        if (ackThread==null){
            ackThread = new Thread(new Runnable() {
                public void run() {

                    // Round size starts at the configured initial size and is recomputed after
                    // every round below.
                    int size = Integer.parseInt(PropertiesValue.ackBatchInitialSize);

                    while (!Thread.currentThread().isInterrupted()){
                        try {
                            List<AckReceipt> list = new ArrayList<AckReceipt>();
                            long s = System.currentTimeMillis();
                            // Each poll waits up to ackPollDelayTime ms, so a round on an empty
                            // queue lasts about size times that delay; for example, 100 polls at
                            // 10 ms take about one second before the interrupt check.
                            for (int i=0;i<size;i++){
                                AckReceipt ackReceipt = ackQueue.poll(Integer.parseInt(PropertiesValue.ackPollDelayTime),TimeUnit.MILLISECONDS);
                                if (ackReceipt!=null){
                                    list.add(ackReceipt);
                                }
                            }
                            long e = System.currentTimeMillis();
                            if (list.size()!=0){
                                logger.debug("queue.pollTime="+(e-s)+"===》"+list.size()+"===》queue.size="+ackQueue.size());
                                commitTask(list);
                            }

                            //动态控制批处理数据的大小
                            if (list.size()<Integer.parseInt(PropertiesValue.ackBatchMinSize)){
                                size = Integer.parseInt(PropertiesValue.ackBatchMinSize);
                            }else if (list.size()+Integer.parseInt(PropertiesValue.ackBatchIncreaseSize)>=Integer.parseInt(PropertiesValue.ackBatchMaxSize)){
                                size = Integer.parseInt(PropertiesValue.ackBatchMaxSize);
                            }else {
                                size = list.size()+Integer.parseInt(PropertiesValue.ackBatchIncreaseSize);
                                logger.debug("size===》"+size);
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // Restoring the interrupt flag makes the while test fail, which ends
                            // the collector.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            });

        }
        //实例化处理线程池
        if (executor==null){
            // Once ackMaxPoolSize threads are busy and ackPoolQueueSize batches wait, the ack
            // thread sends the batch itself.
            executor =  new ThreadPoolExecutor(Integer.parseInt(PropertiesValue.ackCorePoolSize),Integer.parseInt(PropertiesValue.ackMaxPoolSize),
                    0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(Integer.parseInt(PropertiesValue.ackPoolQueueSize)),
                    new ThreadPoolExecutor.CallerRunsPolicy());
        }
        // Keeps a second init call from starting the collector again while it runs.
        if (!ackThread.isAlive()){
            ackThread.start();
        }


    }

    private static void commitTask(final List<AckReceipt> list){
        Runnable task = new Runnable() {
            public void run() {
                long s = System.currentTimeMillis();
                int toIndex = 0;
                // Steps in chunks of ackBatchSendSize: with 250 receipts and a chunk size of 100
                // this posts [0,100), [100,200) and [200,250).
                for (int i=0;i<list.size();i +=Integer.parseInt(PropertiesValue.ackBatchSendSize)){

                    if (i+Integer.parseInt(PropertiesValue.ackBatchSendSize)>list.size()){
                        toIndex=list.size();
                    }else {
                        toIndex=i+Integer.parseInt(PropertiesValue.ackBatchSendSize);
                    }
                    List<AckReceipt> sendList = list.subList(i,toIndex);
                    try {
                        sendACKBatch(sendList);
                    } catch (SDKException e) {
                        e.printStackTrace();
                        logger.info("ack回执发送失败--"+sendList.size());
                    }
                }
                long e = System.currentTimeMillis();
                logger.debug("send.time"+(e-s)+"===》"+list.size()+"===》"+"线程数："+executor.getPoolSize()+"，等待数："+executor.getQueue().size());
            }
        };

        // When the pool and its queue are both full, the caller-runs policy runs this task on the
        // collector thread, so polling stops until the whole round is posted.
        executor.execute(task);
    }


    /**
     * 对外公开的api方法，发送消息确认时的参数
     * @param ackReceipt
     */
    public static void sendACK(AckReceipt ackReceipt){
        try {
            ackQueue.put(ackReceipt);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 不使用缓存直接进行发送
     * @param ackReceipt
     */
    private static void sendACKT(AckReceipt ackReceipt) throws SDKException {
        // Posts one receipt as a single JSON object, bypassing the queue and the pool.
        String params = JSON.toJSONString(ackReceipt);
        ClientHttpManage.sendPost(SENDACK,params);
    }

    /**
     * 批处理消费回执的发送
     * @param list
     * @throws SDKException
     */
    private static void sendACKBatch(List<AckReceipt> list) throws SDKException {
        // Serializes the chunk as a JSON array; an SDKException from the post goes back to the
        // pool task, which logs it.
        String params = JSON.toJSONString(list);
        ClientHttpManage.sendPost(SENDACK,params);
    }

}
