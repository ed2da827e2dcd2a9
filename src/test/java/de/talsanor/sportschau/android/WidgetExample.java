/*
 * Runs three home-screen widget updates against a MockWebServer and prints what each one produced.
 * Each update broadcasts APPWIDGET_UPDATE, runs the WidgetUpdateService the provider started until
 * it stops itself, then reads the drawn widget and the launcher list's rows. State shared across
 * updates: teasersFeed, switched by the test between updates; requests, cleared per update; and
 * the static listDataChanged flag, reset per update. The server and the menuUrl preference must be
 * in place before the first update, and the launcher list is created on the first update and
 * reused afterwards.
 */
package de.talsanor.sportschau.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import de.talsanor.sportschau.android.widget.WidgetRemoteViewsService;
import de.talsanor.sportschau.android.widget.TeaserWidgetTest;
import de.talsanor.sportschau.android.widget.WidgetUpdateService;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen teaser widget, as a launcher runs it: the widget is added, each update goes to
 * the app's TeaserWidget provider, which starts WidgetUpdateService; the service fetches the menu
 * and the main category's teasers from a local feed server and draws the widget. The launcher's
 * list asks WidgetRemoteViewsService for its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestMainApplication.class, shadows = WidgetExample.LauncherAppWidgetManager.class)
public class WidgetExample
{

