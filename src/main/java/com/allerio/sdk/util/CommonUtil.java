/*
 * Byte length under the JVM default charset, so results vary by platform.
 */
package com.allerio.sdk.util;

import java.nio.charset.Charset;

/**
 * 通用工具类
 */
public class CommonUtil {

	/**
	 * 文本按默认字符集写入时的字节长度
	 */
	public static int getRealLength(String str) {
		return str.getBytes(Charset.defaultCharset()).length;
	}
}
