/*
 * Drives the staff screens with Robolectric, logged in as the staff account: attendance marking
 * and its filters, emergency contacts, and leave requests from creation through the HR decision to
 * deletion. open logs in, taps a root menu title and checks that the Intent targets the expected
 * screen. choose picks a row in whichever AlertDialog was shown last, and swipe reaches the
 * ItemTouchHelper callback so tests can read its movement flags and call onSwiped directly.
 * Results are read from the server store, and only leave requests are reseeded after each test, so
 * a test that changes other collections restores them itself.
 */
package com.briralix.chris.concordian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Staff: attendance with its counts and filters, emergency contacts, leave requests. */
@RunWith(RobolectricTestRunner.class)
public class StaffTest extends Launcher {

    /** Each test starts from the seeded leave requests. */
    @After
    public void reseed() throws Exception {
        reseed("leaveRequests");
    }

    /** Tom logs in and opens the menu item; answers the screen it starts. */
    private static <T extends android.app.Activity> T open(String title, Class<T> screen) throws Exception {
        logIn("0810000002");
        Intent intent = tap(openMenu(null), title);
        // A mismatch fails here with both class names, rather than building an activity from an
        // Intent aimed elsewhere.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Picks the item of the list dialog shown last. */
    private static void choose(int item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dialogs here come from both the AppCompat and the framework AlertDialog classes, which
        // share no list accessor, so the cast follows the runtime type.
        ListView list = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getListView() : ((android.app.AlertDialog) dialog).getListView();
        // performItemClick with a null view still runs the dialog's item listener. item is passed
        // as both position and id.
        list.performItemClick(null, item, item);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void markingAStudentLateCountsAndFilters() throws Exception {
        ManageAttandnaceActivity attendance = open("Attendance", ManageAttandnaceActivity.class);
        // Opening attendance shows a classroom picker, and its list view must exist before choose
        // can tap a row.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        choose(1); // G5/1, after "All"
        ListView students = attendance.findViewById(R.id.listView);
        waitFor(() -> students.getAdapter() != null && students.getAdapter().getCount() == 2);
        // Both students start as present.
        assertEquals("2 Present", text(attendance, R.id.textView_present));

        // The row's button opens a status list. Choosing Late moves one student across, so 2
        // Present becomes 1 Present and 1 Late.
        students.getAdapter().getView(1, null, students).findViewById(R.id.safe_button).performClick();
        choose(2); // Late
        waitFor(() -> text(attendance, R.id.textView_late).equals("1 Late"));
        assertEquals("1 Present", text(attendance, R.id.textView_present));
        String today = text(attendance, R.id.textView_date);
        // The store keeps attendance under the date text shown on screen, then under the student
        // id.
        assertTrue(server.store().getJSONObject("attendance").getJSONObject(today).getJSONObject("s301").getBoolean("late"));

        // The online filter shows no one, and the late filter then shows the one late student.
        attendance.findViewById(R.id.textView_online).performClick();
        waitFor(() -> students.getAdapter().getCount() == 0);
        attendance.findViewById(R.id.textView_late).performClick();
        waitFor(() -> students.getAdapter().getCount() == 1);
        // Under the filter, the counts stay those of the whole classroom.
        students.getAdapter().getView(0, null, students).findViewById(R.id.safe_button).performClick();
        choose(0); // Present
        // Setting that student back to present empties the late-filtered list and returns the
        // counts to 2 Present and 0 Late.
        waitFor(() -> text(attendance, R.id.textView_present).equals("2 Present") && students.getAdapter().getCount() == 0);
        assertEquals("0 Late", text(attendance, R.id.textView_late));
    }

    @Test
    public void aTeacherWithoutAClassroomPicksOne() throws Exception {
        // The second user stops being an admin and the first classroom loses its teachers, so the
        // teacher starts with no classroom.
        server.store().getJSONArray("users").getJSONObject(1).put("isAdmin", false);
        server.store().getJSONArray("classrooms").getJSONObject(0).put("teachers", new JSONArray());
        try {
            ManageAttandnaceActivity attendance = open("Attendance", ManageAttandnaceActivity.class);
            // The wait holds until the latest dialog is dismissed. The grade label then stays
            // empty because no classroom has been chosen.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals("", text(attendance, R.id.textView_grade));
            attendance.findViewById(R.id.layout_classroom).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
            choose(0); // G5/1, with no "All" for a teacher
            ListView students = attendance.findViewById(R.id.listView);
            waitFor(() -> students.getAdapter() != null && students.getAdapter().getCount() == 2);
        } finally {
            // Users and classrooms are not in the @After reseed, so this test restores them
            // itself, even when an assertion fails.
            reseed("users", "classrooms");
        }
    }

    @Test
    public void aStudentsMotherIsReachedFromTheAttendanceRow() throws Exception {
        ManageAttandnaceActivity attendance = open("Attendance", ManageAttandnaceActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        choose(1); // G5/1
        ListView students = attendance.findViewById(R.id.listView);
        waitFor(() -> students.getAdapter() != null && students.getAdapter().getCount() == 2);
        // Tapping the row itself, not its button, opens a contact menu. Item 1 leads to a dialog
        // whose first entry offers a call to the mother's number.
        students.getAdapter().getView(0, null, students).performClick();
        choose(1); // Mother's Contact
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && "Call +0810000001".equals(String.valueOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0))));
    }

