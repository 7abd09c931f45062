/*
 * Runs echo tests that post a request flagged with Constants.ISECHO to each endpoint of the
 * request-response module and the push module, and logs whether each call succeeded. Building an
 * instance, normally through getInstance, runs a one-time setup guarded by INIT_LOCK. That setup
 * loads properties, calls ClientAckManage.init and Init.initConfig, then builds the twelve
 * endpoint URLs from serverIp and pushServerIp. Each public test first checks sysCode, then calls
 * the request endpoint and the push endpoint in separate try blocks. Outcomes are only logged and
 * nothing is returned.
 */
package com.allerio.sdk.business;

import com.alibaba.fastjson.JSON;
import com.allerio.sdk.constant.ClientHttpManage;
import com.allerio.sdk.constant.Constants;
import com.allerio.sdk.domain.AllerioSDKResult;
import com.allerio.sdk.domain.AllerioSDKVo;
import com.allerio.sdk.exception.SDKCode;
import com.allerio.sdk.exception.SDKException;
import com.allerio.sdk.properties.PropertiesService;
import com.allerio.sdk.properties.PropertiesValue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 功能描述:  sdk回声测试工具类
 */
public class EchoTestTool {
    //单例模式
    private static volatile EchoTestTool echoTestTool;
    private static Logger logger = Logger.getLogger(EchoTestTool.class);
    public volatile String cidCache;//客户端缓存
    /**
     * Set during the guarded setup. Every REQ_*_URL is this prefix plus a fixed path, so a later
     * change to serverIp does not alter URLs already built.
     */
    private static String urlReqPrefix = null;
    /**
     * Every PUSH_*_URL is built from this prefix, taken from pushServerIp, so push tests can reach
     * a different host from request tests.
     */
    private static String urlPushPrefix = null;
    /**
     * Matches a dotted IPv4 string of exactly four octets, each 0 to 255 written without leading
     * zeros. An octet such as 256 or 01 makes the whole string fail.
     */
    private static String ipRegex = "^((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))$";
    //请求模块接口
    private static String REQ_CONNECT_URL = null;
    private static String REQ_DISCONNECT_URL = null;
    private static String REQ_PUTMSG_URL = null;
    private static String REQ_GETMSG_URL = null;
    private static String REQ_PUTMSGWITHID_URL = null;
    private static String REQ_GETMSGBYID_URL = null;
    //推送模块接口
    private static String PUSH_CONNECT_URL = null;
    private static String PUSH_DISCONNECT_URL = null;
    private static String PUSH_PUTMSG_URL = null;
    private static String PUSH_GETMSG_URL = null;
    private static String PUSH_PUTMSGWITHID_URL = null;
    private static String PUSH_GETMSGBYID_URL = null;

    /**
     * Double-checked locking. The volatile field lets other threads see a fully built instance,
     * and the inner null check stops two threads that both saw null from creating two instances.
     */
    public static EchoTestTool getInstance() {
        if (echoTestTool == null) {
            synchronized(EchoTestTool.class) {
                if (echoTestTool == null) {
                    echoTestTool = new EchoTestTool();
                }
            }
        }
        return echoTestTool;
    }
    /**
     * Set only after every setup step has finished. If a step throws, the flag stays false and the
     * next construction retries the whole setup.
     */
    private static AtomicBoolean INIT_LOCK = new AtomicBoolean();

