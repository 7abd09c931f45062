/*
 * Acknowledgement record for a business operation, with accessors, equality and toString generated
 * by Lombok. Each constructor sets the ack type and fills a different subset of the fields.
 */
package com.allerio.sdk.domain;

import com.allerio.sdk.constant.BusinessType;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@ToString
public class AckReceipt {
	private String cid;
	private String sysCode;
	private String msgId;
	private BusinessType ackType;
	private long ackDate;
	private String operation_identification;
	private boolean status;
	private String msg;
	private String topicUrl;
	private boolean echoTest=false;
	
	/**
	 * Sends keyId to msgId for message and listener types and to cid for connect and disconnect;
	 * other types store it nowhere. Unlike the other constructors, this one leaves ackDate at 0.
	 */
	public AckReceipt(BusinessType ackType,boolean status,String keyId){
		this.ackType=ackType;
		this.status=status;
		switch(ackType){
		case PUTMSG:
		case GETMSG:
		case LISTEN:
		case TOPICLISTENER:
			this.msgId=keyId;
			break;
		case CONNECT:
		case DISCONNECT:
			this.cid=keyId;
			break;
		default:
			break;
		}
	}
	
	public AckReceipt(BusinessType ackType,boolean status){
		this.ackType=ackType;
		this.status=status;
		this.ackDate=System.currentTimeMillis();
	}
	
	/**
	 * The status field is not set here, so it stays false.
	 */
	public AckReceipt(String msgId,String oid,String cid,String topicUrl){
		this.ackType=BusinessType.LISTEN;
		this.msgId=msgId;
		this.ackDate=System.currentTimeMillis();
		this.operation_identification=oid;
		this.cid=cid;
		this.topicUrl=topicUrl;
	}
	
	public AckReceipt(String cid,String topicUrl,boolean status){
		this.ackType=BusinessType.CONNECT;
		this.status=status;
		this.ackDate=System.currentTimeMillis();
		this.cid=cid;
		this.topicUrl=topicUrl;
	}
}