    @Test
    public void emergencyContactsAreMarkedSafeAndSearched() throws Exception {
        ManageEmergencyActivity emergency = open("Emergency", ManageEmergencyActivity.class);
        ListView receivers = emergency.findViewById(R.id.listView);
        waitFor(() -> receivers.getAdapter() != null && receivers.getAdapter().getCount() == 3);
        // Tapping the first receiver's button writes feedback Y to the first entry of the
        // emergency's receiver array, under the key recievers as the store spells it.
        receivers.getAdapter().getView(0, null, receivers).findViewById(R.id.safe_button).performClick();
        JSONArray stored = server.store().getJSONObject("emergencies").getJSONObject("e-1").getJSONArray("recievers");
        waitFor(() -> "Y".equals(stored.optJSONObject(0).optString("feedback")));

        ((EditText) emergency.findViewById(R.id.editText_search)).setText("ben");
        // The search text filters the list without a wait: 1 of the 3 receivers matches.
        assertEquals(1, receivers.getAdapter().getCount());
    }

    private static RecyclerView requests(RequestLeaveListActivity list) throws InterruptedException {
        RecyclerView rows = list.findViewById(R.id.mainRecyclerView);
        // Waits only until at least one row is bound; callers that need an exact count wait again.
        waitFor(() -> rows.getAdapter().getItemCount() > 0);
        return rows;
    }

    @Test
    public void leaveRequestIsCreatedApprovedAndSeenApproved() throws Exception {
        RequestLeaveListActivity mine = open("My leave", RequestLeaveListActivity.class);
        requests(mine);
        mine.findViewById(R.id.createTextView).performClick();
        RequestLeaveFormActivity form = Robolectric.buildActivity(RequestLeaveFormActivity.class, shadowOf(mine).getNextStartedActivity()).setup().get();
        form.findViewById(R.id.timeWindowSelectTextView).performClick();
        choose(1); // Full day
        form.findViewById(R.id.typeOfLeaveSelectTextView).performClick();
        choose(1); // Personal leave
        ((EditText) form.findViewById(R.id.explainRequestEditText)).setText("Doctor & dentist, room #4 + x-ray, Café");
        // The reason holds an ampersand, a hash, a plus and a non-ASCII letter, and it must be
        // stored exactly as typed.
        form.findViewById(R.id.submitTextView).performClick();
        waitFor(form::isFinishing);
        JSONArray stored = server.store().getJSONArray("leaveRequests");
        // The new request is the last element of the stored array.
        JSONObject created = stored.getJSONObject(stored.length() - 1);
        assertEquals("T200", created.getString("code"));
        assertEquals("Personal leave", created.getString("typeOfLeave"));
        assertEquals("Doctor & dentist, room #4 + x-ray, Café", created.getString("reason"));

        org.robolectric.android.controller.ActivityController<RequestLeaveListActivity> hrScreen =
                Robolectric.buildActivity(RequestLeaveListActivity.class, tap(openMenu(null), "Approve leave")).setup();
        // The HR list shows only undecided requests, so the new request is its single row.
        RequestLeaveListActivity hr = hrScreen.get();
        RecyclerView undecided = requests(hr);
        assertEquals(1, undecided.getAdapter().getItemCount());
        undecided.getLayoutManager().findViewByPosition(0).performClick();
        RequestLeaveFormActivity decision = Robolectric.buildActivity(RequestLeaveFormActivity.class, shadowOf(hr).getNextStartedActivity()).setup().get();
        decision.findViewById(R.id.statusSelectTextView).performClick();
        choose(0); // Approved
        ((EditText) decision.findViewById(R.id.responseEditText)).setText("Good luck");
        decision.findViewById(R.id.submitTextView).performClick();
        waitFor(decision::isFinishing);
        // Pausing and resuming the HR list makes it reload, as when returning from the form.
        hrScreen.pause().resume(); // back on the HR list: nothing left to decide
        waitFor(() -> undecided.getAdapter().getItemCount() == 0);
        assertEquals(android.view.View.VISIBLE, hr.findViewById(R.id.nodata).getVisibility());
        // An undecided request added straight to the store appears after the next resume and hides
        // the no-data view.
        stored.put(new JSONObject().put("id", "lr-new").put("code", "T300").put("nameEN", "Ann Other").put("typeOfLeave", "Sick leave")
                .put("chooseTimeWindow", "Full day").put("startDate", 1765000000000L).put("endDate", 1765000000000L).put("isChecked", false));
        hrScreen.pause().resume();
        waitFor(() -> undecided.getAdapter().getItemCount() == 1);
        assertEquals(android.view.View.GONE, hr.findViewById(R.id.nodata).getVisibility());

        RequestLeaveListActivity again = open("My leave", RequestLeaveListActivity.class);
        RecyclerView rows = requests(again);
        // The staff account's own list then holds the seeded request and the new one, with the new
        // one at position 1 showing Approved.
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals("Approved", ((TextView) rows.getLayoutManager().findViewByPosition(1).findViewById(R.id.statusTextView)).getText().toString());
    }

