/*
 * Saves failed push records to text files and deletes old ones on a schedule. Lists placed on the
 * public static waitToSaveQueue are taken one at a time by SaveMsgTask on a one-thread pool.
 * saveFailMsg appends each record to a file under failMsgFilePath/date/hour/channel. ClearFileTask
 * runs hourly on a scheduled single-thread pool and deletes date and hour folders older than the
 * configured interval. The static lock flag keeps the save loop alive: initThread sets it before
 * starting the pools, and stopSaveFailMsgThread clears it before shutting the save pool down.
 */
package com.allerio.sdk.business;

import org.springframework.util.StringUtils;

import com.allerio.sdk.constant.Constants;
import com.allerio.sdk.properties.PropertiesValue;
import com.allerio.sdk.util.CommonUtil;
import com.allerio.sdk.util.DateUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * @description : 推送失败数据管理工作
 * 单例模式
 */
public class PushFailManage {

	private static Logger logger = Logger.getLogger(PushFailManage.class);
    
    /**
     * Once true, getInstance skips the null check and the synchronized block and just returns the
     * instance.
     */
    private static AtomicBoolean INIT_LOCK = new AtomicBoolean();
    
    /**
     * volatile lets a thread that reads this outside the synchronized block see a fully built
     * object.
     */
    private volatile static PushFailManage instance = null;

    /**
     * Holds at most 5000 records. saveFailMsg reads indexes 0 to 5 of each list as channel,
     * messageId, message, queueManagerName, recordTime and errorMessage.
     */
    public static BlockingQueue<List<String>> waitToSaveQueue = new LinkedBlockingQueue<List<String>>(5000);
    
    private static ExecutorService taskPool = null;

    private static ExecutorService saveMsgTaskPool = null;

    /**
     * Shared run flag for SaveMsgTask's loop.
     */
    private static AtomicBoolean lock = new AtomicBoolean();
    
    /**
     * 创建单例
     * 双重锁校验
     * @return 单例对象
     */
    protected static PushFailManage getInstance(){
        if(!INIT_LOCK.get()){
            if (instance == null) {
                synchronized (PushFailManage.class) {
                    if(instance == null) {
                        instance = new PushFailManage();
                    }
                }
            }
            // Set only after instance is assigned, so later calls take the fast path.
            INIT_LOCK.set(true);
        }
        return instance;
    }

