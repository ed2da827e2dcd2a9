/*
 * Feeds the list in a home-screen widget. The system binds the service, which makes one factory
 * per widget id taken from the intent. The factory reads the stored JSON array of teasers for that
 * id from private preferences with Gson and caches it. It then returns one title row per teaser,
 * and a click on the row carries the teaser URL. The cache is refilled on creation and on each
 * data-change notice.
 */
package de.talsanor.sportschau.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;

import de.talsanor.sportschau.android.R;
import de.talsanor.sportschau.android.widget.json.Teaser;

/**
 * Gives the widget's list one row per teaser stored by WidgetUpdateService under the widget id.
 */
public class WidgetRemoteViewsService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        // If the intent has no widget id extra, INVALID_APPWIDGET_ID is used, and teasers are then
        // looked up under that id's string.
        return new TeaserViewsFactory(getApplicationContext(),
            intent.getIntExtra(WidgetUpdateService.WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
    }

    private static class TeaserViewsFactory implements RemoteViewsFactory
    {
        private final Context mContext;
        private final int mWidgetId;
        /**
         * Starts empty so getCount is 0 before the first load.
         */
        private Teaser[] mTeasers = new Teaser[0];

        TeaserViewsFactory(Context context, int widgetId)
        {
            mContext = context;
            mWidgetId = widgetId;
        }

        @Override
        public void onCreate()
        {
            loadTeasers();
        }

        // Called after WidgetUpdateService stored changed teasers (notifyAppWidgetViewDataChanged).
        @Override
        public void onDataSetChanged()
        {
            loadTeasers();
        }

        private void loadTeasers()
        {
            SharedPreferences preferences = mContext.getSharedPreferences(
                "de.talsanor.sportschau.android.widget.PREFERENCES", Context.MODE_PRIVATE);
            // A key with no stored value yields an empty string, for which Gson returns null; the
            // next line turns that into an empty array.
            Teaser[] teasers = new Gson().fromJson(
                preferences.getString(Integer.toString(mWidgetId), ""), Teaser[].class);
            mTeasers = teasers == null ? new Teaser[0] : teasers;
        }

        @Override
        public void onDestroy()
        {
        }

        @Override
        public int getCount()
        {
            return mTeasers.length;
        }

        @Override
        public RemoteViews getViewAt(int position)
        {
            // The host asks only for positions below getCount, so position lies within mTeasers.
            Teaser teaser = mTeasers[position];
            RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.teaser_widget_row);
            row.setTextViewText(R.id.teaser_title, teaser.title);
            // Filled into the list's click template, which opens MainActivity.
            Intent fillInIntent = new Intent();
            // Without a URL the fill-in intent carries no data.
            if (teaser.url != null)
            {
                fillInIntent.setData(Uri.parse(teaser.url));
            }
            row.setOnClickFillInIntent(R.id.teaser_title, fillInIntent);
            return row;
        }

        @Override
        public RemoteViews getLoadingView()
        {
            // Null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public boolean hasStableIds()
        {
            // Ids are positions, so they are not stable across reloads.
            return false;
        }
    }
}
