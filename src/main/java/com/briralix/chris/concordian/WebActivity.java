package com.briralix.chris.concordian;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * Shows a web page (extra "url", or the terms page when there is none) through
 * CustomWebViewFragment, or an HTML text (extra "htmlString") under its "title". The "color" extra
 * tints the bar; started from a menu item ("menuId"), the bar shows that item's title.
 */
public class WebActivity extends AppCompatActivity implements CustomWebViewFragment.OnFragmentInteractionListener {

    /**
     * Stays null in HTML mode, so back then falls through to the default handling.
     */
    private CustomWebViewFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String color = getIntent().getStringExtra("color");
        if (color != null && color.length() > 0) {
            // Color.parseColor throws IllegalArgumentException on a string it cannot read, so the
            // extra has to be a colour such as "#3949AB".
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
        }
        String html = getIntent().getStringExtra("htmlString");
        if (html != null) {
            setTitle(getIntent().getStringExtra("title"));
            WebView webView = findViewById(R.id.html_webview);
            webView.setVisibility(View.VISIBLE);
            // The text is loaded as data with no base URL.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            // Returns before any fragment is set up: HTML mode never uses the container.
            return;
        }
        // After recreation the fragment manager has already restored the fragment, so it is only
        // looked up, not replaced again.
        if (savedInstanceState == null) {
            String title = getIntent().getStringExtra("title");
            JSONObject menu = Concordian.getInstance().getMenu(getIntent().getStringExtra("menuId"));
            // An explicit "title" extra wins over the menu item's title.
            if (title == null && menu != null) {
                title = menu.optString("title");
            }
            webFragment = CustomWebViewFragment.newInstance(getIntent().getStringExtra("url"), title);
            getFragmentManager().beginTransaction().replace(R.id.container, webFragment).commit();
        } else {
            webFragment = (CustomWebViewFragment) getFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back goes to the page first; the fragment calls onFragmentInteraction once there is no
        // history left.
        if (webFragment != null) {
            webFragment.onButtonPressed(null);
        } else {
            super.onBackPressed();
        }
    }

    /** The page has no history left to walk back through. */
    @Override
    public void onFragmentInteraction(Uri uri) {
        finish();
    }
}
