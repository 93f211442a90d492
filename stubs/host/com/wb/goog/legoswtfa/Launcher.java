/*
 * Stand-in for Android's launcher and screen, which Robolectric hosts here. It starts GameActivity
 * with the launcher intent, runs the main looper while the app's threads work, prints what the
 * screen shows each time it changes (visible views with id and text, the dialog on top), then
 * pauses, stops and destroys the activity. The app's log and the engine stand-in's lines go to
 * stdout. Settings (-D): extras=key=value,... (the start intent's extras), seconds=8.
 *
 *   mvn -q test -Dtest=Launcher [-Dextras=level=3] [-Dseconds=8] [-Dplaystore.packs=folder]
 */
package com.wb.goog.legoswtfa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Unlike a device, the run lasts only the given seconds and then ends the activity; while it runs,
 * the main looper and clock move only in the 50 ms steps below, so posted work and display frames
 * run no sooner than that step.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.wb.goog.legoswtfa", GameActivity.class.getName());
        String extras = System.getProperty("extras", "");
        for (String pair : extras.split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();

        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "8"));
        String shown = "";
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            String screen = screen(controller.get());
            if (!screen.equals(shown)) {
                System.out.println("==== screen\n" + screen + "====");
                shown = screen;
            }
        }
        // An activity that already called finish is left as it is; any other is paused, stopped
        // and destroyed here, which a device's launcher never does on its own.
        if (!controller.get().isFinishing()) {
            controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String screen(GameActivity activity) {
        StringBuilder out = new StringBuilder();
        views(activity.getWindow().getDecorView(), activity.getResources(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog: ");
            if (dialog instanceof AlertDialog) {
                out.append(shadowOf((AlertDialog) dialog).getTitle()).append(" | ")
                        .append(shadowOf((AlertDialog) dialog).getMessage());
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        out.append(" [").append(button.getText()).append("]");
                    }
                }
            } else {
                out.append(dialog.getClass().getSimpleName());
            }
            out.append('\n');
        }
        return out.toString();
    }

    private static void views(View view, Resources res, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
            out.append(view.getClass().getSimpleName()).append(" ").append(res.getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                out.append(": ").append(((TextView) view).getText());
            }
            out.append('\n');
        } else if (!(view instanceof ViewGroup)) {
            out.append(view.getClass().getSimpleName()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), res, out);
            }
        }
    }
}
