/*
 * JAXB mapping of an ESBEntry XML document: a MessageHeader element with SysFlag, and a MsgInfo
 * element whose flag attribute sits beside its text.
 */
package com.allerio.sdk.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * ESB报文：消息头MessageHeader与消息体MsgInfo
 */
@Data
@NoArgsConstructor
@ToString
@XmlRootElement(name = "ESBEntry")
@XmlAccessorType(XmlAccessType.FIELD)
public class EsbEntry {
	/**
	 * The XML tags are capitalized, so each field names its tag explicitly instead of taking the
	 * field name.
	 */
	@XmlElement(name = "MessageHeader")
	private MessageHeader messageHeader;
	@XmlElement(name = "MsgInfo")
	private MsgInfo msgInfo;

	@Data
	@NoArgsConstructor
	@ToString
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class MessageHeader {
		@XmlElement(name = "SysFlag")
		private String sysFlag;
	}

	@Data
	@NoArgsConstructor
	@ToString
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class MsgInfo {
		@XmlAttribute(name = "flag")
		private String flag;
		@XmlValue
		private String msg;
	}
}
