/*
 * Lombok bean for one server-side setting, the client message cache.
 */
package com.allerio.sdk.domain;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 服务端的业务系统配置
 */
@Data
@NoArgsConstructor
@ToString
public class BusinessSystemConf {
	private Integer bscClientMsgCache;
}
