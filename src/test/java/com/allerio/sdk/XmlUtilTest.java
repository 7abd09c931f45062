/*
 * Checks XmlUtil in two ways. First, an EsbEntry goes to XML rooted at ESBEntry and back, with the
 * MsgInfo body coming back as raw inner markup rather than parsed fields, and a null entry gives
 * an empty string. Second, addNode and replaceNodeValue edit a node found by tag name: a missing
 * tag leaves the input unchanged, and an empty value gives null.
 */
package com.allerio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.allerio.sdk.constant.XmlUtil;
import com.allerio.sdk.domain.EsbEntry;

public class XmlUtilTest {

    @Test
    public void esbEntryGoesToXmlAndBackWithInnerMarkupRaw() {
        EsbEntry entry = new EsbEntry();
        entry.setMessageHeader(new EsbEntry.MessageHeader());
        entry.getMessageHeader().setSysFlag("S1");
        entry.setMsgInfo(new EsbEntry.MsgInfo());
        entry.getMsgInfo().setFlag("1");
        entry.getMsgInfo().setMsg("hello");

        String xml = XmlUtil.esbEntryBeanToXml(entry, EsbEntry.class);
        assertTrue(xml, xml.startsWith("<ESBEntry>"));
        assertTrue(xml, xml.endsWith("</ESBEntry>"));
        assertTrue(xml, xml.contains("<SysFlag>S1</SysFlag>"));
        assertEquals("hello", XmlUtil.esbEntryXmlToBean(xml, EsbEntry.class).getMsgInfo().getMsg());

        String nested = "<ESBEntry><MessageHeader><SysFlag>S2</SysFlag></MessageHeader>"
                + "<MsgInfo flag=\"1\"><Body><Id>7</Id></Body></MsgInfo></ESBEntry>";
        EsbEntry back = XmlUtil.esbEntryXmlToBean(nested, EsbEntry.class);
        assertEquals("S2", back.getMessageHeader().getSysFlag());
        assertEquals("<Body><Id>7</Id></Body>", back.getMsgInfo().getMsg());
        assertEquals("", XmlUtil.esbEntryBeanToXml(null, EsbEntry.class));
    }

    @Test
    public void addNodeAndReplaceNodeValueEditTheHeader() {
        String xml = "<ESBEntry><MessageHeader><SysFlag>A</SysFlag></MessageHeader></ESBEntry>";
        // addNode puts the new element first inside the named node, after a newline and eight
        // spaces, so the expected text must match that layout exactly.
        assertEquals("<ESBEntry><MessageHeader>\n        <ProjectNo>P9</ProjectNo><SysFlag>A</SysFlag></MessageHeader></ESBEntry>",
                XmlUtil.addNode(xml, "MessageHeader", "ProjectNo", "P9"));
        assertEquals(xml, XmlUtil.addNode(xml, "Missing", "ProjectNo", "P9"));
        assertNull(XmlUtil.addNode(xml, "MessageHeader", "ProjectNo", ""));

        // Only the text between the SysFlag tags changes, and the rest of the input is kept as it
        // was.
        assertEquals("<ESBEntry><MessageHeader><SysFlag>B</SysFlag></MessageHeader></ESBEntry>",
                XmlUtil.replaceNodeValue(xml, "SysFlag", "B"));
        assertEquals(xml, XmlUtil.replaceNodeValue(xml, "Missing", "B"));
        assertNull(XmlUtil.replaceNodeValue(xml, "SysFlag", ""));
    }
}
