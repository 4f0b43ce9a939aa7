package com.briralix.chris.concordian.Utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
        String name = fileName != null && fileName.length() > 0 ? fileName : Uri.parse(urls[0]).getLastPathSegment();
        File file = new File(context.getExternalFilesDir(null), name == null ? "download" : name);
        try (InputStream in = new URL(urls[0]).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }

    @Override
    protected void onPostExecute(String filePath) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
