/*
 * Runs one blocking HTTP GET on AsyncTask's worker thread and returns the whole body as a string.
 * Only status 200 counts as success; other codes and I/O errors are logged. The connection is
 * disconnected in finally on every path.
 */
package de.talsanor.sportschau.android.widget;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs one URL in the background and hands the response body, or null when the request fails,
 * to the callback on the main thread.
 */
public class GetHttpsServerAsyncTask extends AsyncTask<Void, Void, String>
{
    private static final String TAG = GetHttpsServerAsyncTask.class.getSimpleName();

    private final String mUrl;
    private final AsyncCallback mCallback;

    public GetHttpsServerAsyncTask(String url, AsyncCallback callback)
    {
        mUrl = url;
        mCallback = callback;
    }

    @Override
    protected String doInBackground(Void... params)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(mUrl).openConnection();
            // getResponseCode sends the request; a 404, for example, is logged and returns null
            // without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                Log.e(TAG, "GET " + mUrl + ": " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read returns -1, so the whole body is held in memory.
            while ((count = in.read(buffer)) != -1)
            {
                body.write(buffer, 0, count);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        }
        catch (IOException e)
        {
            Log.e(TAG, "GET " + mUrl + " failed", e);
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        // Runs on the main thread. The result is null after any failure, so the callback must
        // accept null.
        mCallback.onPostExecute(result);
    }
}
