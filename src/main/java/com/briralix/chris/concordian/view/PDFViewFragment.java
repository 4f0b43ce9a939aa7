/*
 * Loads a document URL into a WebView inside a full-screen dialog, and lets the user pick a file
 * on the device and open it in another app. newInstance stores the URL in the fragment arguments,
 * and onCreate reads it back. onCreateView then inflates the layout, and initView wires the
 * buttons and starts the load, so the arguments must be set before the view is created. The back
 * icon dismisses the dialog. The download icon launches a document picker, whose result reaches
 * onActivityResult and then openFile, which starts a viewer activity for the picked Uri. Load
 * errors appear as short toasts.
 */
package com.briralix.chris.concordian.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.briralix.chris.concordian.R;

import java.io.File;

public class PDFViewFragment extends FullScreenDialog implements View.OnClickListener {
    private static final String TAG = PDFViewFragment.class.getSimpleName();
    private String mUrl;
    private View mRootView;
    private ProgressBar mProgressBar;
    private WebView mPdfView;
    private TextView mCurrentPageText;
    private final int SELECT_FILE = 100;
    private File mOpeningFile;
    private AppCompatImageView mIconBack,mIconDownload;
    /**
     * The URL goes into the arguments bundle rather than a field, so Android restores it when it
     * recreates the fragment.
     */
    public static PDFViewFragment newInstance(String url){
        PDFViewFragment fragment = new PDFViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url",url);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example when built with the plain constructor, mUrl stays null.
        if (getArguments() != null){
            mUrl = getArguments().getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog attaches the returned view to the container
        // itself.
        mRootView = inflater.inflate(R.layout.fragment_pdfview, container, false);
        initView();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initView(){
        mIconBack=mRootView.findViewById(R.id.imageView_iconBack);
        mIconBack.setOnClickListener(this);
        mIconDownload=mRootView.findViewById(R.id.imageView_iconDownload);
        mIconDownload.setOnClickListener(this);
        mCurrentPageText = mRootView.findViewById(R.id.pdfCurrentPage);
        mProgressBar = mRootView.findViewById(R.id.progress);
        // The spinner starts hidden and is set to indeterminate, so it only spins when made
        // visible.
        mProgressBar.setVisibility(View.GONE);
        mProgressBar.setIndeterminate(true);

        mPdfView = mRootView.findViewById(R.id.pdfView);
        mPdfView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps page navigation inside this WebView instead of handing it
        // to a browser.
        mPdfView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(getContext(), description, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        });

        if(mUrl.contains("http")) {
            mPdfView.loadUrl("" + mUrl);
        }else{
            mPdfView.loadUrl("" + mUrl);
        }
    }

    @Override
    public void onClick(View v) {
        if (v  ==mIconBack){
            dismiss();
        }else if (v == mIconDownload){
            Intent intent = new Intent();

            // KitKat and later use the storage access framework picker, while older devices fall
            // back to the generic content chooser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            } else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            }

            // Without an opened file the picker starts at its own default place.
            if (mOpeningFile != null) {
                intent.setDataAndType(Uri.parse(mOpeningFile.getParent()), "*/*");
            } else {
                intent.setType("*/*");
            }
            // The chosen document comes back through onActivityResult under the request code
            // SELECT_FILE.
            startActivityForResult(intent, SELECT_FILE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == SELECT_FILE) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {

                // Only an OK result is forwarded, so a cancelled picker does nothing.
                openFile(data.getData());
            }
        }
    }
    private void openFile(Uri selectedUri) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(selectedUri, "*/*");
        // The read grant lets the receiving app open the content Uri, which it could not read
        // through its own permissions.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, SELECT_FILE);
    }
}
