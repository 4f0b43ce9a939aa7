package com.briralix.chris.concordian;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.SchoolServer;

/**
 * The base of the tests: the stand-in server of the test class, a user logged in through the
 * app's own screens, the menu.
 */
abstract class Launcher {
    static SchoolServer server;

    /** Starts the stand-in; it must run before the app starts, so that the app's settings point at it. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new SchoolServer(Paths.get("stubs/seed.json"));
        // Set before any activity is built, so the app's settings read this address.
        System.setProperty("concordian.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Puts the seeded records under the keys back into the stand-in's store. */
    static void reseed(String... keys) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), "UTF-8").replace("SERVER/", server.url() + "/"));
        for (String key : keys) {
            server.store().put(key, seed.get(key));
        }
    }

    /** Runs the main looper until the condition holds, as answers arrive from the stand-in. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 s, before the assert fails with "timed out".
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Running the main looper delivers the answers posted to the main thread.
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Logs in with the mobile number on the login screen and passes the code the stand-in sent. */
    static void logIn(String mobile) throws Exception {
        Robolectric.buildActivity(MenuActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.mobile_edittext)).setText(mobile);
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class).setup().get();
        // The submit button turns enabled once the code screen is ready.
        waitFor(() -> otp.findViewById(R.id.submit_button).isEnabled());
        String userId = "";
        JSONArray users = server.store().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (mobile.equals(users.getJSONObject(i).optString("mobile"))) {
                userId = users.getJSONObject(i).getString("userId");
            }
        }
        ((EditText) otp.findViewById(R.id.otp_textview)).setText(server.store().getJSONObject("otp").getString(userId));
        otp.findViewById(R.id.submit_button).performClick();
    }

    /** Opens the menu (the launcher, or a folder with its intent) and waits for its grid. */
    static MenuActivity openMenu(Intent intent) throws InterruptedException {
        // A null intent opens the launcher menu; a folder's intent opens that folder.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        GridView grid = menu.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return menu;
    }

    /** The badge text of the menu's first grid cell, "" while the grid is empty. */
    static String firstBadge(MenuActivity menu) {
        GridView grid = menu.findViewById(R.id.gridView);
        // The grid has no children until it has been laid out.
        if (grid.getChildCount() == 0) {
            return "";
        }
        return ((android.widget.TextView) grid.getChildAt(0).findViewById(R.id.badge)).getText().toString();
    }

    static List<String> titles(MenuActivity menu) {
        MenuFragment fragment = (MenuFragment) menu.getSupportFragmentManager().findFragmentById(R.id.container);
        List<String> titles = new ArrayList<>();
        // Reads the fragment's data list, so the titles do not depend on which cells are drawn.
        for (JSONObject item : fragment.menuList) {
            titles.add(item.optString("title"));
        }
        return titles;
    }

    /** Pulls the list down, as a finger does: the layout's refresh listener runs. */
    static void pullToRefresh(androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe) throws Exception {
        // Reaches the private field "mListener" of SwipeRefreshLayout by reflection, so a renamed
        // field breaks this.
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Taps the row of a RecyclerView at the position, as a finger does. */
    static void tapRow(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        // The centre of the row, in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up 50 ms after down at the same point: no movement, so RecycleItemClickListener takes it
        // as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the grid item with the title and answers the activity it starts (null for none). */
    static Intent tap(MenuActivity menu, String title) {
        GridView grid = menu.findViewById(R.id.gridView);
        int position = titles(menu).indexOf(title);
        assertTrue(title + " is not in the menu", position >= 0);
        // Empties the queue of started screens, so the one returned below comes from this tap.
        while (shadowOf(menu).getNextStartedActivity() != null) {
            // drop the screens started before the tap
        }
        // The position doubles as the item id.
        grid.performItemClick(null, position, position);
        return shadowOf(menu).getNextStartedActivity();
    }
}
