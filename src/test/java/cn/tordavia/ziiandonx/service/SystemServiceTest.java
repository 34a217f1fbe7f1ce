package cn.tordavia.ziiandonx.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemServiceTest {

    @Test
    public void newApkIsAnyOtherFileNameThanThisVersion() {
        assertTrue(SystemService.hadNewApk("Files/ziiandonx_v5.9.0.apk"));
        assertTrue(SystemService.hadNewApk("Files/ziiandonx_v5.8.8.apk"));
        assertFalse(SystemService.hadNewApk("Files/ZIIANDONX_V5.8.9.APK"));
        assertFalse(SystemService.hadNewApk("http://host/Files/ziiandonx_5.8.9.apk"));
    }

    @Test
    public void upgradeIsNeededOnlyForAHigherVersion() {
        assertTrue(SystemService.checkNeedUpgrade("Files/ziiandonx_v5.9.0.apk"));
        assertTrue(SystemService.checkNeedUpgrade("Files/ziiandonx_v5.8.10.apk"));
        assertTrue(SystemService.checkNeedUpgrade("Files/ziiandonx_V6.0.0.txt"));
        assertFalse(SystemService.checkNeedUpgrade("Files/ziiandonx_v5.8.9.apk"));
        assertFalse(SystemService.checkNeedUpgrade("Files/ziiandonx_v4.99.99.apk"));
        assertFalse(SystemService.checkNeedUpgrade("Files/ziiandonx.apk"));
    }

    @Test
    public void versionNumbersAndApkNames() {
        assertEquals(50809, SystemService.getApkVersionInt("5.8.9"));
        assertEquals(60000, SystemService.getApkVersionInt("6.0.0.1"));
        assertEquals(0, SystemService.getApkVersionInt("5.8"));
        assertEquals(0, SystemService.getApkVersionInt("5.x.9"));
        assertEquals("v5.9.0.apk", SystemService.getNewApkName("http://host:802/Files/ziiandonx_v5.9.0.apk"));
        assertEquals("app.apk", SystemService.getNewApkName("Files\\app.apk"));
        assertEquals("", SystemService.getNewApkName(""));
    }
}
