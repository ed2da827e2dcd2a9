package com.torvetia.cordova;

import android.util.Log;

import com.torvetia.app.sdk.AppSdk;
import com.torvetia.app.sdk.IAppNotifier;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * This class implements a simple interface to the Nielsen AppSdk. It creates
 * AppSdk instances on init and maintains a list of those instances for
 * subsequent calls from JS.
 */

public class NielsenPlugin extends CordovaPlugin{
	public final static String NIELSEN_TAG = "NielsenPlugin";

	private AppSdk mAppSdk = null;

	private Map<Integer, AppSdk> mAppSdks = Collections.synchronizedMap(new HashMap<Integer, AppSdk>());

	/**
	 * Sets the context of the Command. This can then be used to do things like
	 * get file paths associated with the Activity.
	 *
	 * @param cordova
	 *            The context of the main Activity.
	 * @param webView
	 *            The CordovaWebView Cordova is running in.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		Log.d(NIELSEN_TAG, "Nielsen plugin initialized");
	}

	/**
	 * Executes the request.
	 *
	 * @param action
	 *            The action to execute.
	 * @param args
	 *            JSONArray of arguments for the plugin.
	 * @param callbackContext
	 *            The callback context used when calling back into JavaScript.
	 * @return Always true.
	 */
	@Override
	public boolean execute(final String action, JSONArray args,
			CallbackContext callbackContext) {

		Log.d(NIELSEN_TAG, args.toString());

		switch (action) {
		case "init":
			Log.d(NIELSEN_TAG, "initializing new instance");
			createInstance(args, callbackContext);
			break;
		case "play":
			Log.d(NIELSEN_TAG, "calling play");
			// Argument 0 selects the instance by id; argument 1 carries the payload.
			mAppSdks.get(args.optInt(0)).play(args.optJSONObject(1));
			break;
		case "loadMetaData":
			Log.d(NIELSEN_TAG, "loading metadata");
			mAppSdks.get(args.optInt(0)).loadMetadata(args.optJSONObject(1));
			break;
		case "setPlayheadPosition":
			Log.d(NIELSEN_TAG, "playhead received");
			mAppSdks.get(args.optInt(0)).setPlayheadPosition(args.optLong(1));
			break;
		case "stop":
			Log.d(NIELSEN_TAG, "stop called");
			mAppSdks.get(args.optInt(0)).stop();
			break;
		case "end":
			Log.d(NIELSEN_TAG, "end called");
			mAppSdks.get(args.optInt(0)).end();
			break;
		case "close":
			// The id is read now because the close runs about five seconds later on a pool thread.
			final int sdkId = args.optInt(0);
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					// In case some events are still flying around, we wait
					// five seconds
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						Log.e(NIELSEN_TAG, e.getMessage());
					}
					// The slot is null after a failed init or an earlier close.
					AppSdk appSdk = mAppSdks.get(sdkId);
					if (appSdk != null) {
						appSdk.close();
					}
					// The entry is set to null rather than removed, so the map never shrinks and
					// later ids are never reused.
					mAppSdks.put(sdkId, null);
				}
			});
			Log.d(NIELSEN_TAG, "cleaning up instance");
			break;
		default:
			break;
		}

		// Unknown actions also return true, so Cordova never reports them as invalid.
		return true;
	}

	public void createInstance(final JSONArray args,
			final CallbackContext callbackContext) {

		final int sdkId;

		// The id is the map's size, reserved with a null placeholder under the lock, so the first
		// instance gets 0, the next 1, and so on.
		synchronized (mAppSdks) {
			sdkId = mAppSdks.size();
			mAppSdks.put(sdkId, null);
		}

		// We defer initialization in a different thread.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The instance lands here on a pool thread, so the slot holds null until this
					// put completes.
					mAppSdks.put(
							sdkId,
							new AppSdk(cordova.getActivity()
									.getApplicationContext(), args
									.optJSONObject(0), new IAppNotifier() {
								// JavaScript receives the id only after the SDK reports code 2001,
								// not when init returns.
								@Override
								public void onAppSdkEvent(long timeStamp,
										int infoCode, String infoMsg) {
									// 2001: the SDK instance is available
									if (infoCode == 2001)
										callbackContext
												.sendPluginResult(new PluginResult(
														PluginResult.Status.OK,
														sdkId));
								}
							}));
				} catch (Exception e) {
					e.printStackTrace();
					// The error result carries no id, and the reserved slot stays null.
					callbackContext.sendPluginResult(new PluginResult(
							PluginResult.Status.ERROR));
				}
			}
		});

	}
}
