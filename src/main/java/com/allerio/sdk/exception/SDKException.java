/*
 * Checked exception that carries a string error code; the SDKCode constructor takes code and
 * message from the enum, the others accept any code and an optional cause.
 */
package com.allerio.sdk.exception;

/**
 * SDK异常，code为SDKCode或服务端返回的错误码，message为错误描述
 */
public class SDKException extends Exception {

	private static final long serialVersionUID = 1L;

	private String code;

	public SDKException(SDKCode sdkCode) {
		this(sdkCode.getCode(), sdkCode.getDescription());
	}

	public SDKException(String code, String msg) {
		super(msg);
		this.code = code;
	}

	public SDKException(String code, String msg, Throwable cause) {
		super(msg, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
