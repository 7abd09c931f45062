/*
 * Sets the Apollo client's system properties from local settings and loads one namespace into a
 * shared Config, which getConfig then reads. Until init has run, getConfig returns null for every
 * key.
 */
package com.allerio.sdk.properties;

import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.ConfigService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Title: ApolloUtil.java  
 * @Description: apollo配置中心的初始化与取值
 */
public class ApolloUtil {

	private static Logger logger = Logger.getLogger(ApolloUtil.class);

	/**
	 * volatile so that a Config assigned in init is visible to threads that call getConfig later.
	 */
	private static volatile Config config = null;

	/**
	 * 根据本地配置设置apollo客户端参数，并加载apollo.namespace
	 */
	public static void init() {
		String appId = PropertiesValue.getProperties(PropertiesInit.appId);
		// env is taken from the file, else from the environment variable named by env.key.
		String env = PropertiesValue.getProperties(PropertiesInit.env);
		if (StringUtils.isBlank(env) && StringUtils.isNotBlank(PropertiesValue.getProperties(PropertiesInit.envKey))) {
			env = PropertiesValue.getEnv(PropertiesValue.getProperties(PropertiesInit.envKey));
		}
		String meta = PropertiesValue.getProperties(PropertiesInit.apolloMeta);
		// With no meta address configured, an env-specific key is read: env " Dev " becomes the
		// key dev.meta.
		if (StringUtils.isBlank(meta) && StringUtils.isNotBlank(env)) {
			meta = PropertiesValue.getProperties(env.trim().toLowerCase() + ".meta");
		}
		// The Apollo client reads these system properties, so they are set before
		// ConfigService.getConfig; blank values are skipped, which keeps any property already set
		// elsewhere.
		setProperty("app.id", appId);
		setProperty("env", env);
		setProperty("apollo.cluster", PropertiesValue.getProperties(PropertiesInit.apolloCluster));
		setProperty("apollo.meta", meta);
		// Falls back to the application namespace when no namespace is configured.
		String namespace = PropertiesValue.getProperties(PropertiesInit.apolloNamespace, "application");
		config = ConfigService.getConfig(namespace);
		logger.info("apollo初始化完成，appId:" + appId + "，env:" + env + "，meta:" + meta + "，namespace:" + namespace);
	}

	private static void setProperty(String key, String value) {
		if (StringUtils.isNotBlank(value)) {
			System.setProperty(key, value.trim());
		}
	}

	/**
	 * apollo中key对应的值，未初始化或不存在时返回null
	 */
	public static String getConfig(String key) {
		return config == null ? null : config.getProperty(key, null);
	}
}
