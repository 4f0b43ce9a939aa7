package com.briralix.chris.concordian.Utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.briralix.chris.concordian.Concordian;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Downloads a file into the app's files folder, which the FileProvider shares, and hands its path
 * to onPostExecute (null when the download failed). fileName names the file; when empty the last
 * part of the address does.
 */
public class FileDownloader extends AsyncTask<String, Void, String> {
    private final ProgressDialog progressDialog;
    private final String fileName;
    private final Context context;

    public FileDownloader(ProgressDialog progressDialog, String fileName, Context context) {
        this.progressDialog = progressDialog;
        this.fileName = fileName;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        // fileName wins, then the last path segment: ".../files/report.pdf" gives "report.pdf".
        // "download" is used when neither exists.
        String name = fileName != null && fileName.length() > 0 ? fileName : Uri.parse(urls[0]).getLastPathSegment();
        // The app's own external folder needs no storage permission.
        File file = new File(context.getExternalFilesDir(null), name == null ? "download" : name);
        try {
            // A false return from copy, or any I/O error below, yields null.
            return Concordian.copy(new URL(urls[0]).openStream(), file) ? file.getAbsolutePath() : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String filePath) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
