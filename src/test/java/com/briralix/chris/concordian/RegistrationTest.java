/*
 * Walks parents and staff through the activity registration screens with Robolectric, checking
 * each step against the server store. Parent flows start with overview, which opens an item under
 * Activities and picks the only child to reach CheckYourActivityActivity. page then taps a slot to
 * open ActivityRegisterActivity, row finds an activity by its title, and registration reads what
 * the store holds for student s300. start asserts that each started Intent targets the expected
 * screen before building it, so a wrong route fails at that step. Staff flows log out and log in
 * again as the staff account.
 */
package com.briralix.chris.concordian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** Activity registration: asa, waiting list, cancel, summer, conference, field trip and the staff views. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends Launcher {

    /** Each test starts from the seeded activities and registrations. */
    @After
    public void reseed() throws Exception {
        // These four collections are the ones the tests below change, including the semester
        // removed and put back in the staff test and the menu entry added in the first test.
        reseed("db", "registrations", "semesters", "menus");
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // A mismatch fails here with both class names, rather than building an activity from an
        // Intent aimed elsewhere.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listview);
    }

    /** The row of the list whose title is the text. */
    private static View row(Activity activity, String title) {
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates a fresh row from the adapter, so every row
            // can be searched whether or not the ListView has laid it out. Clicks on that row
            // reach the listeners the adapter set.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.title_label)).getText().toString().equals(title)) {
                return row;
            }
        }
        // Failing with the title names the missing activity, instead of returning null to the
        // caller.
        throw new AssertionError(title + " is not listed");
    }

    private static void waitForRows(Activity activity, int count) throws InterruptedException {
        // The list view and its adapter can both be absent while the screen loads, so each is
        // checked before the count.
        waitFor(() -> list(activity) != null && list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == count);
    }

    /** The parent opens the item of the Activities folder and picks Mia: her overview of the module. */
    private static CheckYourActivityActivity overview(String item, int slots) throws Exception {
        logIn("0810000001");
        // The root menu's Activities entry gives the Intent for the submenu. That submenu is
        // opened in turn so the item can be tapped there.
        StudentSelectActivity select = start(StudentSelectActivity.class, tap(openMenu(tap(openMenu(null), "Activities")), item));
        LinearLayout children = select.findViewById(R.id.mainView);
        // The wait passes only when exactly one child card is shown; it is the one tapped next.
        waitFor(() -> children.getChildCount() == 1);
        children.getChildAt(0).performClick();
        CheckYourActivityActivity overview = start(CheckYourActivityActivity.class, shadowOf(select).getNextStartedActivity());
        // slots is the number of rows the overview must list once it has loaded.
        waitForRows(overview, slots);
        return overview;
    }

    /** Taps the slot of the overview and waits for the activities of the page it opens. */
    private static ActivityRegisterActivity page(Activity overview, int slot, int activities) throws Exception {
        // Clicking the freshly built row runs the adapter's listener, which records the start of
        // the register page.
        list(overview).getAdapter().getView(slot, null, list(overview)).performClick();
        ActivityRegisterActivity page = start(ActivityRegisterActivity.class, shadowOf(overview).getNextStartedActivity());
        waitForRows(page, activities);
        return page;
    }

    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static JSONObject registration(String activityKey) {
        JSONArray registrations = server.store().optJSONArray("registrations");
        for (int i = 0; i < registrations.length(); i++) {
            JSONObject registration = registrations.optJSONObject(i);
            // Only registrations of student s300 count. null means there is none, which the tests
            // use to prove a cancel or a refused registration.
            if (registration.optString("studentId").equals("s300") && registration.optString("activityKey").equals(activityKey)) {
                return registration;
            }
        }
        return null;
    }

    private static JSONObject activity(String semester, String key) throws Exception {
        // Path into the store: db, then activities, then the semester key, then the activity key.
        // Any missing level throws JSONException.
        return server.store().getJSONObject("db").getJSONObject("activities").getJSONObject(semester).getJSONObject(key);
    }

    @Test
    public void aChildIsRegisteredForAnActivityAndCancelled() throws Exception {
        // An entry that names no semester shows no badge.
        server.store().getJSONArray("menus").put(new JSONObject().put("id", "m-all").put("objectId", "m-all").put("title", "All activities")
                .put("url", "concordian://asaRegister").put("parentId", "m-activities").put("order", 9).put("forParent", true).put("forGrade5", true));
        // The added entry names no semester, so the submenu still shows 2 as its first badge while
        // the new title is listed.
        logIn("0810000001");
        MenuActivity activities = openMenu(tap(openMenu(null), "Activities"));
        waitFor(() -> firstBadge(activities).equals("2"));
        assertTrue(titles(activities).contains("All activities"));

        CheckYourActivityActivity overview = overview("After school", 6);
        // Once the overview has loaded, the stored register counter of this parent for the
        // semester is 0.
        assertEquals(0, server.store().getJSONObject("db").getJSONObject("notifications").getJSONObject("p100").getJSONObject("register").getInt("2026-1"));
        ActivityRegisterActivity monday = page(overview, 0, 2);
        row(monday, "Chess club").findViewById(R.id.desc_label).performClick();
        // Tapping the description starts a screen that carries the description text in the desc
        // extra.
        assertEquals("Learn to play chess", shadowOf(monday).getNextStartedActivity().getStringExtra("desc"));
        row(monday, "Chess club").findViewById(R.id.register_button).performClick();
        // Registering finishes the page, and the store is checked only after that.
        waitFor(monday::isFinishing);
        assertTrue(registration("a-chess").getBoolean("isRegister"));
        // Starting the overview again from its own Intent makes it load afresh, so the total
        // includes the new registration.
        CheckYourActivityActivity back = start(CheckYourActivityActivity.class, overview.getIntent()); // the overview again
        waitFor(() -> ((TextView) back.findViewById(R.id.cost_button)).getText().toString().equals("Total Cost:  500 Baht"));

        ActivityRegisterActivity again = page(overview, 0, 2);
        waitFor(() -> ((TextView) row(again, "Chess club").findViewById(R.id.register_button)).getText().toString().equals("Registered"));
        // A registered activity shows its day and the seats left. Cancelling must remove the
        // record and raise the seats from 4 to 5, after which the label has no day line.
        assertEquals("Monday\n4 Seat(s) available", ((TextView) row(again, "Chess club").findViewById(R.id.seat_label)).getText().toString());
        row(again, "Chess club").findViewById(R.id.cancel_label).performClick();
        confirm();
        waitFor(() -> registration("a-chess") == null);
        waitFor(() -> ((TextView) row(again, "Chess club").findViewById(R.id.seat_label)).getText().toString().equals("5 Seat(s) available"));

        // Opened without its module, the overview says so.
        Intent noModule = new Intent(overview.getIntent());
        // A copy is edited so that the earlier overview's own Intent keeps its module extra.
        noModule.removeExtra("module");
        start(CheckYourActivityActivity.class, noModule);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && "Cannot load type of booking".equals(String.valueOf(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
    }

    @Test
    public void aFullActivityPutsTheChildOnTheWaitingList() throws Exception {
        ActivityRegisterActivity monday = page(overview("After school", 6), 0, 2);
        // Robotics is full, so registering records a waiting entry instead of a registration.
        row(monday, "Robotics").findViewById(R.id.register_button).performClick();
        waitFor(monday::isFinishing);
        assertTrue(registration("a-robot").getBoolean("isWaiting"));
        ActivityRegisterActivity again = page(overview("After school", 6), 0, 2);
        // Reopening the page shows the child's place in the queue, which is second.
        waitFor(() -> ((TextView) row(again, "Robotics").findViewById(R.id.register_button)).getText().toString().equals("#2 on wait list"));

        ActivityRegisterActivity tuesday = page(overview("After school", 6), 1, 1);
        View swimming = row(tuesday, "Swimming");
        // Swimming on the slot 1 page is full and, unlike Robotics, refuses the tap with a
        // message. No record is created for it.
        assertEquals("Full", ((TextView) swimming.findViewById(R.id.register_button)).getText().toString());
        swimming.findViewById(R.id.register_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && "This activity is full".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        assertEquals(null, registration("a-swim"));
    }

    @Test
    public void summerMainCourseThenItsAddOn() throws Exception {
        CheckYourActivityActivity overview = overview("Summer school", 3);
        ActivityRegisterActivity main = page(overview, 0, 1);
        row(main, "Science camp").findViewById(R.id.register_button).performClick();
        // Summer registration asks for confirmation with a warning that it cannot be cancelled.
        // confirm presses the positive button of the latest framework AlertDialog.
        assertEquals("Are you sure you want to register? Registration cannot be cancelled", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirm();
        waitFor(main::isFinishing);

        CheckYourActivityActivity back = start(CheckYourActivityActivity.class, overview.getIntent()); // the overview again
        // Once the main course is booked, the overview's first row shows Science camp and slot 1
        // leads to the add-on page.
        waitFor(() -> list(back).getAdapter() != null && ((TextView) list(back).getAdapter().getView(0, null, list(back)).findViewById(R.id.title_label)).getText().toString().equals("Science camp"));
        ActivityRegisterActivity addon = page(back, 1, 1);
        row(addon, "Art add-on").findViewById(R.id.register_button).performClick();
        confirm();
        waitFor(addon::isFinishing);
        assertTrue(registration("s-camp").getBoolean("isRegister"));
        assertTrue(registration("s-art").getBoolean("isRegister"));
    }

    @Test
    public void aConferenceSlotIsBookedThroughTheTeacherPicker() throws Exception {
        CheckYourActivityActivity overview = overview("Conferences", 2);
        // The click is repeated inside the wait until the overview has recorded a start. peek
        // leaves that Intent queued for getNextStartedActivity below.
        waitFor(() -> {
            list(overview).getAdapter().getView(0, null, list(overview)).performClick();
            return shadowOf(overview).peekNextStartedActivity() != null;
        });
        SelectTeacherActivity teachers = start(SelectTeacherActivity.class, shadowOf(overview).getNextStartedActivity());
        waitForRows(teachers, 1);
        list(teachers).getAdapter().getView(0, null, list(teachers)).performClick();
        ActivityRegisterActivity slots = start(ActivityRegisterActivity.class, shadowOf(teachers).getNextStartedActivity());
        waitForRows(slots, 2);
        // Booking slot row 0 stores activityTimeKey t-1 on the c-tom registration.
        list(slots).getAdapter().getView(0, null, list(slots)).findViewById(R.id.register_button).performClick();
        waitFor(slots::isFinishing);
        JSONObject booked = registration("c-tom");
        assertEquals("t-1", booked.getString("activityTimeKey"));

        // After switching to the staff account, the conference schedule must show exactly that one
        // booking.
        Concordian.getInstance().logout(null);
        logIn("0810000002");
        TeacherPTCScheduleActivity schedule = start(TeacherPTCScheduleActivity.class, tap(openMenu(tap(openMenu(null), "Activities")), "My conferences"));
        ListView booked2 = schedule.findViewById(R.id.settingListView);
        waitFor(() -> booked2.getAdapter() != null && booked2.getAdapter().getCount() == 1);
    }

    @Test
    public void aFieldTripIsConfirmedOnTheConsentScreen() throws Exception {
        // The consent file URL carries its own query string.
        String pdf = server.url() + "/files/consent.pdf?v=2&lang=en";
        server.store().getJSONObject("db").getJSONObject("activities").getJSONObject("2026-trip").getJSONObject("f-zoo").put("pdfFileUrl", pdf);
        ActivityRegisterActivity trip = page(overview("Field trip", 1), 0, 1);
        row(trip, "Zoo trip").findViewById(R.id.register_button).performClick();
        PDFConfirmActivity consent = start(PDFConfirmActivity.class, shadowOf(trip).getNextStartedActivity());
        // Registering for the field trip opens the consent screen and sets the shared
        // activityModel to the chosen trip.
        assertEquals("Zoo trip", Concordian.getInstance().activityModel.title);
        // The consent form's own query stays inside the viewer's url parameter.
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + android.net.Uri.encode(pdf),
                shadowOf((android.webkit.WebView) consent.findViewById(R.id.webView)).getLastLoadedUrl());
        consent.findViewById(R.id.confirmTextView).performClick();
        // Confirming starts CheckOptionActivity for a result. Its Intent is kept so the result can
        // be handed back.
        Intent check = shadowOf(consent).getNextStartedActivityForResult().intent;
        CheckOptionActivity option = start(CheckOptionActivity.class, check);
        waitFor(option::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(option).getResultCode());
        // Feeding RESULT_OK back to the consent screen makes it finish, and the registration is
        // stored by that point.
        shadowOf(consent).receiveResult(check, Activity.RESULT_OK, null);
        assertTrue(consent.isFinishing());
        assertTrue(registration("f-zoo").getBoolean("isRegister"));

        Concordian.getInstance().logout(null);
        logIn("0810000002");
        TeacherFieldTripActivity trips = start(TeacherFieldTripActivity.class, tap(openMenu(tap(openMenu(null), "Activities")), "Field trips"));
        ListView tripList = trips.findViewById(R.id.settingListView);
        waitFor(() -> tripList.getAdapter() != null && tripList.getAdapter().getCount() == 1);
        // performItemClick with a null view picks trip 0, and its student list must then show 2
        // students.
        tripList.performItemClick(null, 0, 0);
        FieldTripStudentListActivity students = start(FieldTripStudentListActivity.class, shadowOf(trips).getNextStartedActivity());
        ListView studentList = students.findViewById(R.id.optionListView);
        waitFor(() -> studentList.getAdapter() != null && studentList.getAdapter().getCount() == 2);
    }

    @Test
    public void staffRegisterAChildPastTheLimit() throws Exception {
        logIn("0810000002");
        MenuActivity activities = openMenu(tap(openMenu(null), "Activities"));
        for (String module : new String[]{"Manage summer school", "Manage conferences"}) {
            // Both entries must route to ManageRegisterActivity; only the after-school entry is
            // driven below.
            assertEquals(ManageRegisterActivity.class.getName(), tap(activities, module).getComponent().getClassName());
        }
        // With its semester missing, a found child cannot be managed, and the screen says so.
        Object semester = server.store().getJSONObject("semesters").remove("2026-1");
        ManageRegisterActivity lost = start(ManageRegisterActivity.class, tap(activities, "Manage after school"));
        // An alert appears on opening without the semester. The search is still run, to show that
        // the child found cannot be managed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        ((EditText) lost.findViewById(R.id.studentEditTxt)).setText("S300");
        lost.findViewById(R.id.searchBt).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the found child starts nothing while the semester is missing.
        assertEquals(null, shadowOf(lost).peekNextStartedActivity());
        server.store().getJSONObject("semesters").put("2026-1", semester);

        // With the semester back, searching S300 brings up a confirmation naming the child, and
        // accepting it opens that child's overview.
        ManageRegisterActivity manage = start(ManageRegisterActivity.class, tap(activities, "Manage after school"));
        ((EditText) manage.findViewById(R.id.studentEditTxt)).setText("S300");
        manage.findViewById(R.id.searchBt).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("Mia"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(manage).peekNextStartedActivity() != null);
        CheckYourActivityActivity overview = start(CheckYourActivityActivity.class, shadowOf(manage).getNextStartedActivity());
        waitForRows(overview, 6); // "Add Activity" for each day
        ActivityRegisterActivity tuesday = page(overview, 1, 1);
        // Staff can register a child for Swimming although it is full, and the result is a plain
        // registration with no waiting entry.
        row(tuesday, "Swimming").findViewById(R.id.register_button).performClick();
        waitFor(tuesday::isFinishing);
        assertTrue(registration("a-swim").getBoolean("isRegister"));
        assertFalse(registration("a-swim").getBoolean("isWaiting"));
    }
}
