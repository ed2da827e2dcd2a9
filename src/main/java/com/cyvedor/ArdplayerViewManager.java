/*
 * Bridges a React Native view named ArdplayerView to the ARD player. Props store the player config
 * and media collection strings on the ArdplayerConstraintLayout. The create command then posts
 * work that starts per-frame manual layout, registers an attach listener and replaces the view's
 * content with an ArdPlayerFragment tagged with the view id. When that fragment reports its player
 * instance, configurePlayer builds the player from the stored strings, wires the SAND collector
 * and the AGF, Piano and ATI tracker factories, and attaches a PlayerEventHandler. Later commands
 * reach the player through root.getPlayer. The collector and factory fields belong to the manager,
 * so every view it manages shares them.
 */
package com.cyvedor;

import android.os.Bundle;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.google.common.collect.ImmutableMap;

import de.fendedor.fokus.fame.sand_ardplayer_adapter.SANDPlaybackAnalyticsCollector;
import de.briritra.ardplayer.lib.ArdPlayerPublicInterface;
import de.briritra.ardplayer.lib.helper.ArdPlayerFragment;
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerAGFDelegate;
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerATIDelegate;
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerPianoDelegate;
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerTrackerDelegateFactory;
import de.briritra.ardplayer.lib.model.MediaCollection;
import de.briritra.ardplayer.lib.model.PlayerConfig;

import java.util.Map;
import java.util.Objects;

import kotlin.Unit;

import kotlinx.serialization.json.JsonObject;

import org.json.JSONException;

public class ArdplayerViewManager extends ViewGroupManager<ArdplayerConstraintLayout> {


    public static final String REACT_NAME = "ArdplayerView";

    /**
     * Changed only through setPlayer, and only when the new layout is not equal to the current
     * one.
     */
    ArdplayerConstraintLayout player;

    public static final String TAG_NAME = "[ARDP_RN]";

    private static final String MEDIA_COLLECTION = "mediaCollection";
    private static final String PLAYER_CONFIG = "playerConfig";

    public static final String EXTRA_PC = "ARDPF_E_PC";
    public static final String EXTRA_MC = "ARDPF_E_MC";
    public static final String EXTRA_SHOW_FULLSCREEN = "ARDPF_SHOW_FULLSCREEN";
    public static final String EXTRA_SHOW_CAST = "ARDPF_SHOW_CAST";

    private ArdplayerAGFTracker ardplayerAGFTracker;
    private ArdplayerPianoTracker ardplayerPianoTracker;
    /**
     * The factory fields hold the latest values handed to a player in configurePlayer. The ATI
     * factory is set only through setArdPlayerATIDelegate and stays null otherwise.
     */
    private
    ARDPlayerTrackerDelegateFactory<ARDPlayerAGFDelegate> ardPlayerAGFDelegateFactory;
    private
    ARDPlayerTrackerDelegateFactory<ARDPlayerATIDelegate> ardPlayerATIDelegateFactory;
    private
    ARDPlayerTrackerDelegateFactory<ARDPlayerPianoDelegate> ardPlayerPianoDelegateFactory;

    /**
     * Created by the first configurePlayer call that has both a player config and a media
     * collection, then reused for every later player.
     */
    private
    SANDPlaybackAnalyticsCollector sandCollector;


    /**
     * Must be set before a player with plugin data is configured, because configurePlayer calls
     * getFactory on this tracker without a null check.
     */
    public void setArdPlayerAGFTracker(ArdplayerAGFTracker ardplayerAGFTracker) {
        this.ardplayerAGFTracker = ardplayerAGFTracker;
    }

    /**
     * Same precondition as the AGF tracker: configurePlayer uses it whenever plugin data is
     * present.
     */
    public void setArdPlayerPianoTracker(ArdplayerPianoTracker ardplayerPianoTracker) {
        this.ardplayerPianoTracker = ardplayerPianoTracker;
    }

    public void setArdPlayerATIDelegate(ARDPlayerATIDelegate ardPlayerATIDelegate) {
        // Every factory call returns this same delegate instance.
        ardPlayerATIDelegateFactory = () -> ardPlayerATIDelegate;
    }

    public void setPlayer(ArdplayerConstraintLayout ardplayerConstraintLayout) {
        // equals is called on the argument, so the argument must not be null.
        if(!ardplayerConstraintLayout.equals(player)) {
            this.player = ardplayerConstraintLayout;
        }
    }



