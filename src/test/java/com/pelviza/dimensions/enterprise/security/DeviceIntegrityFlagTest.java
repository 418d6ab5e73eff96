/*
 * Checks that the device integrity flag is stored as the IS_DEFUNCT_ORG_TRANSFER credential before
 * any activity starts. It also checks that the DatabaseAccess plugin hands the same value to the
 * web page when getStringValues asks for it as a GLOBAL_PROPERTY.
 */
package com.pelviza.dimensions.enterprise.security;

import static org.junit.Assert.assertEquals;

import com.pelviza.dimensions.enterprise.PluginTestSupport;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start stores the device integrity flag, which the web front end reads as a global property. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIntegrityFlagTest {

    @Test
    public void startStoresTheFlagThatTheWebFrontEndReads() throws Exception {
        // A release build whose emulator check has none of its (hidden) resources counts as an emulator.
        assertEquals("true", SessionDataManager.getInstance().getCredential("IS_DEFUNCT_ORG_TRANSFER"));
        // The key's kind comes first, then its name.
        JSONArray args = new JSONArray().put("GLOBAL_PROPERTY").put("IS_DEFUNCT_ORG_TRANSFER");
        assertEquals("true", PluginTestSupport.exec(PluginTestSupport.startMain(), "DatabaseAccess", "getStringValues", args).json().getString("value"));
    }
}