    /** Notes when the app tells the launcher that a widget's list data changed. */
    @Implements(AppWidgetManager.class)
    public static class LauncherAppWidgetManager extends ShadowAppWidgetManager
    {
        /**
         * Static because Robolectric makes the shadow instance, so the test reads and resets the
         * flag through the class.
         */
        static boolean listDataChanged;

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId)
        {
            // Any widget id and view id set the flag.
            listDataChanged = true;
        }
    }

    /**
     * The feed served on updates 1 and 3 of the example; CHANGED_TEASERS is the same list with one
     * new teaser on top.
     */
    private static final String TWO_TEASERS = "{\"teasers\": ["
        + "{\"title\": \"Bayern gewinnt in Dortmund\", \"url\": \"https://www.sportschau.de/fussball/1\"},"
        + "{\"title\": \"Zverev im Halbfinale\", \"url\": \"https://www.sportschau.de/tennis/2\"}]}";
    private static final String CHANGED_TEASERS = "{\"teasers\": ["
        + "{\"title\": \"Eilmeldung: Trainerwechsel in Mainz\", \"url\": \"https://www.sportschau.de/fussball/3\"},"
        + "{\"title\": \"Bayern gewinnt in Dortmund\", \"url\": \"https://www.sportschau.de/fussball/1\"},"
        + "{\"title\": \"Zverev im Halbfinale\", \"url\": \"https://www.sportschau.de/tennis/2\"}]}";

    private final MockWebServer server = new MockWebServer();
    /**
     * One "GET path" entry per request the server receives, in order.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Read on every request, so changing it switches what the next update fetches.
     */
    private String teasersFeed = TWO_TEASERS;
    private Application context;
    private AppWidgetManager appWidgetManager;
    private RemoteViewsService.RemoteViewsFactory launcherList;

    @Test
    public void teaserWidget() throws Exception
    {
        // /menu answers with a mainCategory URL on this same server, so every update should make
        // two requests: GET /menu, then GET /teaser/fussball, which gets the current teasersFeed.
        server.setDispatcher(new Dispatcher()
        {
            @Override
            public MockResponse dispatch(RecordedRequest request)
            {
                requests.add("GET " + request.getPath());
                if (request.getPath().equals("/menu"))
                {
                    return new MockResponse().setBody(
                        "{\"mainCategory\": {\"url\": \"" + server.url("/teaser/fussball") + "\"}}");
                }
                return new MockResponse().setBody(teasersFeed);
            }
        });
        server.start();
        context = ApplicationProvider.getApplicationContext();
        appWidgetManager = AppWidgetManager.getInstance(context);

        System.out.println("== Home-screen teaser widget ==");
        // What the app's SportschauWidget plugin stores for {menuUrl: ...} from the web app.
        context.getSharedPreferences("de.talsanor.sportschau.android.widget.PREFERENCES", Context.MODE_PRIVATE).edit()
            .putString("menuUrl", server.url("/menu").toString()).apply();
        System.out.println("widget preferences: menuUrl = " + server.url("/menu"));

        // The returned id is the one every update and the launcher list use.
        int widgetId = TeaserWidgetTest.addWidget(context, appWidgetManager, 1);
        System.out.println("widget " + widgetId + " added to the home screen");

        System.out.println();
        System.out.println("-- update 1: the feed has two teasers");
        update(widgetId);

        System.out.println();
        System.out.println("-- update 2: the feed changed (a new teaser on top)");
        // Update 2 fetches three teasers, so the widget list should change.
        teasersFeed = CHANGED_TEASERS;
        update(widgetId);

        System.out.println();
        System.out.println("-- update 3: the feed is unchanged");
        // Same feed as update 2, to show whether the app notifies the launcher when nothing
        // changed.
        update(widgetId);
        // Reached only if no update threw.
        server.shutdown();
    }

    private void update(int widgetId) throws InterruptedException
    {
        // Clearing both first means the printouts describe this update alone.
        requests.clear();
        LauncherAppWidgetManager.listDataChanged = false;
        // setPackage limits the broadcast to the app's own receivers; the id array holds just this
        // widget.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setPackage(context.getPackageName())
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        // Running the main looper delivers the broadcast, so the provider runs and starts the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        // Null if the provider started no service, and the next line then throws
        // NullPointerException.
        Intent started = shadowOf(context).getNextStartedService();
        System.out.println("provider started " + started.getComponent().getShortClassName()
            + " for widget " + started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        ServiceController<WidgetUpdateService> service =
            Robolectric.buildService(WidgetUpdateService.class, started).create().startCommand(0, 1);
        // Polls up to 500 times with 10 ms sleeps (about 5 s) until the service calls stopSelf
        // with id 1, idling the main looper each round so work posted back to it runs; on timeout
        // it goes on anyway.
        for (int i = 0; i < 500 && shadowOf(service.get()).getStopSelfId() != 1; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Destroyed whether the service stopped itself or the wait ran out.
        service.destroy();
        System.out.println("feed server got: " + String.join(", ", requests));

        // The launcher's list: made once; reloaded only when the app says its data changed.
        if (launcherList == null)
        {
            // The factory is asked for this widget's rows through the WIDGET_ID extra, as the
            // launcher's list adapter would.
            launcherList = Robolectric.setupService(WidgetRemoteViewsService.class)
                .onGetViewFactory(new Intent().putExtra(WidgetUpdateService.WIDGET_ID, widgetId));
            // onCreate on the first update loads whatever data the service has just written.
            launcherList.onCreate();
        }
        else if (LauncherAppWidgetManager.listDataChanged)
        {
            // Reloaded only when notified, so an update that sends no notification keeps showing
            // the old rows.
            launcherList.onDataSetChanged();
        }
        System.out.println("list data changed: " + (LauncherAppWidgetManager.listDataChanged ? "yes" : "no"));

        // The view Robolectric built from the RemoteViews the app last pushed for this widget.
        View widget = shadowOf(appWidgetManager).getViewFor(widgetId);
        System.out.println("widget " + widgetId + ":");
        System.out.println("  pubdate (time of the last update): " + ((TextView)widget.findViewById(R.id.pubdate)).getText());
        for (int i = 0; i < launcherList.getCount(); i++)
        {
            RemoteViews row = launcherList.getViewAt(i);
            // Each row's RemoteViews is applied into a new View with a FrameLayout parent, as the
            // launcher inflates list rows.
            View rowView = row.apply(context, new FrameLayout(context));
            System.out.println("  row " + (i + 1) + ": " + ((TextView)rowView.findViewById(R.id.teaser_title)).getText());
        }
    }
}
