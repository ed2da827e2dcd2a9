/*
 * Static lookup of a resource id by type and name in the running app's package. getIdentifier
 * returns 0 when nothing matches.
 */
package de.zalratec.cast;

import android.content.Context;

/**
 * Looks up resource ids by name at run time, so the plugin does not need the app's generated R class.
 */
public class FakeR {
    public static int getId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
