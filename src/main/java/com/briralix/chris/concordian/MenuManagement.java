/*
 * Lists the menu items under parentId, where an empty parentId means the top level, and lets the
 * user reorder them by long-press dragging or add new ones. The menu is fetched on create and
 * again on every resume, and each successful fetch replaces menuList and rebuilds both the adapter
 * and the drag helper around it. ListListener connects row and drag events back to this screen for
 * reloads and the progress overlay. The floating button opens NewMenuActivity in create mode with
 * the next order number, and the list reloads when the user returns.
 */
package com.briralix.chris.concordian;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briralix.chris.concordian.adapter.ManageMenuListAdapter;
import com.briralix.chris.concordian.adapter.SimpleItemAdapter;
import com.briralix.chris.concordian.entities.CustomMenuParam;
import com.briralix.chris.concordian.entities.MenuObject;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import org.json.JSONArray;

public class MenuManagement extends AppCompatActivity implements View.OnClickListener, NewMenuFragment.NewMenuCallback {

    private static final String TAG = "MenuManagement";

    private RecyclerView recyclerView;
    private JSONArray menuList;
    private Toolbar toolbar;
    private ItemTouchHelper touchHelper;
    /**
     * Makes the reorder hint toast appear only on the first successful load in this screen
     * instance.
     */
    private boolean didNavigation = false;

    private FloatingActionButton floatingButton;
    private RelativeLayout progressLayout;
    /**
     * Empty means the top-level menu; otherwise the items shown and created here belong under this
     * parent.
     */
    private String parentId = "";
    private CustomMenuParam menuParam;
    private ManageMenuListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_management);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Manage Menu");
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#37A8FB")));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Concordian.darkerColor(Color.parseColor("#37A8FB")));
        }

        if (getIntent().hasExtra("parentId")) {
            parentId = getIntent().getStringExtra("parentId");
        }
        menuList = new JSONArray();
        progressLayout = findViewById(R.id.progress_layout);
        floatingButton = findViewById(R.id.add_content);
        floatingButton.setOnClickListener(this);

        initRecycleView();
        loadMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadMenu();
    }

    private void initRecycleView() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setBackgroundResource(R.color.message_shadow);
        // Gives every item a 1-pixel top gap once the adapter has items, so the message_shadow
        // background shows through as a thin divider.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getAdapter().getItemCount() > 0) {
                    outRect.top = 1;
                }
            }
        });
    }


    /**
     * Shows the progress overlay and requests the menu under parentId. The result is dropped when
     * the activity is finishing or the array is null, and in that case the overlay and the list
     * stay as they were.
     */
    public void loadMenu(Concordian.JSONArrayCallback callback) {
        progressLayout.setVisibility(View.VISIBLE);
        Concordian.getInstance().listMenu(false, parentId, new Concordian.JSONArrayCallback() {
            @Override
            public void done(JSONArray arr) {
                if (isFinishing())
                    return;
                if (arr == null)
                    return;
                callback.done(arr);
            }
        });
    }

    /**
     * Puts the loaded array into menuList, hides the overlay and builds a fresh adapter. This runs
     * on create, on every resume (for example after returning from NewMenuActivity), after any add
     * or change, and whenever ListListener asks for a reload.
     */
    public void loadMenu() {
        progressLayout.setVisibility(View.VISIBLE);
        loadMenu(new Concordian.JSONArrayCallback() {
            @Override
            public void done(JSONArray arr) {
                progressLayout.setVisibility(View.GONE);
                menuList = arr;
                setAdapter();
                if (!didNavigation) {
                    Toast.makeText(MenuManagement.this, "Long press to reorder the menu", Toast.LENGTH_LONG).show();
                    didNavigation = true;
                }
            }
        });
    }

    /**
     * The adapter and the drag helper share the same menuList. The old helper is detached first,
     * so only one ItemTouchHelper handles drags on the RecyclerView.
     */
    public void setAdapter() {
        adapter = new ManageMenuListAdapter(this, parentId, menuList, this, new ListListener());
        recyclerView.setAdapter(adapter);
        if (touchHelper != null) {
            touchHelper.attachToRecyclerView(null);
        }
        touchHelper = new ItemTouchHelper(new SimpleItemAdapter(adapter, menuList, this, new ListListener()));
        touchHelper.attachToRecyclerView(recyclerView);
    }

    /** What the list's rows and its drag-to-reorder ask of the screen. */
    private class ListListener implements ManageMenuListAdapter.ManageMenuListAdapterListener, SimpleItemAdapter.SimpleItemAdapterListener {
        @Override
        public void shouldReloadData() {
            loadMenu();
        }

        @Override
        public void showLoading() {
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void hideLoading() {
            progressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        super.onOptionsItemSelected(menuItem);
        // The toolbar's up arrow behaves like the back button.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return  true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view == floatingButton) {
            menuParam = new CustomMenuParam();
            menuParam.setMode(CustomMenuParam.Mode.CREATE);
            // New items go after the current ones, so with 3 items loaded the new order is 4.
            menuParam.setNextMenuOrder(menuList.length() + 1);

            Intent i = new Intent(this, NewMenuActivity.class);
            i.putExtra("order", menuList.length() + 1);
            i.putExtra("mode", "create");
            // parentId is passed only for a submenu, so a top-level create carries no parentId
            // extra.
            if (parentId.length() > 0) {
                i.putExtra("parentId", parentId);
            }
            startActivity(i);
        }
    }

    /**
     * Both callbacks ignore their arguments and reload the whole list.
     */
    @Override
    public void addedMenu(MenuObject menuObject) {
        loadMenu();
    }

    @Override
    public void changedMenu(MenuObject menuObject, int mode) {
        loadMenu();
    }

    public interface ListCallback {
        public abstract void done(List<MenuObject> objects);
    }
}
