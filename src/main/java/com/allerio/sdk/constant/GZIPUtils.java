/*
 * Gzips text as UTF-8, then Base64-encodes the bytes so the result can travel as a string.
 */
package com.allerio.sdk.constant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * gzip压缩工具类
 */
public class GZIPUtils {

	/**
	 * gzip压缩UTF-8文本，返回Base64编码的结果
	 */
	public static String compress(String str) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(str.getBytes(StandardCharsets.UTF_8));
		// Closing writes the gzip trailer; if the buffer were read before this, the output would
		// be truncated.
		gzip.close();
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