    /**
     * These ids must match the values in getCommandsMap, because receiveCommand parses the string
     * id it receives back into one of them.
     */
    public final int COMMAND_CREATE = 1,
            COMMAND_PLAY = 2,
            COMMAND_PAUSE = 3,
            COMMAND_FLOAT = 4,
            COMMAND_STOPFLOATING = 5,
            COMMAND_DESTROY = 6,
            COMMAND_SET_MEDIA_COLLECTION = 7
    ;


    ReactApplicationContext reactContext;

    public ArdplayerViewManager(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return REACT_NAME;
    }

    @Override
    protected ArdplayerConstraintLayout createViewInstance(ThemedReactContext context) {
        Log.v(TAG_NAME, "ArdPlayerViewManager.createViewInstance");

        return new ArdplayerConstraintLayout(context);

    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "create", COMMAND_CREATE,
                "play", COMMAND_PLAY,
                "pause", COMMAND_PAUSE,
                "float", COMMAND_FLOAT,
                "stopFloating", COMMAND_STOPFLOATING,
                "destroy", COMMAND_DESTROY,
                "setMediaCollection", COMMAND_SET_MEDIA_COLLECTION
        );
    }



    @Override
    public void receiveCommand(ArdplayerConstraintLayout root, String commandId, ReadableArray args) {
        super.receiveCommand(root, commandId, args);
        int reactNativeViewId = root.getId();
        // A non-numeric command id makes parseInt throw NumberFormatException. A number not listed
        // here matches no case and is ignored.
        int commandIdInt = Integer.parseInt(commandId);

        Log.w(TAG_NAME, "ArdplayerViewManager.receiveCommand");

        // Read before the switch. It stays null until configurePlayer has stored the player on the
        // layout, which is why play and pause check it.
        ArdPlayerPublicInterface appi = root.getPlayer();
        switch (commandIdInt) {
            case COMMAND_CREATE:
                createFragment(root, reactNativeViewId);
                break;
            case COMMAND_PLAY:
                if(appi!=null)
                    appi.play();
                else
                    Log.d(TAG_NAME,"Couldn't play. Player with view id " + reactNativeViewId + " not found");
                break;
            case COMMAND_PAUSE:
                if(appi!=null)
                    appi.pause();
                else
                    Log.d(TAG_NAME, "Couldn't pause. Player with view id " + reactNativeViewId + " not found");
                break;

            case COMMAND_FLOAT:
                root.setFloating(true);
                break;

            case COMMAND_STOPFLOATING:
                root.setFloating(false);
                break;

            case COMMAND_DESTROY:
                root.tearDown();
                break;

            case COMMAND_SET_MEDIA_COLLECTION:
                try {
                    // The first argument is a map converted to JSON text. Conversion failures are
                    // logged, and the command then does nothing else.
                    String mediaCollection = JsonConverter.convertReadableMapToJson(args.getMap(0)).toString();
                    setMediaCollection(root, appi, mediaCollection);
                } catch (JSONException e) {
                    Log.e(TAG_NAME, "Error converting MediaCollection from ReadableMap to JSONObject", e);
                }
                break;
        }
        return;
    }

    private void setMediaCollection(ArdplayerConstraintLayout root, ArdPlayerPublicInterface appi, String mediaCollection) {
        // Without a player the new collection is dropped entirely, and the layout's stored string
        // is not updated either.
        if (appi != null) {
            appi.setMediaCollection(MediaCollection.decodeFromString(mediaCollection));
            // The SAND collector is refreshed only after configurePlayer has created it. Its player
            // config string is read from the layout the command was sent to.
            if(sandCollector != null) {
                root.setMediaCollectionString(mediaCollection);
                // The collector receives the config string already held by the layout, paired with
                // the new collection string.
                sandCollector.setPcMc(new SANDPlaybackAnalyticsCollector.Config(root.getPlayerConfigString(), mediaCollection));
            }
        }
    }


    @ReactProp(name = "playerConfig")
    public void setPlayerConfig(ArdplayerConstraintLayout root, String playerConfig) {
        // A null value is ignored, so clearing the prop keeps the previous string.
        if (playerConfig!=null){
            root.setPlayerConfigString(playerConfig);
        }
        return;
    }

    @ReactProp(name = "mediaCollection")
    public void setMediaCollection(ArdplayerConstraintLayout root, String mediaCollection) {
        // Same null rule as playerConfig: a null prop leaves the stored collection string
        // unchanged.
        if (mediaCollection!=null){
            root.setMediaCollectionString(mediaCollection);
        }
        return;
    }

    @ReactProp(name = "floatingPlayerVerticalOffset")
    public void setFloatingPlayerVerticalOffset(ArdplayerConstraintLayout root, int offset) {
        root.setFloatingPlayerVerticalOffset(offset);
    }

    /**
     * Replace your React Native view with a custom fragment
     */
    public void createFragment(ArdplayerConstraintLayout root, int reactNativeViewId) {
        Log.v(TAG_NAME, "createFragment id " + reactNativeViewId);


        // The fragment starts with empty config strings. Its real setup arrives later through
        // configurePlayer, which reads the strings the props stored on root.
        Bundle fragmentArgs = new Bundle();

        // mc and pc are passed as empty strings
        fragmentArgs.putString(EXTRA_PC, "");
        fragmentArgs.putString(EXTRA_MC, "");

        // Fullscreen and cast controls are switched on for every fragment created here.
        fragmentArgs.putBoolean(EXTRA_SHOW_FULLSCREEN, true);
        fragmentArgs.putBoolean(EXTRA_SHOW_CAST, true);

        FragmentActivity activity = (FragmentActivity) reactContext.getCurrentActivity();
        // Without a current activity the method returns before anything is posted, so no fragment
        // exists until another create command succeeds.
        if (activity == null) {
            return;
        }
        // Resolves to root itself, since root carries that id.
        ViewGroup view = root.findViewById(reactNativeViewId);
        // post defers the layout and fragment work to the view's message queue, so it runs after
        // the current command handling has returned.
        view.post(new Runnable() {
            @Override
            public void run() {
                setupLayout(view, root);

                FragmentManager manager = activity.getSupportFragmentManager();
                // A listener is added on each create and removed once it has seen its fragment. The tag,
                // the view id as a string, picks this view's fragment out from others attaching to the
                // same manager.
                manager.addFragmentOnAttachListener(new FragmentOnAttachListener() {
                    @Override
                    public void onAttachFragment(FragmentManager fm, Fragment fragment) {
                        String fragmentTag = String.valueOf(reactNativeViewId);
                        if (fragmentTag.equals(fragment.getTag())) {
                            fm.removeFragmentOnAttachListener(this);
                            if (fragment instanceof ArdPlayerFragment) {
                                ((ArdPlayerFragment) fragment).setInstanceListener((appi) -> {
                                    return configurePlayer(appi, reactNativeViewId, root);
                                });
                            }
                        }
                    }
                });

                // replace targets the container whose id is the view id and tags the fragment with
                // that id as a string, which the listener above matches. commitAllowingStateLoss
                // lets the commit go ahead even after the activity has saved its state, though the
                // change can then be lost if that state is restored.
                manager.beginTransaction()
                        .replace(reactNativeViewId, ArdPlayerFragment.class, fragmentArgs, String.valueOf(reactNativeViewId))
                        .commitAllowingStateLoss();
            }
        });

    }


    @Override
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        // Keys are native event names and the inner values are the JS props that receive them. For
        // example, playerEvent is delivered to onPlayerEvent. Events sent under any other name
        // have no registered prop here.
        return ImmutableMap.of(
                "playbackStateChange",
                MapBuilder.of("phasedRegistrationNames",
                        MapBuilder.of("bubbled", "onPlaybackStateChange")),
                "fullscreenChange",
                MapBuilder.of("phasedRegistrationNames",
                        MapBuilder.of("bubbled", "onFullscreenStateChange")),
                "playerEvent",
                MapBuilder.of("phasedRegistrationNames",
                        MapBuilder.of("bubbled", "onPlayerEvent")),
                "multiStreamSelected",
                MapBuilder.of("phasedRegistrationNames",
                        MapBuilder.of("bubbled", "onMultiStreamSelected"))
        );
    }

    private void setupLayout(ViewGroup view, ArdplayerConstraintLayout root) {
        // The callback re-posts itself while the view is attached. As a result, the native tree is
        // measured to the parent's current size on every frame; an unmounted view waits on its own
        // queue until it is attached again.
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                // Size the children to the parent's current size
                if (root.getParent() instanceof View) {
                    // Before the parent has been laid out its size is 0 by 0, so the children are
                    // measured to zero until it grows.
                    View parent = (View)root.getParent();
                    manuallyLayoutChildren(view, parent.getWidth(), parent.getHeight());
                }
                // Re-post for the next frame
                view.getViewTreeObserver().dispatchOnGlobalLayout();
                if (root.isAttachedToWindow()) {
                    Choreographer.getInstance().postFrameCallback(this);
                } else {
                    root.post(() -> Choreographer.getInstance().postFrameCallback(this));
                }
            }
        });
    }

    /**
     * Manually layout children of parent view.
     */
    private void manuallyLayoutChildren(ViewGroup view, int width, int height) {
        // Both dimensions use EXACTLY. For example, a 1080 by 608 parent makes the view measure to
        // exactly 1080 by 608 and occupy (0, 0, 1080, 608) in its own coordinates.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        );

        view.layout(0, 0, width, height);

        // Only the first child is adjusted, and only if it is a FrameLayout. Setting MATCH_PARENT
        // params requests a new layout, so that child then fills the size set above.
        View contentView = view.getChildAt(0);
        if (contentView instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) contentView;
            ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            frameLayout.setLayoutParams(params);
        }
    }

    private Unit configurePlayer(
            ArdPlayerPublicInterface appi,
            int reactNativeViewId,
            ArdplayerConstraintLayout root
    ) {
        // A null player only returns, and no event handler is attached.
        if (appi == null) {
            return Unit.INSTANCE;
        }
        // Setup runs only while the player is not yet initialised. An initialised player skips
        // straight to getting a fresh event handler below.
        if (!appi.isInitialised()) {
            PlayerConfig playerConfig = root.getPlayerConfig();
            MediaCollection mediaCollection = root.getMediaCollection();

            // A missing config or collection is only logged. setConfig below still receives the
            // null value.
            if (playerConfig == null) {
                Log.d(TAG_NAME,"No Player Config for view id " + reactNativeViewId + " found. Param 'playerConfig' missing?");
            }
            if (mediaCollection == null) {
                Log.d(TAG_NAME,"No Media Collection for view id " + reactNativeViewId + " found. Param 'mediaCollection' missing?");
            }
            if (mediaCollection != null && playerConfig != null) {
                if(sandCollector == null) {
                    sandCollector = new SANDPlaybackAnalyticsCollector(reactContext);
                }
                // The collector gets the raw strings stored on root, not the parsed objects.
                sandCollector.setPcMc(new SANDPlaybackAnalyticsCollector.Config(root.getPlayerConfigString(), root.getMediaCollectionString()));

                appi.getPlaybackAnalyticsManager().addAnalyticsCollector(sandCollector);
            }
            if (mediaCollection != null && mediaCollection.getPluginData() != null) {
                JsonObject trackingAgf = Objects.requireNonNull(mediaCollection.getPluginData()).get("trackingAgf@all");
                // The factory fields are overwritten for each configured player, so they always
                // hold the last player's values.
                ardPlayerAGFDelegateFactory = ardplayerAGFTracker.getFactory(trackingAgf);
                appi.setTrackerFactoryAGF(ardPlayerAGFDelegateFactory);

                // For Piano, a missing key or an incomplete tag config gives a null factory, and
                // that null is still passed to setTrackerFactoryPiano.
                JsonObject trackingPiano = Objects.requireNonNull(mediaCollection.getPluginData()).get("trackingPiano@all");
                ardPlayerPianoDelegateFactory = ardplayerPianoTracker.getFactory(trackingPiano);
                appi.setTrackerFactoryPiano(ardPlayerPianoDelegateFactory);
            }
            // Set even when there is no plugin data. The value is null unless
            // setArdPlayerATIDelegate was called first.
            appi.setTrackerFactoryATI(ardPlayerATIDelegateFactory);

            appi.setConfig(playerConfig, mediaCollection);
            // Storing the player on root is what lets the play, pause and setMediaCollection
            // commands find it.
            root.setPlayer(appi);
        }
        // A new handler is created and attached on every call, replacing the one held by root and
        // by the player.
        PlayerEventHandler eventHandler = new PlayerEventHandler(this, reactNativeViewId, root);
        root.setEventHandler(eventHandler);
        appi.setPlayerEventHandler(eventHandler);

        return Unit.INSTANCE;
    }


}
