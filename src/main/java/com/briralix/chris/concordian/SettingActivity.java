/*
 * Shows a settings list whose rows are the label constants and opens the screen or action that
 * matches the tapped label. The menu-management row appears only for users whose isAdmin flag in
 * mainPrefs is true.
 */
package com.briralix.chris.concordian;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings: edit my profile, manage the menu (admins), about, terms, and log out.
 */
public class SettingActivity extends AppCompatActivity {

    /**
     * Each label is both the row text and the switch key in open, so changing one string changes
     * both.
     */
    public static final String EDIT_PROFILE = "Edit my profile";
    public static final String MANAGE_MENU = "Manage menu";
    public static final String ABOUT = "About";
    public static final String TERMS = "Terms & Privacy policy";
    public static final String LOG_OUT = "Log out";

    /**
     * Empties the memory cache of the menu icons, so that an icon changed on the server is drawn
     * anew; the menus themselves stay for the screens that look one up by its id.
     */
    public static void clearMenuCache() {
        // Glide requires clearMemory to run on the main thread; it uses the application context
        // held by Concordian.
        Glide.get(Concordian.getInstance().app).clearMemory();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle("Settings");
        // Admins and other users see different rows, so a click is resolved by label, not by
        // position: for a non-admin position 1 is About, for an admin it is Manage menu.
        final List<String> items = new ArrayList<>();
        items.add(EDIT_PROFILE);
        if (getSharedPreferences("mainPrefs", Context.MODE_PRIVATE).getBoolean("isAdmin", false)) {
            items.add(MANAGE_MENU);
        }
        items.add(ABOUT);
        items.add(TERMS);
        items.add(LOG_OUT);
        ListView listView = findViewById(R.id.settingListView);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(items.get(position));
            }
        });
    }

    private void open(String item) {
        switch (item) {
            case EDIT_PROFILE:
                startActivity(new Intent(this, EditProfileActivity.class));
                break;
            case MANAGE_MENU:
                startActivity(new Intent(this, MenuManagement.class));
                break;
            case ABOUT:
                // About is a fragment laid over the whole content view and put on the back stack,
                // so back returns to the list.
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new AboutActivityFragment())
                        .addToBackStack(null).commit();
                break;
            case TERMS:
                startActivity(new Intent(this, WebActivity.class));
                break;
            // Reached by LOG_OUT, the only label left after the cases above.
            default:
                Concordian.getInstance().logout(this);
                startActivity(new Intent(this, LoginActivity.class));
                // Finishing keeps back from returning to settings after logging out.
                finish();
        }
    }
}
