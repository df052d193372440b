/*
 * Checks, for both widget kinds, that starting the service puts it in the foreground with a
 * notification on the expected channel and an updating title, and that the channel exists in the
 * NotificationManager.
 */
package com.ralvevel.miclaroapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForegroundNotificationTest {

    @Test
    public void eachServiceRunsInTheForegroundWithItsNotification() {
        WidgetHost host = new WidgetHost().signIn("", "", "G");
        Class<?>[] providers = {WidgetBalanceProvider.class, WidgetConsumptionProvider.class};
        int[] layouts = {R.layout.widget_balance_layout, R.layout.widget_consumption_layout};

        for (int i = 0; i < providers.length; i++) {
            host.add(providers[i].asSubclass(AppWidgetProvider.class), layouts[i]);
            // host.service is rebuilt by each add, so this reads the notification of the service
            // that the latest widget started.
            Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
            assertEquals("mi_claro", notification.getChannelId());
            assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).startsWith("Actualizando"));
        }
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        // From Android O on a notification must name a created channel, so its presence is checked
        // once after both services ran.
        assertNotNull(manager.getNotificationChannel("mi_claro"));
    }
}
