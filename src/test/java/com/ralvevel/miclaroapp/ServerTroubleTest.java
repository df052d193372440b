/*
 * Drives both widgets through four failing fetches and checks the toast and the dashes each
 * leaves: a port nothing listens on, a login holding a quote, an unknown account, and a server
 * answering 200 with plain text. Two local servers are set up once for the class, and each case
 * gets a fresh WidgetHost and widget, with the refresh button shown again afterwards.
 */
package com.ralvevel.miclaroapp;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetProvider;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerTroubleTest {

    /** Answers every request with a body that is not JSON, which the stand-in never does. */
    private static HttpServer garbled;
    private static String garbledUrl;
    private static String closedUrl;

    @BeforeClass
    public static void startServers() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back through getAddress.
        garbled = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        garbled.createContext("/", exchange -> {
            byte[] body = "Servicio no disponible".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        garbled.start();
        garbledUrl = "http://127.0.0.1:" + garbled.getAddress().getPort() + "/";
        // The socket only reserves a free port and is closed at once, so later connections to
        // closedUrl find nothing listening.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    @AfterClass
    public static void stopServers() {
        garbled.stop(0);
    }

    @Test
    public void consumptionWidgetShowsEachTroubleAndDashes() throws Exception {
        assertEachTrouble(WidgetConsumptionProvider.class, R.layout.widget_consumption_layout,
                R.id.textViewMinutes, R.id.textViewSMS, R.id.textViewDataPlan, R.id.textViewDataPlanConsumption);
    }

    @Test
    public void balanceWidgetShowsEachTroubleAndDashes() throws Exception {
        assertEachTrouble(WidgetBalanceProvider.class, R.layout.widget_balance_layout,
                R.id.textViewBalanceAmount, R.id.textViewInvoiceDate);
    }

    /**
     * fields are the text views that must each read -- after a failure; their ids differ per
     * widget, hence the varargs.
     */
    private void assertEachTrouble(Class<? extends AppWidgetProvider> provider, int layout, int... fields) throws Exception {
        // login, api-url, and the toast that the user must see
        Object[][] troubles = {
                {"limitado-123", closedUrl, R.string.widget_msg_server_error},
                {"a\"b", WidgetHost.stubUrl(), R.string.widget_msg_server_error},
                {"desconocido", WidgetHost.stubUrl(), R.string.widget_msg_server_response_error},
                {"limitado-123", garbledUrl, R.string.widget_msg_server_data_response_error},
        };
        for (Object[] trouble : troubles) {
            // A fresh host points the held fetches at a new list and saves all three settings
            // again before the new widget starts its service.
            WidgetHost host = new WidgetHost().signIn((String) trouble[0], (String) trouble[1], "G");
            int id = host.add(provider, layout);
            host.finishDownloads();

            String toast = host.app.getString((Integer) trouble[2]);
            // The message names the login and url so a failure shows which case broke; only the
            // latest toast is read, so it must be this case's.
            assertEquals(trouble[0] + " at " + trouble[1], toast, ShadowToast.getTextOfLatestToast());
            for (int field : fields) {
                assertEquals("--", host.text(id, field));
            }
            host.assertRefreshShown(id, true);
        }
    }
}
