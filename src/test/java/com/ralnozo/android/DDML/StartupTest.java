package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

/** J1-J6: start-up, version check, terms, main screen, side menu, tutorials. */
public class StartupTest extends AppTest {

    @Test
    public void firstRunLoadsConfigRegistersAndOpensTerms() {
        Activity activity = start();
        assertEquals(TNCActivity.class, activity.getClass());
        assertEquals("http://webapp.appvendor.example", AsyncTaskAPI.CURRENT_WEBAPP_URL);
        assertNotNull(sent("/SendDeviceInfo.ashx"));
        assertTrue(sent("/Api/RenewToken.ashx").contains("\"isLogined\":false"));
    }
}
