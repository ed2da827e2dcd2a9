/*
 * Bridges React Native calls to the Piano Analytics SDK. initAtInternet builds and stores the SDK
 * configuration, track sends page-display events, and the remaining methods drive per-video Media
 * objects. Media objects are kept in a map keyed by each payload's "id" string: initMedia creates
 * and registers one, and each playback method looks it up by the same id and does nothing if none
 * is registered. initAtInternet should be called first, because track and initMedia both use the
 * instance it stores.
 */
package com.quadera;

import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import io.piano.analytics.Configuration;
import io.piano.analytics.Event;
import io.piano.analytics.PianoAnalytics;
import io.piano.analytics.avinsights.Media;

import java.util.HashMap;
import java.util.Objects;

public class AtInternetModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  private static final String TAG = "AtInternetModule";

  private final ReactApplicationContext reactContext;
  private PianoAnalytics pianoAnalytics;
  /**
   * Registry of Media trackers keyed by the payload's "id". Only initMedia adds entries, and
   * nothing here removes them.
   */
  private final HashMap<String, Media> mediaList;

  public AtInternetModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    mediaList = new HashMap<>();

    // Registers this module for host resume, pause and destroy callbacks, which here only log.
    reactContext.addLifecycleEventListener(this);

  }

  @Override
  public void onHostResume() {
    Log.d(TAG, "AtInternet onHostResume");
  }

  @Override
  public void onHostPause() {
    Log.d(TAG, "AtInternet onHostPause");
  }

  @Override
  public void onHostDestroy() {
    Log.d(TAG, "AtInternet onHostDestroy was called");
  }

  @ReactMethod
  public void initAtInternet(ReadableMap config) {

    Log.d(TAG, "initAtInternet");

    PianoAnalytics instance = PianoAnalytics.getInstance(reactContext);
    // Reads four keys: "collectDomain", "pixelPath", "site" and "storage". A missing "site" or
    // "storage" throws NullPointerException, and a non-numeric site throws NumberFormatException.
    // Storage is upper-cased before the enum lookup, so a lowercase name matches, while an unknown
    // name throws IllegalArgumentException.
    Configuration configuration = new Configuration.Builder()
            .withCollectDomain(config.getString("collectDomain"))
            .withPath(config.getString("pixelPath"))
            .withSite(Integer.parseInt(Objects.requireNonNull(config.getString("site"))))
            .withOfflineStorageMode(Configuration.OfflineStorageMode.valueOf(Objects.requireNonNull(config.getString("storage")).toUpperCase())).build();
    instance.setConfiguration(configuration);
    this.pianoAnalytics = instance;

  }

  @ReactMethod
  public void track(String appId, ReadableMap events) {
    Log.d(TAG, appId);
    HashMap<String, Object> values = events.toHashMap();
    // Every tracked call is sent under the fixed name "page.display", with the JS map converted to
    // a HashMap as its properties; appId is only logged.
    Event event = new Event("page.display", values);
    if(pianoAnalytics!=null){
      pianoAnalytics.sendEvent(event);
      Log.d(TAG, event.toString());
    }else{
      Log.d(TAG, "PianoAnalytics not initialized.");
    }

  }

  @ReactMethod
  public void initMedia(ReadableMap event){

    // A Media is created on every call, but only the first call for a given id stores it and sends
    // its display event. Repeats for a known id are ignored.
    Media media = new Media(pianoAnalytics);
    Media existing = mediaList.get(event.getString("id"));
    if(existing==null){
      mediaList.put(event.getString("id"),media);
      media.display(event.toHashMap());
    }
  }

  @ReactMethod
  public void playbackStart(int index, ReadableMap event){

    // An unknown id is ignored silently, so a playback call made before initMedia for that id has
    // no effect. The same lookup guards each method below.
    Media media = mediaList.get(event.getString("id"));
    if(media!=null){

     media.playbackStart(index,event.toHashMap());
    }
  }

  @ReactMethod
  public void playbackStopped(int index, ReadableMap event){

    Media media = mediaList.get(event.getString("id"));
    if(media!=null){

      media.playbackStopped(index,event.toHashMap());
    }
  }

  @ReactMethod
  public void playbackResumed(int index, ReadableMap event){

    Media media = mediaList.get(event.getString("id"));
    if(media!=null){

      media.playbackResumed(index,event.toHashMap());
    }
  }

  @ReactMethod
  public void playbackPaused(int index, ReadableMap event){

    Media media = mediaList.get(event.getString("id"));
    if(media!=null){

      media.playbackPaused(index,event.toHashMap());
    }
  }

  @ReactMethod
  public void seek(int startIndex, int endIndex, ReadableMap event){

    Media media = mediaList.get(event.getString("id"));
    if(media!=null){

      media.seek(startIndex,endIndex,event.toHashMap());
    }
  }

  @ReactMethod
  public void bufferStart(int index, ReadableMap event){

    Media media = mediaList.get(event.getString("id"));
    if(media!=null){

      media.bufferStart(index,event.toHashMap());
    }
  }

  @ReactMethod
  public void heartbeat(int index, ReadableMap event){

    Media media = mediaList.get(event.getString("id"));
    if(media!=null){

      media.heartbeat(index,event.toHashMap());
    }
  }


  @ReactMethod
  public void play(int index, ReadableMap event){

    Media media = mediaList.get(event.getString("id"));
    if(media!=null){

      media.play(index,event.toHashMap());
    }
  }



  @Override
  public String getName() {
    // The returned TAG is the name under which React Native exposes this module to JavaScript.
    return TAG;
  }
};
