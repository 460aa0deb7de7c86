/*
 * Base for Robolectric tests that drive the app from LoaderActivity against a local ApiServer. The
 * server is started once per test class, and its base URL and derived endpoints are put in system
 * properties before any test runs. Tests then launch the activity, follow the intents it starts
 * with launchNext, and run the main looper with idle or waitFor. They check the screen by walking
 * the view tree with texts and findText.
 */
package com.baidu.movie.moviepro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.movie.moviepro.base.activity.LoaderActivity;
import com.baidu.movie.moviepro.server.ApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as its launcher does against the stand-in API server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(0);
        // Set before any activity is built, so every launch in the class sees this server's URLs.
        System.setProperty("moviepro.baseUrl", server.getBaseUrl());
        System.setProperty("moviepro.testBaseUrl", server.getBaseUrl() + "/test");
        System.setProperty("moviepro.updateUrl", server.getBaseUrl() + "/api/moviepro/update");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Starts LoaderActivity; with a null target it shows the home screen. */
    protected static LoaderActivity launch(Intent intent) {
        // Without an intent, Robolectric supplies a default one for the activity.
        ActivityController<LoaderActivity> controller = intent == null
                ? Robolectric.buildActivity(LoaderActivity.class)
                : Robolectric.buildActivity(LoaderActivity.class, intent);
        // setup() takes the activity through its startup lifecycle to resumed and visible; idle
        // then runs what those callbacks posted.
        LoaderActivity activity = controller.setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the given one asked for, as Android would. */
    protected static LoaderActivity launchNext(android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no page was started", next);
        return launch(next);
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds (HTTP answers arrive on other threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Polls for up to 15 s, every 20 ms; the condition is checked after each idle so answers
        // posted back from other threads are handled first.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt status set for the caller instead of dropping it.
                Thread.currentThread().interrupt();
            }
        }
        // Throws an AssertionError naming what never happened, failing the test.
        fail("timed out waiting for " + what);
    }

    protected static void click(View view) {
        assertNotNull(view);
        // The click listener runs synchronously; idle then runs anything it posted.
        view.performClick();
        idle();
    }

    /** Texts of the shown TextViews under root, in layout order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view skips its whole subtree, so texts inside it are never collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out, so the list holds only words a user would see.
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The first shown TextView under root whose text is exactly the given one, or null. */
    protected static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares characters with any CharSequence, so styled text still matches an
        // equal plain string.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static View root(android.app.Activity activity) {
        // Searching from the decor view covers the whole window, not just the content set by the
        // activity.
        return activity.getWindow().getDecorView();
    }
}