    /**
     * The constructor is public, so instances besides the singleton can exist. The static setup
     * still completes at most once because it is keyed on INIT_LOCK, not on the instance.
     */
    public EchoTestTool() {
        if(!INIT_LOCK.get()) {
            // Locks AllerioServiceTool's class object, not this class, so the setup is serialised
            // with any other code that locks that object. The repeated check inside stops a thread
            // that waited here from redoing the setup.
            synchronized(AllerioServiceTool.class) {
                if(!INIT_LOCK.get()) {
                    //初始化读取配置参数
                    PropertiesService.initProperties();
                    ClientAckManage.init();
                    Init.initConfig();
                    //拼写请求url接口
                    urlReqPrefix = PropertiesValue.serverIp;
                    // Plain concatenation with no separator handling. For a serverIp value S the
                    // connect URL is S followed by /reqServer/serverConnect, so a trailing slash
                    // in S yields a double slash.
                    REQ_CONNECT_URL = urlReqPrefix + "/reqServer/serverConnect";
                    REQ_DISCONNECT_URL = urlReqPrefix + "/reqServer/clientDisconnect";
                    REQ_PUTMSG_URL = urlReqPrefix + "/reqServer/serverPutMsg";
                    REQ_GETMSG_URL = urlReqPrefix + "/reqServer/serverGetMsg";
                    REQ_PUTMSGWITHID_URL = urlReqPrefix + "/reqServer/serverPutMsgWithId";
                    REQ_GETMSGBYID_URL = urlReqPrefix + "/reqServer/serverGetMsgById";
                    //拼写推送url接口
                    urlPushPrefix = PropertiesValue.pushServerIp;
                    PUSH_CONNECT_URL = urlPushPrefix + "/pushServer/serverConnect";
                    PUSH_DISCONNECT_URL = urlPushPrefix + "/pushServer/clientDisconnect";
                    PUSH_GETMSG_URL = urlPushPrefix + "/pushServer/serverGetMsg";
                    PUSH_PUTMSG_URL = urlPushPrefix + "/pushServer/serverPutMsg";
                    PUSH_PUTMSGWITHID_URL = urlPushPrefix + "/pushServer/serverPutMsgWithId";
                    PUSH_GETMSGBYID_URL = urlPushPrefix + "/pushServer/serverGetMsgById";
                    INIT_LOCK.set(true);
                }
            }
        }
    }
    /**
     * 功能描述:
     * 验证sdk配置中的系统码是否已配置
     */
    private void checkConfig() throws SDKException {
        // Fails only for a null, empty or whitespace-only sysCode. This is the one exception the
        // echo methods let escape, and it is thrown before any request is sent.
        if(StringUtils.isBlank(PropertiesValue.sysCode))
            throw new SDKException(SDKCode.PROPERTIES_SYSCODE_MISSING);
    }
    /**
     * 功能描述:
     * 回声测试 connect 接口
     */
    public void connect() throws SDKException{
        checkConfig();
        //http方式
        AllerioSDKVo params = new AllerioSDKVo();
        // The same params object, carrying echoTest ISECHO, is posted to both the request module
        // and the push module.
        params.setEchoTest(Constants.ISECHO);
        //请求响应模块
        try{
            // Success depends only on isSuccessful of the parsed reply, and an unsuccessful reply
            // is logged at info. A transport or parse failure lands in the catch and is logged at
            // error with the exception message.
            String reqConnJson = ClientHttpManage.sendPost(REQ_CONNECT_URL, params);
            AllerioSDKResult reqCResult = JSON.parseObject(reqConnJson,AllerioSDKResult.class);
            if(reqCResult.isSuccessful()){
                logger.info("回声测试--请求响应模块REQ-connect方法测试成功");
            }else{
                logger.info("回声测试--请求响应模块REQ-connect方法测试失败");
            }
        }catch(Exception e){
            logger.error("回声测试--请求响应模块REQ-connect方法测试失败："+e.getMessage());
        }
        //推送模块
        try{
            // Still runs when the request-module call above failed, because that failure was
            // caught in its own block.
            String pushConnJson = ClientHttpManage.sendPost(PUSH_CONNECT_URL, params);
            AllerioSDKResult pushCResult = JSON.parseObject(pushConnJson,AllerioSDKResult.class);
            if(pushCResult.isSuccessful()){
                logger.info("回声测试--推送模块PUSH-connect方法测试成功");
            }else{
                logger.info("回声测试--推送模块PUSH-connect方法测试失败");
            }
        }catch(Exception e){
            logger.error("回声测试--推送模块PUSH-connect方法测试失败："+e.getMessage());
        }
    }
    /**
     * 功能描述:
     * 回声测试 disconnect 接口
     */
    public void disconnect() throws SDKException{
        checkConfig();
        // A fresh object that carries only the echo flag and is reused for both module calls. No
        // message data or id is set for any echo test.
        AllerioSDKVo param = new AllerioSDKVo();
        param.setEchoTest(Constants.ISECHO);
        //请求响应模块
        try {
            String reqDisConnectStr = ClientHttpManage.sendPost(REQ_DISCONNECT_URL, param);
            AllerioSDKResult result = JSON.parseObject(reqDisConnectStr,AllerioSDKResult.class);
            if(result.isSuccessful()){
                logger.info("回声测试--请求响应模块REQ-disConnect方法测试成功");
            }else{
                logger.info("回声测试--请求响应模块REQ-disConnect方法测试失败");
            }
        } catch (Exception e) {
            logger.error("回声测试--请求响应模块REQ-disConnect方法测试失败："+e.getMessage());
        }
        //推送模块
        try{
            String pushDisConnectStr = ClientHttpManage.sendPost(PUSH_DISCONNECT_URL, param);
            AllerioSDKResult pushCResult = JSON.parseObject(pushDisConnectStr,AllerioSDKResult.class);
            if(pushCResult.isSuccessful()){
                logger.info("回声测试--推送模块PUSH-disConnect方法测试成功");
            }else{
                logger.info("回声测试--推送模块PUSH-disConnect方法测试失败");
            }
        }catch(Exception e){
            logger.error("回声测试--推送模块PUSH-disConnect方法测试失败："+e.getMessage());
        }
    }
    /**
     * 功能描述:
     * 回声测试 putMsg 接口
     */
    public void putMsg() throws SDKException{
        // With a blank sysCode the SDKException aborts both module tests at this point, instead of
        // being logged the way per-call failures are.
        checkConfig();
        AllerioSDKVo param = new AllerioSDKVo();
        param.setEchoTest(Constants.ISECHO);
        //请求响应
        try{
            String resultJson = ClientHttpManage.sendPost(REQ_PUTMSG_URL,param);
            AllerioSDKResult result = JSON.parseObject(resultJson,AllerioSDKResult.class);
            if(result.isSuccessful()){
                logger.info("回声测试--请求响应模块REQ-putMsg方法测试成功");
            }else{
                logger.info("回声测试--请求响应模块REQ-putMsg方法测试失败");
            }
        }catch(Exception e){
            logger.error("回声测试--请求响应模块REQ-putMsg方法测试失败："+e.getMessage());
        }
        //推送
        try{
            // Uses the push prefix, so this test may hit a different host from the request-module
            // call above, and either one can fail alone.
            String resultJson = ClientHttpManage.sendPost(PUSH_PUTMSG_URL,param);
            AllerioSDKResult result = JSON.parseObject(resultJson,AllerioSDKResult.class);
            if(result.isSuccessful()){
                logger.info("回声测试--推送模块PUSH-putMsg方法测试成功");
            }else{
                logger.info("回声测试--推送模块PUSH-putMsg方法测试测试失败");
            }
        }catch(Exception e){
            logger.error("回声测试--推送模块PUSH-putMsg方法测试失败："+e.getMessage());
        }
    }
    /**
     * 功能描述:
     * 回声测试 putMsgWithId 接口
     */
    public void putMsgWithId() throws SDKException{
        checkConfig();
        AllerioSDKVo param = new AllerioSDKVo();
        param.setEchoTest(Constants.ISECHO);
        //请求响应
        try{
            String resultJson = ClientHttpManage.sendPost(REQ_PUTMSGWITHID_URL,param);
            AllerioSDKResult result = JSON.parseObject(resultJson,AllerioSDKResult.class);
            if(result.isSuccessful()){
                logger.info("回声测试--请求响应模块REQ-putMsgWithId方法测试成功");
            }else{
                logger.info("回声测试--请求响应模块REQ-putMsgWithId方法测试失败");
            }
        }catch(Exception e){
            logger.error("回声测试--请求响应模块REQ-putMsgWithId方法测试失败："+e.getMessage());
        }
        //推送
        try{
            // An unsuccessful push reply is logged at info, not error, so filtering the log by
            // error level shows only exceptions.
            String resultJson = ClientHttpManage.sendPost(PUSH_PUTMSGWITHID_URL,param);
            AllerioSDKResult result = JSON.parseObject(resultJson,AllerioSDKResult.class);
            if(result.isSuccessful()){
                logger.info("回声测试--推送模块PUSH-putMsgWithId方法测试成功");
            }else{
                logger.info("回声测试--推送模块PUSH-putMsgWithId方法测试测试失败");
            }
        }catch(Exception e){
            logger.error("回声测试--推送模块PUSH-putMsgWithId方法测试失败："+e.getMessage());
        }
    }
    /**
     * 功能描述:
     * 回声测试 getMsg 接口
     */
    public void getMsg() throws SDKException{
        checkConfig();
        AllerioSDKVo param = new AllerioSDKVo();
        param.setEchoTest(Constants.ISECHO);
        //请求响应
        try{
            String resultJson = ClientHttpManage.sendPost(REQ_GETMSG_URL,param);
            AllerioSDKResult result = JSON.parseObject(resultJson,AllerioSDKResult.class);
            if(result.isSuccessful()){
                logger.info("回声测试--请求响应模块REQ-getMsg方法测试成功");
            }else{
                logger.info("回声测试--请求响应模块REQ-getMsg方法测试失败");
            }
        }catch(Exception e){
            logger.error("回声测试--请求响应模块REQ-getMsg方法测试失败："+e.getMessage());
        }
        //推送
        try{
            // Reached even when the request-module getMsg threw, since each module call is wrapped
            // on its own.
            String resultJson = ClientHttpManage.sendPost(PUSH_GETMSG_URL,param);
            AllerioSDKResult result = JSON.parseObject(resultJson,AllerioSDKResult.class);
            if(result.isSuccessful()){
                logger.info("回声测试--推送模块PUSH-getMsg方法测试成功");
            }else{
                logger.info("回声测试--推送模块PUSH-getMsg方法测试失败");
            }
        }catch(Exception e){
            logger.error("回声测试--推送模块PUSH-getMsg方法测试失败："+e.getMessage());
        }
    }
    /**
     * 功能描述:
     * 回声测试 getMsgById 接口
     */
    public void getMsgById() throws SDKException{
        checkConfig();
        AllerioSDKVo param = new AllerioSDKVo();
        param.setEchoTest(Constants.ISECHO);
        //请求响应
        try {
            // The echo request carries no message id, so this tests only that the by-id endpoint
            // answers.
            String resultJson = ClientHttpManage.sendPost(REQ_GETMSGBYID_URL, param);
            AllerioSDKResult result = JSON.parseObject(resultJson,AllerioSDKResult.class);
            if(result.isSuccessful()){
                logger.info("回声测试--请求响应模块REQ-getMsgById方法测试成功");
            }else{
                logger.info("回声测试--请求响应模块REQ-getMsgById方法测试失败");
            }
        } catch (Exception e) {
            logger.error("回声测试--请求响应模块REQ-getMsgById方法测试失败："+e.getMessage());
        }
        //推送
        try{
            // Last of the paired calls. The method returns normally whatever either module
            // answered, leaving the log as the only record of the outcome.
            String resultJson = ClientHttpManage.sendPost(PUSH_GETMSGBYID_URL, param);
            AllerioSDKResult result = JSON.parseObject(resultJson,AllerioSDKResult.class);
            if(result.isSuccessful()){
                logger.info("回声测试--推送模块PUSH-getMsgById方法测试成功");
            }else{
                logger.info("回声测试--推送模块PUSH-getMsgById方法测试失败");
            }
        }catch(Exception e){
            logger.error("回声测试--推送模块PUSH-getMsgById方法测试失败："+e.getMessage());
        }
    }
}
