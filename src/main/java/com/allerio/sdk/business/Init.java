/*
 * Works out and checks the client settings before the SDK starts. initConfig loads the properties
 * first and then picks a client IP: it tries the host lookup, and if that fails it scans the
 * network interfaces. It fills in a default running flag and requires a system code and a client
 * key. Only after all these checks pass does it sync with the server and log the result.
 * putKeyValue appends a client key to a properties file in the working directory.
 */
package com.allerio.sdk.business;

import org.springframework.util.CollectionUtils;

import com.allerio.sdk.exception.SDKCode;
import com.allerio.sdk.exception.SDKException;
import com.allerio.sdk.properties.PropertiesInit;
import com.allerio.sdk.properties.PropertiesService;
import com.allerio.sdk.properties.PropertiesValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 程序初始化
 *
 */
public class Init {

	/**
	 * 默认websocket重连次数
	 */
	public static int RECONNCOUNT = -1;
	/**
	 * 默认websocket重连间隔时间  30秒
	 */
	public static Integer RECONNECT_TIME = 1000 * 30;

	static Logger logger = Logger.getLogger(Init.class);

	/**
	 * Order matters here, because PropertiesValue fields are read only after initProperties has
	 * filled them. Any failed check throws a RuntimeException before either server sync runs.
	 */
	@Deprecated
	protected static void initConfig() {
		// 初始化properties属性
		PropertiesService.initProperties();
		// 程序启动时获取本机IP信息
		String hostAddress = getLocalHost();
		// The interface scan is used when the lookup gives nothing or an address that checkIp
		// refuses, such as a host name that resolves to 127.0.0.1.
		if (StringUtils.isBlank(hostAddress) || checkIp(hostAddress)) {
			List<String> ips = getIp();
			if (!CollectionUtils.isEmpty(ips) && ips.size() > 0) {
				// Takes the first non-loopback IPv4 address, in the order the interfaces and their
				// addresses are enumerated.
				hostAddress = ips.get(0);
			}
		}
		// Reached after the scan, so this throws only when neither the lookup nor the scan gave an
		// address that checkIp accepts.
		if (StringUtils.isBlank(hostAddress) || checkIp(hostAddress)) {
			throw new RuntimeException(new SDKException(SDKCode.PROPERTIES_CLIENTIP_NOT_FOUND));
		}
		PropertiesValue.clientIp = hostAddress;
		// The running flag comes from the configuration if set, otherwise from the NSP variable,
		// otherwise "DEFAULT". For example, NSP "prod" becomes "PROD" on the next line.
		if (StringUtils.isBlank(PropertiesValue.runningFlag)) {
			final String NSP = PropertiesValue.getEnv("NSP");
			if (StringUtils.isBlank(NSP)) {
				PropertiesValue.runningFlag = "DEFAULT";
			} else {
				PropertiesValue.runningFlag = NSP;
			}
		}
		PropertiesValue.runningFlag = PropertiesValue.runningFlag.toUpperCase();
		if (StringUtils.isBlank(PropertiesValue.sysCode)) {
			throw new RuntimeException(new SDKException(SDKCode.PROPERTIES_SYSCODE_MISSING));
		}
		if (StringUtils.isBlank(PropertiesValue.clientKey)) {
			throw new RuntimeException(new SDKException(SDKCode.PROPERTIES_KEY_MISSING));
		}
		// 同步当前的环境信息至服务端
		ClientTaskManage.syncEnvFlag();
		// 同步服务端消息缓存
		ClientTaskManage.syncClientCache();

		// The key itself is never logged; it is shown as asterisks.
		logger.info(
				"当前客户端初始化参数列表：\n     查询的服务地址:" + PropertiesValue.serverIp + "\n     推送的服务地址:" + PropertiesValue.pushServerIp
						+ "\n     订阅的服务地址:" + PropertiesValue.websocketIp + "\n     业务的服务地址:" + PropertiesValue.webIp
						+ "\n     运行环境标识:" + PropertiesValue.runningFlag + "\n     客户端IP:" + PropertiesValue.clientIp
						+ "\n     系统编号:" + PropertiesValue.sysCode + "\n     密钥:" + "******"
						+ "\n     是否缓存客户端消息:" + AllerioServiceTool.isClientCache);
	}

	/**
	 * 将客户端辨识秘钥存储至Properties文件
	 *
	 * @param key
	 */
	@SuppressWarnings("static-access")
	private static void putKeyValue(String key) throws SDKException {
		Properties props = new Properties();
		OutputStream out = null;
		try {
			// The true flag opens the file in append mode, so each call adds another header and
			// entry. When the file is loaded, a later duplicate key overrides an earlier one.
			out = new FileOutputStream(new File(System.getProperty("user.dir") + "/SDKConfig.properties"), true);
			props.setProperty(PropertiesInit.clientKey, key);
			props.store(out, "");
		} catch (IOException e) {
			throw new SDKException(SDKCode.PROPERTIES_IO_ERROR);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static String getLocalHost() {
		try {
			// Returns null on any failure, and initConfig treats that as blank and falls back to
			// the interface scan.
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取计算机的IP地址
	 * 
	 * @return
	 */
	private static List<String> getIp() {
		List<String> ips = new ArrayList<>();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				Enumeration<InetAddress> addresss = ni.getInetAddresses();
				while (addresss.hasMoreElements()) {
					InetAddress nextElement = addresss.nextElement();
					if (nextElement instanceof Inet4Address) {
						String hostAddress = nextElement.getHostAddress();
						if (!"127.0.0.1".equals(hostAddress))
							ips.add(hostAddress);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ips;
	}

	/**
	 * ip校验，确保非表示类型的地址
	 *
	 * @param ip
	 * @return
	 */
	private static boolean checkIp(String ip) {
		List<String> illegalIp = new ArrayList<>();
		illegalIp.add("127.0.0.1");
		illegalIp.add("0.0.0.0");
		illegalIp.add("1.1.1.1");
		illegalIp.add("localhost");
		// Exact string comparison, so only these four literal values are rejected.
		return illegalIp.contains(ip);
	}

}
