/*
 * Hosts NewMenuFragment in create or edit mode and closes as soon as the fragment reports a
 * successful save.
 */
package com.briralix.chris.concordian;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.briralix.chris.concordian.entities.MenuObject;

/**
 * Adds a menu entry (extra mode "create", with its order and parentId) or edits
 * Concordian.editingMenu (mode "edit").
 */
public class NewMenuActivity extends AppCompatActivity implements NewMenuFragment.NewMenuCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        // After recreation the fragment manager restores the form itself; replacing it here would
        // put a fresh form in its place.
        if (savedInstanceState != null) {
            return;
        }
        NewMenuFragment form;
        // Any mode other than exactly "edit", including a missing extra, builds a new entry.
        if ("edit".equals(getIntent().getStringExtra("mode"))) {
            form = NewMenuFragment.newInstance(Concordian.getInstance().editingMenu, NewMenuFragment.MODE_EDIT);
        } else {
            MenuObject menu = new MenuObject();
            // Without an order extra the new entry gets order 1; without parentId its parent is
            // the empty string.
            menu.setOrder(getIntent().getIntExtra("order", 1));
            menu.setParentId(getIntent().hasExtra("parentId") ? getIntent().getStringExtra("parentId") : "");
            form = NewMenuFragment.newInstance(menu, NewMenuFragment.MODE_CREATE);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, form).commit();
    }

    @Override
    public void addedMenu(MenuObject menuObject) {
        finish();
    }

    @Override
    public void changedMenu(MenuObject menuObject, int mode) {
        finish();
    }
}
