package com.allerio.sdk.properties;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Title: InitExcuValue.java  
 * @Description: 将配置值赋给PropertiesValue中同名的静态属性
 */
public class InitExcuValue {

	private static Logger logger = Logger.getLogger(InitExcuValue.class);

	/**
	 * Map keys are PropertiesInit's field names; a name PropertiesValue lacks is passed over.
	 */
	public static void initvalues(Map<String, String> values) throws IllegalAccessException {
		for (Map.Entry<String, String> entry : values.entrySet()) {
			Field field;
			try {
				field = PropertiesValue.class.getDeclaredField(entry.getKey());
			} catch (NoSuchFieldException e) {
				logger.debug("PropertiesValue中无属性" + entry.getKey());
				continue;
			}
			if (Modifier.isStatic(field.getModifiers())) {
				field.set(null, entry.getValue());
			}
		}
	}
}
