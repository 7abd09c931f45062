/*
 * Keeps two SDK-wide settings in step with the server. A Timer calls syncEnvFlag every 15 seconds,
 * after a 500 ms delay, to copy the server's environment flag into
 * AllerioServiceTool.clientRunningEnv. syncClientCache is a one-off call that sets
 * AllerioServiceTool.isClientCache. Every method is static synchronized and so shares the class
 * lock, which makes a timer tick wait while a restart or cache sync runs. init schedules the timer
 * made at class load; once stopTask cancels it, only restartTask can resume polling.
 */
package com.allerio.sdk.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allerio.sdk.constant.ClientHttpManage;
import com.allerio.sdk.constant.Constants;
import com.allerio.sdk.domain.BusinessSystemConf;
import com.allerio.sdk.domain.AllerioSDKResult;
import com.allerio.sdk.domain.AllerioSDKVo;
import com.allerio.sdk.exception.SDKCode;
import com.allerio.sdk.exception.SDKException;
import com.allerio.sdk.properties.PropertiesValue;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 功能描述:
 * 客户端 计时器 控制层
 */
 public class ClientTaskManage {
    static Logger logger = Logger.getLogger(ClientTaskManage.class);

    //配置计时器，每隔15s同步服务端的环境变量标识
    static Timer envSyncTimer = new Timer();
    /**
     * Runs on the Timer's own thread. The no-argument Timer above starts a non-daemon thread at
     * class load, and that thread keeps running until stopTask or restartTask cancels it.
     */
    static TimerTask timerTask = new TimerTask() {
        public void run() {
            syncEnvFlag();
        }
    };
    /**
     * 功能描述:
     * 从web服务获取服务端的环境变量标识
     */
    public static synchronized void syncEnvFlag(){
        try {
            // Without webIp each tick returns at once and only logs, so polling goes on every 15
            // seconds without ever reaching the server.
            if(StringUtils.isBlank(PropertiesValue.webIp)){
                logger.error("未配置web服务的地址，无法执行环境变量同步任务");
                return ;
            }
            String postUrl = PropertiesValue.webIp + "/allerioServer/getCurrentEnv";
            String resultJson = ClientHttpManage.sendPost(postUrl,"");
            // A null or empty reply becomes an SDKException so the catch below logs it. A
            // whitespace-only reply passes this test but fails the next one, so clientRunningEnv
            // keeps its previous value.
            if(!StringUtils.isNotEmpty(resultJson))
                throw new SDKException(SDKCode.INITERROR);
            if(StringUtils.isNotBlank(resultJson)){
                AllerioServiceTool.clientRunningEnv = resultJson;
                logger.debug("获取到服务端的环境变量标识为:"+resultJson + "，进行赋值");
            }

        }catch (Exception e){
            logger.error("定时轮巡获取服务端的运行环境变量标识失败！"+e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * 功能描述:
     * 同步服务端的客户端缓存配置，未配置时使用默认值
     */
    public static synchronized void syncClientCache(){
        try{
            String postUrl = PropertiesValue.serverIp + "/allerioBusiness/getBusinessSystemConf";
            AllerioSDKVo params = new AllerioSDKVo();
            params.setSysCode(PropertiesValue.sysCode);
            String resultJson  = ClientHttpManage.sendPost(postUrl,params);
            AllerioSDKResult result = JSON.parseObject(resultJson,AllerioSDKResult.class);
            if(result.isSuccessful() && null != result.getData()){
                Map map = JSONObject.parseObject(result.getData().toString(),Map.class);
                String businessSystemConf = (String)map.get("businessSystemConf");
                if(StringUtils.isNotBlank(businessSystemConf)){
                    BusinessSystemConf systemConf = JSONObject.parseObject(businessSystemConf,BusinessSystemConf.class);
                    // A missing bscClientMsgCache falls back to Constants.ISCLENTCACHE. A blank or
                    // absent businessSystemConf entry leaves isClientCache unchanged.
                    AllerioServiceTool.isClientCache = null == systemConf.getBscClientMsgCache()?Constants.ISCLENTCACHE:systemConf.getBscClientMsgCache();
                }
            }else{
                // An unsuccessful reply, or a success with no data, becomes an SDKException
                // carrying the server's code and message. The catch below only logs it, so the
                // caller never sees the failure.
                throw new SDKException(result.getCode(),result.getMsg());
            }
        }catch (Exception e){
            logger.error("同步服务端数据库中是否保存客户端缓存数据失败！"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 功能描述:
     * 启动计时器
     */
    public static synchronized void init(){
        //延迟500毫秒执行，周期为15秒钟
        envSyncTimer.schedule(timerTask,500,15 * 1000);
    }
    /**
     * 功能描述:
     * 关闭计时器
     */
    public static synchronized void stopTask(){
        if(envSyncTimer!=null){
            // A cancelled Timer rejects new schedules, so calling init after this throws
            // IllegalStateException; restartTask is the way to resume.
            envSyncTimer.cancel();
        }
    }
    /**
     * 功能描述:
     * 计时器 重启
     */
    public static synchronized void restartTask(){
        if(envSyncTimer!=null){
            envSyncTimer.cancel();
            //已取消的计时器和已调度的任务不能再次调度，需重新创建
            envSyncTimer = new Timer();
            timerTask = new TimerTask() {
                public void run() {
                    syncEnvFlag();
                }
            };
            //延迟500毫秒执行，周期为15秒钟
            envSyncTimer.schedule(timerTask,500,15 * 1000);
        }
    }

}
