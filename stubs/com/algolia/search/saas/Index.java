// Stands in for Algolia's search client, which talks only to its vendor's fixed hosts: each search
// goes to the replacement API server's search endpoint at NetworkUtils.NEW_API_URL.
package com.algolia.search.saas;

import android.os.Handler;
import android.os.Looper;

import com.algolia.search.saas.listeners.SearchListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import in.alnoro.alnoro.network.NetworkUtils;

public class Index {

    Index() {
    }

    /**
     * Runs the search on a background thread and calls the listener back on the main thread. The
     * query is read now, so changing it afterwards (the next page) does not touch this search.
     */
    public void searchASync(final Query query, final SearchListener listener) {
        final String address = NetworkUtils.NEW_API_URL + "/api/v1/search?" + query.toParams();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject results = new JSONObject(fetch(address));
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.searchResult(Index.this, query, results);
                        }
                    });
                } catch (IOException | JSONException e) {
                    final AlgoliaException error = new AlgoliaException(e.getMessage());
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.searchError(Index.this, query, error);
                        }
                    });
                }
            }
        }).start();
    }

    private static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("search failed with HTTP " + connection.getResponseCode());
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
