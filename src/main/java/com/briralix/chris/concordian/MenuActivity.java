package com.briralix.chris.concordian;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: hosts the menu. Opened again with the parentId, title and color extras it shows
 * the sub-menu of a folder; with the messageGroupId and type extras of a tapped push it opens that
 * message group.
 */
public class MenuActivity extends AppCompatActivity {

    private MenuFragment menuFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        if (getIntent().hasExtra("title")) {
            setTitle(getIntent().getStringExtra("title"));
        }
        String color = getIntent().getStringExtra("color");
        // A missing or empty color keeps the theme's action bar. Color.parseColor throws on text
        // it cannot read.
        if (color != null && color.length() > 0) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
        }
        // Only on a fresh start. After recreation the fragment manager restores the fragment, so
        // it is looked up; building it again would add a second menu.
        if (savedInstanceState == null) {
            menuFragment = MenuFragment.newInstance(null, null);
            // Both extras must be present. A push with only one of them opens the plain menu.
            if (getIntent().hasExtra("messageGroupId") && getIntent().hasExtra("type")) {
                menuFragment.showNotification(getIntent().getStringExtra("messageGroupId"), getIntent().getStringExtra("type"));
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container, menuFragment).commit();
        } else {
            menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed on to the menu fragment, whatever its request code.
        menuFragment.forwardOnActivityResult(requestCode, resultCode, data);
    }
}
