/*
 * Checks under Robolectric that the teaser widget fetches a menu and then the teasers of the
 * menu's main category from a local mock HTTP server, and shows them. Each test stores a menu URL
 * in the widget preferences and binds widget id 7 with addWidget. update() sends the update
 * broadcast, then builds and runs the WidgetUpdateService that the broadcast started. awaitStop
 * then runs the main looper until that service calls stopSelf for start id 1. The dispatcher
 * records every request path in paths, and teasersFeed and teasersStatus let a test change the
 * teaser reply. Results are read from the view the shadowed AppWidgetManager holds and from the
 * rows the RemoteViewsFactory builds.
 */
package de.talsanor.sportschau.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import de.talsanor.sportschau.android.TestMainApplication;
import de.talsanor.sportschau.android.R;
import de.talsanor.sportschau.android.widget.provider.TeaserWidget;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The custom shadow replaces Robolectric's AppWidgetManager shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestMainApplication.class,
    shadows = TeaserWidgetTest.ShadowPartialUpdateAppWidgetManager.class)
public class TeaserWidgetTest
{
    /**
     * The tests write "menuUrl" and read "<id>-pubdate" in this preferences file, so the pubdate
     * assertion in the first test only holds if the widget stores its time here too.
     */
    private static final String PREFERENCES = "de.talsanor.sportschau.android.widget.PREFERENCES";


    /**
     * Robolectric's AppWidgetManager drops partial updates; the launcher merges them into the widget
     * once it has had a full update (before that it shows the initial layout and ignores them).
     */
    @Implements(AppWidgetManager.class)
    public static class ShadowPartialUpdateAppWidgetManager extends ShadowAppWidgetManager
    {
        /**
         * While this shadow is active, this method replaces the manager's
         * partiallyUpdateAppWidget.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views)
        {
            // A widget with no view yet has had no full update, so the partial update is dropped,
            // like a launcher still showing the initial layout.
            if (getViewFor(appWidgetId) != null)
            {
                // reapply runs the actions on the existing view instead of inflating a new one, so
                // text() and list() see the merged result.
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
            }
        }
    }

    /**
     * Each test instance gets its own server: it is started in setUp and shut down in tearDown, so
     * ports and request counts never carry over.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Request paths in arrival order, filled by the dispatcher. A test clears the list to check
     * only the fetches that come later.
     */
    private final List<String> paths = new ArrayList<>();
    /**
     * Body served for /fussball. The row assertions expect these two titles in this order.
     */
    private String teasersFeed = "{\"teasers\": [{\"title\": \"Bayern gewinnt\", \"url\": \"https://example.org/1\"},"
        + " {\"title\": \"Dortmund verliert\", \"url\": \"https://example.org/2\"}]}";
    /**
     * Status served for /fussball. failedFetchKeepsStoredTimeAndTeasers sets it to 500 to make the
     * teaser fetch fail.
     */
    private int teasersStatus = 200;
    private Application context;
    private AppWidgetManager appWidgetManager;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception
    {
        server.setDispatcher(new Dispatcher()
        {
            @Override
            public MockResponse dispatch(RecordedRequest request)
            {
                // The path is recorded before routing, so paths that fail, such as /nomenu, also
                // appear in paths.
                paths.add(request.getPath());
                if (request.getPath().equals("/menu"))
                {
                    // The main category URL is built with server.url, so it points back at this
                    // server on whatever port it got.
                    return new MockResponse().setBody(
                        "{\"mainCategory\": {\"url\": \"" + server.url("/fussball") + "\"}}");
                }
                if (request.getPath().equals("/fussball"))
                {
                    return new MockResponse().setResponseCode(teasersStatus).setBody(teasersFeed);
                }
                // Any other path, such as /nomenu, gets 404.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        context = ApplicationProvider.getApplicationContext();
        appWidgetManager = AppWidgetManager.getInstance(context);
        // The tests write menuUrl here before each update that should fetch.
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception
    {
        server.shutdown();
    }

    /** Binds a new widget id to the provider, with the provider info its manifest meta-data names. */
    public static int addWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) throws Exception
    {
        // Reads the provider's receiver meta-data, as the launcher does, to find the
        // appwidget-provider XML resource.
        ComponentName provider = new ComponentName(context, TeaserWidget.class);
        int xmlId = context.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA)
            .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        XmlResourceParser xml = context.getResources().getXml(xmlId);
        // Advances the parser to the first start tag, the root element, because that element
        // carries the initialLayout attribute.
        while (xml.next() != XmlResourceParser.START_TAG)
        {
        }
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        // Gives 0 if the attribute is absent.
        info.initialLayout = xml.getAttributeResourceValue(
            "http://schemas.android.com/apk/res/android", "initialLayout", 0);
        // Only provider and initialLayout are set. getViewFor stays null until a full update
        // arrives, which withoutMenuUrlNothingIsFetched relies on.
        shadowOf(appWidgetManager).addBoundWidget(appWidgetId, info);
        return appWidgetId;
    }

    /** Sends the widget update to the provider and runs the service it starts. */
    private ServiceController<WidgetUpdateService> update(int appWidgetId)
    {
        // The package limits the broadcast to this app, so the TeaserWidget receiver gets the
        // update for just this one id.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setPackage(context.getPackageName())
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId}));
        // Idling the main looper delivers the broadcast, and the provider starts the service,
        // which the next line asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records started services, so the test takes the intent and builds the
        // service itself.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(WidgetUpdateService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) gives start id 1, which is the id awaitStop waits for in stopSelf.
        return Robolectric.buildService(WidgetUpdateService.class, started).create().startCommand(0, 1);
    }

