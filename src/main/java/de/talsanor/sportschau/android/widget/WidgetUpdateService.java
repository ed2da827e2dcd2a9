/*
 * Keeps home-screen widgets up to date. Each start command that carries a widget id shows a
 * loading text, reads the stored menu URL and posts a fetch message to a handler. The handler
 * fetches the menu JSON, derives the main category URL, fetches the teasers, then posts a draw
 * message that parses, stores and redraws. While offline, the handler records the pending message
 * kind and start id for each widget in a list, and a connectivity receiver replays those records
 * once the network returns. One SharedPreferences file holds "menuUrl", the teaser JSON keyed by
 * widget id, and the last update time keyed by widget id plus "-pubdate".
 */
package de.talsanor.sportschau.android.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.Gson;

import de.talsanor.sportschau.android.MainActivity;
import de.talsanor.sportschau.android.R;
import de.talsanor.sportschau.android.widget.json.ParsingUtils;
import de.talsanor.sportschau.android.widget.provider.TeaserWidget;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Foreground service that fetches the teaser data and updates the widgets.
 */
public class WidgetUpdateService extends Service
{
    private static final String TAG = WidgetUpdateService.class.getSimpleName();
    /**
     * Extra key that puts the widget id on the adapter intent sent to WidgetRemoteViewsService.
     */
    public static final String WIDGET_ID =
        "de.talsanor.sportschau.android.widget.WIDGET_ID";

    /**
     * Handler message codes; a code is also stored in WidgetData.msgWhat so the receiver can
     * replay that step.
     */
    static final int MSG_GET_REMOTE_DATA = 1;
    static final int MSG_DRAW_WIDGET = 2;

    private BroadcastReceiver mBroadcastReceiver;

    /**
     * One entry per widget id, created on demand by getWidgetData; no code here removes entries,
     * so the receiver replays every recorded widget on each reconnect.
     */
    private List<WidgetData> mWidgetDataList = new ArrayList<>();
    private Handler mHandler = null;
    /**
     * Shared by all widgets and reread on every startUpdate, so the most recent start decides
     * which URL getRemoteData uses.
     */
    private String menuUrl;

    /**
     * jsonResponse carries teaser JSON from the fetch callback to updateWidget; startId and
     * msgWhat hold the step to resend after reconnecting.
     */
    private static class WidgetData
    {
        int widgetId = 0;
        String jsonResponse = null;
        int startId;
        int msgWhat;
    }

    public WidgetUpdateService()
    {
    }

