/*
 * Checks the consent gate and the main activity's page state under Robolectric. The consent
 * activity shows its dialog on setup. Accepting stores consent, initializes the application and
 * starts the main activity, while declining leaves both unset. Later tests call Robo.consent()
 * first so the main activity can be built directly. They then check back navigation across a
 * save-and-restore cycle, and that a startup configuration error is shown once.
 */
package com.tellanex.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test public void gateAcceptStartsTheAppAndIsSkippedNextTime() {
        ConsentActivity gate = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        gate.termsButton.performClick();
        // The terms button opens a page named by the "page" extra rather than the main activity.
        assertEquals("terms", shadowOf(gate).getNextStartedActivity().getStringExtra("page"));
        gate.acceptButton.performClick();
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Acceptance finishes the gate, so it is not left beneath the main activity.
        assertTrue(gate.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        LumaApp app = (LumaApp) main.getApplication();
        assertTrue(app.initialized);
        // The empty fallback would fail this check, so the backend URL must already be stored once
        // startup completes.
        assertEquals("https://api.service.example", app.secrets.get("backendUrl", ""));
        assertEquals("library", main.page);

        // With consent already stored, a new gate finishes at once and forwards to the main
        // activity.
        ConsentActivity again = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void declineEndsTheTaskWithoutConsent() {
        ConsentActivity gate = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        gate.privacyButton.performClick();
        Intent legal = shadowOf(gate).getNextStartedActivity();
        LegalActivity page = Robolectric.buildActivity(LegalActivity.class, legal).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // The legal activity started by the privacy button must contain the privacy-policy title
        // text somewhere in its view tree.
        page.getWindow().getDecorView().findViewsWithText(found, "隐私政策", View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
        gate.declineButton.performClick();
        assertTrue(gate.isFinishing());
        // Declining records no consent and leaves the application uninitialized.
        assertFalse(Consent.accepted(gate));
        assertFalse(((LumaApp) gate.getApplication()).initialized);
    }

    @Test public void tabsBackAndRecreationKeepThePage() {
        Robo.consent();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Robo.click(main, "设置");
        // The about page opens on top of settings, so back returns to settings rather than the
        // library.
        Robo.click(main, "关于 Echo");
        main.onBackPressed();
        assertEquals("settings", main.page);
        main.articleId = "a1";
        // Opens the Chinese voice page, which is stored as the page "config".
        Robo.click(main, "中文音色");
        Bundle state = new Bundle();
        // The instance state is saved before the activity is destroyed, and the new activity is
        // set up from that bundle.
        controller.saveInstanceState(state).pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        // The page and the article id both survive recreation, and so does the back path: config,
        // then settings, then library.
        assertEquals("config", again.page);
        assertEquals("a1", again.articleId);
        again.onBackPressed();
        assertEquals("settings", again.page);
        again.onBackPressed();
        assertEquals("library", again.page);
    }

    @Test public void startupConfigErrorIsShownOnce() {
        Robo.consent();
        LumaApp app = (LumaApp) org.robolectric.RuntimeEnvironment.getApplication();
        app.initialize();
        // Set after initialize so the error is present when the activity starts.
        app.startupConfigError = "内置配置导入失败";
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(shown);
        assertEquals("内置配置导入失败", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        // The activity clears the field after showing the error, which keeps a later start from
        // showing it again.
        assertEquals("", app.startupConfigError);
    }
}
