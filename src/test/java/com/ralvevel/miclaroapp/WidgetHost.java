/*
 * Drives Robolectric in place of the launcher and the system for the widget tests. add creates a
 * widget through ShadowAppWidgetManager, which calls the provider, then builds the service the
 * provider started and keeps it in service. AsyncTask work is queued in a list until
 * finishDownloads runs it and idles the main looper, and AccountApiStub is started once and shared
 * through stubUrl.
 */
package com.ralvevel.miclaroapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.AccountApiStub;

/** Plays Android's part for the widget tests: the launcher, the app's settings and the looper. */
class WidgetHost {

    /**
     * Static, so every test class in the JVM reuses one server; null until the first stubUrl call.
     */
    private static String stubUrl;

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    ServiceController<? extends Service> service;

    /** The services' downloads, held until finishDownloads() so that the placeholder shows. */
    private final List<Runnable> downloads = new ArrayList<>();

    WidgetHost() {
        // Every AsyncTask executed after this lands in downloads instead of running; each new host
        // points the executor at its own list.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
    }

    /** The account API stand-in of stubs/, started once on a free loopback port. */
    static synchronized String stubUrl() throws Exception {
        if (stubUrl == null) {
            // Port 0 lets the system pick a free port; the accounts file path is relative to the
            // working directory of the test run.
            int port = AccountApiStub.start(0, Paths.get("stubs/accounts.tsv")).getAddress().getPort();
            stubUrl = "http://127.0.0.1:" + port + "/";
        }
        return stubUrl;
    }

    /** Keeps the settings as the app keeps them. */
    WidgetHost signIn(String login, String apiUrl, String productType) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("login", login).putString("api-url", apiUrl)
                .putString("productType", productType).commit();
        return this;
    }

    /** Adds a widget as the launcher does, which calls the provider's onUpdate and so starts its service. */
    int add(Class<? extends AppWidgetProvider> provider, int layout) {
        int id = widgets.createWidget(provider, layout);
        startService();
        return id;
    }

    /** Creates and starts the service that the provider asked for, as Android does. */
    void startService() {
        // Takes the oldest service start not yet taken, so each add or refresh must start exactly
        // one service for the pairing to hold.
        Intent started = shadowOf(app).getNextStartedService();
        try {
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            // create then startCommand runs onCreate and onStartCommand in Android's order, with
            // flags 0 and start id 1.
            service = Robolectric.buildService(type, started).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the held downloads; their results reach the widgets through the main looper. */
    void finishDownloads() {
        // remove(0) runs fetches in the order they were queued, and the loop also runs any fetch
        // queued by one that just ran.
        while (!downloads.isEmpty()) {
            downloads.remove(0).run();
        }
        // Without this idle the posted results stay queued and the widgets keep the placeholder.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the refresh button, checks that it asks the given provider to update the widget and,
     * as Android does, delivers that to the one manifest receiver that the intent names, then runs
     * the update.
     */
    void refresh(int widgetId, Class<? extends AppWidgetProvider> provider) throws Exception {
        view(widgetId, R.id.refreshButton).performClick();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The click's broadcast is the latest one sent.
        Intent sent = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, sent.getAction());
        assertEquals(new ComponentName(app, provider), sent.getComponent());
        assertArrayEquals(new int[] {widgetId}, sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

        // Finds the manifest receiver the explicit intent resolves to, as Android would, instead
        // of trusting the provider argument.
        String receiver = app.getPackageManager().queryBroadcastReceivers(sent, 0).get(0).activityInfo.name;
        // Clears older service starts so the startService below takes the one this update caused.
        shadowOf(app).clearStartedServices();
        ((BroadcastReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance()).onReceive(app, sent);
        startService();
        finishDownloads();
    }

    String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    View view(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    void assertRefreshShown(int widgetId, boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.INVISIBLE, view(widgetId, R.id.refreshButton).getVisibility());
    }
}
