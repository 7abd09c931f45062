package com.allerio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import com.allerio.sdk.business.AllerioServiceTool;
import com.allerio.sdk.domain.Cluster;
import com.allerio.sdk.properties.PropertiesValue;

public class StartupTest {

    @Test
    public void startUpFillsSettingsClusterAndClientIp() {
        TestSupport.tool();
        assertEquals(PropertiesValue.properties.getProperty("server.ip"), PropertiesValue.serverIp);
        assertEquals("DEMO", PropertiesValue.sysCode);
        assertEquals("10", PropertiesValue.ackBatchMinSize);
        assertEquals(Cluster.Type.WEBSOCKET, AllerioServiceTool.DEFAULT_CLUSTER.getType());
        assertEquals("DEFAULT", PropertiesValue.runningFlag);
        assertNotNull(PropertiesValue.clientIp);
        assertFalse(PropertiesValue.clientIp.startsWith("127."));
    }
}
