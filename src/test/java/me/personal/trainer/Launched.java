package me.personal.trainer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * MainActivity started from the manifest's launcher intent, as Android starts it, and the bridge
 * it registered on its WebView, through which a test plays the page.
 */
final class Launched {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    final MainActivity.Bridge bridge;

    Launched() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("me.personal.trainer");
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("NativeTrainer");
    }

    /** Runs what the main thread gets until the condition holds, while AppUpdater's worker runs. */
    void await(BooleanSupplier condition) {
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
        throw new AssertionError("Timed out");
    }

    /** Runs what is posted to the main thread and returns the last script handed to the page. */
    String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }
}