    /** Runs the main looper until the service has stopped itself for start 1. */
    private void awaitStop(ServiceController<WidgetUpdateService> service) throws InterruptedException
    {
        // Polls at most 500 times with 10 ms sleeps, about 5 seconds. The sleep lets other
        // threads, such as the mock server's, make progress, and each idle runs whatever has been
        // posted to the main looper.
        for (int i = 0; i < 500 && shadowOf(service.get()).getStopSelfId() != 1; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the service has not stopped for start 1 within that limit.
        assertEquals(1, shadowOf(service.get()).getStopSelfId());
    }

    private String text(int appWidgetId, int viewId)
    {
        // Throws NullPointerException if the widget never received a full update, because
        // getViewFor is then null.
        return ((TextView)shadowOf(appWidgetManager).getViewFor(appWidgetId).findViewById(viewId))
            .getText().toString();
    }

    private ListView list(int appWidgetId)
    {
        return (ListView)shadowOf(appWidgetManager).getViewFor(appWidgetId).findViewById(R.id.teaser_list);
    }

    private List<String> rows(int appWidgetId)
    {
        // Builds the rows as the launcher would: a fresh factory for this widget id, then
        // onCreate, then getViewAt for each position.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetRemoteViewsService.class)
            .onGetViewFactory(new Intent().putExtra(WidgetUpdateService.WIDGET_ID, appWidgetId));
        factory.onCreate();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++)
        {
            // A throwaway FrameLayout serves as the parent for inflating each row.
            View row = factory.getViewAt(i).apply(context, new FrameLayout(context));
            rows.add(((TextView)row.findViewById(R.id.teaser_title)).getText().toString());
        }
        return rows;
    }

