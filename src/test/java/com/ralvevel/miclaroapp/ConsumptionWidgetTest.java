/*
 * Checks the consumption widget: minutes, SMS, the data plan lines and the progress bar for a
 * signed-in account, how an unlimited plan and product type P change the text, the defaults and
 * toast when signed out, and a refresh. The refresh button stays invisible while the held fetch is
 * pending and shows once finishDownloads has run it.
 */
package com.ralvevel.miclaroapp;

import static org.junit.Assert.assertEquals;

import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConsumptionWidgetTest {

    private final WidgetHost host = new WidgetHost();

    /**
     * Unlike the balance test, the product type saved at sign-in is a parameter, since it decides
     * whether the account's consumption is shown at all.
     */
    private int addSignedIn(String login, String productType) throws Exception {
        host.signIn(login, WidgetHost.stubUrl(), productType);
        int id = host.add(WidgetConsumptionProvider.class, R.layout.widget_consumption_layout);
        host.finishDownloads();
        return id;
    }

    @Test
    public void signedInShowsTheAccountsConsumption() throws Exception {
        host.signIn("limitado-123", WidgetHost.stubUrl(), "G");
        int id = host.add(WidgetConsumptionProvider.class, R.layout.widget_consumption_layout);
        // The fetch is still held here, so this checks the refresh button while the widget waits
        // for data.
        host.assertRefreshShown(id, false);
        host.finishDownloads();

        assertEquals("120", host.text(id, R.id.textViewMinutes));
        assertEquals("35", host.text(id, R.id.textViewSMS));
        assertEquals("Datos", host.text(id, R.id.textViewDataTitle));
        assertEquals("Plan 5 GB", host.text(id, R.id.textViewDataPlan));
        assertEquals("1.5 GB de 5 GB", host.text(id, R.id.textViewDataPlanConsumption));
        host.assertRefreshShown(id, true);
        // 5 GB passes the int range, so used and total are scaled down together.
        ProgressBar bar = (ProgressBar) host.view(id, R.id.progressBar1);
        assertEquals(Integer.MAX_VALUE, bar.getMax());
        // With 1.5 of 5 GB used the bar is 0.3 full: 0.3 × 2147483647 = 644245094.1, which
        // truncates to the expected progress.
        assertEquals(644245094, bar.getProgress());
    }

    @Test
    public void planAndProductTypeRules() throws Exception {
        int unlimited = addSignedIn("ilimitado-456", "G");
        assertEquals("Plan Ilimitado", host.text(unlimited, R.id.textViewDataPlan));
        assertEquals("3 GB usados", host.text(unlimited, R.id.textViewDataPlanConsumption));

        // The same limited account under product type P shows dashes and no data, so the product
        // type, not the account, decides these fields.
        int otherProduct = addSignedIn("limitado-123", "P");
        assertEquals("--", host.text(otherProduct, R.id.textViewMinutes));
        assertEquals("Sin datos", host.text(otherProduct, R.id.textViewDataTitle));
        assertEquals("", host.text(otherProduct, R.id.textViewDataPlan));
        assertEquals("", host.text(otherProduct, R.id.textViewDataPlanConsumption));
    }

    @Test
    public void notSignedInShowsDefaultsAndAsksToSignIn() {
        // An empty login and api-url are what signed out means for these tests.
        host.signIn("", "", "G");
        int id = host.add(WidgetConsumptionProvider.class, R.layout.widget_consumption_layout);

        assertEquals(host.app.getString(R.string.widget_consumption_text_min_def), host.text(id, R.id.textViewMinutes));
        assertEquals(host.app.getString(R.string.widget_consumption_text_sms_def), host.text(id, R.id.textViewSMS));
        assertEquals(host.app.getString(R.string.widget_consumption_text_no_data), host.text(id, R.id.textViewDataTitle));
        assertEquals("", host.text(id, R.id.textViewDataPlan));
        assertEquals("", host.text(id, R.id.textViewDataPlanConsumption));
        ProgressBar bar = (ProgressBar) host.view(id, R.id.progressBar1);
        // Signed out, the bar uses a fixed scale of 100 with progress 1 rather than an empty bar.
        assertEquals(100, bar.getMax());
        assertEquals(1, bar.getProgress());
        host.assertRefreshShown(id, true);
        assertEquals(host.app.getString(R.string.widget_consumption_msg_no_logged_in), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshButtonUpdatesTheWidgetAgain() throws Exception {
        int id = addSignedIn("limitado-123", "G");
        // The unlimited account is only saved, not fetched, so the plan text can change only
        // through the refresh.
        host.signIn("ilimitado-456", WidgetHost.stubUrl(), "G");

        host.refresh(id, WidgetConsumptionProvider.class);
        assertEquals("Plan Ilimitado", host.text(id, R.id.textViewDataPlan));
    }
}
