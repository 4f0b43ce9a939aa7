/*
 * Drives the message screens through Robolectric and checks each step against the server store.
 * Each test opens MessageActivity from a menu tap or a push Intent, acts on whichever fragment
 * sits in the content container, and waits for the store to change. open logs in and starts the
 * activity, list finds the recycler of the shown fragment, openGroup taps a group and waits for
 * MessageListFragment, and stored fetches the record that assertions read. Tests that edit the
 * store rely on the @After reseed to put the named collections back.
 */
package com.briralix.chris.concordian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** Messages, new API and legacy API: groups, lists, paging, read, delete, answers, push entry, detail. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest extends Launcher {

    /** Each test starts from the seeded messages. */
    @After
    public void reseed() throws Exception {
        // The four collections named are the ones the tests below change: read flags, deletions,
        // bookings, notice feedback and added users.
        reseed("messages", "bookings", "legacyMessages", "users");
    }

    /** Logs the parent in, taps the menu item and opens the message screen it starts. */
    private static MessageActivity open(String menuTitle) throws Exception {
        // Every test in this class acts as the same parent account. The menu tap yields the Intent
        // that would start the screen, and the activity is built from it so the menu's extras
        // reach it.
        logIn("0810000001");
        Intent intent = tap(openMenu(null), menuTitle);
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        // The groups adapter is set only once loading finishes, so returning earlier would leave
        // nothing to count or tap.
        waitFor(() -> list(activity).getAdapter() != null);
        return activity;
    }

    private static Fragment shown(MessageActivity activity) {
        // The group list and the message list are both fragments placed in the content container.
        // This returns whichever is on screen, and the result changes after a group is tapped.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static RecyclerView list(MessageActivity activity) {
        // Both fragments hold their RecyclerView under the same id, so one lookup serves the
        // groups screen and the messages screen alike.
        return shown(activity).getView().findViewById(R.id._recycleView);
    }

    /** Opens the group at the position and waits for its messages. */
    private static RecyclerView openGroup(MessageActivity activity, int position) throws Exception {
        RecyclerView groups = list(activity);
        tapRow(groups, position);
        // The old groups list is still found until the fragment swap is done, so the wait needs
        // the new fragment type as well as its adapter.
        waitFor(() -> shown(activity) instanceof MessageListFragment && list(activity).getAdapter() != null);
        return list(activity);
    }

    private static String text(RecyclerView list, int position, int id) {
        // findViewByPosition returns only rows that are laid out, so the position must be on
        // screen. The text is trimmed before comparison.
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString().trim();
    }

    private static JSONObject stored(String array, String key, String value) {
        JSONArray records = server.store().optJSONArray(array);
        // Linear scan that returns the first record whose field equals value. A missing record
        // fails the test with the value as its message.
        for (int i = 0; i < records.length(); i++) {
            if (value.equals(records.optJSONObject(i).optString(key))) {
                return records.optJSONObject(i);
            }
        }
        throw new AssertionError(value);
    }

    @Test
    public void groupsThenMessagesNewestFirstAndTheGroupIsRead() throws Exception {
        MessageActivity activity = open("Messages");
        RecyclerView groups = list(activity);
        // Three groups in seed order. The first is the one holding m-1 and m-2, which the later
        // tests open as group 0.
        assertEquals(3, groups.getAdapter().getItemCount());
        assertEquals("School news", text(groups, 0, R.id.txt_title));

        RecyclerView messages = openGroup(activity, 0);
        assertEquals(2, messages.getAdapter().getItemCount());
        assertEquals("The library is closed on Friday.", text(messages, 0, R.id.txt_detail));
        // Opening the group marks its messages read on the server after the screen shows them, so
        // the flag is polled rather than checked once.
        waitFor(() -> stored("messages", "id", "m-1").optBoolean("isRead"));
        MenuActivity menu = openMenu(null);
        // The root menu is opened again after the read so its first badge shows the unread count
        // as it stands now.
        waitFor(() -> firstBadge(menu).equals("3"));
    }

    @Test
    public void aCheckedGroupIsMarkedReadInEditMode() throws Exception {
        MessageActivity activity = open("Messages");
        RecyclerView groups = list(activity);
        Toolbar toolbar = shown(activity).getView().findViewById(R.id.toolbar);
        // The edit action rebinds rows with radio buttons. The wait below holds until row 1's
        // button has a click listener, which shows the rebinding is done.
        toolbar.getMenu().performIdentifierAction(R.id.edit, 0);
        waitFor(() -> groups.getLayoutManager().findViewByPosition(1).findViewById(R.id.radioButton).hasOnClickListeners());
        groups.getLayoutManager().findViewByPosition(1).findViewById(R.id.radioButton).performClick();
        shown(activity).getView().findViewById(R.id.mark_as_read).performClick();
        // Marking group 1 read must flag every message it holds, here m-3 and m-4, while m-1 in
        // the unchecked group 0 stays unread.
        waitFor(() -> stored("messages", "id", "m-3").optBoolean("isRead") && stored("messages", "id", "m-4").optBoolean("isRead"));
        assertFalse(stored("messages", "id", "m-1").optBoolean("isRead"));
    }

    @Test
    public void pullingFromTheTopLoadsTheOlderPageWithTheCursor() throws Exception {
        JSONArray messages = server.store().getJSONArray("messages");
        for (int i = 0; i < 16; i++) {
            // Each copy of m-1 gets a new id and a createdTime one step after the previous copy,
            // so group 0 grows from 2 to 18 messages in a known order.
            messages.put(new JSONObject(stored("messages", "id", "m-1").toString()).put("id", "old-" + i).put("createdTime", 1700000000000L + i));
        }
        MessageActivity activity = open("Messages");
        RecyclerView list = openGroup(activity, 0);
        // Only the first page loads on opening: 15 of the 18 messages.
        assertEquals(15, list.getAdapter().getItemCount());
        ((MessageListFragment) shown(activity)).onRefresh(com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection.TOP);
        // Calling onRefresh with TOP acts as a pull at the top, which loads the page older than
        // the oldest row shown. The 3 remaining messages bring the count to 15 + 3 = 18.
        waitFor(() -> list.getAdapter().getItemCount() == 18);
    }

    @Test
    public void deletingTwoCheckedMessagesRemovesThem() throws Exception {
        MessageActivity activity = open("Messages");
        RecyclerView list = openGroup(activity, 0);
        Toolbar toolbar = shown(activity).getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.edit, 0);
        waitFor(() -> list.getLayoutManager().findViewByPosition(1).findViewById(R.id.radioButton).hasOnClickListeners());
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.radioButton).performClick();
        list.getLayoutManager().findViewByPosition(1).findViewById(R.id.radioButton).performClick();
        shown(activity).getView().findViewById(R.id.delete).performClick();
        // Deleting both checked rows empties group 0. The server keeps both records with a deleted
        // flag instead of removing them.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(stored("messages", "id", "m-1").optBoolean("deleted"));
        assertTrue(stored("messages", "id", "m-2").optBoolean("deleted"));
    }

    @Test
    public void yesWithTwoSeatsIsStoredAndShownWhileAnExpiredMessageIsClosed() throws Exception {
        MessageActivity activity = open("Messages");
        RecyclerView list = openGroup(activity, 1);
        // In group 1 the row at position 1 must show its yes button disabled, so no answer can be
        // given on it.
        assertFalse(list.getLayoutManager().findViewByPosition(1).findViewById(R.id.yes_btn).isEnabled());

        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.yes_btn).performClick();
        // Tapping yes opens a dialog with a number picker whose upper bound is 4. Choosing 2 and
        // confirming with button1 must write 2 seats to booking b-1.
        Dialog seats = ShadowDialog.getLatestDialog();
        NumberPicker picker = seats.findViewById(R.id.numberPicker1);
        assertEquals(4, picker.getMaxValue());
        picker.setValue(2);
        seats.findViewById(R.id.button1).performClick();
        waitFor(() -> server.store().optJSONObject("bookings").optJSONObject("b-1").optInt("seats") == 2);
        assertEquals("Y", stored("messages", "id", "m-3").getString("feedback"));
        // The answer is stored on m-3 as Y, and the yes button then carries the seat count, YES
        // (2).
        waitFor(() -> "YES (2)".equals(((Button) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.yes_btn)).getText().toString()));
    }

    @Test
    public void tappedPushOpensTheGroupAndReadsItUnderTheTypeLettersId() throws Exception {
        // Anna is parent and staff; her staff message waits in a group that her parent id also has.
        server.store().getJSONArray("users").getJSONObject(0).put("staffId", "e200");
        server.store().getJSONArray("messages").put(new JSONObject(stored("messages", "id", "m-1").toString()).put("id", "m-9").put("userId", "e200"));
        logIn("0810000001");
        // An Intent with the extras a tapped push delivers: the group id and the type letter that
        // picks which of the user's ids the read is filed under.
        Intent tapped = new Intent().putExtra("messageGroupId", "g-news").putExtra("type", "e");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, tapped).setup().get();
        Intent push = org.robolectric.Shadows.shadowOf(menu).getNextStartedActivity();
        // MenuActivity can start more than one activity, so the queue is drained until the
        // MessageActivity start turns up. push is left null if none came.
        while (push != null && !MessageActivity.class.getName().equals(push.getComponent().getClassName())) {
            push = org.robolectric.Shadows.shadowOf(menu).getNextStartedActivity();
        }
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, push).setup().get();
        waitFor(() -> shown(activity) instanceof MessageListFragment && list(activity).getAdapter() != null);
        // Only m-9 is listed, although the same group also holds m-1 under the parent id.
        assertEquals(1, list(activity).getAdapter().getItemCount());
        waitFor(() -> stored("messages", "id", "m-9").optBoolean("isRead"));
        // Reading under the staff id must leave the parent's message m-1 unread.
        assertFalse(stored("messages", "id", "m-1").optBoolean("isRead"));
    }

    @Test
    public void legacyListsAndMarksTheOpenedNoticesRead() throws Exception {
        // Gives notice 101 a known added time so its row can be checked for its 12-hour clock
        // text.
        stored("legacyMessages", "appID", "101").put("addedDate", "2026-12-01 12:30:00");
        MessageActivity activity = open("Notices");
        RecyclerView groups = list(activity);
        // The legacy API yields two groups, with Notices first.
        assertEquals(2, groups.getAdapter().getItemCount());
        assertEquals("Notices", text(groups, 0, R.id.txt_title));

        RecyclerView messages = openGroup(activity, 0);
        assertEquals(2, messages.getAdapter().getItemCount());
        assertTrue(text(messages, 1, R.id.date).endsWith("12:30 PM"));
        // Opening the Notices group stamps readDate on notice 101, while notice 103, which is not
        // opened here, keeps a null readDate.
        waitFor(() -> !stored("legacyMessages", "appID", "101").isNull("readDate"));
        assertTrue(stored("legacyMessages", "appID", "103").isNull("readDate"));

        // Yes on row 0 answers notice 102, which is stored as feedback Y.
        messages.getLayoutManager().findViewByPosition(0).findViewById(R.id.yes_btn).performClick();
        waitFor(() -> "Y".equals(stored("legacyMessages", "appID", "102").optString("feedback")));
    }

    @Test
    public void detailScreenMarksReadAnswersAndDeletes() throws Exception {
        server.store().getJSONArray("users").getJSONObject(0).remove("url"); // no profile picture
        logIn("0810000001");
        // The detail screen reads its message from the shared Concordian instance. A parsed copy
        // is placed there, so the assertions below see only what the screen sent to the store.
        Concordian.getInstance().currentMessage = new JSONObject(stored("legacyMessages", "appID", "102").toString());
        org.robolectric.android.controller.ActivityController<MessageDetailActivity> screen = Robolectric.buildActivity(MessageDetailActivity.class).setup();
        MessageDetailActivity detail = screen.get();
        waitFor(() -> !stored("legacyMessages", "appID", "102").isNull("readDate"));
        detail.findViewById(R.id.msg_detail_yes_button).performClick();
        waitFor(() -> "Y".equals(stored("legacyMessages", "appID", "102").optString("feedback")));
        // The number of shown dialogs is taken before the delete item is clicked, so the wait can
        // tell the confirmation apart from any earlier dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        org.robolectric.Shadows.shadowOf(detail).clickMenuItem(R.id.delete);
        waitFor(() -> ShadowDialog.getShownDialogs().size() > dialogs);
        Dialog asked = ShadowDialog.getLatestDialog();
        // Recreating the activity while the question is open must bring up a new dialog that is
        // showing. The old instance, asked, no longer counts.
        screen.recreate(); // turned with the question open
        waitFor(() -> ShadowDialog.getLatestDialog() != asked && ShadowDialog.getLatestDialog().isShowing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming on the recreated dialog stores deleted as Y on notice 102.
        waitFor(() -> "Y".equals(stored("legacyMessages", "appID", "102").optString("deleted")));
    }
}
