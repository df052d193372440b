/*
 * Checks what the balance widget shows and what it keeps in the default shared preferences: a
 * signed-in account's amount and invoice date, a credit balance, the kept values shown when signed
 * out, the footer links and a refresh. WidgetHost holds each fetch until finishDownloads, so
 * fetched values are only asserted after that call.
 */
package com.ralvevel.miclaroapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BalanceWidgetTest {

    private final WidgetHost host = new WidgetHost();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    /**
     * Saves the login with AccountApiStub's address, adds a balance widget, which starts its
     * service, and runs the held fetch, so the returned id already shows that account.
     */
    private int addSignedIn(String login) throws Exception {
        host.signIn(login, WidgetHost.stubUrl(), "G");
        int id = host.add(WidgetBalanceProvider.class, R.layout.widget_balance_layout);
        host.finishDownloads();
        return id;
    }

    @Test
    public void signedInShowsAndKeepsTheBalance() throws Exception {
        int id = addSignedIn("limitado-123");

        assertEquals("$45.90", host.text(id, R.id.textViewBalanceAmount));
        assertEquals("15 ene", host.text(id, R.id.textViewInvoiceDate));
        host.assertRefreshShown(id, true);
        assertEquals("$45.90", prefs.getString("amount", null));
        assertEquals("15 ene", prefs.getString("invoiceDate", null));
        // The kept next invoice date is in epoch milliseconds for midnight on the full date,
        // parsed here in the default time zone.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").parse("01/15/2027").getTime(), prefs.getLong("nextInvoiceDate", -1));
    }

    @Test
    public void negativeAmountShowsAsCreditAndAnOlderInvoiceIsNotKept() throws Exception {
        addSignedIn("limitado-123");
        // This account's invoice date falls before the first one's, and the prefs asserts show
        // that the kept values stay those of limitado-123.
        int id = addSignedIn("credito-789");

        assertEquals("$12.50CR", host.text(id, R.id.textViewBalanceAmount));
        assertEquals("10 ene", host.text(id, R.id.textViewInvoiceDate));
        assertEquals("$45.90", prefs.getString("amount", null));
        assertEquals("15 ene", prefs.getString("invoiceDate", null));
    }

    @Test
    public void notSignedInShowsTheKeptBalanceAndAsksToSignIn() {
        // commit writes at once, so the values exist before the widget's service starts and reads
        // them.
        prefs.edit().putString("amount", "$45.90").putString("invoiceDate", "15 ene").commit();
        int id = host.add(WidgetBalanceProvider.class, R.layout.widget_balance_layout);

        assertEquals("$45.90", host.text(id, R.id.textViewBalanceAmount));
        assertEquals("15 ene", host.text(id, R.id.textViewInvoiceDate));
        host.assertRefreshShown(id, true);
        assertEquals(host.app.getString(R.string.widget_balance_msg_no_logged_in), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void footerButtonsOpenTheAppAtItsScreens() throws Exception {
        int id = addSignedIn("limitado-123");
        String scheme = host.app.getString(R.string.app_scheme);
        int[] buttons = {R.id.footerButtonMC, R.id.footerButtonPF, R.id.footerButtonC};
        String[] screens = {"account", "invoice", "chat"};

        for (int i = 0; i < buttons.length; i++) {
            host.view(id, buttons[i]).performClick();
            // Each click starts one activity, so the next started one belongs to this button;
            // buttons and screens must stay in the same order.
            Intent opened = shadowOf(host.app).getNextStartedActivity();
            assertEquals(host.app.getString(R.string.custom_action), opened.getAction());
            assertEquals(scheme + "://" + screens[i], opened.getDataString());
        }
    }

    @Test
    public void refreshButtonUpdatesTheWidgetAgain() throws Exception {
        int id = addSignedIn("limitado-123");
        // Only the settings change here; the widget keeps the first account's amount until refresh
        // fetches again.
        host.signIn("credito-789", WidgetHost.stubUrl(), "G");

        host.refresh(id, WidgetBalanceProvider.class);
        assertEquals("$12.50CR", host.text(id, R.id.textViewBalanceAmount));
    }
}
