/*
 * Six operation kinds: put, get, listen, topic listener, connect and disconnect.
 */
package com.allerio.sdk.constant;

/**
 * 回执的业务类型
 */
public enum BusinessType {
	PUTMSG, GETMSG, LISTEN, TOPICLISTENER, CONNECT, DISCONNECT
}
