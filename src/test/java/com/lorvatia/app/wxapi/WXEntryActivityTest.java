/*
 * Checks that the WeChat callback screen is declared as an exported Activity in the app and that
 * creating it with a result Intent keeps that same Intent and closes the screen at once. The
 * watchdog provider is started first.
 */
package com.lorvatia.app.wxapi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void weChatOpensTheExportedCallbackWhichHandlesTheIntentAndFinishes() {
        Application app = RuntimeEnvironment.getApplication();
        // Acquiring a client for this authority creates the watchdog provider. A null client would
        // mean the authority is not declared.
        assertNotNull(app.getContentResolver().acquireContentProviderClient("com.lorvatia.app.watchdog"));
        Intent result = new Intent()
                .setClassName("com.lorvatia.app", "com.lorvatia.app.wxapi.WXEntryActivity")
                .putExtra("errCode", 0);

        ResolveInfo resolved = app.getPackageManager().resolveActivity(result, 0);
        assertNotNull(resolved);
        // WeChat opens this screen from its own process, so the test requires the Activity to be
        // exported.
        assertTrue(resolved.activityInfo.exported);

        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, result).create().get();
        assertSame(result, activity.getIntent());
        // Only create() has run, so the Activity must have called finish() inside onCreate.
        assertTrue(activity.isFinishing());
    }
}
