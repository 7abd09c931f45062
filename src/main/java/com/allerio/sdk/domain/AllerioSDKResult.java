/*
 * Lombok bean for a server reply: success flag, code, message, free-form data and an operation
 * identification.
 */
package com.allerio.sdk.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 服务端的返回结果
 */
@Data
@NoArgsConstructor
@ToString
public class AllerioSDKResult {
	private boolean successful;
	private String code;
	private String msg;
	private Object data;
	private String operation_identification;

	/**
	 * data中key对应的值，data为空时返回null
	 */
	public Object getData(String key) {
		if (data == null) {
			return null;
		}
		// data may already be a JSONObject or anything whose toString is JSON, such as a String;
		// the latter is parsed again on every call.
		JSONObject json = data instanceof JSONObject ? (JSONObject) data : JSON.parseObject(data.toString());
		return json.get(key);
	}
}
