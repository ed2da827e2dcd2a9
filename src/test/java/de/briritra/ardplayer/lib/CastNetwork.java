/*
 * Order of use: construct, add devices, publish, let the app select a route, connect, later
 * disconnect, and close in every case. Listeners registered with the mocked SessionManager are
 * kept in a list that connect and disconnect walk, so only listeners added before connect hear of
 * a session. The remote media client answers every call through one shared Answer, so status and
 * queue are the same objects on every call.
 */
package de.briritra.ardplayer.lib;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.MediaQueue;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Does the Cast framework's part for tests and the start example. Robolectric has no Google Play
 * services, so the shared CastContext is a mock (as in the Cordova Cast tests) whose SessionManager
 * tells its listeners what the test connects; the cast devices in the network are media-router routes
 * of a route provider, each carrying its CastDevice (a mock: devices are not rebuilt) as the Cast
 * framework's own provider does.
 */
public final class CastNetwork implements AutoCloseable {
    /**
     * Used both for the CastOptions and for the control category each route advertises, so the
     * routes match the options' receiver.
     */
    public static final String APP_ID = "A1B2C3D4";

    public final CastContext castContext = mock(CastContext.class);
    public final SessionManager sessions = mock(SessionManager.class);
    /**
     * Filled and emptied only through the stubbed add and remove calls for CastSession.
     */
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private final List<MediaRouteDescriptor> routes = new ArrayList<>();
    /**
     * Opened at construction and closed only in close. While it is open, a second instance in the
     * same thread would fail to mock CastContext again.
     */
    private final MockedStatic<CastContext> shared = mockStatic(CastContext.class);

    /** The receiver's answers: a loaded media status and queue, results for every request, nothing else. */
    private static final Answer<Object> RECEIVER = new Answer<Object>() {
        // Both mocks use this answer as their default too, so their own calls return each other,
        // fresh results or defaults, and never null arrays.
        private final MediaStatus status = mock(MediaStatus.class, this);
        private final MediaQueue queue = mock(MediaQueue.class, this);

        @Override
        public Object answer(InvocationOnMock call) throws Throwable {
            // Chosen by the return type: MediaStatus and MediaQueue get the shared mocks, and
            // PendingResult a fresh mock. Arrays get an empty array of their component type
            // (long[] gives new long[0]), and anything else Mockito's defaults.
            Class<?> type = call.getMethod().getReturnType();
            if (type == MediaStatus.class) return status;
            if (type == MediaQueue.class) return queue;
            if (type == PendingResult.class) return mock(PendingResult.class);
            return type.isArray() ? Array.newInstance(type.getComponentType(), 0) : RETURNS_DEFAULTS.answer(call);
        }
    };

    @SuppressWarnings("unchecked")
    public CastNetwork() throws ReflectiveOperationException {
        PlayerPage.newMediaRouter();
        when(castContext.getSessionManager()).thenReturn(sessions);
        when(castContext.getCastOptions()).thenReturn(new CastOptions.Builder().setReceiverApplicationId(APP_ID).build());
        // Only registrations for CastSession are recorded; a listener added for another session
        // class is never told about sessions.
        doAnswer(call -> listeners.add(call.getArgument(0))).when(sessions).addSessionManagerListener(any(), eq(CastSession.class));
        doAnswer(call -> listeners.remove(call.getArgument(0))).when(sessions).removeSessionManagerListener(any(), eq(CastSession.class));
        // Returns an already completed task, so callers get castContext without waiting.
        shared.when(() -> CastContext.getSharedInstance(any(Context.class), any(Executor.class))).thenReturn(Tasks.forResult(castContext));
    }

    /**
     * The app starts: Android creates the manifest's content providers, among them androidx.startup's, which runs the
     * initializers named in its meta-data (Robolectric creates no providers by itself).
     */
    public void startApp() {
        PlayerPage.startApp();
    }

