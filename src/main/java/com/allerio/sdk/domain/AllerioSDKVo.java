/*
 * Lombok bean that holds all parameters of a server request; toJson serializes it with fastjson,
 * pretty-printed when asked.
 */
package com.allerio.sdk.domain;

import com.alibaba.fastjson.JSON;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 请求服务端的参数
 */
@Data
@NoArgsConstructor
@ToString
public class AllerioSDKVo {
	private String sysCode;
	private String echoTest;
	private String cid;
	private String queueManagerName;
	private String queueName;
	private String oldTopic;
	/**
	 * Wrapper types let an option stay null when unset; fastjson leaves null fields out by
	 * default.
	 */
	private Boolean useBlockModel;
	private Integer prePull;
	private Integer exp;
	private Cluster cluster;
	private String dataChannel;
	private String message;
	private String messageId;
	private Integer waitInterval;

	public String toJson(boolean pretty) {
		return JSON.toJSONString(this, pretty);
	}
}
