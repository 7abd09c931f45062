/*
 * Lombok bean that pairs a connection type (TCP, MQTT or WebSocket) with a retry setting held as
 * text.
 */
package com.allerio.sdk.domain;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 云平台连接方式与重试设置
 */
@Data
@NoArgsConstructor
@ToString
public class Cluster {
	private Type type;
	private String retry;

	public Cluster(Type type, String retry) {
		this.type = type;
		this.retry = retry;
	}

	public enum Type {
		TCP, MQTT, WEBSOCKET
	}
}
