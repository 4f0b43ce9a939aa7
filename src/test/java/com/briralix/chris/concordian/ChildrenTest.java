/*
 * Drives a parent's child screens against the test server. Each test logs in, taps through the
 * menu and the children list, builds the next screen from the intent the previous one started, and
 * waits for the server's answers. It then checks list rows, texts, dialogs and what the server
 * stored. Helpers read a row by asking the list's adapter for a fresh view, so rows can be checked
 * without the list being laid out.
 */
package com.briralix.chris.concordian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

/** A parent's children: billing, files, spending and timetable; the staff timetable. */
@RunWith(RobolectricTestRunner.class)
public class ChildrenTest extends Launcher {

    /** The parent opens the item of the School folder and picks Mia on the children screen. */
    private static <T extends Activity> T openForMia(String title, Class<T> screen) throws Exception {
        // The School folder item leads to the children screen. The seeded parent has one child, so
        // row 0 is tapped, and the intent it starts must name the screen class asked for.
        logIn("0810000001");
        MenuActivity school = openMenu(tap(openMenu(null), "School"));
        StudentActivity children = Robolectric.buildActivity(StudentActivity.class, tap(school, title)).setup().get();
        waitFor(() -> list(children).getAdapter().getCount() == 1);
        row(children, 0).performClick();
        // Robolectric records started activities instead of launching them, so the recorded intent
        // is built into the real screen here.
        Intent next = shadowOf(children).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static View row(Activity activity, int position) {
        ListView list = list(activity);
        // A new row view from the adapter, not an on-screen child. Its click listeners are those
        // the adapter sets, so performClick on it acts like a tap.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The list of the screen: "listView", or "optionListView" on the files and timetable screens. */
    private static ListView list(Activity activity) {
        ListView list = activity.findViewById(R.id.listView);
        return list != null ? list : activity.findViewById(R.id.optionListView);
    }

    @Test
    public void invoicesOfOneSemester() throws Exception {
        BillingActivity billing = openForMia("Billing", BillingActivity.class);
        waitFor(() -> list(billing).getAdapter().getCount() == 2);
        billing.findViewById(R.id.semesterTextView).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        waitFor(() -> list(billing).getAdapter().getCount() == 1);
        assertEquals("No. INV-0002", text(row(billing, 0), R.id.textView_no));
        assertEquals("Outstanding THB 3,000.00", text(row(billing, 0), R.id.textView_out));
    }

    @Test
    public void receiptsShowTheirOwnNumbersAndAreEmailed() throws Exception {
        BillingActivity billing = openForMia("Billing", BillingActivity.class);
        waitFor(() -> list(billing).getAdapter().getCount() == 2);
        billing.findViewById(R.id.receiptTextView).performClick();
        waitFor(() -> list(billing).getAdapter().getCount() == 1);
        View receipt = row(billing, 0);
        assertEquals("No. RC-1001", text(receipt, R.id.textView_no));
        assertEquals("Invoice No. INV-0001", text(receipt, R.id.textView_out));

        // Counting the dialogs first lets the wait below look only at dialogs opened by the email
        // tap, not at an earlier one with the same title.
        int dialogs = ShadowDialog.getShownDialogs().size();
        receipt.findViewById(R.id.email_button).performClick();
        waitFor(() -> ShadowDialog.getShownDialogs().stream().skip(dialogs).anyMatch(dialog -> shadowOf(dialog).getTitle().toString().equals("Send to Email")));
        android.app.AlertDialog send = (android.app.AlertDialog) ShadowDialog.getShownDialogs().stream().skip(dialogs)
                .filter(dialog -> shadowOf(dialog).getTitle().toString().equals("Send to Email")).findFirst().get();
        // The dialog's view is the address field, and it comes prefilled. Confirming it sends that
        // address to the server, which records the request in its emails list.
        assertEquals("anna@school.example", ((EditText) shadowOf(send).getView()).getText().toString());
        send.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.store().optJSONArray("emails").length() == 1);
        JSONObject email = server.store().getJSONArray("emails").getJSONObject(0);
        // Joining kind, id and address checks all three in one assertion. The stored id is the
        // receipt's record id, not the number shown on the row.
        assertEquals("Receipt rc-1 anna@school.example", email.getString("kind") + " " + email.getString("id") + " " + email.getString("email"));

        billing.findViewById(R.id.titleTextView).performClick(); // another year, with no receipts
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // When a year has no receipts, the screen says so with a toast rather than just showing an
        // empty list.
        waitFor(() -> "No receipts available, please check back later".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void oldBillingListsTheChildsInvoicesById() throws Exception {
        logIn("0810000001");
        // The older route goes through the top-level Children item instead of the School folder.
        // The child's row must pass the child's id as student_id to the billing screen.
        StudentActivity children = Robolectric.buildActivity(StudentActivity.class, tap(openMenu(null), "Children")).setup().get();
        waitFor(() -> list(children).getAdapter().getCount() == 1);
        row(children, 0).performClick();
        Intent next = shadowOf(children).getNextStartedActivity();
        assertEquals("900", next.getStringExtra("student_id"));
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, next).setup().get();
        waitFor(() -> list(billing).getAdapter().getCount() == 2);
        assertEquals("Total THB 12,500.00", text(row(billing, 0), R.id.textView_total));
    }

    @Test
    public void openingAFolderThenAFileDownloadsIt() throws Exception {
        FileListActivity folders = openForMia("Files", FileListActivity.class);
        // A non-null adapter is the sign that the folder list has been answered and filled.
        waitFor(() -> list(folders).getAdapter() != null);
        row(folders, 0).performClick();
        FileListActivity files = Robolectric.buildActivity(FileListActivity.class, shadowOf(folders).getNextStartedActivity()).setup().get();
        waitFor(() -> list(files).getAdapter() != null);
        assertEquals("Term report", text(row(files, 0), R.id.textView_name));
        row(files, 0).performClick();
        // The download is expected under the app's external files directory. The wait uses
        // peekNextStartedActivity, so the VIEW intent stays queued for getNextStartedActivity
        // below.
        File downloaded = new File(files.getExternalFilesDir(null), "report.png");
        waitFor(() -> {
            Intent view = shadowOf(files).peekNextStartedActivity();
            return view != null && Intent.ACTION_VIEW.equals(view.getAction());
        });
        Intent view = shadowOf(files).getNextStartedActivity();
        // A content scheme, not file, shows the downloaded file is handed to the viewer through a
        // content URI.
        assertEquals("content", view.getData().getScheme());
        assertTrue(downloaded.length() > 0);
    }

    @Test
    public void theChildrenScreenWithoutAUserRefreshesToNothing() throws Exception {
        // Started with only a colour extra. After a refresh the spinner must be stopped and the
        // list must have no rows.
        StudentActivity children = Robolectric.buildActivity(StudentActivity.class, new Intent().putExtra("color", "#3949AB")).setup().get();
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = children.findViewById(R.id.swipeContainer);
        // Calls the layout's refresh listener directly, so the screen's refresh code runs without
        // a swipe gesture.
        pullToRefresh(swipe);
        assertTrue(!swipe.isRefreshing());
        assertEquals(0, list(children).getCount());
    }

    @Test
    public void spendingOfAChosenDayWithItsTotals() throws Exception {
        SpendingMainActivity spending = openForMia("Spending", SpendingMainActivity.class);
        androidx.recyclerview.widget.RecyclerView rows = spending.findViewById(R.id.listView);
        spending.findViewById(R.id.titleLayout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // The latest day the picker allows is yesterday; the days are compared by day of year, so
        // the time of day in maxDate does not matter.
        assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), dayOf(picker.getDatePicker().getMaxDate()));
        // Picking the day that the seeded spending records fall on and confirming loads that day's
        // receipts and fills the balance line.
        picker.updateDate(2026, Calendar.DECEMBER, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(spending.getWindow().getDecorView(), R.id.balanceTextView).startsWith("Total Spending Today \u0e3f125"));
        assertEquals("Total Spending Today \u0e3f125 / This Month \u0e3f195\nRemaining Balance \u0e3f805", text(spending.getWindow().getDecorView(), R.id.balanceTextView));
        assertEquals(7, rows.getAdapter().getItemCount()); // two receipts: heads, products, totals
    }

    @Test
    public void myPurchasesAreTheStaffCodes() throws Exception {
        // A staff login; its purchases come back with a different daily total from the parent's
        // child.
        logIn("0810000002");
        MenuActivity school = openMenu(tap(openMenu(null), "School"));
        SpendingMainActivity spending = Robolectric.buildActivity(SpendingMainActivity.class, tap(school, "My purchases")).setup().get();
        spending.findViewById(R.id.titleLayout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, Calendar.DECEMBER, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(spending.getWindow().getDecorView(), R.id.balanceTextView).startsWith("Total Spending Today \u0e3f55 /"));
    }

    /**
     * Day of year in the default time zone of the Calendar.
     */
    private static int dayOf(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    @Test
    public void childAndStaffTimetables() throws Exception {
        ScheduleActivity child = openForMia("Timetable", ScheduleActivity.class);
        waitFor(() -> list(child).getAdapter() != null);
        // The child's timetable has three rows.
        assertEquals(3, list(child).getAdapter().getCount());

        // The parent is logged out before the staff user logs in through the same screens.
        Concordian.getInstance().logout(null);
        logIn("0810000002");
        MenuActivity school = openMenu(tap(openMenu(null), "School"));
        tap(school, "My timetable");
        // The wait polls with peek so the intent stays queued for getNextStartedActivity below.
        waitFor(() -> shadowOf(school).peekNextStartedActivity() != null);
        ScheduleActivity staff = Robolectric.buildActivity(ScheduleActivity.class, shadowOf(school).getNextStartedActivity()).setup().get();
        waitFor(() -> list(staff).getAdapter() != null);
        assertEquals("Mathematics G5/1", text(row(staff, 0), R.id.textView_title));

        // Removing the staff member's timetable from the server store makes the next screen show
        // its no-data view. reseed then puts the seeded timetables back for the tests that follow.
        server.store().getJSONObject("schedules").remove("T200");
        tap(school, "My timetable");
        ScheduleActivity none = Robolectric.buildActivity(ScheduleActivity.class, shadowOf(school).getNextStartedActivity()).setup().get();
        waitFor(() -> none.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        reseed("schedules");
    }
}
