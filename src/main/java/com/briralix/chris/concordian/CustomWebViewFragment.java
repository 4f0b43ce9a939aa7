package com.briralix.chris.concordian;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CustomWebViewFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link CustomWebViewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CustomWebViewFragment extends Fragment {
    public final static String GO_URL = "GoUrl";
    public final static String GO_TITLE = "GoTitle";

    private String mGoUrl;
    private String mGoTitle;

    private OnFragmentInteractionListener mListener;
    private ProgressBar pb;
    private WebView wv;


    public CustomWebViewFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param goUrl   Parameter 1.
     * @param goTitle Parameter 2.
     * @return A new instance of fragment CustomWebViewFragment.
     */
    public static CustomWebViewFragment newInstance(String goUrl, String goTitle) {
        CustomWebViewFragment fragment = new CustomWebViewFragment();
        Bundle args = new Bundle();
        args.putString(GO_URL, goUrl);
        args.putString(GO_TITLE, goTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, or arguments lacking a URL, the fragment falls back to the bundled
        // terms page and its title, so mGoUrl is never null after onCreate.
        if (getArguments() != null) {
            mGoUrl = getArguments().getString(GO_URL);
            mGoTitle = getArguments().getString(GO_TITLE);
            if(mGoUrl == null){
                mGoUrl = "file:///android_asset/terms.html";
                mGoTitle = "Terms & Privacy policy";
            }
        } else {
            mGoUrl = "file:///android_asset/terms.html";
            mGoTitle = "Terms & Privacy policy";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_custom_web_view, container, false);
        pb = v.findViewById(R.id.progress_bar);
        // This local shadows the field; the field is only assigned at the end, so onButtonPressed
        // and onDetach see null until the view has been built.
        WebView wv = (WebView) v.findViewById(R.id.web_view);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if("Terms & Privacy policy".equals(mGoTitle)) {
            wv.getSettings().setDefaultFontSize(50);
        }
        wv.getSettings().setSupportZoom(true);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);

        wv.setWebViewClient(new myWebClient());
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress callbacks can arrive before the bar is found; returning early keeps
                // them from touching a missing view.
                if (pb == null) {
                    return;
                }
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Loading...");
                pb.setVisibility(View.VISIBLE);
                pb.setProgress(newProgress);
                // Reaching 100 hides and resets the bar and swaps the "Loading..." title back to
                // the page title, so the next load starts from zero.
                if (newProgress >= 100) {
                    pb.setVisibility(View.INVISIBLE);
                    pb.setProgress(0);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mGoTitle);
                }
            }
        });
        // Scale 1 together with the wide viewport makes the page open zoomed out to fit its full
        // width.
        wv.setInitialScale(1);
        wv.getSettings().setUseWideViewPort(true);
        wv.loadUrl(mGoUrl);
        this.wv = wv;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mGoTitle);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Back presses walk the WebView history first; the listener is told only once there is nothing
     * left to go back to.
     */
    public void onButtonPressed(Uri uri) {
        if (wv.canGoBack()) {
            wv.goBack();
        } else {
            if (mListener != null) {
                mListener.onFragmentInteraction(uri);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; any other host fails here at attach
            // time with a message naming it.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // The WebView, if its view was built, is stopped and destroyed here, so the fragment
        // cannot be reused after detaching without building a new view.
        super.onDetach();
        mListener = null;
        if (wv != null) {
            wv.stopLoading();
            wv.destroy();
        }
    }

    public class myWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        /**
         * Every link is loaded again inside this same WebView instead of being handed to another
         * app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return false;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
