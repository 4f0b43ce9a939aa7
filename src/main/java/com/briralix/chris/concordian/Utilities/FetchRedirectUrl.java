/*
 * Finds a link's final address on a background thread by sending HEAD requests and following
 * Location headers itself, for at most ten hops. The result reaches onPostExecute, which here only
 * closes the dialog.
 */
package com.briralix.chris.concordian.Utilities;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Follows the redirects of a link and hands the final address to onPostExecute, or null when it
 * cannot be reached. The progress dialog is shown while it runs when showProgress is set.
 */
public class FetchRedirectUrl extends AsyncTask<String, Void, String> {
    private final ProgressDialog progressDialog;
    private final boolean showProgress;

    public FetchRedirectUrl(ProgressDialog progressDialog, boolean showProgress) {
        this.progressDialog = progressDialog;
        this.showProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress && progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        String address = urls[0];
        try {
            for (int hop = 0; hop < 10; hop++) {
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                // Redirects are followed by hand so each hop's Location is seen, including scheme
                // changes that HttpURLConnection does not follow on its own.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("HEAD");
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                // Any answer outside 3xx, or a 3xx without Location, ends the walk at the current
                // address.
                if (code < 300 || code >= 400 || location == null) {
                    return address;
                }
                // A relative Location such as "/b" is resolved against the current address and
                // keeps its scheme and host.
                address = new URL(new URL(address), location).toString();
            }
        } catch (IOException e) {
            return null;
        }
        // After ten redirects the last address is returned without being checked.
        return address;
    }

    @Override
    protected void onPostExecute(String realUrl) {
        if (showProgress && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
