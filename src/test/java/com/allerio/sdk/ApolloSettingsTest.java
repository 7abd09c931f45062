/*
 * Checks that once Apollo is enabled in a working directory's SDKConfig.properties, a key read
 * with the Apollo flag returns the value served through StubServer. Plain reads and
 * PropertiesValue fields keep the local file's value.
 */
package com.allerio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Test;

import com.allerio.sdk.properties.PropertiesService;
import com.allerio.sdk.properties.PropertiesValue;
import com.allerio.stub.StubServer;

public class ApolloSettingsTest {

    @Test
    public void settingsComeFromApolloWhenEnabled() throws Exception {
        TestSupport.stub();
        // Apollo keeps a local cache of what it fetches; pointing that cache under target keeps
        // test runs from writing elsewhere.
        System.setProperty("apollo.cache-dir", new File("target/apollo-cache").getAbsolutePath());
        // The test later expects this value from the Apollo read of esb.SysFlag.
        System.setProperty("stub.apollo.esb.SysFlag", "FROM-APOLLO");
        // a working directory whose SDKConfig.properties turns Apollo on
        File dir = new File("target/apollo-workdir");
        dir.mkdirs();
        // Starts from the current local settings so that the new file differs only in the Apollo
        // keys and in esb.SysFlag.
        Properties settings = PropertiesService.loadlocalhostproperties();
        settings.setProperty("esb.SysFlag", "LOCAL");
        settings.setProperty("apollo.bootstrap.enabled", "true");
        settings.setProperty("app.id", "allerio-sdk-test");
        settings.setProperty("env", "DEV");
        // Because env is DEV, the meta address comes from dev.meta, here the StubServer port on
        // localhost.
        settings.setProperty("dev.meta", "http://127.0.0.1:" + StubServer.DEFAULT_PORT);
        try (OutputStream out = new FileOutputStream(new File(dir, "SDKConfig.properties"))) {
            settings.store(out, null);
        }
        // user.dir and two PropertiesValue fields are saved so that finally can restore them after
        // a second initProperties reloads the original directory.
        String userDir = System.getProperty("user.dir");
        String clientIp = PropertiesValue.clientIp;
        String runningFlag = PropertiesValue.runningFlag;
        System.setProperty("user.dir", dir.getAbsolutePath());
        try {
            PropertiesService.initProperties();
            // The second argument asks for the Apollo value; a key Apollo lacks, such as sys.code,
            // gives null rather than the local value.
            assertEquals("FROM-APOLLO", PropertiesValue.getProperties("esb.SysFlag", true));
            assertEquals("LOCAL", PropertiesValue.getProperties("esb.SysFlag"));
            assertEquals("LOCAL", PropertiesValue.esbSysFlag);
            assertNull(PropertiesValue.getProperties("sys.code", true));
        } finally {
            System.setProperty("user.dir", userDir);
            PropertiesService.initProperties();
            PropertiesValue.clientIp = clientIp;
            PropertiesValue.runningFlag = runningFlag;
        }
    }
}
