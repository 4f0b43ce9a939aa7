/*
 * Renders folder and file rows for FileListActivity and decides what a tap on each does. A row
 * whose JSON has folderName is a folder and opens a nested FileListActivity; any other row is a
 * file, opened by its URL ending. Images are downloaded and handed to a viewer through a
 * FileProvider URI, while PDFs and other URLs go straight to an app that can view them.
 */
package com.briralix.chris.concordian;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.briralix.chris.concordian.Utilities.FileDownloader;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

class FileListAdapter extends BaseAdapter {
    Context mContext;
    ArrayList mResultFull;
    ArrayList mResult;
    FileListActivity mActivity;
    /**
     * Static, so it is shared by all instances and reassigned by each constructor.
     */
    private static LayoutInflater inflater = null;
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    ProgressDialog mProgressDialog;

    public FileListAdapter(Context context, ArrayList result, FileListActivity activity) {
        mContext = context;
        mActivity = activity;
        mResult = result;
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        mResultFull = (ArrayList) mResult.clone();
        inflater = (LayoutInflater) mContext.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mResult.size();
    }

    @Override
    public Object getItem(int position) {
        return mResult.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Inflates a new row on every call; the recycled view argument is not used.
        View vi=inflater.inflate(R.layout.file_view_holder, null);
        final JSONObject jsonObject = (JSONObject)mResult.get(position);
        TextView nameTextView = (TextView)vi.findViewById(R.id.textView_name);
        TextView dateTextView = (TextView)vi.findViewById(R.id.textView_date);
        // The same folderName test drives both this label and the tap action below.
        if(jsonObject.has("folderName")) {
            nameTextView.setText(jsonObject.optString("folderName"));
        } else {
            nameTextView.setText(jsonObject.optString("fileName"));
        }
        // createdTime is read as milliseconds since the epoch; a missing value gives 0, which
        // formats as the epoch in the device's time zone.
        Date date = new Date(jsonObject.optLong("createdTime"));
        dateTextView.setText(dateFormat.format(date));

        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(jsonObject.has("folderName")) {
                    Intent intent = new Intent(mActivity, FileListActivity.class);
                    intent.putExtra("studentCode", mActivity.studentCode);
                    intent.putExtra("folderId", jsonObject.optString("id"));
                    mActivity.startActivity(intent);
                } else {
                    String url = jsonObject.optString("url");
                    // Matching is case-sensitive and looks only at the end of the URL, so
                    // "photo.JPG" or a query string after ".pdf" falls through to openWebView.
                    if(url.endsWith(".pdf")) {
                        openPdf(url);
                    } else if(url.endsWith(".jpg") || url.endsWith(".png")) {
                        openImage(url);
                    } else {
                        openWebView(url);
                    }
                }
            }
        });
        return vi;
    }

    private void openImage(String url) {
        FileDownloader fileDownloader = new FileDownloader(mProgressDialog, "",mContext) {
            @Override
            protected void onPostExecute(String filePath) {
                super.onPostExecute(filePath);
                // The authority must match a FileProvider declared for the app and the file must
                // lie in one of its configured paths, otherwise getUriForFile throws
                // IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(mContext, "com.briralix.chris.concordian.provider", new File(filePath));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "image/*");
                // Lets the receiving viewer read the content URI without holding storage
                // permission itself.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mActivity.startActivity(intent);
            }
        };
        fileDownloader.execute(url);
    }

    /**
     * Hands the remote URL straight to a viewing app; nothing is downloaded first.
     */
    private void openPdf(String url) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mContext.startActivity(browserIntent);
    }

    private void openWebView(String url) {
        // Closes the adapter's dialog if it is showing, so it is not left up behind the app being
        // launched.
        if(mProgressDialog != null) {
            if (mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mActivity.startActivity(browserIntent);
    }
}
