/*
 * Shared constants: flag values, separator strings, command keywords and topic names, with the
 * public-topic command keywords grouped in a nested interface.
 */
package com.allerio.sdk.constant;

public interface Constants {
	String OPSUCCESS = "1";
	String NOECHO = "1";
	String ISECHO = "2";
	Integer ISCLENTCACHE = 1;
	Integer NOCLENTCACHE = 2;
	String JOIN_FLAG = "#";
	String SEG = "&";
	String PUSH = "push";
	String REQ = "req";
	/**
	 * Escaped for regular expressions, so String.split on this splits at a literal dot instead of
	 * at every character.
	 */
	String SPOT = "\\.";
	String DC = "DC";
	String PS = "PS";
	String QMGRP = "QMGR.P";
	String NSP = "NSP";
	String NSP_DEFAULT = "DEFAULT";
	
	
	/**
	 * CMD_JOIN_FLAG is the colon separator kept beside these command keywords.
	 */
	public interface PublicTopicKey {
		String PUBLIC_PIFIX = "PUBLIC:";
		String PUBLIC_TOPIC = "/topic/public";
		String CMD_JOIN_FLAG = ":";
		String CMD_CHECK = "CHECK";
		String CMD_STOP = "STOP_SUB";
		String CMD_START = "START_SUB";
		String CMD_RESTART= "RESTART_SUB";
		String CMD_STARTALL = "STARTALL_SUB";
		String CMD_RUNNING_ENV_SYNC = "RUNNING_ENV_SYNC";
		String CMD_ISCLIENTCACHE  = "ISCLIENTCACH_SUB";
		String CMD_NOCLIENTCACHE  = "NOCLIENTCACH_SUB";
		String CMD_SERVER_RUNNING_ENV_NOW = "SERVER_RUNNING_ENV_NOW_SUB"; //发送立即同步指令的订阅主题
	}
}
