/*
 * Checks the main menu for each seeded role. Each test logs in through the app's screens, opens
 * the menu, and compares grid titles, the intents that taps start, the dialogs shown and records
 * in the server store. Dialog checks count every dialog shown since the test began, so showing the
 * same alert or notice a second time would raise the count.
 */
package com.briralix.chris.concordian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The main menu of each role: filter, privilege, profile strip, folders, web links, alerts, settings. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends Launcher {

    /**
     * A dialog without the standard message view counts as having no text, so it never matches.
     */
    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** How many of the dialogs shown so far tell the text. */
    private static long shown(String text) {
        // shown(text) == 1 means exactly one dialog shown so far carried that text.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> message(dialog).contains(text)).count();
    }

    @Test
    public void parentSeesFamilyAndGradeItemsAndPrivilege() throws Exception {
        logIn("0810000001");
        MenuActivity menu = openMenu(null);
        assertEquals(Arrays.asList("Messages", "Notices", "School", "Children", "Grade 5 news", "Activities"), titles(menu));
        RecyclerView strip = menu.findViewById(R.id.recyclerView);
        // The profile strip under the grid holds two entries for this parent.
        assertEquals(2, strip.getAdapter().getItemCount());
        // The badge comes after the grid items, so the test waits for it.
        waitFor(() -> firstBadge(menu).equals("5"));

        TextView privilege = menu.findViewById(R.id.showTextView);
        assertEquals(View.VISIBLE, privilege.getVisibility());
        privilege.performClick();
        Intent web = shadowOf(menu).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The privilege link opens the page with inline HTML in the htmlString extra rather than a
        // url.
        assertTrue(web.getStringExtra("htmlString").contains("ten years"));
    }

    @Test
    public void staffSeesStaffAdminAndPermittedItemsOnly() throws Exception {
        logIn("0810000002");
        MenuActivity menu = openMenu(null);
        // "Test Folder" needs showTestFolder, which Tom lacks.
        assertEquals(Arrays.asList("Messages", "School", "Attendance", "My leave", "Emergency", "Approve leave", "Leave admin", "Admin tools", "Tickets", "Check-in", "Place check-in", "Activities"), titles(menu));
    }

    @Test
    public void studentSeesOwnItemsAndAnUnknownLinkAsksForAnUpdate() throws Exception {
        logIn("0810000003");
        MenuActivity menu = openMenu(null);
        assertEquals(Arrays.asList("Messages", "School", "Coming soon"), titles(menu));
        // tap answers null because no screen starts; instead a dialog asks for an update, and it
        // is shown only once.
        assertNull(tap(menu, "Coming soon"));
        assertEquals(1, shown("Please update your application with a new version for new feature."));
    }

    @Test
    public void folderOpensItsSubMenuAndWebLinksFillTheirPlaceholders() throws Exception {
        logIn("0810000001");
        Intent folder = tap(openMenu(null), "School");
        // A folder item reopens the menu screen with the folder's id as parentId, and openMenu
        // with that intent lists the folder's own items.
        assertEquals("m-school", folder.getStringExtra("parentId"));
        MenuActivity school = openMenu(folder);
        assertEquals(Arrays.asList("School website", "Billing", "Files", "Spending", "Timetable"), titles(school));

        Intent web = tap(school, "School website");
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        String token = Concordian.getInstance().getfToken();
        assertFalse(token.isEmpty());
        // The link's placeholders are filled with the server address and the user's token to form
        // an auto-login url. A non-empty token keeps that path segment from being empty.
        assertEquals(server.url() + "/login/auto/" + token + "/home", web.getStringExtra("url"));
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        // The menu item's title has to reach the page's action bar.
        waitFor(() -> "School website".equals(String.valueOf(page.getSupportActionBar().getTitle())));
    }

    @Test
    public void alertAnsweredYesIsNotShownAgain() throws Exception {
        logIn("0810000001");
        openMenu(null);
        waitFor(() -> shown("sports day") == 1);
        AlertDialog alert = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(dialog -> message(dialog).contains("sports day")).findFirst().get();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first stored message is the alert; answering yes must set its feedback to "Y" on the
        // server.
        JSONObject stored = server.store().getJSONArray("messages").getJSONObject(0);
        waitFor(() -> stored.optString("feedback").equals("Y"));

        MenuActivity again = openMenu(null);
        MenuFragment fragment = (MenuFragment) again.getSupportFragmentManager().findFragmentById(R.id.container);
        // The pause and the wait give the reopened menu time to load and to show any alert before
        // counting. A second showing of the answered alert would make the count 2.
        Thread.sleep(500);
        waitFor(() -> fragment.menuList.size() > 0);
        assertEquals(1, shown("sports day"));
    }

    @Test
    public void newerBuildShowsTheUpdateBannerAndThePrivacyNoticeShowsOnce() throws Exception {
        // Raising the latest build number in the remote config makes the update banner appear. The
        // finally block puts back the seeded value, so later tests see no banner.
        server.store().getJSONObject("remoteconfig").put("latestBuildAndroid", "410");
        try {
            logIn("0810000003");
            MenuActivity menu = openMenu(null);
            TextView banner = menu.findViewById(R.id.updateLabel);
            waitFor(() -> banner.getVisibility() == View.VISIBLE);
            waitFor(() -> shown("Personal Data") == 1);
            banner.performClick();
            // The banner opens the store's details page for this package.
            assertTrue(shadowOf(menu).getNextStartedActivity().getDataString().contains("details?id=com.briralix.chris.concordian"));

            MenuActivity again = openMenu(null);
            waitFor(() -> ((TextView) again.findViewById(R.id.updateLabel)).getVisibility() == View.VISIBLE);
            // On the second menu the banner shows again, but the privacy notice stays at one
            // showing.
            assertEquals(1, shown("Personal Data"));
        } finally {
            server.store().getJSONObject("remoteconfig").put("latestBuildAndroid", "409");
        }
    }

    @Test
    public void settingsLogOutReturnsToLogin() throws Exception {
        logIn("0810000002");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.settingListView);
        // Log out is the last entry of the settings list.
        int logOut = list.getAdapter().getCount() - 1;
        assertEquals("Log out", list.getAdapter().getItem(logOut));
        list.performItemClick(null, logOut, logOut);
        // Logging out clears the current user and starts the login screen.
        assertNull(Concordian.getInstance().getUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
