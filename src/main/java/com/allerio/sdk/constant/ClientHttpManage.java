/*
 * Posts a body to a URL and returns the response as UTF-8 text. It turns every connection, I/O or
 * status failure into an SDKException that carries HTTP_REQUEST_ERROR's code.
 */
package com.allerio.sdk.constant;

import com.alibaba.fastjson.JSON;
import com.allerio.sdk.exception.SDKCode;
import com.allerio.sdk.exception.SDKException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * http请求工具类
 */
public class ClientHttpManage {

	private static Logger logger = Logger.getLogger(ClientHttpManage.class);

	/**
	 * POST请求，String参数原样发送，其他参数转为JSON发送，返回响应体
	 * 连接失败或响应码非2xx时抛出SDKException
	 */
	public static String sendPost(String url, Object params) throws SDKException {
		HttpURLConnection conn = null;
		try {
			// A String is sent as it is, so callers can pass prebuilt JSON; fastjson serializes
			// any other object.
			String body = params instanceof String ? (String) params : JSON.toJSONString(params);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
			int status = conn.getResponseCode();
			// Integer division keeps only the hundreds digit, so 204 passes, while 302 or 500
			// throw before the body is read.
			if (status / 100 != 2) {
				throw new SDKException(SDKCode.HTTP_REQUEST_ERROR.getCode(), "请求" + url + "失败，响应码：" + status);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int len;
			while ((len = in.read(data)) != -1) {
				result.write(data, 0, len);
			}
			in.close();
			return new String(result.toByteArray(), StandardCharsets.UTF_8);
		} catch (SDKException e) {
			// Rethrown unchanged so that the status exception is neither logged nor wrapped again
			// by the catch below.
			throw e;
		} catch (Exception e) {
			logger.error("请求" + url + "失败：" + e.getMessage());
			throw new SDKException(SDKCode.HTTP_REQUEST_ERROR.getCode(), "请求" + url + "失败：" + e.getMessage(), e);
		} finally {
			// Runs on success and on failure alike, so no connection is left open.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
