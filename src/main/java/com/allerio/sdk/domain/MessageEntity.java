/*
 * Lombok bean for one delivered message: its id, its text and an ESB envelope.
 */
package com.allerio.sdk.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 消息实体
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class MessageEntity {
	private String msgId;
	private String msg;
	private EsbEntry esbEntry;
}
