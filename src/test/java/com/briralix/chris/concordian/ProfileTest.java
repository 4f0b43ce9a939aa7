package com.briralix.chris.concordian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The profile strip (QR code, family, health, scan), the profile form, tickets, notes and check-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends Launcher {

    /** Picks the item of the list dialog shown last. */
    private static void choose(int item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The list dialog may be either the androidx or the framework AlertDialog. Any other
        // dialog type fails the cast.
        ListView list = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getListView() : ((android.app.AlertDialog) dialog).getListView();
        list.performItemClick(null, item, item);
    }

    private static String title(Dialog dialog) {
        // Titles are read only from framework AlertDialogs; any other dialog yields "".
        return String.valueOf(dialog instanceof android.app.AlertDialog ? shadowOf((android.app.AlertDialog) dialog).getTitle() : "");
    }

    /** Logs in, taps the person of the profile strip and picks the option of its dialog. */
    private static Intent strip(String mobile, int person, int option) throws Exception {
        logIn(mobile);
        MenuActivity menu = openMenu(null);
        RecyclerView strip = menu.findViewById(R.id.recyclerView);
        // A row can be counted before it is laid out, so both conditions are awaited before
        // tapping.
        waitFor(() -> strip.getAdapter().getItemCount() > person && strip.getLayoutManager().findViewByPosition(person) != null);
        tapRow(strip, person);
        choose(option);
        // Null if the chosen option started no activity.
        return shadowOf(menu).getNextStartedActivity();
    }

    private static String decode(ImageView qr) throws Exception {
        // The image holds real pixels only because the class runs with native graphics.
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // One ARGB int per pixel, width times height: an 8 by 8 image needs 64.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // Fails the test with a decoder exception if no QR code is found.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void myQrCodeCarriesAnExpiringProfileLinkThatIsRenewedAndTheNote() throws Exception {
        Intent intent = strip("0810000001", 1, 1);
        assertEquals("u-student-1", intent.getStringExtra("targetId"));
        MyQRCodeActivity qr = Robolectric.buildActivity(MyQRCodeActivity.class, intent).setup().get();
        waitFor(() -> ((TextView) qr.findViewById(R.id.noteLabel)).getText().toString().equals("Allergic to peanuts"));
        String first = decode(qr.findViewById(R.id.img_result_qr));
        assertTrue(first.startsWith("concordian://profile/u-student-1/"));
        long expiry = Long.parseLong(first.substring(first.lastIndexOf('/') + 1));
        // The code must stay valid for more than a minute.
        assertTrue(expiry > System.currentTimeMillis() + 60_000);

        // Advances the main looper's clock by 61 seconds without waiting, which makes the screen
        // redraw the code with a later expiry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        String renewed = decode(qr.findViewById(R.id.img_result_qr));
        assertTrue(Long.parseLong(renewed.substring(renewed.lastIndexOf('/') + 1)) > expiry);
    }

    @Test
    public void myFamilyListsTheChildrenAndTheirParents() throws Exception {
        // Person 0, option 0 opens the family list, which holds two people.
        MyQRCodeActivity family = Robolectric.buildActivity(MyQRCodeActivity.class, strip("0810000001", 0, 0)).setup().get();
        RecyclerView people = family.findViewById(R.id.userRecyclerView);
        waitFor(() -> people.getAdapter() != null && people.getAdapter().getItemCount() == 2);
    }

    @Test
    public void healthDataShowsTheMedicalFields() throws Exception {
        strip("0810000001", 1, 2);
        // The health dialog fills its message asynchronously.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("Asthma"));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("Severe Food Allergies: Peanuts"));
    }

    /** The scanner's answer for the scan that the menu started last. */
    private static void scanned(Activity activity, String contents) {
        // Takes the pending scan started for a result and answers it with SCAN_RESULT. A scan must
        // have been started.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    @Test
    public void aScannedProfileOpensReadOnlyUnlessItExpired() throws Exception {
        logIn("0810000002");
        MenuActivity menu = openMenu(null);
        RecyclerView strip = menu.findViewById(R.id.recyclerView);
        waitFor(() -> strip.getLayoutManager().findViewByPosition(0) != null);
        tapRow(strip, 0);
        choose(3);
        // An expiry of 1000 ms after the epoch is long past, so the code is refused.
        scanned(menu, "concordian://profile/u-student-1/1000");
        assertEquals("This QRCode is expired", title(ShadowDialog.getLatestDialog()));
        // Drains every queued start. None may open the profile form; starts without a component
        // are allowed.
        for (Intent started = shadowOf(menu).getNextStartedActivity(); started != null; started = shadowOf(menu).getNextStartedActivity()) {
            assertTrue(started.getComponent() == null || !started.getComponent().getClassName().equals(EditProfileActivity.class.getName()));
        }

        tapRow(strip, 0);
        choose(3);
        scanned(menu, "concordian://profile/u-student-1/" + (System.currentTimeMillis() + 60_000));
        Intent profile = shadowOf(menu).getNextStartedActivity();
        // The scanner's own start may still be queued ahead of the profile form.
        while (profile.getComponent().getClassName().equals(CaptureActivityPortrait.class.getName())) {
            profile = shadowOf(menu).getNextStartedActivity();
        }
        assertEquals(EditProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u-student-1", profile.getStringExtra("targetId"));
        // A scanned profile opens read-only.
        assertTrue(profile.getBooleanExtra("readOnly", false));
    }

    @Test
    public void myProfileIsEditedWithAPickerAndSaved() throws Exception {
        logIn("0810000001");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((ListView) settings.findViewById(R.id.settingListView)).performItemClick(null, 0, 0);
        // Settings row 0 opens the user's own profile form.
        EditProfileActivity form = Robolectric.buildActivity(EditProfileActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // The form fills asynchronously; "Female" shows once the profile has loaded.
        waitFor(() -> ((TextView) form.findViewById(R.id.editGenderText)).getText().toString().equals("Female"));
        android.widget.LinearLayout family = form.findViewById(R.id.users_layout);
        waitFor(() -> family.getChildCount() > 0);
        assertEquals("Mia Lee S300 G5/1", ((TextView) family.getChildAt(0).findViewById(R.id.nameLabel)).getText().toString().trim());

        form.findViewById(R.id.editReligionText).performClick();
        // The religion field opens OptionActivity for a result, so the test runs that screen and
        // feeds its result back.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        OptionActivity options = Robolectric.buildActivity(OptionActivity.class, pick).setup().get();
        ListView list = options.findViewById(R.id.optionListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        ((android.widget.EditText) options.findViewById(R.id.editSearchText)).setText("budd");
        // Search text "budd" matched "Buddhism", so the filter ignores case.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(options).getResultIntent());
        assertEquals("Buddhism", ((TextView) form.findViewById(R.id.editReligionText)).getText().toString());

        form.findViewById(R.id.saveTextView).performClick();
        // The form finishes only after saving, and then the server record is checked.
        waitFor(form::isFinishing);
        assertEquals("Buddhism", server.store().getJSONObject("bios").getJSONObject("u-parent-1").getString("religion"));
    }

    /** Tom opens "Tickets" and scans the code with the stand-in scanner. */
    private static QRCodeActivity ticket(String contents) throws Exception {
        logIn("0810000002");
        QRCodeActivity tickets = Robolectric.buildActivity(QRCodeActivity.class, tap(openMenu(null), "Tickets")).setup().get();
        tickets.findViewById(R.id.scanButton).performClick();
        Intent scan = shadowOf(tickets).getNextStartedActivityForResult().intent;
        // The ticket screen reads the scan text under this exact extra key.
        shadowOf(tickets).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("com.blikoon.qrcodescanner.got_qr_scan_relult", contents));
        return tickets;
    }

    @Test
    public void aTicketChecksInItsBookedSeatsAndAnExpiredOneIsRefused() throws Exception {
        // More seats are booked than the picker's 10, which it offers at most.
        JSONObject booking = server.store().getJSONObject("bookings").getJSONObject("b-1").put("seats", 12);
        QRCodeActivity tickets = ticket("concordian://ticket/m-3/b-1/VIP");
        waitFor(() -> ((TextView) tickets.findViewById(R.id.editTextSeat)).getText().toString().equals("Checked: 0 Seat(s) / Booking: 12 Seat(s)"));
        tickets.findViewById(R.id.checkinBt).performClick();
        Dialog seats = ShadowDialog.getLatestDialog();
        // With 12 seats booked, the picker starts at its maximum of 10.
        assertEquals(10, ((NumberPicker) seats.findViewById(R.id.numberPicker1)).getValue());
        seats.findViewById(R.id.button1).performClick();
        // The booking record itself is watched, so the check-in count comes from the server.
        waitFor(() -> booking.optInt("checkedIn") == 10);
        waitFor(() -> ((TextView) tickets.findViewById(R.id.statTextView)).getText().toString().startsWith("Remaining: 40 / Total Checked: 10"));

        // Appending an expiry of 1000 ms after the epoch makes the same ticket expired.
        ticket("concordian://ticket/m-3/b-1/VIP/1000");
        assertEquals("This QRCode is expired", title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void aProfileCodeOnTheTicketScreenEditsTheNote() throws Exception {
        // A profile code scanned on the ticket screen opens the note editor.
        QRCodeActivity tickets = ticket("concordian://profile/u-student-1/" + (System.currentTimeMillis() + 60_000));
        EditNoteActivity note = Robolectric.buildActivity(EditNoteActivity.class, shadowOf(tickets).getNextStartedActivity()).setup().get();
        android.widget.EditText text = note.findViewById(R.id.editTextTextMultiLine);
        waitFor(() -> text.getText().toString().equals("Allergic to peanuts"));
        // Tapping view4 before saving stores the colour "#0533FF".
        note.findViewById(R.id.view4).performClick();
        text.setText("Allergic to peanuts and milk");
        note.findViewById(R.id.saveTextView).performClick();
        JSONObject stored = server.store().getJSONObject("notes");
        waitFor(() -> stored.optJSONObject("u-student-1").optString("color").equals("#0533FF"));
        assertEquals("Allergic to peanuts and milk", stored.getJSONObject("u-student-1").getString("note"));
    }

    @Test
    public void aNewNoteSavedWithoutAPickedColourHasTheFirstSwatch() throws Exception {
        QRCodeActivity tickets = ticket("concordian://profile/u-student-2/" + (System.currentTimeMillis() + 60_000));
        EditNoteActivity note = Robolectric.buildActivity(EditNoteActivity.class, shadowOf(tickets).getNextStartedActivity()).setup().get();
        ((android.widget.EditText) note.findViewById(R.id.editTextTextMultiLine)).setText("Wears glasses");
        // A new note saved without tapping any colour gets "#FFFFFF".
        note.findViewById(R.id.saveTextView).performClick();
        waitFor(note::isFinishing);
        assertEquals("#FFFFFF", server.store().getJSONObject("notes").getJSONObject("u-student-2").getString("color"));
    }

    @Test
    public void checkInsStoreTheScannedPerson() throws Exception {
        logIn("0810000002");
        MenuActivity menu = openMenu(null);
        tap(menu, "Check-in");
        scanned(menu, "concordian://profile/u-student-1/" + (System.currentTimeMillis() + 60_000));
        JSONArray checkins = server.store().getJSONArray("checkins");
        waitFor(() -> checkins.length() == 1);
        // User and title are joined so one assertion checks both fields.
        assertEquals("u-student-1 Check-in", checkins.getJSONObject(0).getString("userId") + " " + checkins.getJSONObject(0).getString("title"));
    }

    @Test
    public void placeCheckInsStoreThePlaceTheFixAndThePhoto() throws Exception {
        // Granted beforehand, so no permission prompt interrupts the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The phone's camera app.
        android.content.pm.ResolveInfo cameraApp = new android.content.pm.ResolveInfo();
        cameraApp.activityInfo = new android.content.pm.ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        // Without an activity that resolves ACTION_IMAGE_CAPTURE, the photo step could not start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        logIn("0810000002");
        MenuActivity menu = openMenu(null);
        tap(menu, "Place check-in");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(13.75);
        fix.setLongitude(100.5);
        // The fix is delivered before the scan, so the stored record carries 13.75 and 100.5.
        shadowOf((LocationManager) menu.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        scanned(menu, "concordian://placeCheckins/LIB-1");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // Runs the posted work so the camera start reaches the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo is cancelled; the next scan is still read as a scan.
        shadowOf(menu).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // The final count of 1 shows that the cancelled round stored nothing.
        tap(menu, "Place check-in");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        scanned(menu, "concordian://placeCheckins/LIB-1");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        camera = shadowOf(menu).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The photo comes back as a bitmap in the "data" extra; 8 by 8 is enough for a non-empty
        // stored photo.
        shadowOf(menu).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        JSONArray places = server.store().getJSONArray("placeCheckins");
        waitFor(() -> places.length() == 1);
        JSONObject place = places.getJSONObject(0);
        // The coordinates are stored as strings matching the simulated fix.
        assertEquals("LIB-1 13.75 100.5", place.getString("placeCode") + " " + place.getString("lat") + " " + place.getString("lng"));
        assertTrue(place.getString("photo").length() > 0);
        // The GPS is no longer asked once the photo is taken.
        assertTrue(shadowOf((LocationManager) menu.getSystemService(android.content.Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }
}
