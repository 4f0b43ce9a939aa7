package com.briralix.chris.concordian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Admins manage the menu from the settings: add, edit, reorder, delete; others have no such entry. */
@RunWith(RobolectricTestRunner.class)
public class MenuManagementTest extends Launcher {

    /**
     * The settings rows are read from a fresh SettingActivity and compared by value, such as
     * "Manage menu".
     */
    private static List<Object> settings() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListAdapter adapter = ((ListView) settings.findViewById(R.id.settingListView)).getAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    /** The admin opens "Manage menu" from the settings and waits for the top-level entries. */
    private static MenuManagement manage() throws Exception {
        // Mobile 0810000002 is the admin user.
        logIn("0810000002");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.settingListView);
        int position = settings().indexOf("Manage menu");
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        MenuManagement manage = Robolectric.buildActivity(MenuManagement.class, intent).setup().get();
        RecyclerView rows = manage.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        return manage;
    }

    private static RecyclerView rows(MenuManagement manage) {
        return manage.findViewById(R.id.recyclerView);
    }

    private static List<String> storedTitles() {
        JSONArray menus = server.store().optJSONArray("menus");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menus.length(); i++) {
            // Only top-level entries: those with an empty parentId.
            if (menus.optJSONObject(i).optString("parentId").isEmpty()) {
                titles.add(menus.optJSONObject(i).optString("order") + " " + menus.optJSONObject(i).optString("title"));
            }
        }
        // Sorted by the numeric order, so "10 X" comes after "9 Y" and not after "1 Z".
        java.util.Collections.sort(titles, java.util.Comparator.comparingInt(t -> Integer.parseInt(t.split(" ")[0])));
        return titles;
    }

    /** Fills and saves the form of NewMenuActivity started by the intent. */
    private static NewMenuActivity save(Intent intent, String title, Integer flag, boolean pickIcon) throws Exception {
        NewMenuActivity form = Robolectric.buildActivity(NewMenuActivity.class, intent).setup().get();
        if (pickIcon) {
            form.findViewById(R.id.selectIconButton).performClick();
            // Picking an icon swaps the form for the icon list; the title field is gone until an
            // icon has been chosen.
            waitFor(() -> form.findViewById(R.id.menuTitleEditText) == null && ((RecyclerView) form.findViewById(R.id.recyclerView)).getChildCount() > 0);
            ((RecyclerView) form.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
            waitFor(() -> form.findViewById(R.id.menuTitleEditText) != null);
        }
        ((EditText) form.findViewById(R.id.menuTitleEditText)).setText(title);
        if (flag != null) {
            ((CheckBox) ((LinearLayout) form.findViewById(R.id.menuFlagsLayout)).getChildAt(flag)).setChecked(true);
        }
        EditText color = form.findViewById(R.id.menuColorEditText);
        // A colour is typed only when the field is empty, so an edited entry keeps its stored
        // colour.
        if (color.getText().length() == 0) {
            color.setText("#00897B");
        }
        form.findViewById(R.id.saveMenuButton).performClick();
        // The form finishes once the entry has been saved.
        waitFor(form::isFinishing);
        return form;
    }

    @Test
    public void anEmptyTitleOrAnUnreadableColourIsRefused() throws Exception {
        MenuManagement manage = manage();
        manage.findViewById(R.id.add_content).performClick();
        NewMenuActivity form = Robolectric.buildActivity(NewMenuActivity.class, shadowOf(manage).getNextStartedActivity()).setup().get();
        // The count before both refused saves must be unchanged after them.
        int count = server.store().getJSONArray("menus").length();
        ((EditText) form.findViewById(R.id.menuColorEditText)).setText("#00897B");
        form.findViewById(R.id.saveMenuButton).performClick();
        assertEquals("Please enter a title", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.menuTitleEditText)).setText("Canteen");
        ((EditText) form.findViewById(R.id.menuColorEditText)).setText("#12345");
        form.findViewById(R.id.saveMenuButton).performClick();
        assertEquals("Please enter a colour such as #37A8FB", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals(count, server.store().getJSONArray("menus").length());
    }

    @Test
    public void addedEntryWithIconAndRoleShowsInTheMainMenu() throws Exception {
        MenuManagement manage = manage();
        int count = rows(manage).getAdapter().getItemCount();
        manage.findViewById(R.id.add_content).performClick();
        Intent create = shadowOf(manage).getNextStartedActivity();
        // A new entry takes the next order: with 5 entries it gets 6.
        assertEquals(count + 1, create.getIntExtra("order", 0));
        save(create, "Canteen", 1, true);

        JSONObject stored = server.store().getJSONArray("menus").getJSONObject(server.store().getJSONArray("menus").length() - 1);
        assertEquals("Canteen", stored.getString("title"));
        assertTrue(stored.getBoolean("forStaff"));
        assertTrue(stored.getString("iconUrl").startsWith("file:///android_asset/icons/"));
        assertTrue(titles(openMenu(null)).contains("Canteen"));
    }

    @Test
    public void editedTitleIsStored() throws Exception {
        MenuManagement manage = manage();
        rows(manage).getLayoutManager().findViewByPosition(0).performClick();
        save(shadowOf(manage).getNextStartedActivity(), "Inbox", null, false);
        assertTrue(storedTitles().contains("1 Inbox"));
        // Puts the first title back to "Messages", since the store is shared by the tests of this
        // class.
        server.store().getJSONArray("menus").getJSONObject(0).put("title", "Messages");
    }

    @Test
    public void longPressMovesAnEntryAndSavesTheOrders() throws Exception {
        MenuManagement manage = manage();
        List<String> before = storedTitles();
        rows(manage).getLayoutManager().findViewByPosition(0).performLongClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> storedTitles().get(0).equals("1 " + before.get(1).split(" ", 2)[1]));
        assertEquals("2 " + before.get(0).split(" ", 2)[1], storedTitles().get(1));
    }

    @Test
    public void deleteAfterConfirming() throws Exception {
        MenuManagement manage = manage();
        int count = storedTitles().size();
        String last = storedTitles().get(count - 1).split(" ", 2)[1];
        RecyclerView rows = rows(manage);
        // The last row is scrolled into view and laid out before its delete icon is tapped.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        waitFor(() -> rows.getLayoutManager().findViewByPosition(rows.getAdapter().getItemCount() - 1) != null);
        rows.getLayoutManager().findViewByPosition(rows.getAdapter().getItemCount() - 1).findViewById(R.id.del_icon).performClick();
        // Nothing is deleted until the dialog is confirmed.
        assertEquals(count, storedTitles().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> storedTitles().size() == count - 1);
        assertFalse(storedTitles().toString().contains(last));
    }

    @Test
    public void onlyAdminsCanManageTheMenu() throws Exception {
        // The seeded parent is no admin, so the settings lack the entry.
        logIn("0810000001");
        assertFalse(settings().contains("Manage menu"));
    }
}
