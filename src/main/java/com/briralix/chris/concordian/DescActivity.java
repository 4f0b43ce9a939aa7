/*
 * Shows a title and an HTML description taken from the "title" and "desc" intent extras. The
 * description is rendered from HTML, plain-text links are detected, and link taps are made to
 * work. The back image closes the screen.
 */
package com.briralix.chris.concordian;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briralix.chris.concordian.entities.ActivityModel;

public class DescActivity extends AppCompatActivity {

    ActivityModel activityModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desc);

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView titleTextView = findViewById(R.id.titleTextView);
        titleTextView.setText(getIntent().getStringExtra("title"));

        TextView descTextView = findViewById(R.id.descTextView);
        String str = getIntent().getStringExtra("desc");

        // Html.FROM_HTML_MODE_COMPACT and the two-argument fromHtml exist only from API 24 (N), so
        // older releases use the one-argument form.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            descTextView.setText(Html.fromHtml(str, Html.FROM_HTML_MODE_COMPACT ));
        } else {
            descTextView.setText(Html.fromHtml(str));
        }

        Linkify.addLinks(descTextView, Linkify.ALL);

        // Link spans respond to taps only with this movement method set.
        descTextView.setMovementMethod(LinkMovementMethod.getInstance());

    }
}
