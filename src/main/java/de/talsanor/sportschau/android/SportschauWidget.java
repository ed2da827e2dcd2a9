/*
 * Copies string options sent from JavaScript into one private shared preferences file named by
 * PREFERENCES. Only the "init" action is handled: its first argument must be a flat JSON object,
 * and each string-valued entry is stored under its own key. Any other action returns false, which
 * Cordova treats as an unknown action.
 */
package de.talsanor.sportschau.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SportschauWidget extends CordovaPlugin {

   public static final String PREFERENCES = "de.talsanor.sportschau.android.widget.PREFERENCES";

   @Override
   public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
      if (action.equals("init")) {
         // getJSONObject throws JSONException when the first argument is missing or not an object,
         // and that exception leaves execute.
         this.saveOptions(args.getJSONObject(0), callbackContext);
         return true;
      }
      return false;
   }

   private void saveOptions(JSONObject options, CallbackContext callbackContext) {
      Context context = this.cordova.getActivity().getApplicationContext();
      Iterator<String> keysIterator = options.keys();
      while (keysIterator.hasNext()) {
         String key = keysIterator.next();
         try {
            Object value = options.get(key);
            // Numbers, booleans, nested objects and JSON nulls fail this check and are not stored.
            if (value instanceof String) {
               SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
               editor.putString(key, (String)value);
               editor.apply();
            }
         } catch (JSONException e) {
            callbackContext.error("Expected flat options hash argument.");
         }
      }
      callbackContext.success();
   }
}