    @Test
    public void theLeaveListWithoutAUserNeitherSpinsNorCrashesOnRefresh() throws Exception {
        // Built with no Intent and with no login in this test. The assertions check that no dialog
        // is left showing, before and after a pull to refresh.
        RequestLeaveListActivity list = Robolectric.buildActivity(RequestLeaveListActivity.class).setup().get();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        pullToRefresh(list.findViewById(R.id.swiperefresh));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void hrCancelListsAStaffCodesRequestsAndDeletesEvenADecidedOne() throws Exception {
        RequestLeaveListActivity cancel = open("Leave admin", RequestLeaveListActivity.class);
        // Leave admin first asks for a staff code in an AlertDialog whose custom view is an
        // EditText.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView() instanceof EditText);
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("T200");
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView rows = requests(cancel);
        waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        RecyclerView.ViewHolder decided = rows.findViewHolderForAdapterPosition(0);
        // getMovementFlags packs the swipe directions into bits 8 to 15, so shifting right by 8
        // and masking with 0xff isolates them. A swipeable row yields LEFT, and a row that cannot
        // be swiped yields 0.
        assertEquals(ItemTouchHelper.LEFT, swipe(rows).getMovementFlags(rows, decided) >> 8 & 0xff);
        // onSwiped is called directly instead of through a gesture. The decided request lr-1 must
        // still be deleted from the store.
        swipe(rows).onSwiped(decided, ItemTouchHelper.LEFT);
        JSONArray stored = server.store().getJSONArray("leaveRequests");
        waitFor(() -> !stored.toString().contains("lr-1"));
    }

    /** The swipe callback that the list attached to its rows. */
    private static ItemTouchHelper.Callback swipe(RecyclerView rows) throws Exception {
        // ItemTouchHelper keeps its callback in the private field mCallback. The helper is taken
        // to be the last item decoration, which is where attaching it to the list places it.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (ItemTouchHelper.Callback) callback.get(rows.getItemDecorationAt(rows.getItemDecorationCount() - 1));
    }

    @Test
    public void onlyAnUndecidedRequestIsSwipedAway() throws Exception {
        JSONArray stored = server.store().getJSONArray("leaveRequests");
        // An undecided request with the same staff code is added, so the list has the decided lr-1
        // at position 0 and one open row at the end.
        stored.put(new JSONObject().put("id", "lr-open").put("code", "T200").put("nameEN", "Tom Teacher").put("typeOfLeave", "Sick leave")
                .put("chooseTimeWindow", "Full day").put("startDate", 1765000000000L).put("endDate", 1765000000000L).put("isChecked", false));
        RequestLeaveListActivity mine = open("My leave", RequestLeaveListActivity.class);
        RecyclerView rows = requests(mine);
        // The last row must be laid out before its ViewHolder can be fetched.
        waitFor(() -> rows.getLayoutManager().findViewByPosition(rows.getAdapter().getItemCount() - 1) != null);
        ItemTouchHelper.Callback callback = swipe(rows);
        RecyclerView.ViewHolder decided = rows.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder open = rows.findViewHolderForAdapterPosition(rows.getAdapter().getItemCount() - 1);
        assertEquals(0, callback.getMovementFlags(rows, decided) >> 8 & 0xff);
        assertEquals(ItemTouchHelper.LEFT, callback.getMovementFlags(rows, open) >> 8 & 0xff);

        // Swiping the open row deletes lr-open from the store, while the decided lr-1 stays.
        callback.onSwiped(open, ItemTouchHelper.LEFT);
        waitFor(() -> !stored.toString().contains("lr-open"));
        assertTrue(stored.toString().contains("lr-1"));
    }
}
