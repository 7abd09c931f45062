/*
 * Checks start-up: creating a first tool fills PropertiesValue from the settings file, sets a
 * WEBSOCKET default cluster, the DEFAULT running flag and a client IP that is not loopback. A
 * settings file that can't be parsed makes PropertiesService.initProperties throw a
 * RuntimeException whose cause is an SDKException with PROPERTIES_IO_ERROR.
 */
package com.allerio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.allerio.sdk.business.AllerioServiceTool;
import com.allerio.sdk.domain.Cluster;
import com.allerio.sdk.exception.SDKCode;
import com.allerio.sdk.exception.SDKException;
import com.allerio.sdk.properties.PropertiesService;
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
        // A 127.x address is a loopback one, so the client IP has to come from another interface.
        assertFalse(PropertiesValue.clientIp.startsWith("127."));
    }

    @Test
    public void unreadableSettingsFileStopsStartUp() throws Exception {
        File dir = new File("target/broken-settings");
        dir.mkdirs();
        // The unicode escape here has two hex digits instead of four, so the file can't be read as
        // properties text.
        Files.write(new File(dir, "SDKConfig.properties").toPath(), "sys.code=\\u12".getBytes(StandardCharsets.ISO_8859_1));
        String userDir = System.getProperty("user.dir");
        // The test relies on initProperties finding SDKConfig.properties under user.dir, and the
        // old value is restored in finally for the other tests.
        System.setProperty("user.dir", dir.getAbsolutePath());
        try {
            PropertiesService.initProperties();
            fail("a settings file that can't be read is refused");
        } catch (RuntimeException e) {
            assertEquals(SDKCode.PROPERTIES_IO_ERROR.getCode(), ((SDKException) e.getCause()).getCode());
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }
}
