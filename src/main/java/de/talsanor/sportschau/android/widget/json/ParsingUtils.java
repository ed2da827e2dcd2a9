/*
 * Extracts the teasers feed URL from the menu and the teaser list from that feed for the widget,
 * returning null rather than throwing on any unexpected shape.
 */
package de.talsanor.sportschau.android.widget.json;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;

/**
 * Reads the widget's two feeds.
 * Menu: {"mainCategory": {"url": "<teasers feed>"}}.
 * Teasers: {"teasers": [{"title": "...", "url": "<page>"}, ...]}.
 */
public class ParsingUtils
{
    private static final String TAG = ParsingUtils.class.getSimpleName();

    /**
     * Returns the URL of the main category's teasers feed, or null if the menu has none.
     */
    public static String getMainCategoryUrl(String menuJson)
    {
        try
        {
            JsonObject menu = JsonParser.parseString(menuJson).getAsJsonObject();
            // If a key is absent, getAsJsonObject or get returns null and the next call throws
            // NullPointerException. That exception and malformed JSON are both RuntimeExceptions,
            // which are caught below.
            return menu.getAsJsonObject("mainCategory").get("url").getAsString();
        }
        catch (RuntimeException e)
        {
            Log.e(TAG, "no main category in menu", e);
            return null;
        }
    }

    /**
     * Returns the teasers of a category feed in their order, or null if the feed has none.
     */
    public static List<Teaser> parseTeaser(String teasersJson)
    {
        try
        {
            JsonObject category = JsonParser.parseString(teasersJson).getAsJsonObject();
            // An empty array gives an empty list, not null. The list has a fixed size, so callers
            // cannot add or remove items.
            return Arrays.asList(new Gson().fromJson(category.getAsJsonArray("teasers"), Teaser[].class));
        }
        catch (RuntimeException e)
        {
            Log.e(TAG, "no teasers in feed", e);
            return null;
        }
    }
}
