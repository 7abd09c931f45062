/*
 * Converts ESBEntry XML to and from EsbEntry beans through the JAXB helpers in CommonUtils, and
 * edits XML as plain strings. When parsing, the raw text between the first MsgInfo opening tag and
 * the closing tag is copied into the bean's message, so that message keeps its inner markup as
 * text. The string editors find tags by exact text match, not by parsing.
 */
package com.allerio.sdk.constant;

import org.springframework.util.StringUtils;

import com.allerio.sdk.domain.EsbEntry;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class XmlUtil {
    private static Logger logger = Logger.getLogger(XmlUtil.class);

    public static EsbEntry esbEntryXmlToBean(String xmlContent, Class<?> load) {
        EsbEntry esbEntry=null;
        try {
        	  // On JAXBException the error is logged and esbEntry stays null, so the method
        	  // returns null.
        	  esbEntry = (EsbEntry) CommonUtils.xmlToBean(xmlContent,EsbEntry.class);
        } catch (JAXBException e) {
            logger.error("XmlUtil.esbEntryXmlToBean，将XML字符串转换成EsbEntry对象时发生异常，异常信息:" + e.getMessage());
            e.printStackTrace();
        }
        // Tried in this order, and the first form found sets the start of the message text.
        String[] msgLabels = {
                "<MsgInfo flag=\"1\">",
                "<MsgInfo flag=\"1\" >",
                "<MsgInfo>"
        };
        int startIndex = -1;
        int endIndex = -1;
        // Only the first closing tag is used, so the message ends at the first closing MsgInfo
        // tag.
        endIndex = xmlContent.indexOf("</MsgInfo>");
        for (String msgLabel : msgLabels) {
            startIndex = xmlContent.indexOf(msgLabel);
            if (startIndex > -1) {
                // Moves past the tag itself: "<MsgInfo>" has length 9, so a tag found at index 20
                // gives content starting at 29.
                startIndex += msgLabel.length();
                break;
            }
        }
        // If the bean is null or either tag is missing, the message JAXB produced is left as is.
        if (esbEntry !=null && startIndex > -1 && endIndex > -1) {
            String msgContent = xmlContent.substring(startIndex,endIndex);
            esbEntry.getMsgInfo().setMsg(msgContent);
        }
        return esbEntry;
    }

    public static String esbEntryBeanToXml(EsbEntry esbEntry, Class<?> load) {
    	String result=null;
        try {
            result = esbEntry!=null?CommonUtils.beanToXml(esbEntry,EsbEntry.class):"";
        } catch (JAXBException e) {
            logger.info("XmlUtil.esbEntryBeanToXml，将EsbEntry对象转换成XML字符串时发生异常，异常信息:" + e.getMessage());
        }
        int index = result.indexOf("<ESBEntry>");
        // Drops everything before the ESBEntry tag, such as an XML declaration, and also drops the
        // last character of the output.
        return index>-1?result.substring(index, result.length()-1):result;
    }

    /**
     * 在指定的节点下添加新的节点
     * @param xml
     * @param parentNodeName
     * @param nodeName
     * @param value
     * @return
     */
    public static String addNode(String xml,String parentNodeName,String nodeName,String value){
        // Any empty argument gives null, while a missing parent gives the input back unchanged.
        if(StringUtils.isEmpty(xml)||StringUtils.isEmpty(parentNodeName)||StringUtils.isEmpty(nodeName)||StringUtils.isEmpty(value)){
            return null;
        }
        // Only the first bare opening tag matches; a tag with attributes is not found.
        int nodeNameStartIndex = xml.indexOf("<"+parentNodeName+">");
        if(nodeNameStartIndex<0){
            return xml;
        }
        String addNode = "<"+nodeName+">"+value+"</"+nodeName+">";
        // Inserts the node as the first child, indented on a new line: parent "a", node "c" and
        // value "1" turn "<a><b/></a>" into "<a>\n        <c>1</c><b/></a>".
        String newXml = xml.substring(0,nodeNameStartIndex+("<"+parentNodeName+">").length())+
                "\n        "+addNode+
                xml.substring(nodeNameStartIndex+("<"+parentNodeName+">").length());
        return newXml;
    }


    /**
     * 修改节点的值
     * @param xml
     * @param nodeName
     * @param value
     * @return
     */
    public static String replaceNodeValue(String xml,String nodeName,String value){
        // Same rule as addNode: null for empty input, unchanged XML when either tag is missing.
        if(StringUtils.isEmpty(xml)||StringUtils.isEmpty(nodeName)||StringUtils.isEmpty(value)){
            return null;
        }
        int nodeNameStartIndex = xml.indexOf("<"+nodeName+">");
        int nodeNameEndIndex = xml.indexOf("</"+nodeName+">");
        if(nodeNameStartIndex<0||nodeNameEndIndex<0){
            return xml;
        }
        // Replaces only the first occurrence, and the value goes in without escaping: node "n"
        // with value "new" turns "<n>old</n>" into "<n>new</n>".
        String newXml = xml.substring(0,nodeNameStartIndex+("<"+nodeName+">").length())+ value+
                xml.substring(nodeNameEndIndex);
        return newXml;
    }

}
