/*
 * Refreshes a home-screen widget that shows phone plan consumption. On each start it reads the
 * saved login, service URL and product type from default shared preferences. For every widget id
 * it then either draws a not-logged-in placeholder or launches a DownloadTask. The task sends the
 * login as a JSON token to the URL off the main thread, parses the JSON reply in onPostExecute,
 * and redraws all of the provider's widgets with voice, SMS and data figures. The preference
 * values live in instance fields, which onStartCommand must set before any task reads them.
 */
package com.ralvevel.miclaroapp;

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
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateWidgetConsumptionService extends Service 
{
	private Integer TOAST_DURATION;

	/**
	 * Set from preferences on every onStartCommand and read later by DownloadTask on its worker
	 * and main threads; an empty URL sends the widget to the not-logged-in placeholder.
	 */
	private String CLARO_WIDGET_SERVICE_URL;
	private String PRODUCT_TYPE;

	@Override
	public int onStartCommand(Intent intent,int flags, int startId) 
	{
		// Parsed from a string resource on each start; the same value is passed as the duration to
		// every Toast in this class.
		TOAST_DURATION = Integer.parseInt(getString(R.string.widget_toast_duration));

		SharedPreferences settingsDefault = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Missing keys fall back to empty strings, which the check in the loop treats as not
		// logged in.
		String appLogin = cleanStoredString(settingsDefault.getString("login", ""));
		CLARO_WIDGET_SERVICE_URL = cleanStoredString( settingsDefault.getString("api-url", "") );
		PRODUCT_TYPE = cleanStoredString( settingsDefault.getString("productType", "") );

		System.out.println(CLARO_WIDGET_SERVICE_URL);
		System.out.println(PRODUCT_TYPE);
		
		AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
		// These are the ids passed by WidgetConsumptionProvider.onUpdate; the same full array goes
		// into each refresh intent below.
		int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);	        
		for(int appWidgetId: appWidgetIds) 
		{
			final RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_consumption_layout);

			// The refresh button stays hidden while a download is pending; onPostExecute or the
			// placeholder branch makes it visible again.
			views.setInt(R.id.refreshButton, "setVisibility", View.INVISIBLE);
			
			Intent refreshIntent = new Intent(getApplicationContext(), WidgetConsumptionProvider.class);
			refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every widget share one PendingIntent
			// whose extras are replaced by the latest id array; a tap rebroadcasts
			// APPWIDGET_UPDATE to the provider, which starts this service again.
			views.setOnClickPendingIntent(R.id.refreshButton, PendingIntent.getBroadcast(getApplicationContext(), 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			// Without a login or URL nothing is fetched: the widget shows default texts, a nearly
			// empty bar (1 of 100) and a toast.
			if( appLogin == null || appLogin.isEmpty() || CLARO_WIDGET_SERVICE_URL == null || CLARO_WIDGET_SERVICE_URL.isEmpty() )
			{
				views.setInt(R.id.refreshButton,"setVisibility",View.VISIBLE);

				views.setTextViewText(R.id.textViewMinutes, getString(R.string.widget_consumption_text_min_def) );
				views.setTextViewText(R.id.textViewSMS, getString(R.string.widget_consumption_text_sms_def) );

				views.setTextViewText(R.id.textViewDataTitle, getString(R.string.widget_consumption_text_no_data) );

				views.setTextViewText(R.id.textViewDataPlan, "");
				views.setTextViewText(R.id.textViewDataPlanConsumption, "");

				views.setProgressBar(R.id.progressBar1, 100, 1, false);

				String message = getString(R.string.widget_consumption_msg_no_logged_in);
				Toast.makeText(getApplicationContext(), message, TOAST_DURATION).show();
			}
			else
			{
				// One task is started per widget id, yet each task redraws every widget of the
				// provider when it finishes, so with two widgets the same data is fetched twice.
				DownloadTask downloadTask = new DownloadTask(getApplicationContext(), appLogin);
				downloadTask.execute();
			}
			// Pushes the hidden-button layout or the placeholder now; a task's later update
			// overwrites it.
			manager.updateAppWidget(appWidgetId, views);
		}
		
		// Stops as soon as the loop ends, without waiting for the tasks, which keep running and
		// still read this instance's fields; START_NOT_STICKY keeps the system from recreating the
		// service after it is killed.
		stopSelf();

		return Service.START_NOT_STICKY;
	}

	/**
	 * Fetches consumption data in the background and redraws the widgets on the main thread;
	 * execute() is called with no arguments, so the target comes from CLARO_WIDGET_SERVICE_URL
	 * instead.
	 */
	public class DownloadTask extends AsyncTask<String, Void, String> 
	{
		private Context context;
		
		public URL url;
		public BufferedReader in;
		public String appLogin;
		public StringBuilder text;
		
		

		public DownloadTask(Context context, String appLogin)
		{
			this.context = context;
			this.appLogin = appLogin;
		}

		@Override
		protected String doInBackground(String... urls) 
		{
			HttpURLConnection connection = null;
			StringBuffer buffer = null;
			try 
			{
				// The request body is a one-field JSON object carrying the stored login as the
				// token.
				String postMessage = "{\"token\":\"" + this.appLogin + "\"}";
				URL url = new URL(CLARO_WIDGET_SERVICE_URL);

				Log.i("sendServerData url:",url.toURI().toString());
				connection = (HttpURLConnection)url.openConnection();
				buffer = new StringBuffer();

				connection.setRequestMethod("GET");
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("Accept", "application/json");
				connection.setRequestProperty("api-key", "YOUR_API_KEY");
				connection.setRequestProperty("Content-Length", "" + postMessage.getBytes().length);
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);

				// The body is written and its stream closed before the response stream is opened,
				// because reading the input completes the request.
				OutputStream dataOS = connection.getOutputStream();
				BufferedWriter out =new BufferedWriter (new OutputStreamWriter (dataOS,"UTF-8"));
				out.write(postMessage);

				out.flush();
				out.close();
				dataOS.close();
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line;
				// Each response line is followed by a carriage return, which onPostExecute strips
				// again, so the JSON arrives as one line.
				while ((line = br.readLine()) != null) 
				{
					buffer.append(line);
					buffer.append('\r');
				}
				br.close();
				Log.i("sendServerData message:",buffer.toString());
			} 
			catch (Exception e) 
			{
				// A failure is only logged: the method then returns whatever the buffer holds, an
				// empty string if no line was read, or null if it failed before the buffer was
				// created; onPostExecute treats null and empty alike as a server error.
				e.printStackTrace();
			} 
			finally 
			{
				if (connection != null) 
				{
					connection.disconnect();
				}
			}
			return (buffer != null)?buffer.toString():null;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			// Dashes are the defaults shown when the reply is missing, reports an error or cannot
			// be parsed.
			String voz = "--";
			String mensajes = "--";
			String nombreFavorito = getString(R.string.widget_consumption_text_no_data);
			String datosNumero = "--";
			String datosTotal = "--";

			Double usado = 0.0D;
			Double total = 0.0D;

			// A fresh layout is built here, so every view is set again below, and the refresh
			// button becomes visible whatever the outcome.
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_consumption_layout);
			views.setInt(R.id.refreshButton,"setVisibility",View.VISIBLE);
			
			String sRetVal = (result != null) ? result.trim() : "";
			sRetVal = sRetVal.replace("\n", "");
			sRetVal = sRetVal.replace("\t", "");
			sRetVal = sRetVal.replace("\r", "");

			if( sRetVal == null || sRetVal.isEmpty() )
			{
				String message = getString(R.string.widget_msg_server_error);
				Toast.makeText(this.context, message, TOAST_DURATION).show();
			}
			else 
			{
				try 
				{
					JSONObject jsonObject = new JSONObject(sRetVal);
					// Data is shown only when hasError is the string false and response is true;
					// getString throws JSONException for a missing key, which lands in the catch
					// below.
					if( "false".equalsIgnoreCase(jsonObject.getString("hasError")) )
					{
						if( "true".equalsIgnoreCase( jsonObject.getString("response") ))
						{
							JSONObject consumptionObject = jsonObject.getJSONObject("object");
							consumptionObject = consumptionObject.getJSONObject("consumption");
							// Only product type G shows usage; for any other type voice and SMS
							// stay at dashes and both plan lines are blanked.
							if ( "G".equals(PRODUCT_TYPE) )
							{
								JSONObject consumo = consumptionObject.getJSONObject("data");

								voz = (consumptionObject.has("voice"))? consumptionObject.getString("voice") : "0";
								mensajes = (consumptionObject.has("sms"))? consumptionObject.getString("sms") : "0";

								nombreFavorito = getString(R.string.widget_consumption_text_data);

								datosNumero = (consumo.has("plan"))?consumo.getString("plan"):"--";

								// A missing or negative used or total becomes 0, which keeps the
								// bar and readableFileSize at zero.
								usado		= (consumo.has("used") && consumo.getDouble("used") >= 0)?consumo.getDouble("used"):0.0D;
								total		= (consumo.has("total") && consumo.getDouble("total") >= 0)?consumo.getDouble("total"):0.0D;
								
								String usedSize = readableFileSize(usado);
								String totalSize = readableFileSize(total);

								datosTotal	= getString(R.string.widget_consumption_consumption);
								// Plans whose name contains PUJ or Ilimitado show only the used
								// amount; others fill the XX and YY placeholders of the
								// consumption string, e.g. used 1536 and total 1048576 give 1.5 kB
								// and 1 MB.
								if( datosNumero.contains("PUJ") || datosNumero.contains("Ilimitado"))
								{
									datosTotal = usedSize + " usados";
								}
								else
								{
									datosTotal = datosTotal.replace("XX", usedSize);
									datosTotal = datosTotal.replace("YY", totalSize);
								}
							}
							else
							{
								datosNumero = "";
								datosTotal = "";
							}
						}
						else
						{
							String message = getString(R.string.widget_msg_server_response_error);
							Toast.makeText(this.context, message, TOAST_DURATION).show();
						}
					}
					else
					{
						String message = getString(R.string.widget_msg_server_error);
						Toast.makeText(this.context, message, TOAST_DURATION).show();
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					String message = getString(R.string.widget_msg_server_data_response_error);
					Toast.makeText(this.context, message, TOAST_DURATION).show();
				}

			}

			AppWidgetManager manager = AppWidgetManager.getInstance(getApplication());
			// Every widget of the provider is updated, not only the ids this service was started
			// for.
			int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(getApplication(), WidgetConsumptionProvider.class));

			views.setTextViewText(R.id.textViewMinutes, voz);
			views.setTextViewText(R.id.textViewSMS, mensajes);

			views.setTextViewText(R.id.textViewDataTitle, nombreFavorito);

			views.setTextViewText(R.id.textViewDataPlan, datosNumero);
			views.setTextViewText(R.id.textViewDataPlanConsumption, datosTotal);

			// The progress bar only takes ints, so totals beyond the int range are scaled down
			Double display = 0.0D;
			Double val = 0.0D;
			// intValue() on a double above the int range clamps to Integer.MAX_VALUE, so this
			// branch runs for totals at or above it; dividing both values by total/MAX_VALUE keeps
			// their ratio, e.g. total 4294967294 gives ratio 2, a maximum of 2147483647 and the
			// used value halved.
			if( total.intValue() >= (Integer.MAX_VALUE) )
			{
				Double ratio = total / (Integer.MAX_VALUE);
				display = total / ratio;
				val = usado / ratio;
				views.setProgressBar(R.id.progressBar1, display.intValue(),val.intValue(), false);
			}
			else
			{
				display = total;
				val = usado;
				views.setProgressBar(R.id.progressBar1, display.intValue(),val.intValue(), false);
			}
			

			Intent refreshIntent = new Intent(getApplicationContext(), WidgetConsumptionProvider.class);
			refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

			views.setOnClickPendingIntent(R.id.refreshButton, PendingIntent.getBroadcast(getApplicationContext(), 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

			manager.updateAppWidget(appWidgetIds, views);
		}
	}

	/**
	 * Takes the unit from the integer part of the log base 1024, e.g. 1536 gives 1.06, group 1,
	 * and 1536/1024 formats as 1.5 kB; values between 0 and 1 fall to group 0 and show in B, while
	 * zero or negative returns 0 MB.
	 */
	public static String readableFileSize(Double size) 
	{
		if(size <= 0) return "0 MB";
		final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		return new DecimalFormat("#,##0.##").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	/**
	 * Drops newline characters anywhere in a stored preference value and trims the outer
	 * whitespace.
	 */
	public String cleanStoredString(String raw)
	{
		return raw.replace("\n","").trim();
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// From Android O the provider starts this service with startForegroundService, which
		// requires startForeground to be called soon afterwards; doing it in onCreate covers the
		// first start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
		{
			String NOTIFICATION_CHANNEL_ID = "mi_claro";
			String channelName = "Actualización de Widget";

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, createNotificationChannel(NOTIFICATION_CHANNEL_ID, channelName));
			Notification notification = notificationBuilder.setOngoing(true)
							  .setSmallIcon(R.drawable.icon)
							  .setContentTitle("Actualizando la información de su consumo...")
							  .setPriority(NotificationCompat.PRIORITY_HIGH)
							  .setCategory(Notification.CATEGORY_SERVICE)
							  .build();
			startForeground(102, notification);
		}
	}

	/**
	 * Creating a channel whose id already exists leaves its importance unchanged, so calling this
	 * on each onCreate is harmless; the id is returned for the notification builder.
	 */
	@RequiresApi(Build.VERSION_CODES.O)
	private String createNotificationChannel(String channelId, String channelName){
		NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
		chan.setLightColor(Color.RED);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(chan);
		return channelId;
	}
	
}