    private PushFailManage(){
        // When isClientCache is NOCLENTCACHE, no save or clean-up thread is started, but the
        // shutdown hook is still registered.
        if(Constants.NOCLENTCACHE.intValue() != AllerioServiceTool.isClientCache){
            //初始化保存失败数据的线程
            initThread();
        }
        //初始化JVM关闭钩子
        Runtime.getRuntime().addShutdownHook(new Thread(){

            @Override
            public void run() {
                // Polls up to 10 times at 1 s intervals, so it waits at most about 10 s for the
                // queue to empty, then waits a fixed 5 s more.
                int count = 10;
                while(count > 0 && waitToSaveQueue.size() != 0) {
                    count--;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // With the interrupt flag restored, each later sleep throws at once, so
                        // the remaining rounds pass without waiting.
                        Thread.currentThread().interrupt();
                    }
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    public void initThread() {
    	//前置检查
        String failMsgFilePath = PropertiesValue.failMsgFilePath;
        // An empty or unset path means neither thread is started.
        if(!StringUtils.isEmpty(failMsgFilePath)){
        	File file = new File(failMsgFilePath);
			boolean result = true;
			if (!file.exists()) {// 如果保存的路径不存在,需要创建
				// If the folders can't be created, result stays false and neither thread starts.
				result = file.mkdirs();
				if (!result) {
					logger.error("初始化保存推送数据失败的线程和定时清理推送失败数据的线程无法启动，原因:SDKConfig.properites的配置项【fail.msg.file.path】配置的路径:"+failMsgFilePath+"无法创建文件夹");
				}
			}
			if (result) {
				// Must be set before the save task starts, or its while loop would exit at once.
				lock.set(true);
				//开启保存失败数据线程
				startSaveFailMsgThread();
				logger.info("初始化保存推送数据失败的线程成功，保存数据的路径为:"+failMsgFilePath);
				//开启定时清理失败数据线程
				startTaskThread();
				logger.info("初始化定时清理推送数据失败的线程成功，清理路径为:"+failMsgFilePath);
			}
        	
        }else {
        	logger.error("初始化保存推送数据失败的线程和定时清理推送失败数据的线程无法启动，原因:SDKConfig.properites的配置项【fail.msg.file.path】没有配置保存失败数据的路径");
        }
    }
    
    //开启保存失败数据任务
    private synchronized void startSaveFailMsgThread(){
        // One thread and a work queue of one slot; only one SaveMsgTask is ever submitted to a
        // pool. The threads start lazily, so if this pool is not used it holds no thread.
        ExecutorService tempThreadPool = new ThreadPoolExecutor(1, 1,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(1));
        if(saveMsgTaskPool != null){//线程池实例存在
            // A pool that exists and is still running is left as it is, and no second save task is
            // started.
            if(saveMsgTaskPool.isShutdown()){//线程池已关闭才需要重建线程池
                try {
                    // Waits 11 s, which is longer than the 10 s wait in stopSaveFailMsgThread.
                    Thread.sleep(11000);//给点时间等待任务队列中的消息保存完毕
                    if(saveMsgTaskPool.isShutdown()){//线程池已关闭才需要重建线程池
                        saveMsgTaskPool = tempThreadPool;
                        //保存失败数据任务
                        saveMsgTaskPool.submit(new SaveMsgTask());
                    }else{
                        saveMsgTaskPool.shutdownNow();
                        saveMsgTaskPool = tempThreadPool;
                        //保存失败数据任务
                        saveMsgTaskPool.submit(new SaveMsgTask());
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }else{//不存在则，则创建线程池
            saveMsgTaskPool = tempThreadPool;
            //保存失败数据任务
            saveMsgTaskPool.submit(new SaveMsgTask());
        }

    }

    //开启失败数据定时清理任务
    private synchronized void startTaskThread(){
        ScheduledExecutorService tempTaskPool = Executors.newSingleThreadScheduledExecutor();//创建一个线程池
        if(taskPool != null){
            // As with the save pool, a running cleanup pool is kept and nothing new is scheduled.
            if(taskPool.isShutdown()){//线程池已关闭才需要重建线程池
                taskPool.shutdownNow();
                taskPool = tempTaskPool;
                // ClearFileTask runs at once and then every hour until this pool is shut down.
                tempTaskPool.scheduleAtFixedRate(new ClearFileTask(), 0, 1, TimeUnit.HOURS);
            }
        }else{//不存在则，则创建线程池
            taskPool = tempTaskPool;
            tempTaskPool.scheduleAtFixedRate(new ClearFileTask(), 0, 1, TimeUnit.HOURS);
        }
    }


    public void stopThread() {
        // The save pool is stopped first, so it can take up to 10 s before the cleanup pool is
        // stopped.
        stopSaveFailMsgThread();
        stopTask();
    }

    //关闭保存失败数据任务
    public synchronized void stopSaveFailMsgThread() {
        // The save loop goes on writing through the 10 s wait; lock is cleared just before the
        // pool is shut down. Items still queued after the wait are not written.
        if(saveMsgTaskPool != null){
            // Only a non-empty queue causes the 10 s wait; an empty one shuts down at once.
            if(waitToSaveQueue.size() >0){//任务队列中还存在未保存的消息，则需等待这部分消息全部保存
                try {
                    Thread.sleep(10000);//等待10s后再关闭
                    lock.set(false);
                    saveMsgTaskPool.shutdownNow();
                    logger.debug("关闭保存失败数据线程成功");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }else{//否则直接关闭线程
                lock.set(false);
                saveMsgTaskPool.shutdownNow();
                logger.debug("关闭保存失败数据线程成功");
            }
        }else{
            logger.debug("当前不存在保存失败数据线程，无须关闭");
        }
    }
    //关闭失败数据定时清理任务
    public synchronized void stopTask() {
        if(taskPool != null){
            taskPool.shutdownNow();
            logger.debug("关闭定时清理失败数据线程成功");
        }else{
            logger.debug("当前不存在清理失败数据线程，无须关闭");
        }
    }

    /**
     * 推送数据失败任务线程
     */
    class SaveMsgTask extends Thread{

        @Override
        public void run() {
            logger.debug("================>保存失败数据任务已开启！");
            // The loop ends only once lock is false. An interrupt from shutdownNow is swallowed
            // and the flag is checked again, so lock must be cleared before the pool is shut down.
            // A record that can't be saved is logged and the loop goes on with the next one.
            while (lock.get()){
                try {
                    // take blocks until a record arrives; shutdownNow interrupts it here.
                    saveFailMsg(waitToSaveQueue.take());
                }catch (InterruptedException e){
                }catch (Exception e){
                    logger.error("保存推送失败数据时发生异常", e);
                }
            }
        }
    }
	
	/**
     * 将推送失败的消息保存到文件
     * 1、当前文件大小不超过配置文件要求的大小
     * 2、使用同步方式写入文件
     * 3、文件存在则追加，文件不存在则新建
     * 文件格式：error_[I].txt，其中，1<=I<Integer.MAX_VALUE
     * @param node 需要保存的数据
     */
    private void saveFailMsg(List<String> node){
        // A list with fewer than six items throws here; SaveMsgTask logs the error and moves on.
        String channel = node.get(0);
        String messageId = node.get(1);
        String message = node.get(2);
        String queueManagerName = node.get(3);
        String recordTime = node.get(4);
        String errorMessage = node.get(5);
        logger.debug(DateUtil.format(new Date(),"yyyy-MM-dd HH:mm:ss SSS")+"=====================>>>失败消息开始写入文件");
        //准备好文件存储需要的信息
        String suffix = ".txt";
        //文件夹结构=日期/小时/渠道号/文件
        String basePath = PropertiesValue.failMsgFilePath + File.separator+ DateUtil.format(new Date(),"yyyy-MM-dd") +File.separator+ DateUtil.format(new Date(),"HH")+File.separator+channel+File.separator;
        File file = new File(basePath);
        if(!file.exists()){//不存在文件夹，新建文件夹
            file.mkdirs();
        }
        //拼接消息体，输出到文件
        message ="\r---->>>[sysCode:"+PropertiesValue.sysCode+"][clientIp:"+PropertiesValue.clientIp+
                "][queueManagerName:"+queueManagerName+"][messageId:"+messageId+"][channel:"+channel+
                "][recordTime:"+recordTime+"][errorMessage:"+errorMessage+"]<<<----\r" + message;
        String filePath = "";
        // File numbering follows the count of entries in the folder. With n entries, the record
        // goes to error_n.txt, or to error_(n+1).txt if that file would reach the size limit. An
        // empty folder starts at error_1.txt.
        if(file.listFiles().length == 0){//文件夹中没有文件
            filePath = basePath+File.separator+"error_"+1+suffix;
        }else{
            filePath = basePath+File.separator+"error_"+file.listFiles().length+suffix;
            File tempFile = new File(filePath);
            //(当前文件大小+消息大小)/1024 >= 指定一个文件的大小（单位kb）
            if((tempFile.length()+CommonUtil.getRealLength(message))/1024L>=Long.parseLong(PropertiesValue.failMsgFileSize)){
                filePath = basePath+File.separator+"error_"+(file.listFiles().length+1)+suffix;
            }
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            File currentFile = new File(filePath);
            in = new ByteArrayInputStream(message.getBytes(Charset.defaultCharset().name()));
            //字节流
            out = new FileOutputStream(currentFile, true);
            // Copies the encoded message in 1024-byte chunks.
            byte[] data = new byte[1024];
            int len = 0;
            while ((len = in.read(data)) != -1) {
                out.write(data, 0, len);
            }
            logger.debug(DateUtil.format(new Date(),"yyyy-MM-dd HH:mm:ss SSS")+"<<<<==============失败消息体写入文件完成");
        } catch (Exception e) {
            e.printStackTrace();
            logger.debug(DateUtil.format(new Date(),"yyyy-MM-dd HH:mm:ss SSS")+"!!!<<<<==============失败消息体写入文件失败");
        } finally {
            try{
                if(in != null){
                    in.close();
                }
                if(out != null){
                    out.close();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 清理定时任务
     *
     */
    class ClearFileTask extends TimerTask {
        @Override
        public void run() {
            // Nothing is cleaned when client caching is off, even though the task stays scheduled.
            if(Constants.NOCLENTCACHE.intValue() == AllerioServiceTool.isClientCache){
                return;
            }else if(Constants.ISCLENTCACHE.intValue() == AllerioServiceTool.isClientCache
                    && StringUtils.isEmpty(PropertiesValue.failMsgFilePath)){
                logger.error("定时清除失败消息文件任务执行失败，未配置指定的存储路径!");
                return;
            }
            logger.debug("=================>>>定时清除失败消息文件任务已开启！");
            try {
                handleLog();
            } catch (Exception e) {
                logger.error("定时清除失败消息文件任务执行失败", e);
            }
        }

        /**
         * 处理日志，默认清除两天前的文件
         * 执行定时清除文件任务时一旦发生异常立即停止运行任务，不再执行后面的任务
         * @throws Exception
         */
        private void handleLog() throws Exception {
            String value = PropertiesValue.failMsgClearInterval;
            if(StringUtils.isEmpty(value)){
                // The 48-hour default is written back into the shared PropertiesValue field, so
                // later runs see it too.
                PropertiesValue.failMsgClearInterval = "48";
            }
            // Example: with interval 48 and a run at 10:30, the deadline is 49 hours back, which
            // is 09:30 two days earlier.
            Date deadline = DateUtil.addDate(new Date(),Calendar.HOUR,((Integer.parseInt(PropertiesValue.failMsgClearInterval)+1)*-1));

            File rootPath = new File(PropertiesValue.failMsgFilePath);
            if(!rootPath.exists()){
                logger.error("定时清除失败消息文件任务执行失败，需要清理的存储路径不存在或已被删除");
                return;
            }
            //获取所有天文件夹
            File[] files = rootPath.listFiles();
            if(files == null || files.length<=0){
                return;
            }
            logger.debug("===================>>>开始清除文件");
            //处理时间节点是执行任务的当天的天内容
            //替换日期字符（-）
            long longTypeDeadline = Long.parseLong(DateUtil.format(deadline,"yyyyMMdd"));
            for(File file:files){
                //替换日期的横杠（-）
                long longDay = Long.parseLong(file.getName().replace("-",""));
                // Whole date folders from days before the deadline day are removed.
                if(longDay<longTypeDeadline){
                    this.deleteFile(file);
                }
            }
            //处理时间节点是执行任务的当天的时刻内容
            String yearMonthDay = DateUtil.format(deadline,"yyyy-MM-dd");
            File file = new File(PropertiesValue.failMsgFilePath+File.separator+yearMonthDay);
            //如果时间是一天清除时间内则会进到这里面来处理
            if(file.exists()){
                File[] flists = file.listFiles();
                if(flists != null && flists.length>0){
                    long hour = Long.parseLong(DateUtil.format(deadline,"HH"));
                    for(File f:flists){
                        // On the deadline day, hour folders up to and including the deadline hour
                        // are removed; with a deadline of 09:30, folders 00 to 09 go.
                        if(Long.parseLong(f.getName())<=hour){
                            this.deleteFile(f);
                        }
                    }
                }
            }
            logger.debug("<<<=====================清除文件结束");
        }

        /**
         * 删除指定文件夹下所有文件
         * （包括下面的文件夹）
         * @param file 需要删除的文件夹
         */
        private void deleteFile(File file){
            //文件或者是空文件夹直接删除
            if(file.isFile() || file.listFiles().length == 0){
                file.delete();
                return;
            }
            //除去空文件夹和文件外的情况
            //文件夹，删除文件
            File[] fileList = file.listFiles();
            for(File fl:fileList){
                this.deleteFile(fl);
            }
            //如果文件夹下的文件被删除完则直接删除文件夹
            if(file.isDirectory() && file.listFiles().length == 0){
                file.delete();
            }
        }
    }
    
    
}
