/*
 * Instance form of name-based resource lookup. The Context is fixed once in the constructor, and
 * each getId call resolves in that context's package.
 */
package de.zalratec.fling;

import android.content.Context;

/**
 * Looks up resource ids by name at run time, so the plugin does not need the app's generated R class.
 */
public class FakeR {
    private final Context context;

    public FakeR(Context context) {
        this.context = context;
    }

    public int getId(String type, String name) {
        // Returns 0 when no resource of that type and name exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
