/*
 * Holds the setting keys the SDK reads, one public static String per setting. The field's name is
 * the name the value is filed under, and the field's value is the key looked up in the settings
 * file. PropertiesService.initProperties reads every declared field here by reflection, so each
 * one must stay a non-null String. A null value fails at toString, and a field of any other type
 * fails when the key is written back. Either way start-up ends with PROPERTIES_IO_ERROR.
 */
package com.allerio.sdk.properties;

public class PropertiesInit {


	public static String serverIp="server.ip";//云平台IP
	public static String serverPort="server.port";//云平台端口号
	public static String pushServerIp="push.server.ip";//云平台推送IP
	public static String webIp="web.ip";//云平台WEB IP
	public static String pushServerPort="push.server.port";//云平台推送端口号
	
	public static String websocketIp="websocket.ip";//云平台物联客户端连接
	public static String websocketPort="websocket.port";//云平台websocket连接号
	public static String websocketEndpoint="websocket.endpoint";//云平台物联客户端连接名称
	
	public static String clusterType="cluster.type";//云平台连接方式（TCP MQTT WEBSOCKET）
	public static String clusterRetry="cluster.retry";//云平台连接重试
	
	public static String clientIp="sys.ipaddr";//本机通讯IP
	public static String sysCode="sys.code";//系统编码
	public static String clientKey="client.key";//身份标识
	
	/**
	 * It is read like every other field, so this setting is looked up under the bare key NSP.
	 */
	public static String runningFlag="NSP";
	public static String showAcklog = "client.acklog.show";
	
	public static String ackCorePoolSize="ack.core.pool.size";
	public static String ackMaxPoolSize="ack.max.pool.size";
	public static String ackPoolQueueSize = "ack.pool.queue.size";
	public static String ackBatchMaxSize = "ack.batch.max.size";//批量确认表最大批次量
	public static String ackBatchMinSize = "ack.batch.min.size";//批量确认表最小批次量
	public static String ackBatchInitialSize = "ack.batch.initial.size";//批量确认表初始批次量
	public static String ackBatchIncreaseSize = "ack.batch.increase.size";//批量确认表递增初始批次量
	public static String ackPollDelayTime = "ack.poll.delay.time";//批量确认表发送时间间隔，单位毫秒
	public static String ackBatchSendSize = "ack.batch.send.size";//批量确认表单次发送批次量

	public static String failMsgFilePath = "fail.msg.file.path";//失败消息文件路径
	public static String failMsgFileSize = "fail.msg.file.size";//失败消息文件大小
	/**
	 * The settings file must use this key exactly as spelled here, fail.msg.clear.inteval.
	 */
	public static String failMsgClearInterval = "fail.msg.clear.inteval";//失败消息清理间隔

	
	public static String esbSysFlag="esb.SysFlag";
	public static String esbProjectNo="esb.ProjectNo";
	
	// apollo相关变量
	public static String apolloBootstrapEnabled="apollo.bootstrap.enabled";
	/**
	 * These Apollo keys, like the meta keys below, go through the same reflection loop, which runs
	 * before Apollo is started. Their values there therefore come from the local file only.
	 */
	public static String appId="app.id";
	public static String envKey="env.key";
	public static String env="env";
	public static String apolloCluster="apollo.cluster";
	public static String apolloNamespace="apollo.namespace";
	public static String apolloMeta="apollo.meta";

	public static String localMeta="local.meta";
	public static String devMeta="dev.meta";
	public static String fatMeta="fat.meta";
	public static String uatMeta="uat.meta";
	public static String lptMeta="lpt.meta";
	public static String proMeta="pro.meta";
	public static String toolsMeta="tools.meta";
	
	
	
}
