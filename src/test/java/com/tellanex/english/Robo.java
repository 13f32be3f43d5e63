package com.tellanex.english;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app the way a user who already accepted the gate does, and waits on its work. */
final class Robo {
    static void consent() {
        Consent.accept(RuntimeEnvironment.getApplication());
    }

    static MainActivity start() {
        consent();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The first view under root whose text or content description contains text, or null. */
    static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    static void click(MainActivity a, String text) {
        find(a.root, text).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Signs in through app.auth against the stub server, whose code is the phone's last six digits. */
    static void signIn(LumaApp app) throws Exception {
        signIn(app, "13800138000");
    }

    static void signIn(LumaApp app, String phone) throws Exception {
        org.json.JSONObject sent = app.auth.call("/v1/auth/sms", new org.json.JSONObject().put("phone", phone));
        app.auth.login(phone, phone.substring(5), sent.getString("challengeId"));
    }
}
