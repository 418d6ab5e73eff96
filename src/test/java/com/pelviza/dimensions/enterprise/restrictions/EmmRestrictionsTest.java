package com.pelviza.dimensions.enterprise.restrictions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.pelviza.dimensions.enterprise.MainActivity;
import com.pelviza.dimensions.enterprise.PluginTestSupport;
import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.data.oauth.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.plugins.UtilitiesTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

/** The managed configuration applied on resume and on ACTION_APPLICATION_RESTRICTIONS_CHANGED. */
@RunWith(RobolectricTestRunner.class)
public class EmmRestrictionsTest {
    private final WFDimensions app = WFDimensions.getInstance();
    private final SessionDataManager store = SessionDataManager.getInstance();

    private void manage(String logoutAction) {
        Bundle restrictions = new Bundle();
        restrictions.putString("tenantUrl", "https://wfd.example");
        // This is set as a boolean but read back from the stored JSON as the string true, so it is
        // stored as text.
        restrictions.putBoolean("isOrganizationalDevice", true);
        // This is the action of the logout broadcast, and a new action alone is enough to count as
        // a changed configuration.
        restrictions.putString("appLogoutIntent", logoutAction);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
    }

    private void signIn(MainActivity activity) {
        UtilitiesTest.startSession(activity);
        // Valid credentials under realm let signedIn tell whether a changed configuration cleared
        // them.
        store.setCredentials("realm", new OAuthCredentialBean("id", "secret", "dev"));
    }

    private boolean signedIn() {
        return store.getRealmCredentials("realm").isValid();
    }

    private Intent relaunch() {
        // Each call takes the next started intent off the shadow's queue, so null means nothing
        // was started since the previous call.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstChangedAndUnchangedConfigurations() throws Exception {
        manage("com.example.LOGOUT");
        // setup runs the activity through resume, which is where the first configuration is
        // applied.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // the page loaded, as in PluginTestSupport.startMain (else Cordova's load timeout shows its error dialog in a later test)
        WebView view = (WebView) PluginTestSupport.webView(controller.get()).getView();
        shadowOf(view).getWebViewClient().onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject stored = new JSONObject(store.getCredential("EMM_CONFIG"));
        assertEquals("https://wfd.example", stored.getString("tenantUrl"));
        assertEquals("true", stored.getString("isOrganizationalDevice"));
        assertEquals("wfdimensions://emm", relaunch().getDataString());
        ShadowApplication shadowApp = shadowOf(app);
        assertTrue(shadowApp.hasReceiverForIntent(new Intent("com.example.LOGOUT")));

        signIn(controller.get());
        // The same restrictions arrive again, so there is no relaunch and the session survives.
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(relaunch());
        assertTrue(signedIn());

        // Only the logout action differs from what is stored.
        manage("com.example.LOGOUT2");
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(signedIn());
        assertEquals("com.example.LOGOUT2", new JSONObject(store.getCredential("EMM_CONFIG")).getString("appLogoutIntent"));
        assertEquals("wfdimensions://emm", relaunch().getDataString());
        // the logout receiver follows the stored action on the next resume
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver for the old action is gone rather than kept alongside the new one.
        assertFalse(shadowApp.hasReceiverForIntent(new Intent("com.example.LOGOUT")));
        assertTrue(shadowApp.hasReceiverForIntent(new Intent("com.example.LOGOUT2")));
    }
}