    private class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Every message is checked first. When offline, the step is recorded, the "loading"
            // text is replaced by the last saved time, and the message is dropped until the
            // receiver resends it.
            if (!isNetworkConnected(getApplicationContext()))
            {
                keepUpdateState(msg.what, msg.arg1, msg.arg2);
                resetPubdate(msg.arg1);
                return;
            }
            switch (msg.what)
            {
                case MSG_DRAW_WIDGET:
                    updateWidget(msg.arg1, msg.arg2);
                    break;
                case MSG_GET_REMOTE_DATA:
                    getRemoteData(msg.arg1, msg.arg2);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Linear search by id that appends a new entry when none matches. An entry created outside
     * keepUpdateState has msgWhat 0, which a replay passes to the base handler.
     */
    private WidgetData getWidgetData(int widgetId)
    {
        if (mWidgetDataList.isEmpty())
        {
            WidgetData widgetData = new WidgetData();
            widgetData.widgetId = widgetId;
            mWidgetDataList.add(widgetData);
            return widgetData;
        }

        for (WidgetData widgetData : mWidgetDataList)
        {
            if (widgetData.widgetId == widgetId)
            {
                return widgetData;
            }
        }
        Log.d(TAG, "add widget data " + widgetId);
        WidgetData widgetData = new WidgetData();
        widgetData.widgetId = widgetId;
        mWidgetDataList.add(widgetData);
        return widgetData;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service runs only through start commands.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs before the handler and receiver are set up, so the service is in the foreground
        // from creation.
        startForeground();
        mHandler = new IncomingHandler();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        mBroadcastReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                Log.d(TAG, "on Receive from broadcast receiver");
                // Resends each recorded step with the same arguments as the original: arg1 is the
                // widget id and arg2 is the start id.
                if (isNetworkConnected(getApplicationContext()))
                {
                    for (WidgetData widgetData : mWidgetDataList)
                    {
                        Log.d(TAG, "retry widgetId:" + widgetData.widgetId +
                            ", startId=" + widgetData.startId + ", what=" + widgetData.msgWhat);
                        mHandler.sendMessage(Message.obtain(null,
                            widgetData.msgWhat, widgetData.widgetId, widgetData.startId));
                    }
                }
            }
        };
        // Registered for the service's whole lifetime and unregistered in onDestroy.
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void startForeground()
    {
        // Android O and later need a notification channel for the foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startWithChannel(1);
        }
        else
        {
            startForeground(1, createNotification());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startWithChannel(int id)
    {
        // The channel id must match the id passed to the builder below; IMPORTANCE_NONE keeps the
        // notification silent.
        NotificationChannel chan = new NotificationChannel("de.zalratec.sportschau.android.channel",
            "Sportschau Widget Channel", NotificationManager.IMPORTANCE_NONE);
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        startForeground(id, new NotificationCompat.Builder(this,"de.zalratec.sportschau.android.channel")
            .setSmallIcon(R.drawable.sportschau_icon)
            .setContentIntent(getContentIntent())
            .setContentTitle(getString(R.string.widget_title))
            .setContentText(getString(R.string.widget_update))
            .build());
    }

    private PendingIntent getContentIntent()
    {
        // Tapping the notification opens MainActivity.
        return PendingIntent.getActivity(this, 0,
            new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onDestroy()
    {
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null)
        {
            Log.e(TAG, "intent is null onStartCommand");
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        Bundle extras = intent.getExtras();
        // INVALID_APPWIDGET_ID is 0, so a missing bundle and a missing key both fail the check
        // below.
        int appWidgetId = 0;
        if (extras != null)
        {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            Log.e(TAG, "INVALID APP WIDGET ID");
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        startUpdate(appWidgetId, startId);
        // If the process dies before stopSelf(startId), the system redelivers this intent and the
        // update starts again.
        return START_REDELIVER_INTENT;
    }

    private boolean isNetworkConnected(Context context)
    {
        ConnectivityManager connectivityManager =
            (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
        boolean result = false;
        try
        {
            // No active network counts as offline, and so does any exception thrown here.
            if (connectivityManager.getActiveNetworkInfo() != null)
            {
                result = connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Fail to get active network info");
            e.printStackTrace();
        }
        return result;
    }

    private void startUpdate(final int appWidgetId, final int startId)
    {
        Context context = getApplicationContext();
        Log.d(TAG, "start update startId=" + startId);
        try
        {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            // getAppWidgetInfo returns null for an unknown widget id; the resulting
            // NullPointerException is swallowed and the fetch still goes ahead.
            int layoutId = widgetManager.getAppWidgetInfo(appWidgetId).initialLayout;

            RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
            views.setTextViewText(R.id.pubdate, getString(R.string.widget_loading));
            widgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }
        catch (NullPointerException e)
        {
        }

        final SharedPreferences preferences = getApplicationContext()
            .getSharedPreferences("de.talsanor.sportschau.android.widget.PREFERENCES", Context.MODE_PRIVATE);
        // The empty default marks an unconfigured menu URL, which getRemoteData checks.
        menuUrl = preferences.getString("menuUrl", "");
        // Posting the request, rather than calling getRemoteData directly, runs it through the
        // handler's network check.
        mHandler.sendMessage(Message.obtain(null, MSG_GET_REMOTE_DATA, appWidgetId, startId));
    }

    /**
     * Overwrites earlier values, so only the latest pending step for each widget is kept.
     */
    private void keepUpdateState(int msgWhat, int widgetId, int startId)
    {
        Log.d(TAG, "keep transmission state widgetId:" + widgetId +
            ", startId:" + startId + ", what=" + msgWhat);
        WidgetData widgetData = getWidgetData(widgetId);
        widgetData.startId = startId;
        widgetData.msgWhat = msgWhat;
    }

    private void getRemoteData(final int widgetId, final int startId)
    {
        Log.d(TAG, "get widget=" + widgetId);

        // With no stored menu URL, nothing is fetched and this start ends here.
        if ("".equals(menuUrl))
        {
            stopSelf(startId);
            return;
        }

        hideHint(widgetId);

        // Two chained requests: the menu JSON yields the main category URL, which returns the
        // teaser JSON. A failure at either stage restores the previous time text and stops this
        // start id.
        new GetHttpsServerAsyncTask(menuUrl, new AsyncCallback()
        {
            @Override
            public void onPostExecute(String jsonMenu)
            {
                if (jsonMenu == null || jsonMenu.length() <= 0)
                {
                    Log.e(TAG, "Error getting/parsing menu json");
                    resetPubdate(widgetId);
                    stopSelf(startId);
                }
                else
                {
                    final String mainCategoryUrl = ParsingUtils.getMainCategoryUrl(jsonMenu);

                    new GetHttpsServerAsyncTask(mainCategoryUrl, new AsyncCallback()
                    {
                        @Override
                        public void onPostExecute(String jsonTeasers)
                        {
                            if (jsonTeasers == null || jsonTeasers.length() <= 0)
                            {
                                Log.e(TAG, "json result string is null or zero");
                                resetPubdate(widgetId);
                                stopSelf(startId);
                            }
                            else
                            {
                                // The response is stored before posting, because updateWidget
                                // reads it from the widget's entry and the handler checks the
                                // network again first.
                                WidgetData widgetData = getWidgetData(widgetId);
                                widgetData.jsonResponse = jsonTeasers;
                                WidgetUpdateService.this
                                    .mHandler.sendMessage(Message.obtain(null, MSG_DRAW_WIDGET,
                                        widgetId, startId));
                            }
                        }
                    }).execute();
                }
            }
        }).execute();
    }

    /**
     * A partial update changes only the hint's visibility and leaves the rest of the widget's
     * views as they are.
     */
    private void hideHint(int widgetId)
    {
        Context context = getApplicationContext();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.teaser_widget);
        views.setViewVisibility(R.id.hint, View.GONE);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, views);
    }

    /**
     * Shows the last successful update time again, or an empty text if none was ever saved.
     */
    private void resetPubdate(int widgetId)
    {
        Context context = getApplicationContext();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.teaser_widget);
        views.setTextViewText(R.id.pubdate, loadData(widgetId, "-pubdate"));
        AppWidgetManager.getInstance(context)
            .partiallyUpdateAppWidget(widgetId, views);
    }

    /**
     * Parses the stored response, reserializes it with Gson and redraws the widget. The list
     * adapter is told its data changed only when the serialized JSON differs from the stored copy.
     * For example, an identical second fetch skips that notification but still refreshes the time.
     */
    private void updateWidget(int widgetId, int startId)
    {
        Log.d(TAG, "update widget=" + widgetId);
        Context context = getApplicationContext();
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        WidgetData widgetData = getWidgetData(widgetId);

        Object teasers = ParsingUtils.parseTeaser(widgetData.jsonResponse);
        String jsonStr = new Gson().toJson(teasers);
        // Builds fresh views and saves the current time as the pubdate before the comparison
        // below.
        RemoteViews views = updateTeaserWidget(widgetId, jsonStr);

        // The empty suffix means the teaser JSON is stored under the bare widget id.
        if (!jsonStr.equals(loadData(widgetId, "")))
        {
            saveData(widgetId, jsonStr, "");
            widgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.teaser_list);
        }

        if (views != null)
        {
            Intent intent = new Intent(context, WidgetRemoteViewsService.class);
            intent.putExtra(WIDGET_ID, widgetId);
            views.setRemoteAdapter(R.id.teaser_list, intent);

            Intent onClickIntent = new Intent(context, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(onClickIntent);
            // The template is shared by all list items; FLAG_MUTABLE lets each item's fill-in
            // intent merge its extras, and FLAG_UPDATE_CURRENT replaces any earlier extras for
            // request code 0.
            PendingIntent onClickPendingIntent = stackBuilder
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setPendingIntentTemplate(R.id.teaser_list, onClickPendingIntent);
            widgetManager.updateAppWidget(widgetId, views);
        }

        // Start ids from the system are positive, so every real start ends here; a stored startId
        // of 0 from a fresh entry does too.
        if (startId >= 0)
        {
            Log.d(TAG, "stopSelf startId=" + startId);
            stopSelf(startId);
        }
    }

    /**
     * Key is the widget id plus the suffix. For widget 42 that gives "42" for the teasers and
     * "42-pubdate" for the time; a missing key yields "".
     */
    private String loadData(int widgetId, String suffix)
    {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(
            "de.talsanor.sportschau.android.widget.PREFERENCES", Context.MODE_PRIVATE);
        return preferences.getString(Integer.toString(widgetId) + suffix, "");
    }

    private void saveData(int widgetId, String data, String suffix)
    {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(
            "de.talsanor.sportschau.android.widget.PREFERENCES", Context.MODE_PRIVATE).edit();
        editor.putString(Integer.toString(widgetId) + suffix, data);
        // commit writes synchronously, so the stored value is already in place when the next
        // comparison or reset reads it.
        editor.commit();
    }

    /**
     * Before Android O, a notification needs no channel.
     */
    private Notification createNotification()
    {
        return new Notification.Builder(this)
            .setSmallIcon(R.drawable.sportschau_icon)
            .setContentIntent(getContentIntent())
            .setContentTitle(getString(R.string.widget_title))
            .setContentText(getString(R.string.widget_update))
            .build();
    }

    private RemoteViews updateTeaserWidget(int widgetId, String jsonData)
    {
        Context context = getApplicationContext();
        // A null result makes updateWidget skip updateAppWidget; a toast reports the failure.
        if (jsonData == null)
        {
            Log.e(TAG, "jsonData is NULL");
            Toast.makeText(context, "Fail to get data", Toast.LENGTH_LONG).show();
            return null;
        }

        RemoteViews views = new RemoteViews(context.getPackageName(),
            R.layout.teaser_widget);
        TeaserWidget.setWidgetStyle(getApplicationContext(), widgetId, views);

        // Hours and minutes, for example 14:05, shown in the pubdate view and saved for
        // resetPubdate.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.GERMANY);
        String currentTime = formatter.format(Calendar.getInstance().getTime());
        views.setTextViewText(R.id.pubdate, currentTime);
        saveData(widgetId, currentTime, "-pubdate");

        Log.d(TAG, "set teaser widget id=" + widgetId);
        return views;
    }
}