    /** A device in the network: a route the app's media router lists once {@link #publish()} ran. */
    public CastNetwork device(String id, String name, String model, boolean video) {
        // Only id, names, version and video capability are stubbed; every other CastDevice call
        // returns Mockito's default.
        CastDevice device = mock(CastDevice.class);
        when(device.getDeviceId()).thenReturn(id);
        when(device.getFriendlyName()).thenReturn(name);
        when(device.getModelName()).thenReturn(model);
        when(device.getDeviceVersion()).thenReturn("1.56");
        when(device.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT)).thenReturn(video);
        Bundle extras = new Bundle();
        // The device goes into the route extras under the Cast framework's key, which is where
        // connect reads it back with CastDevice.getFromBundle.
        extras.putParcelable("com.google.android.gms.cast.EXTRA_CAST_DEVICE", device);
        IntentFilter cast = new IntentFilter();
        // The control category for APP_ID lets a route selector built for that receiver match this
        // route.
        cast.addCategory(CastMediaControlIntent.categoryForCast(APP_ID));
        // Routes pile up until publish, and returning this lets device calls be chained.
        routes.add(new MediaRouteDescriptor.Builder(id, name).addControlFilter(cast).setExtras(extras).setEnabled(true).build());
        return this;
    }

    /** Adds the devices to the app's media router as one route provider. */
    public void publish() {
        Context context = ApplicationProvider.getApplicationContext();
        // A provider with no behaviour of its own: selecting one of its routes gets an empty
        // RouteController.
        MediaRouteProvider provider = new MediaRouteProvider(context) {
            @Override
            public RouteController onCreateRouteController(@NonNull String routeId) {
                return new RouteController() {};
            }
        };
        // Takes the routes list as it stands at this call.
        provider.setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoutes(routes).build());
        MediaRouter.getInstance(context).addProvider(provider);
    }

    /** The Cast framework connected to the selected route's device: a session with a remote media client. */
    public CastSession connect() {
        CastSession session = mock(CastSession.class);
        RemoteMediaClient client = mock(RemoteMediaClient.class, RECEIVER);
        // Reads the route selected now, so the session's device is whatever device that route's
        // extras carry.
        MediaRouter.RouteInfo route = MediaRouter.getInstance(ApplicationProvider.getApplicationContext()).getSelectedRoute();
        when(session.getCastDevice()).thenReturn(CastDevice.getFromBundle(route.getExtras()));
        when(session.getRemoteMediaClient()).thenReturn(client);
        when(session.isConnected()).thenReturn(true);
        // The session id comes from the route name; a device named "Kitchen" gives
        // "session-Kitchen".
        when(session.getSessionId()).thenReturn("session-" + route.getName());
        when(sessions.getCurrentSession()).thenReturn(session);
        when(sessions.getCurrentCastSession()).thenReturn(session);
        // Iterates over a copy, so a listener that removes itself during the callback does not
        // break the loop.
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionStarted(session, session.getSessionId());
        return session;
    }

    /** The session ended (from the receiver, the notification or after endCurrentSession). */
    public void disconnect(CastSession session) {
        // Cleared before the listeners are told, so a listener that asks the manager during
        // onSessionEnded finds no session.
        when(sessions.getCurrentSession()).thenReturn(null);
        when(sessions.getCurrentCastSession()).thenReturn(null);
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionEnded(session, 0);
    }

    /**
     * Ends the static mock and the singletons Robolectric does not reset between tests: the media router, whose
     * system routes hold the platform router of this test, and media3's Cast, which keeps the CastContext it was
     * first given.
     */
    @Override
    public void close() throws Exception {
        // Closed first, so a later test can mock CastContext's static methods again.
        shared.close();
        MediaRouter.resetGlobalRouter();
        // reset is not public, hence the reflection. A missing class or method throws, which makes
        // close fail.
        java.lang.reflect.Method reset = Class.forName("androidx.media3.cast.Cast").getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
    }
}
