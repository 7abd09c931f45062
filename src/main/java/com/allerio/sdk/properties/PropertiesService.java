/*
 * Loads SDKConfig.properties into PropertiesValue.properties, trying the working directory first
 * and the classpath second. It then maps every PropertiesInit field name to the value of that
 * field's key and hands the map to InitExcuValue.initvalues. Apollo is started only after the map
 * is built, and every lookup in the loop skips Apollo, so the map holds local-file values only.
 */
package com.allerio.sdk.properties;

import com.allerio.sdk.exception.SDKCode;
import com.allerio.sdk.exception.SDKException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Title: PropertiesService.java  
 * @Description: 系统配置文件初始化
 */
public class PropertiesService {

    private static Logger logger = Logger.getLogger(PropertiesService.class);  

    /**
     * A settings file that can't be read, or a null key, stops start-up with PROPERTIES_IO_ERROR.
     */
    public static void initProperties() {
        try {
            // This must run first: getProperties returns null while properties is unset, so every
            // lookup below depends on it.
            PropertiesValue.properties = loadlocalhostproperties();
            Class<?> clazz = Class.forName(PropertiesInit.class.getName()); 
			PropertiesInit bean = new PropertiesInit();
			Field[] fs = clazz.getDeclaredFields();
			Map<String,String> mapValues = new HashMap<String,String>();
			for (Field field :fs) { 
				if(field.isSynthetic()) continue;
				field.setAccessible(true); //设置些属性是可以访问的
				String name = field.getName();// 得到属性的名称
				// The static field's current value is the key, so field serverIp yields server.ip.
				String key = field.get(bean).toString();  
				// checkApo is false, so a key absent from the file maps to null even when Apollo
				// is enabled.
				String value = PropertiesValue.getProperties(key,false);
				// Writes the same key back, so PropertiesInit's fields are unchanged after the
				// loop.
				field.set(bean.getClass(),key); //给属性设值 
				// The map is keyed by field name, not by property key, so serverIp is filed with
				// the file's server.ip value.
				mapValues.put(name, value);
			}
			
			InitExcuValue.initvalues(mapValues);
			
            // 开启apollo
            if("true".equals(PropertiesValue.getProperties(PropertiesInit.apolloBootstrapEnabled))){
                ApolloUtil.init();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(new SDKException(SDKCode.PROPERTIES_IO_ERROR.getCode(), SDKCode.PROPERTIES_IO_ERROR.getDescription(), e));
        }
    }

    /** 加载系统配置文件  **/  
    public static Properties loadlocalhostproperties() throws IOException {  
        InputStream inputStream = null;
        try { 
            // The path is resolved against user.dir, the JVM working directory, so the file found
            // depends on where the process starts. Only a FileNotFoundException, which also covers
            // a file that exists but cannot be opened, falls back to the classpath.
            inputStream = new FileInputStream(new File(System.getProperty("user.dir")+"/SDKConfig.properties"));
        } catch (FileNotFoundException e) {
        	logger.info(e.getMessage());
        	// If the resource is also absent this is null, and load then throws; initProperties
        	// passes that on.
        	inputStream = PropertiesService.class.getClassLoader().getResourceAsStream("SDKConfig.properties");
        }
        Properties properties = new Properties();  
        // Closes whichever stream was opened once loading ends, even if load throws.
        try (InputStream in = inputStream) {
            properties.load(in);
        }
        return properties;
    }  
    
}
