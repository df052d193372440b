/*
 * Refreshes the home-screen balance widgets. onStartCommand builds a RemoteViews for each widget
 * id in the start intent and wires its refresh button and three deep-link footer buttons. If a
 * login and service URL are stored in the default shared preferences it launches a DownloadTask;
 * otherwise it shows the cached amount and date. DownloadTask posts the login as a JSON token on a
 * background thread, then on the main thread parses the reply, redraws every WidgetBalanceProvider
 * widget and stores the values when their invoice date is newer. onStartCommand fills the scheme,
 * action, toast-duration and URL fields that the task reads later, so it must run first.
 */
package com.ralvevel.miclaroapp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/*
- Hace una llamada a un servicio REST de Claro para obtener el monto actual de la
factura.
- En la respuesta estan los atributos: amount, invoiceExpirationDateComplete,
invoiceExpirationDate
- invoiceExpirationDateComplete se utiliza para que los valores guardados solo se reemplacen
por los de una factura mas reciente.
*/
public class UpdateWidgetBalanceService extends Service {

    /**
     * Filled from string resources and preferences at each start request; DownloadTask reads them
     * when it runs, not when it is created.
     */
    private Integer TOAST_DURATION;
    private String CUSTOM_ACTION;
    private String APP_SCHEME;
    private String CLARO_WIDGET_SERVICE_URL;

    /**
     * Holds the expiration of the last stored invoice as epoch milliseconds; -1 when nothing has
     * been stored yet.
     */
    private final String nextInvoiceDateKey = "nextInvoiceDate";
    /**
     * Holds the already formatted display amount, e.g. "$12.50CR", so the fallback branch can show
     * it unchanged.
     */
    private final String amountKey = "amount";
    private final String invoiceDateKey = "invoiceDate";

    /**
     * Returning null makes this a started-only service that clients cannot bind to.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Called by the system every time a client explicitly starts the service by calling
     * {@link Context#startService}, providing the arguments it supplied and a
     * unique integer token representing the start request.  Do not call this method directly.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId){
        Log.d("UpdateWidget onStart", "Empezando Service");

        // Integer.parseInt throws NumberFormatException if the duration resource is not plain
        // integer text, before any widget is touched.
        APP_SCHEME = getString(R.string.app_scheme);
        CUSTOM_ACTION = getString(R.string.custom_action);
        TOAST_DURATION = Integer.parseInt(getString(R.string.widget_toast_duration));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext() );

        // recuperar el login guardado
        String appLogin = cleanStoredString(prefs.getString("login", "")) ;
        // getString falls back to "", so both values reach cleanStoredString non-null; an absent
        // URL becomes "" and takes the no-login branch below.
        CLARO_WIDGET_SERVICE_URL = cleanStoredString(prefs.getString("api-url", "")) ;

       //Widget Manager
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        // The caller must put EXTRA_APPWIDGET_IDS in the start intent; a null array makes the for
        // loop throw NullPointerException.
        int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        // One RemoteViews and, in the login branch, one DownloadTask per id. Each task's
        // onPostExecute redraws every widget of the provider, not just this id.
        for (int widgetId : allWidgetIds) {
            // Hidden here so it cannot be tapped while a download is pending; onPostExecute or the
            // else branch makes it visible again.
            RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_balance_layout);
            //definir listeners
            Log.d("UpdateWidget onStart", "definiendo listener");

            //refresh button listener and avoid display it
            remoteViews.setInt(R.id.refreshButton, "setVisibility", View.INVISIBLE);
            Intent refreshIntent = new Intent(getApplicationContext(), WidgetBalanceProvider.class);
            refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
            // Request code 0 with FLAG_UPDATE_CURRENT: PendingIntents match on action, component
            // and data but not extras, so the existing one is reused with its id array replaced.
            PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, refreshIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.refreshButton, refreshPendingIntent);
            //footer MC button listener
            Intent accountIntent = new Intent(CUSTOM_ACTION, Uri.parse(APP_SCHEME + "://account") );
            // NEW_TASK is required because the activity is launched from the widget host, not from
            // an activity context.
            accountIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent accountPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, accountIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.footerButtonMC, accountPendingIntent);
            //footer PF button listener
            Intent invoiceIntent = new Intent(CUSTOM_ACTION, Uri.parse(APP_SCHEME + "://invoice") );
            invoiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent invoicePendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, invoiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.footerButtonPF, invoicePendingIntent);
            //footer C button listener
            Intent chatIntent = new Intent(CUSTOM_ACTION, Uri.parse(APP_SCHEME + "://chat") );
            chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent chatPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.footerButtonC, chatPendingIntent);

            // call background process that will set remoteView main button info

            if( appLogin != null && !appLogin.isEmpty() && CLARO_WIDGET_SERVICE_URL != null && !CLARO_WIDGET_SERVICE_URL.isEmpty() ) {
                Log.d("UpdateWidget onStart", "a llamar a DownloadTask ");

                // Llamar al servicio
                new DownloadTask(getApplicationContext(), appLogin).execute();

            } else {
                // In the fallback the widget is final at once, so refresh is shown and the last
                // stored values, or the default resource texts, are displayed.
                remoteViews.setInt(R.id.refreshButton, "setVisibility", View.VISIBLE);
                //read default text balance (this values can be updated during the app execution)

                remoteViews.setTextViewText(R.id.textViewBalanceAmount, prefs.getString(amountKey, getString(R.string.widget_balance_text_balance_def)) );
                remoteViews.setTextViewText(R.id.textViewInvoiceDate, prefs.getString(invoiceDateKey, getString(R.string.widget_balance_text_invoice_def)) );
                Toast.makeText(getApplicationContext(), getString(R.string.widget_balance_msg_no_logged_in), TOAST_DURATION).show();
            }

            // In the login branch the text views are not set here, so the widget shows the
            // layout's own text until the task finishes.
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

        // stop itself when is not busy
        stopSelf();

        // stopSelf above is issued without waiting for the tasks started in the loop.
        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // new start requests arrive.
        return START_NOT_STICKY ;

    }

    /**
     * Non-static inner task: it calls the service's getPackageName, getString and getApplication
     * and reads its fields, which is what the suppressed lint check flags.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadTask extends AsyncTask<String, Void, String> {

        public URL url;
        public BufferedReader in;
        public StringBuilder text;
        /**
         * The application context from onStartCommand; used for preferences and toasts.
         */
        private Context context;
        public String  appLogin;
        public DownloadTask( Context context , String  appLogin ){
            this.context = context;
            this.appLogin = appLogin;
        }

