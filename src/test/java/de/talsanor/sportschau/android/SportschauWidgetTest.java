/*
 * Sends init and an unknown action to the SportschauWidget plugin through CordovaHost, checking
 * the first answer's status for each. Between the two calls it reads the plugin's
 * SharedPreferences to see which init options were stored.
 */
package de.talsanor.sportschau.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMainApplication.class, shadows = ShadowServiceWorkerController.class)
public class SportschauWidgetTest {

    @Test
    public void initStoresTheStringOptionsAndAnUnknownActionIsAnsweredAsUnknown() throws Exception {
        CordovaHost host = new CordovaHost();
        // teaserCount is a number, not a string; the assertions below expect only the two string
        // options to be stored.
        String init = host.exec("SportschauWidget", "init", new JSONObject()
                .put("menuUrl", "http://localhost:8080/menu.json").put("theme", "dark").put("teaserCount", 5));
        assertEquals("OK", host.answers(init).get(0).status);

        SharedPreferences prefs = host.activity.getSharedPreferences(SportschauWidget.PREFERENCES, Context.MODE_PRIVATE);
        assertEquals("http://localhost:8080/menu.json", prefs.getString("menuUrl", null));
        assertEquals("dark", prefs.getString("theme", null));
        assertFalse(prefs.contains("teaserCount"));

        // "reset" is not an action the plugin answers, so its first answer is INVALID_ACTION.
        assertEquals("INVALID_ACTION", host.answers(host.exec("SportschauWidget", "reset")).get(0).status);
    }
}
