/*
 * Lombok bean for a client's answer to a public-topic command: environment details plus a list of
 * TopicInfo entries, which addTopicInfo appends to.
 */
package com.allerio.sdk.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 公有主题指令的回传内容
 */
@Data
@NoArgsConstructor
@ToString
public class PublicTopicVo {
	private String command;
	private String envFlag;
	private String clientIp;
	private String sysCode;
	private Long syncTime;
	/**
	 * Initialized inline so that addTopicInfo works right after the no-args constructor, with no
	 * null check.
	 */
	private List<TopicInfo> topicInfos = new ArrayList<TopicInfo>();

	public void addTopicInfo(String topic, int status, String qmName, String queueName) {
		topicInfos.add(new TopicInfo(topic, status, qmName, queueName));
	}

	@Data
	@NoArgsConstructor
	@AllArgsConstructor
	@ToString
	public static class TopicInfo {
		private String topic;
		private int status;
		private String qmName;
		private String queueName;
	}
}
