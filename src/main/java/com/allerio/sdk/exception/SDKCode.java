/*
 * Catalog of SDK error codes. Each constant pairs a stable code string with a description, and
 * SDKException(SDKCode) uses that description as its message.
 */
package com.allerio.sdk.exception;

/**
 * SDK错误码，code为服务端与客户端共用的编码
 */
public enum SDKCode {

	/**
	 * The ranges group causes: SDK1xxxx covers local configuration and startup, SDK2xxxx server
	 * calls and parameters, SDK3xxxx websocket subscriptions, SDK4xxxx business-handler failures.
	 */
	PROPERTIES_CLIENTIP_NOT_FOUND("SDK10001", "未获取到本机的有效IP地址"),
	PROPERTIES_SYSCODE_MISSING("SDK10002", "SDKConfig.properties未配置系统编码【sys.code】"),
	PROPERTIES_KEY_MISSING("SDK10003", "SDKConfig.properties未配置身份标识【client.key】"),
	PROPERTIES_IO_ERROR("SDK10004", "读写SDKConfig.properties文件失败"),
	INITERROR("SDK10005", "SDK初始化失败"),
	DATAEMPTY("SDK20201", "服务端返回的数据为空"),
	CONNECTEXISTS("SDK20210", "连接已存在，请先断开连接"),
	HAVENOCONNECT("SDK20211", "连接不存在，请先建立连接"),
	PARAMCIDMISSING("SDK20301", "缺少参数cid或messageId"),
	PARAMMSGMISSING("SDK20302", "缺少参数message"),
	PARAMMSGIDMISSING("SDK20303", "缺少参数messageId"),
	NOT_ALLOWED_ENVIRONMENT("SDK20401", "客户端运行环境与服务端不一致，不允许调用"),
	HTTP_REQUEST_ERROR("SDK20501", "请求服务端失败"),
	WEBSOCKER_CONNECT_ENDPOINT_ERROR("SDK30001", "连接websocket端点失败"),
	WEBSOCKER_NOCONNECTED_ERROR("SDK30002", "主题不存在websocket连接"),
	WEBSOCKER_NOSUB_ERROR("SDK30003", "主题不存在订阅"),
	BUSINESS_SYSTEM_ERROR("SDK40001", "业务系统处理消息异常");

	private String code;
	private String description;

	/**
	 * No code in the enum assigns these fields after construction, so each constant's code and
	 * description stay fixed.
	 */
	private SDKCode(String code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
