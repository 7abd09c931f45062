/*
 * Holds the loaded settings and reads them by key. The default-value and one-argument
 * getProperties overloads both end in the boolean overload with checkApo false. Apollo is
 * therefore consulted only when a caller passes true and the local file sets
 * apollo.bootstrap.enabled to exactly true. The null String fields share their names with
 * PropertiesInit's fields, but nothing in this class assigns them.
 */
package com.allerio.sdk.properties;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Title: PropertiesValue.java  
 * @Description: 获取系统配置文件信息
 */
public class PropertiesValue {
	
	/**
	 * Stays null until PropertiesService.initProperties assigns it. Until then, lookups return
	 * null, or the given default.
	 */
	public static Properties properties = null; 
	
	public static String serverIp=null;//云平台IP
	public static String serverPort=null;//云平台端口号
	public static String pushServerIp=null;//云平台推送IP
	public static String pushServerPort=null;//云平台推送端口号
	
	public static String websocketIp=null;//云平台物联客户端连接
	public static String webIp=null;//Web IP
	public static String websocketPort=null;//云平台websocket连接号
	public static String websocketEndpoint=null;//云平台物联客户端连接号
	
	public static String clusterType=null;//云平台连接方式（TCP MQTT WEBSOCKET）
	public static String clusterRetry=null;//云平台连接重试
	
	public static String clientIp=null;//本机客户端IP
	public static String sysCode=null;//系统编码
	public static String clientKey=null;//身份标识
	public static String runningFlag=null;//开放类型
	public static String showAcklog = null;//是否开启确认日志跟踪
	public static String ackCorePoolSize = null;//后端线程池初始核心线程数
	public static String ackMaxPoolSize= null;//后端线程池最大核心线程数
	public static String ackPoolQueueSize = null;//后端线程池等待队列
	public static String ackBatchMaxSize= null;//批量确认表最大批次量
	public static String ackBatchMinSize= null;//批量确认表最小批次量
	public static String ackBatchInitialSize = null;//批量确认表初始批次量
	public static String ackBatchIncreaseSize = null;//批量确认表递增初始批次量
	public static String ackPollDelayTime = null;//批量确认表发送时间间隔，单位毫秒
	public static String ackBatchSendSize = null;//批量确认表单次发送批次量
	
	public static String failMsgFilePath = null;//失败消息文件路径
	public static String failMsgFileSize = null;//失败消息文件大小
	public static String failMsgClearInterval = null;//失败消息清理间隔

	public static String esbSysFlag=null;
	public static String esbProjectNo=null;
	
	/**
	 * @Description: 获取配置文件key对应的值
	 */
	public static String getProperties(String key,boolean checkApo) {
		if(properties==null){
			return null;
		}
		String value = properties.getProperty(key);
		try {
			// The enable flag is always read from the local file, never from Apollo. When it and
			// checkApo both hold, the Apollo result replaces the local value outright.
			if("true".equals(properties.getProperty(PropertiesInit.apolloBootstrapEnabled))&&checkApo){
				value = ApolloUtil.getConfig(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any Apollo failure yields null rather than falling back to the local value.
			value = null;
		}
		return value;
	}
	
	/**
	 * @Description: 获取配置文件key对应的值
	 */
	public static String getProperties (String key,String df) {
		// Goes through the one-argument overload, so Apollo is never consulted here.
		String value = getProperties(key);
		// Blank covers null, empty and whitespace-only values, so a line reading server.port= with
		// nothing after it returns df.
		if(StringUtils.isBlank(value)) {
			value  = df;
		}
		return value;
	}
	
	/**
	 * @Description: 获取配置文件key对应的值
	 */
	public static String getProperties(String key) {
		return getProperties(key,false);
	}
	
	/**
	 * @Description: 获取环境变量key对应的值
	 */
	public static String getEnv(String key) {
		// The OS environment variable wins. The JVM system property of the same name is used only
		// when the variable is unset or blank, and null is returned when neither is set.
		String env = System.getenv(key);
		if(StringUtils.isBlank(env)){
			env = System.getProperty(key);
		}
		return env;
	}

}