        @Override
        protected String doInBackground(String... urls) {
            Log.d("UpdateWidget Task", "Empezando AsyncTask");
            // Built by concatenation, so login abc becomes {"token":"abc"}.
            String jsonBody = "{\"token\":\"" + appLogin + "\"}";
            Log.d("UpdateWidget Task", "URL: " + CLARO_WIDGET_SERVICE_URL);
            Log.d("UpdateWidget Task", "Request: " );

            //llamando un url con POST
            HttpURLConnection connection = null;
            StringBuffer response = null;
            try {
                //Create connection
                URL url = new URL(CLARO_WIDGET_SERVICE_URL);
                // If new URL or openConnection throws, response is still null and the method
                // returns null.
                connection = (HttpURLConnection)url.openConnection();

                response = new StringBuffer();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("api-key", "YOUR_API_KEY");
                // Byte count of the body; {"token":"abc"} gives 15.
                connection.setRequestProperty("Content-Length", "" + jsonBody.getBytes().length);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                // DoOutput must be true to write a request body; it is set together with the POST
                // method.
                connection.setDoOutput(true);

                //Send request stream with appLogin wrapped in a json object
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonBody);
                writer.flush();
                writer.close();
                os.close();

                //Get Response
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                // Each line is followed by '\r', so lines "{" and "}" become "{\r}\r";
                // onPostExecute strips the '\r' characters again.
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                Log.i("sendServerData message:", response.toString());

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    // Runs on success and failure so the connection is released either way.
                    connection.disconnect();
                }
            }

            Log.d("UpdateWidget Task", "Returning text.toString()" );

            // whatever was read so far is returned, even after a failure; null only if no connection was opened
            if( response != null)
                return response.toString();
            else
                return null;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // "--" stays on screen for any path that fails before the values are read.
            String balanceAmount = "--";
            String invoiceDate = "--";
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_balance_layout);
            //refresh button listener and restore display
            remoteViews.setInt(R.id.refreshButton, "setVisibility", View.VISIBLE);
            Log.d("UpdateWidget Execute", "result: " +  result );
            // Strips CR, LF and tabs anywhere, including inside JSON string values, before
            // parsing.
            String cleanResult = result == null ? null : result.trim().replace("\n", "").replace("\t", "").replace("\r", "");
            Log.d("UpdateWidget Execute", "result cleaned: " +  cleanResult);

            if (cleanResult!= null && !cleanResult.isEmpty()) {
                try {
                    JSONObject jsonResponse = new JSONObject( cleanResult );
                    // Android's JSONObject.getString coerces booleans, so both false and "false"
                    // pass; a missing key throws JSONException, caught below.
                    if("false".equalsIgnoreCase(jsonResponse.getString("hasError"))) {
                        if("true".equalsIgnoreCase(jsonResponse.getString("response"))) {

                            Log.d("UpdateWidget Execute", "obteniendo los valores");
                            JSONObject object = jsonResponse.getJSONObject("object");
                            JSONObject balanceObject = object.getJSONObject("balance");
                            // amount puede ser negativo; se quita el signo y se agrega "CR" despues del monto
                            String amountValue= balanceObject.getString("amount");
                            // replace removes every '-', e.g. "-12.50" becomes "12.50CR" and is
                            // shown as "$12.50CR", while "30.00" is shown as "$30.00".
                            if(amountValue.contains("-")){
                                amountValue = amountValue.replace("-","");
                                amountValue = amountValue + "CR";
                            }
                            balanceAmount = "$" + amountValue;
                            // These display values are set before the date check, so the widget
                            // shows them even when they are not saved.
                            invoiceDate = balanceObject.getString("invoiceExpirationDate");
                            String invoiceFullExpirationDate = balanceObject.getString("invoiceExpirationDateComplete");
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            // The complete date must use month/day/year order; parse uses the
                            // device's default time zone to compute the millis.
                            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                            try {
                                Date nextInvoiceDate = formatter.parse(invoiceFullExpirationDate);
                                long previousInvoiceDate =  prefs.getLong(nextInvoiceDateKey, -1L);

                                // only store the values of a more recent invoice
                                if( previousInvoiceDate == -1L || nextInvoiceDate.getTime() > previousInvoiceDate) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong(nextInvoiceDateKey, nextInvoiceDate.getTime());
                                    editor.putString(amountKey, balanceAmount);
                                    editor.putString(invoiceDateKey, invoiceDate);
                                    // commit writes synchronously on the main thread before the
                                    // widgets are redrawn.
                                    editor.commit();
                                }

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(context, getString(R.string.widget_msg_server_response_error) , TOAST_DURATION).show();
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.widget_msg_server_error) , TOAST_DURATION).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, getString(R.string.widget_msg_server_data_response_error) , TOAST_DURATION).show();
                }
            } else {
                Log.d("UpdateWidget Execute", "result is null ");
                Toast.makeText(context, getString(R.string.widget_msg_server_error) , TOAST_DURATION).show();
            }
            // inicializar los componentes del widget y el listener
            Log.d("UpdateWidget Execute", "refresh values and listeners");
            // Uses the outer service's application, not the passed context.
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());

            ComponentName componentName = new ComponentName(getApplication(), WidgetBalanceProvider.class);


            // Queried afresh so every current widget instance is redrawn, including ones not in
            // the start intent.
            int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);
            remoteViews.setTextViewText(R.id.textViewBalanceAmount, balanceAmount );
            remoteViews.setTextViewText(R.id.textViewInvoiceDate, invoiceDate);

            //refresh listeners
            Intent refreshIntent = new Intent(getApplicationContext(), WidgetBalanceProvider.class);
            refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // The new refresh intent carries the freshly queried ids, replacing the extras of the
            // shared PendingIntent.
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.refreshButton, refreshPendingIntent);
            //footer MC button listener
            Intent accountIntent = new Intent(CUSTOM_ACTION, Uri.parse(APP_SCHEME + "://account") );
            accountIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent accountPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, accountIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.footerButtonMC, accountPendingIntent);
            //footer PF button listener
            Intent invoiceIntent = new Intent(CUSTOM_ACTION, Uri.parse(APP_SCHEME + "://invoice") );
            invoiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent invoicePendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, invoiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.footerButtonPF, invoicePendingIntent);
            //footer C button listener
            Intent chatIntent = new Intent(CUSTOM_ACTION, Uri.parse(APP_SCHEME + "://chat") );
            chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent chatPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.footerButtonC, chatPendingIntent);


            // finish and update
            widgetManager.updateAppWidget(appWidgetIds, remoteViews);
            Log.d("UpdateWidget Execute", " onPostExecute finished");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Below API 26 the service runs without a notification or foreground state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "mi_claro";
            String channelName = "Actualización de Widget";

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, createNotificationChannel(NOTIFICATION_CHANNEL_ID, channelName) );
            Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle("Actualizando la información de su factura...")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // The foreground notification id must be non-zero; 101 identifies it for this service.
            startForeground(101, notification);
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName){
        // IMPORTANCE_NONE means notifications on this channel are not shown. Re-creating a channel
        // with an existing id does not change its importance.
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.RED);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }


    /**
     * Removes every newline and then trims the ends, so " abc\n" becomes "abc"; a null argument
     * throws NullPointerException.
     */
    public String cleanStoredString(String string){
        string = string.replace("\n", "");
        return string.trim();
    }
}