    private void setOnline(boolean online)
    {
        // Offline means no active network at all. Online means a connected Wi-Fi network.
        shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE))
            .setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void addedWidgetShowsTeasersOfMainCategoryWithUpdateTime() throws Exception
    {
        // Without menuUrl nothing is fetched, so every test that expects fetches stores it first.
        preferences.edit().putString("menuUrl", server.url("/menu").toString()).apply();
        int widgetId = addWidget(context, appWidgetManager, 7);

        awaitStop(update(widgetId));

        // The menu must be fetched before the category URL it names.
        assertEquals(List.of("/menu", "/fussball"), paths);
        assertEquals(List.of("Bayern gewinnt", "Dortmund verliert"), rows(widgetId));
        // The shown time has the form two digits, colon, two digits, for example "14:05".
        assertTrue(text(widgetId, R.id.pubdate).matches("\\d\\d:\\d\\d"));
        // The shown time is also stored under "<id>-pubdate", here "7-pubdate".
        assertEquals(text(widgetId, R.id.pubdate), preferences.getString(widgetId + "-pubdate", null));
        // The setup hint is hidden once teasers are shown.
        assertEquals(View.GONE, shadowOf(appWidgetManager).getViewFor(widgetId).findViewById(R.id.hint).getVisibility());
    }

    @Test
    public void offlineShowsStoredTimeAndRetriesWhenOnline() throws Exception
    {
        preferences.edit().putString("menuUrl", server.url("/menu").toString()).apply();
        int widgetId = addWidget(context, appWidgetManager, 7);
        awaitStop(update(widgetId));
        // Overwrites the stored time with a value a fresh fetch cannot produce, so the test can
        // tell the two apart.
        preferences.edit().putString("7-pubdate", "09:30").apply();
        paths.clear();
        setOnline(false);

        // The service is started but not awaited, because while offline it is expected to keep
        // running.
        ServiceController<WidgetUpdateService> service = update(widgetId);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("09:30", text(widgetId, R.id.pubdate));
        // While offline, no request reaches the server.
        assertEquals(List.of(), paths);

        setOnline(true);
        // With the network back, the connectivity broadcast makes the same service fetch and then
        // stop for start 1.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitStop(service);

        assertEquals(List.of("/menu", "/fussball"), paths);
        assertEquals(List.of("Bayern gewinnt", "Dortmund verliert"), rows(widgetId));
    }

    @Test
    public void withoutMenuUrlNothingIsFetched() throws Exception
    {
        int widgetId = addWidget(context, appWidgetManager, 7);

        awaitStop(update(widgetId));

        // getRequestCount counts every path, so not even /menu was requested.
        assertEquals(0, server.getRequestCount());
        // the widget keeps its initial layout, with the hint to set it up in the app
        assertNull(shadowOf(appWidgetManager).getViewFor(widgetId));
    }

    @Test
    public void failedFetchKeepsStoredTimeAndTeasers() throws Exception
    {
        preferences.edit().putString("menuUrl", server.url("/menu").toString()).apply();
        int widgetId = addWidget(context, appWidgetManager, 7);
        // the launcher builds the widget anew from each full update it gets (as after its restart)
        shadowOf(appWidgetManager).setAlwaysRecreateViewsDuringUpdate(true);
        awaitStop(update(widgetId));
        preferences.edit().putString("7-pubdate", "09:30").apply();

        // the menu fetch fails (404)
        preferences.edit().putString("menuUrl", server.url("/nomenu").toString()).apply();
        awaitStop(update(widgetId));
        // /nomenu was answered with 404, so /fussball was never requested.
        assertEquals(List.of("/menu", "/fussball", "/nomenu"), paths);
        assertEquals("09:30", text(widgetId, R.id.pubdate));
        assertEquals(List.of("Bayern gewinnt", "Dortmund verliert"), rows(widgetId));
        // A pending-intent template on the list installs this listener, so a non-null listener
        // shows the recreated view still has it.
        assertNotNull(list(widgetId).getOnItemClickListener());

        // the teasers fetch fails (500)
        preferences.edit().putString("menuUrl", server.url("/menu").toString()).apply();
        // This time the menu succeeds, but the teasers request gets 500.
        teasersStatus = 500;
        awaitStop(update(widgetId));
        // The paths from both failures add up because this test never clears the list.
        assertEquals(List.of("/menu", "/fussball", "/nomenu", "/menu", "/fussball"), paths);
        assertEquals("09:30", text(widgetId, R.id.pubdate));
        // The failed fetch did not replace the two teasers the factory serves.
        assertEquals(List.of("Bayern gewinnt", "Dortmund verliert"), rows(widgetId));
        assertNotNull(list(widgetId).getOnItemClickListener());
    }
}
