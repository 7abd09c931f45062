/*
 * Converts between XML text and JAXB-annotated objects, creating a new JAXBContext for the given
 * class on each call.
 */
package com.allerio.sdk.constant;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * JAXB的XML与对象转换工具类
 */
public class CommonUtils {

	/**
	 * XML字符串转为对象
	 */
	public static Object xmlToBean(String xml, Class<?> load) throws JAXBException {
		return JAXBContext.newInstance(load).createUnmarshaller().unmarshal(new StringReader(xml));
	}

	/**
	 * 对象转为格式化的XML字符串，以换行结尾
	 */
	public static String beanToXml(Object obj, Class<?> load) throws JAXBException {
		Marshaller marshaller = JAXBContext.newInstance(load).createMarshaller();
		// Formatted output indents nested elements; because a StringWriter holds characters, the
		// encoding appears only in the XML declaration.
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		marshaller.marshal(obj, writer);
		return writer.toString();
	}
}
