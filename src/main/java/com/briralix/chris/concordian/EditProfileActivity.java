/*
 * Loads one person's profile record by the id passed in the launching intent, fills a long form
 * from its JSON fields, and then either locks the form for viewing or lets the user edit it and
 * send it back with an optional new photo. onCreate binds the views, wires the listeners and calls
 * reloadProfile. The load callback stores the record in userObject, calls reloadUI, and then lists
 * related people as tappable cells that open this same screen. Choices from OptionActivity and
 * images from the camera or gallery arrive through onActivityResult, which fills the views and
 * imageBm that the save handler later reads.
 */
package com.briralix.chris.concordian;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every form view is kept in a field so that reloadUI can write the loaded values into it and the
 * save handler can read them back. The two use the same JSON keys for the fields they share, so a
 * record that is loaded and saved unchanged keeps those values.
 */
public class EditProfileActivity extends AppCompatActivity {
    TextView titleTextView;
    /**
     * Holds the record last returned by loadBio and stays null until that callback runs. reloadUI
     * reads from it, and the save handler writes the form into this same object before sending it,
     * so keys the form does not touch stay in the object that is sent.
     */
    JSONObject userObject;

    TextView infoTextView;
    TextView saveTextView;
    TextView backTextView;
    /**
     * Id of the profile to load, taken from the "targetId" extra in onCreate. It is null when the
     * extra is absent and is passed to loadBio as it is.
     */
    public String targetId;
    /**
     * Read once from the "readOnly" extra. Besides the EditTexts locked in onCreate, every click
     * handler for the pickers, the photo and save returns early when this is true. Tapped
     * related-person cells pass it on, so the whole chain of screens opens in the same mode.
     */
    Boolean isReadOnly;
    LinearLayout office_layout;
    LinearLayout student_layout;
    LinearLayout users_layout;

    /**
     * Photo picked in this session, set in onActivityResult from the camera bitmap or the decoded
     * gallery file. It stays null when nothing was picked and is handed to updateBio together with
     * the record on save.
     */
    Bitmap imageBm;
    /**
     * One spinner is shared by loading and saving. It is created near the end of onCreate, after
     * the listeners that use it are attached. Those listeners only run later, on clicks or
     * callbacks, and reloadProfile is the first thing to show it.
     */
    ProgressDialog mProgressDialog;
    TextView changeImageTextView;

    EditText mNameEditText;
    EditText mNicknameEditText;
    EditText mONameEditText;
    EditText mONicknameEditText;
    EditText mMobileEditText;
    EditText mEmailEditText;
    EditText mPhoneEditText;
    EditText mOccupationEditText;
    TextView mNationality1EditText;
    TextView mNationality2EditText;
    TextView mLanguage1EditText;
    TextView mLanguage2EditText;
    TextView mReligionEditText;
    EditText mPlaceOfBirthEditText;
    TextView mDateOfBirthEditText;
    TextView mGenderEditText;
    TextView mDegreeEditText;
    EditText mProgramEditText;
    EditText mInstituteEditText;
    TextView mDegreeEditText2;
    EditText mProgramEditText2;
    EditText mInstituteEditText2;
    TextView mDegreeEditText3;
    EditText mProgramEditText3;
    EditText mInstituteEditText3;
    TextView mDegreeEditText4;
    EditText mProgramEditText4;
    EditText mInstituteEditText4;

    TextView mHomeCountryEditText;
    EditText mHomeAddress1EditText;
    EditText mHomeAddress2EditText;
    EditText mHomeCityEditText;
    EditText mHomeStateEditText;
    EditText mHomeZipCodeEditText;
    EditText mHomePhoneEditText;

    EditText mOfficeBusinessEditText;
    EditText mOfficePositionEditText;

    TextView mOfficeCountryEditText;
    EditText mOfficeAddress1EditText;
    EditText mOfficeAddress2EditText;
    EditText mOfficeCityEditText;
    EditText mOfficeStateEditText;
    EditText mOfficeZipCodeEditText;
    EditText mOfficePhoneEditText;

    /**
     * Shows the record's "code" value, drawn as a CODE_128 barcode by reloadUI.
     */
    ImageView mBarcode;

    EditText mEditOfficeTypeText;
    EditText mEditresignReasonText;
    EditText mEdituniAttendingText;
    EditText mEditknowFromText;
    EditText mEditallowedOwnHomeText;
    EditText mEditallowedTaxiHomeText;
    EditText mEditfoodAllergiesText;
    EditText mEditmedicalIssuesText;
    EditText mEditmedicalNotesText;
    TextView mEditdateEndText;
    TextView mEditdateStartText;
    EditText mEditschoolBusAttendText;
    EditText mEditpreviousSchoolText;
    EditText mEditpreviousYearText;
    EditText mEditremarkText;

    /**
     * The photo-source chooser last built by captureImageCameraOrGallery; each call replaces it
     * with a new one.
     */
    AlertDialog dialog;
    /**
     * Holds the date picker's state. It starts at the current date, not at the loaded date of
     * birth. Each pick writes back into it, so reopening the picker starts at the last picked day.
     */
    final Calendar myCalendar = Calendar.getInstance();

    /**
     * Copies the picked year, zero-based month and day into myCalendar before updateLabel formats
     * it. The order matters because updateLabel reads myCalendar.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel();
        }

    };

    /**
     * Makes an EditText behave like a label: no focus, no input, no cursor and no key listener,
     * and its background is replaced by a transparent colour. Only EditTexts pass through here.
     * The TextView pickers are kept inert in read-only mode by the isReadOnly checks in their
     * click handlers instead.
     */
    private void disableEditText(EditText editText) {
        editText.setFocusable(false);
        editText.setEnabled(false);
        editText.setCursorVisible(false);
        editText.setKeyListener(null);
        editText.setBackgroundColor(Color.TRANSPARENT);
    }




    /**
     * Order matters here. Views are looked up first, then read-only mode is applied and the
     * listeners attached. The progress dialog and targetId are set up next, and only then does
     * reloadProfile start the network load that fills the form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        titleTextView = (TextView) findViewById(R.id.titleView);
        mProfilePicture = (ImageView) findViewById(R.id.profile_imageview);
        mBarcode = (ImageView) findViewById(R.id.barcode_imageview);
        changeImageTextView = (TextView) findViewById(R.id.changeImageTextView);
        mNameEditText = (EditText) findViewById(R.id.editNameText);
        mNicknameEditText = (EditText) findViewById(R.id.editNicknameText);
        mONameEditText = (EditText) findViewById(R.id.editNameOText);
        mONicknameEditText = (EditText) findViewById(R.id.editNicknameOText);
        mMobileEditText = (EditText) findViewById(R.id.editMobileText);
        mEmailEditText = (EditText) findViewById(R.id.editEmailText);
        mPhoneEditText = (EditText) findViewById(R.id.editPhoneText);
        mOccupationEditText = (EditText) findViewById(R.id.editOccupationText);
        mNationality1EditText = (TextView) findViewById(R.id.editNationality1Text);
        mNationality2EditText = (TextView) findViewById(R.id.editNationality2Text);
        mLanguage1EditText = (TextView) findViewById(R.id.editLanguage1Text);
        mLanguage2EditText = (TextView) findViewById(R.id.editLanguage2Text);
        mReligionEditText = (TextView) findViewById(R.id.editReligionText);
        mPlaceOfBirthEditText = (EditText) findViewById(R.id.editPlaceOfBirthText);
        mDateOfBirthEditText = (TextView) findViewById(R.id.editBirthdayText);
        mGenderEditText = (TextView) findViewById(R.id.editGenderText);
        mDegreeEditText = (TextView) findViewById(R.id.editDegreeText);
        mProgramEditText = (EditText) findViewById(R.id.editProgramText);
        mInstituteEditText = (EditText) findViewById(R.id.editInstituteText);
        mDegreeEditText2 = (TextView) findViewById(R.id.editDegreeText2);
        mProgramEditText2 = (EditText) findViewById(R.id.editProgramText2);
        mInstituteEditText2 = (EditText) findViewById(R.id.editInstituteText2);
        mDegreeEditText3 = (TextView) findViewById(R.id.editDegreeText3);
        mProgramEditText3 = (EditText) findViewById(R.id.editProgramText3);
        mInstituteEditText3 = (EditText) findViewById(R.id.editInstituteText3);
        mDegreeEditText4 = (TextView) findViewById(R.id.editDegreeText4);
        mProgramEditText4 = (EditText) findViewById(R.id.editProgramText4);
        mInstituteEditText4 = (EditText) findViewById(R.id.editInstituteText4);

        mHomeCountryEditText = (TextView) findViewById(R.id.editCountryText);
        mHomeAddress1EditText = (EditText) findViewById(R.id.editHomeAddress1Text);
        mHomeAddress2EditText = (EditText) findViewById(R.id.editHomeAddress2Text);
        mHomeCityEditText = (EditText) findViewById(R.id.editHomeCityText);
        mHomeStateEditText = (EditText) findViewById(R.id.editHomeStateText);
        mHomeZipCodeEditText = (EditText) findViewById(R.id.editHomeZipText);
        mHomePhoneEditText = (EditText) findViewById(R.id.editHomePhoneText);

        mOfficeBusinessEditText = (EditText) findViewById(R.id.editOfficeNameText);
        mOfficePositionEditText = (EditText) findViewById(R.id.editOfficePositionText);
        mOfficeCountryEditText = (TextView) findViewById(R.id.editOfficeCountryText);
        mOfficeAddress1EditText = (EditText) findViewById(R.id.editOfficeAddress1Text);
        mOfficeAddress2EditText = (EditText) findViewById(R.id.editOfficeAddress2Text);
        mOfficeCityEditText = (EditText) findViewById(R.id.editOfficeCityText);
        mOfficeStateEditText = (EditText) findViewById(R.id.editOfficeStateText);
        mOfficeZipCodeEditText = (EditText) findViewById(R.id.editOfficeZipText);
        mOfficePhoneEditText = (EditText) findViewById(R.id.editOfficePhoneText);

        mEditOfficeTypeText = (EditText) findViewById(R.id.editOfficeTypeText);
        mEditresignReasonText = (EditText) findViewById(R.id.editResignReasonText);
        mEdituniAttendingText = (EditText) findViewById(R.id.editUniAttendingText);
        mEditknowFromText = (EditText) findViewById(R.id.editKnowFromlText);
        mEditallowedOwnHomeText = (EditText) findViewById(R.id.editAllowedOwnHomeText);
        mEditallowedTaxiHomeText = (EditText) findViewById(R.id.editAllowedTaxiHomeText);
        mEditfoodAllergiesText = (EditText) findViewById(R.id.editFoodAllergiesText);
        mEditmedicalIssuesText = (EditText) findViewById(R.id.editMedicalIssuesText);
        mEditmedicalNotesText = (EditText) findViewById(R.id.editMedicalNotesText);
        mEditdateEndText = (TextView) findViewById(R.id.editDateEndText);
        mEditdateStartText = (TextView) findViewById(R.id.editDateStartText);
        mEditschoolBusAttendText = (EditText) findViewById(R.id.editSchoolBusAttendText);
        mEditpreviousSchoolText = (EditText) findViewById(R.id.editPreviousSchoolText);
        mEditpreviousYearText = (EditText) findViewById(R.id.editPreviousYearText);
        mEditremarkText = (EditText) findViewById(R.id.editRemarkText);


        infoTextView = (TextView) findViewById(R.id.infoTextView);

        saveTextView = (TextView) findViewById(R.id.saveTextView);
        backTextView = (TextView) findViewById(R.id.cancelTextView);
        office_layout = (LinearLayout) findViewById(R.id.office_layout);
        student_layout = (LinearLayout) findViewById(R.id.student_layout);
        users_layout = (LinearLayout) findViewById(R.id.users_layout);

        // Back closes the screen without saving; until save is tapped, edits exist only in the
        // views.
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Defaults to false, so an intent without the extra opens the form in edit mode.
        isReadOnly = getIntent().getBooleanExtra("readOnly", false);

        // The student section starts hidden. reloadUI shows it later only for a student record
        // viewed read-only.
        student_layout.setVisibility(View.GONE);
        // In read-only mode the save and change-photo controls are hidden and the EditText fields
        // are locked through disableEditText. Disabling the same field twice has no further
        // effect.
        if (isReadOnly) {
            titleTextView.setText("View Profile");
            saveTextView.setVisibility(View.INVISIBLE);

            changeImageTextView.setVisibility(View.INVISIBLE);

            disableEditText(mEditresignReasonText);
            disableEditText(mEdituniAttendingText);
            disableEditText(mEditknowFromText);
            disableEditText(mEditallowedOwnHomeText);
            disableEditText(mEditallowedTaxiHomeText);
            disableEditText(mEditfoodAllergiesText);
            disableEditText(mEditmedicalIssuesText);
            disableEditText(mEditmedicalNotesText);
            disableEditText(mEditschoolBusAttendText);
            disableEditText(mEditpreviousSchoolText);
            disableEditText(mEditpreviousYearText);
            disableEditText(mEditremarkText);
            disableEditText(mProgramEditText);
            disableEditText(mInstituteEditText);
            disableEditText(mProgramEditText2);
            disableEditText(mInstituteEditText2);
            disableEditText(mProgramEditText3);
            disableEditText(mInstituteEditText3);
            disableEditText(mProgramEditText4);
            disableEditText(mInstituteEditText4);
            disableEditText(mEditpreviousSchoolText);
            disableEditText(mEditpreviousYearText);
            disableEditText(mEditremarkText);

            disableEditText(mNameEditText);
            disableEditText(mNicknameEditText);
            disableEditText(mONameEditText);
            disableEditText(mONicknameEditText);
            disableEditText(mMobileEditText);
            disableEditText(mEmailEditText);
            disableEditText(mPhoneEditText);
            disableEditText(mOccupationEditText);
            disableEditText(mPlaceOfBirthEditText);
            disableEditText(mProgramEditText);
            disableEditText(mInstituteEditText);
            disableEditText(mHomeAddress1EditText);
            disableEditText(mHomeAddress2EditText);
            disableEditText(mHomeCityEditText);
            disableEditText(mHomeStateEditText);
            disableEditText(mHomeZipCodeEditText);
            disableEditText(mHomePhoneEditText);

            disableEditText(mEditOfficeTypeText);
            disableEditText(mOfficeBusinessEditText);
            disableEditText(mOfficePositionEditText);
            disableEditText(mOfficeAddress1EditText);
            disableEditText(mOfficeAddress2EditText);
            disableEditText(mOfficeCityEditText);
            disableEditText(mOfficeStateEditText);
            disableEditText(mOfficeZipCodeEditText);
            disableEditText(mOfficePhoneEditText);

        }
        else {
            titleTextView.setText("Edit Profile");

        }

        // Shared by the photo and its caption. When the camera permission and both storage
        // permissions are already held, the chooser opens directly. Otherwise the permission
        // request goes out, and onRequestPermissionsResult opens the chooser once all three are
        // granted.
        View.OnClickListener pictureClickListener =  new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReadOnly) return;

                if (checkPermissionGranted()){
                    captureImageCameraOrGallery();
                }  else {
                    requestWriteFilePermission();
                }

            }
        };
        mProfilePicture.setOnClickListener(pictureClickListener);
        changeImageTextView.setOnClickListener(pictureClickListener);

        // Each choice field opens OptionActivity with its own OPTION_TYPE under request code 1.
        // Because all pickers share that code, onActivityResult relies on the type coming back in
        // the result to decide which view to fill.
        mNationality1EditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReadOnly) return;
                Intent intent = new Intent(EditProfileActivity.this, OptionActivity.class);
                intent.putExtra("OPTION_TYPE", OPTION_TYPE.Nationality1);
                startActivityForResult(intent, 1);
            }
        });
        mNationality2EditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReadOnly) return;
                Intent intent = new Intent(EditProfileActivity.this, OptionActivity.class);
                intent.putExtra("OPTION_TYPE", OPTION_TYPE.Nationality2);
                startActivityForResult(intent, 1);            }
        });
        mLanguage1EditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReadOnly) return;
                Intent intent = new Intent(EditProfileActivity.this, OptionActivity.class);
                intent.putExtra("OPTION_TYPE", OPTION_TYPE.Language1);
                startActivityForResult(intent, 1);
            }
        });
        mLanguage2EditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReadOnly) return;
                Intent intent = new Intent(EditProfileActivity.this, OptionActivity.class);
                intent.putExtra("OPTION_TYPE", OPTION_TYPE.Language2);
                startActivityForResult(intent, 1);            }
        });
        mReligionEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReadOnly) return;
                Intent intent = new Intent(EditProfileActivity.this, OptionActivity.class);
                intent.putExtra("OPTION_TYPE", OPTION_TYPE.Religion);
                startActivityForResult(intent, 1);            }
        });


        mGenderEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReadOnly) return;
                Intent intent = new Intent(EditProfileActivity.this, OptionActivity.class);
                intent.putExtra("OPTION_TYPE", OPTION_TYPE.Gender);
                startActivityForResult(intent, 1);            }
        });

        // Only the first degree row has a picker; the second to fourth rows are filled by reloadUI
        // alone.
        mDegreeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReadOnly) return;
                Intent intent = new Intent(EditProfileActivity.this, OptionActivity.class);
                intent.putExtra("OPTION_TYPE", OPTION_TYPE.Degree);
                startActivityForResult(intent, 1);            }
        });

        mHomeCountryEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReadOnly) return;
                Intent intent = new Intent(EditProfileActivity.this, OptionActivity.class);
                intent.putExtra("OPTION_TYPE", OPTION_TYPE.HomeCountry);
                startActivityForResult(intent, 1);            }
        });
        mOfficeCountryEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReadOnly) return;
                Intent intent = new Intent(EditProfileActivity.this, OptionActivity.class);
                intent.putExtra("OPTION_TYPE", OPTION_TYPE.OfficeCountry);
                startActivityForResult(intent, 1);            }
        });

        // Opens the date picker in the DialogTheme style at myCalendar's current date. The chosen
        // date reaches the view through the date listener and updateLabel.
        mDateOfBirthEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReadOnly) return;

                new DatePickerDialog(EditProfileActivity.this, R.style.DialogTheme, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Copies the form back into userObject under the same keys reloadUI reads, then sends the
        // record and imageBm through updateBio. Only the keys listed here are written. Keys shown
        // by reloadUI but not listed, such as the later degree rows and the student fields, keep
        // the values they were loaded with.
        saveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReadOnly) return;

                try {
                    // putOpt stores each non-null value, and getText().toString() never yields
                    // null. So every listed key is present after a save, and an empty field
                    // becomes an empty string.
                    userObject.putOpt("nameEN", mNameEditText.getText().toString());
                    userObject.putOpt("nicknameEN", mNicknameEditText.getText().toString());
                    userObject.putOpt("nameOther", mONameEditText.getText().toString());
                    userObject.putOpt("nicknameOther", mONicknameEditText.getText().toString());
                    userObject.putOpt("mobile", mMobileEditText.getText().toString());
                    userObject.putOpt("email", mEmailEditText.getText().toString());
                    userObject.putOpt("phone", mPhoneEditText.getText().toString());
                    userObject.putOpt("occupation", mOccupationEditText.getText().toString());
                    userObject.putOpt("nationality1", mNationality1EditText.getText().toString());
                    userObject.putOpt("nationality2", mNationality2EditText.getText().toString());
                    userObject.putOpt("language1", mLanguage1EditText.getText().toString());
                    userObject.putOpt("language2", mLanguage2EditText.getText().toString());
                    userObject.putOpt("religion", mReligionEditText .getText().toString());
                    userObject.putOpt("placeOfBirth", mPlaceOfBirthEditText.getText().toString());
                    userObject.putOpt("dateOfBirth", mDateOfBirthEditText.getText().toString());
                    userObject.putOpt("gender", mGenderEditText.getText().toString());
                    userObject.putOpt("degree", mDegreeEditText.getText().toString());
                    userObject.putOpt("program", mProgramEditText.getText().toString());
                    userObject.putOpt("institute", mInstituteEditText.getText().toString());
                    userObject.putOpt("home_country", mHomeCountryEditText.getText().toString());
                    userObject.putOpt("home_street1", mHomeAddress1EditText.getText().toString());
                    userObject.putOpt("home_street2", mHomeAddress2EditText.getText().toString());
                    userObject.putOpt("home_city", mHomeCityEditText.getText().toString());
                    userObject.putOpt("home_state", mHomeStateEditText.getText().toString());
                    userObject.putOpt("home_zip", mHomeZipCodeEditText.getText().toString());
                    userObject.putOpt("home_phone", mHomePhoneEditText.getText().toString());
                    userObject.putOpt("office_name", mOfficeBusinessEditText.getText().toString());
                    userObject.putOpt("office_position", mOfficePositionEditText.getText().toString());
                    userObject.putOpt("office_country", mOfficeCountryEditText.getText().toString());
                    userObject.putOpt("office_street1", mOfficeAddress1EditText.getText().toString());
                    userObject.putOpt("office_street2", mOfficeAddress2EditText.getText().toString());
                    userObject.putOpt("office_city", mOfficeCityEditText.getText().toString());
                    userObject.putOpt("office_state", mOfficeStateEditText.getText().toString());
                    userObject.putOpt("office_zip", mOfficeZipCodeEditText.getText().toString());
                    userObject.putOpt("office_phone", mOfficePhoneEditText.getText().toString());

                    // Replaces the loading message that reloadProfile set on the shared spinner.
                    mProgressDialog.setMessage("Loading...");
                    mProgressDialog.show();
                    // On success the screen closes only when the callback hands back a record. A
                    // null result hides the spinner and leaves the form open with the typed
                    // values. An error shows its message in a red toast and also keeps the form
                    // open.
                    Concordian.getInstance().updateBio(userObject, imageBm, new Concordian.JSONObjectCallback() {
                        @Override
                        public void done(JSONObject object) {
                            mProgressDialog.hide();

                            if (object == null)return;
                            finish();
                        }

                        @Override
                        public void error(String error) {
                            mProgressDialog.hide();

                            Concordian.showToastRed(EditProfileActivity.this, error, null);

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });

        // The spinner is modal: it is indeterminate and is not dismissed by touches outside it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Please wait while we load the page");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        targetId = getIntent().getStringExtra("targetId");

        // Placeholder shown until setImage, called from reloadUI, replaces it with the loaded
        // picture.
        mProfilePicture.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.user));

        reloadProfile();
    }

    /**
     * Shows a three-item chooser and dispatches on the label text, so the strings in options and
     * in the equals checks must change together. The camera result returns under TAKE_PICTURE and
     * the gallery pick under ACTIVITY_SELECT_IMAGE. Both end in onActivityResult, which sets
     * imageBm and the preview.
     */
    public void captureImageCameraOrGallery() {
        final CharSequence[] options = {"Take photo", "Choose from library", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (options[which].equals("Take photo")) {
                    try {
                        // With no output URI supplied, the camera app returns a small bitmap in
                        // the "data" extra, and that extra is what the TAKE_PICTURE branch reads.
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(cameraIntent, TAKE_PICTURE);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(EditProfileActivity.this, "Whoops - your device doesn't support capturing images!", Toast.LENGTH_LONG).show();
                    }
                } else if (options[which].equals("Choose from library")) {
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(galleryIntent, ACTIVITY_SELECT_IMAGE);
                } else if (options[which].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Formats myCalendar as dd/MM/yy with a US locale, so the digits and order do not depend on
     * the device language. For example, year 1990, month index 4 and day 7 give "07/05/90". The
     * text goes into the date of birth view and is saved as is under "dateOfBirth".
     */
    private void updateLabel() {

        String myFormat = "dd/MM/yy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        mDateOfBirthEditText.setText(sdf.format(myCalendar.getTime()));
    }




    /**
     * Opaque ARGB colours for set and unset barcode modules in encodeAsBitmap.
     */
    private static final int BLACK = 0xff000000;
    private static final int WHITE = 0xFFFFFFFF;



    /**
     * Request codes for image results. The option pickers use the literal 1, so these values must
     * stay distinct from it for onActivityResult to route each result correctly.
     */
    static final int TAKE_PICTURE = 4;
    static final int ACTIVITY_SELECT_IMAGE = 5;
    static final int PIC_CROP = 6;
    List<Uri> mSelected;
    Uri picUri;

    ImageView mProfilePicture;


    /**
     * Code 1 means an option picker, and every other code is treated as an image result. Results
     * other than RESULT_OK are ignored on both paths, so a cancelled picker or camera leaves the
     * views and imageBm untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK){
                // The result must carry the chosen text under "RESULT" and the OPTION_TYPE that
                // was sent out. A type not matched below, or a null one, changes nothing.
                String result = data.getStringExtra("RESULT");
                OPTION_TYPE option_type = (OPTION_TYPE) data.getSerializableExtra("OPTION_TYPE");

                if (option_type == OPTION_TYPE.Degree) {
                    mDegreeEditText.setText(result);
                }
                else if (option_type == OPTION_TYPE.Gender) {
                    mGenderEditText.setText(result);
                }
                else if (option_type == OPTION_TYPE.HomeCountry) {
                    mHomeCountryEditText.setText(result);
                }
                else if (option_type == OPTION_TYPE.Language1) {
                    mLanguage1EditText.setText(result);
                }else if (option_type == OPTION_TYPE.Language2) {
                    mLanguage2EditText.setText(result);
                }
                else if (option_type == OPTION_TYPE.Nationality1) {
                    mNationality1EditText.setText(result);
                }
                else if (option_type == OPTION_TYPE.Nationality2) {
                    mNationality2EditText.setText(result);
                }
                else if (option_type == OPTION_TYPE.OfficeCountry) {
                    mOfficeCountryEditText.setText(result);
                }
                else if (option_type == OPTION_TYPE.Religion) {
                    mReligionEditText.setText(result);
                }
            }

        } else {
            if( resultCode == RESULT_OK){
                if(requestCode == TAKE_PICTURE){
                    Bundle extras = data.getExtras();
                    // The camera's "data" extra becomes both the preview and the image that is
                    // uploaded on save.
                    imageBm = (Bitmap) extras.get("data");

                    // Each image branch shows its preview at once, but the image is only uploaded
                    // when save is tapped.
                    BitmapDrawable drawable = new BitmapDrawable(imageBm);
                    mProfilePicture.setImageDrawable(drawable);

                }else if (requestCode == PIC_CROP) {
                    Bundle extras = data.getExtras();

                    imageBm = (Bitmap) extras.get("data");
                    BitmapDrawable drawable = new BitmapDrawable(imageBm);
                    mProfilePicture.setImageDrawable(drawable);

                }else if(requestCode == ACTIVITY_SELECT_IMAGE){

                    // Resolves the picked content URI to a file path through the media store's
                    // DATA column, then decodes that file at full size. The first row of the query
                    // holds the single picked item.
                    Uri uri = data.getData();
                    String[] projection = {MediaStore.MediaColumns.DATA};
                    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                    cursor.moveToFirst();
                    String selectedImgPath = cursor.getString(cursor.getColumnIndex(projection[0]));
                    cursor.close();

                    // decodeFile returns null for a file it cannot decode, which leaves imageBm
                    // null.
                    imageBm = BitmapFactory.decodeFile(selectedImgPath);

                    BitmapDrawable drawable = new BitmapDrawable(imageBm);
                    mProfilePicture.setImageDrawable(drawable);
                }
            }
        }
    }

    private void startCropImage() {
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(picUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 256);
            cropIntent.putExtra("outputY", 256);
            cropIntent.putExtra("return-data", true);
            startActivityForResult(cropIntent, PIC_CROP);
        }
        catch (ActivityNotFoundException anfe) {
            Toast toast = Toast.makeText(this,
                    "Whoops - your device doesn't support the crop action!",Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Loads the URL string into the profile view with Glide. The request is bound to the
     * application's base context rather than to this activity, so it is not tied to this screen's
     * lifecycle.
     */
    public void setImage(String image) {
        Glide.with(Concordian.getInstance().app.getBaseContext() )
                .load(image)
                .into(mProfilePicture);
    }


    /**
     * Renders contents as a barcode bitmap, using desiredWidth and desiredHeight as the requested
     * size and the size the writer returns as the actual one. It returns null for null contents or
     * when the writer rejects the format. A WriterException propagates to the caller, and reloadUI
     * catches it.
     */
    Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int desiredWidth, int desiredHeight) throws WriterException {
        if (contents == null) {
            return null;
        }

        // Leaving the hints null unless a character set is needed keeps the writer on its default
        // encoding.
        Map<EncodeHintType,Object> hints = null;
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // One int per pixel in row-major order: module (x, y) lands at index y * width + x. With a
        // width of 860, the module at x 3 and y 2 is index 1723.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        // ARGB_8888 uses four bytes per pixel, so a returned 860 by 300 matrix needs 1,032,000
        // bytes. The stride passed to setPixels equals the width because the array has no padding
        // between rows.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
    /**
     * Returns "UTF-8" as soon as any character is above 0xFF, outside the single-byte range, and
     * null otherwise. For example, "AB12" gives null, while a string holding one CJK character
     * gives "UTF-8".
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Copies userObject into the form views, then sets the barcode, the info line and the section
     * visibility. optString gives an empty string for a missing key, so absent fields show blank.
     * This must run only after userObject is set, which reloadProfile ensures by assigning it
     * first.
     */
    void reloadUI()  {
        setImage(userObject.optString("pictureUrl"));
        mNameEditText.setText(userObject.optString("nameEN"));
        mNicknameEditText.setText(userObject.optString("nicknameEN"));
        mONameEditText.setText(userObject.optString("nameOther"));
        mONicknameEditText.setText(userObject.optString("nicknameOther"));
        mMobileEditText.setText(userObject.optString("mobile"));
        mEmailEditText.setText(userObject.optString("email"));
        mPhoneEditText.setText(userObject.optString("phone"));
        mOccupationEditText.setText(userObject.optString("occupation"));
        mNationality1EditText.setText(userObject.optString("nationality1"));
        mNationality2EditText.setText(userObject.optString("nationality2"));
        mLanguage1EditText .setText(userObject.optString("language1"));
        mLanguage2EditText .setText(userObject.optString("language2"));
        mReligionEditText .setText(userObject.optString("religion"));
        mPlaceOfBirthEditText.setText(userObject.optString("placeOfBirth"));
        mDateOfBirthEditText.setText(userObject.optString("dateOfBirth"));
        mGenderEditText.setText(userObject.optString("gender"));
        mDegreeEditText.setText(userObject.optString("degree"));
        mProgramEditText.setText(userObject.optString("program"));
        mInstituteEditText.setText(userObject.optString("institute"));

        mDegreeEditText2.setText(userObject.optString("degree2"));
        mProgramEditText2.setText(userObject.optString("program2"));
        mInstituteEditText2.setText(userObject.optString("institute2"));

        mDegreeEditText3.setText(userObject.optString("degree3"));
        mProgramEditText3.setText(userObject.optString("program3"));
        mInstituteEditText3.setText(userObject.optString("institute3"));

        mDegreeEditText4.setText(userObject.optString("degree4"));
        mProgramEditText4.setText(userObject.optString("program4"));
        mInstituteEditText4.setText(userObject.optString("institute4"));

        mHomeCountryEditText.setText(userObject.optString("home_country"));
        mHomeAddress1EditText.setText(userObject.optString("home_street1"));
        mHomeAddress2EditText.setText(userObject.optString("home_street2"));
        mHomeCityEditText.setText(userObject.optString("home_city"));
        mHomeStateEditText.setText(userObject.optString("home_state"));
        mHomeZipCodeEditText.setText(userObject.optString("home_zip"));
        mHomePhoneEditText.setText(userObject.optString("home_phone"));


        mOfficeBusinessEditText.setText(userObject.optString("office_name"));
        mOfficePositionEditText.setText(userObject.optString("office_position"));
        mOfficeCountryEditText.setText(userObject.optString("office_country"));
        mOfficeAddress1EditText.setText(userObject.optString("office_street1"));
        mOfficeAddress2EditText.setText(userObject.optString("office_street2"));
        mOfficeCityEditText.setText(userObject.optString("office_city"));
        mOfficeStateEditText.setText(userObject.optString("office_state"));
        mOfficeZipCodeEditText.setText(userObject.optString("office_zip"));
        mOfficePhoneEditText.setText(userObject.optString("office_phone"));

        mEditOfficeTypeText.setText(userObject.optString("typeOfBusiness"));
        mEditremarkText.setText(userObject.optString("remark"));
        mEditpreviousSchoolText.setText( userObject.optString("previousSchool"));
        mEditpreviousYearText.setText( userObject.optString("previousYear"));
        mEditdateStartText.setText( userObject.optString("dateStart"));
        mEditdateEndText.setText( userObject.optString("dateEnd"));
        mEditmedicalNotesText.setText( userObject.optString("medicalNotes"));
        mEditmedicalIssuesText.setText(userObject.optString("medicalIssues"));
        mEditfoodAllergiesText.setText( userObject.optString("foodAllergies"));
        mEditschoolBusAttendText.setText( userObject.optString("schoolBusAttend"));
        mEditallowedTaxiHomeText.setText(userObject.optString("allowedTaxiHome"));
        mEditallowedOwnHomeText.setText( userObject.optString("allowedOwnHome"));
        mEditknowFromText.setText( userObject.optString("knowFrom"));
        mEdituniAttendingText.setText( userObject.optString("uniAttending"));
        mEditresignReasonText.setText( userObject.optString("resignReason"));

        try {
            // The barcode encodes the "code" field at a requested 860 by 300. A missing code
            // reaches the writer as an empty string, not null.
            Bitmap bitmap = encodeAsBitmap(userObject.optString("code"), BarcodeFormat.CODE_128, 860, 300);
            mBarcode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }


        // A missing "isActive" counts as active; only an explicit false shows "(Deactivated)".
        String isActiveString = "";
        if (userObject.optBoolean("isActive", true)) {
            isActiveString = "(Active)";
        }
        else {
            isActiveString = "(Deactivated)";
        }
        if (userObject.optBoolean("isStudent", false)) {
            Concordian.getInstance().reloadRemoteConfig();

            // The "display_grade" remote flag decides whether the classroom is shown
            String finalIsActiveString = isActiveString;
            // fetch(30) accepts cached values up to 30 seconds old. The callback activates and
            // reads the flag without checking whether the fetch succeeded, so the info line is set
            // either way from the values then active. The final copy of the status text exists
            // because isActiveString is reassigned and the inner class can only capture
            // effectively final locals.
            FirebaseRemoteConfig.getInstance().fetch(30).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    FirebaseRemoteConfig.getInstance().activate();

                    if (FirebaseRemoteConfig.getInstance().getString("display_grade").equalsIgnoreCase("y")) {
                        // For an active record with code S0001 and classroom 4B, this reads "S0001
                        // | 4B (Active)". Without the flag it reads "S0001 (Active)".
                        infoTextView.setText(userObject.optString("code") + " | " + userObject.optString("classroom") + " " + finalIsActiveString);
                    }
                    else {
                        infoTextView.setText(userObject.optString("code") + " " + finalIsActiveString);
                    }
                }
            });

            // The office section is hidden here for students and in the branch below for everyone
            // else. The student section appears only when a student is viewed read-only.
            office_layout.setVisibility(View.GONE);

            if (isReadOnly)
                student_layout.setVisibility(View.VISIBLE);
        }
        else {
            office_layout.setVisibility(View.GONE);
            infoTextView.setText(userObject.optString("code") + " " + isActiveString);
        }
    }

    /**
     * Loads the record for targetId, fills the form through reloadUI, then builds the
     * related-people list in users_layout. A student gets their parents followed by their siblings
     * from getStudent. Anyone else gets the children listed under the record's "parentId", then
     * the first child's parents from a second getStudent call. Every cell opens a new instance of
     * this activity for that person.
     */
    void reloadProfile() {
        mProgressDialog.setMessage("Please wait while we load the page");
        mProgressDialog.show();

        Concordian.getInstance().loadBio(targetId, new Concordian.JSONObjectCallback() {
            @Override
            public void done(JSONObject object) {
                mProgressDialog.hide();

                // A null record also hides save, since nothing has been loaded into userObject to
                // write back.
                if (object == null){
                    Concordian.showToastRed(EditProfileActivity.this, "Not found data", null);
                    saveTextView.setVisibility(View.INVISIBLE);
                    return;
                }

                // userObject must be set before reloadUI, which reads every field from it.
                userObject = object;
                reloadUI();

                // The spinner is shown again for the follow-up request, and its done and error
                // paths below hide it.
                if (userObject.optBoolean("isStudent", false)) {
                    mProgressDialog.show();
                    Concordian.getInstance().getStudent(userObject.optString("studentId"), true, new Concordian.JSONObjectCallback() {
                        @Override
                        public void done(JSONObject object) {
                            mProgressDialog.hide();

                            // Parents come first and clear any earlier cells. Siblings are
                            // appended after them without clearing.
                            final JSONArray parents = object.optJSONArray("parents");

                            if (parents != null) {
                                users_layout.removeAllViews();

                                for (int i = 0; i < parents.length(); i++) {
                                    final JSONObject parent = parents.optJSONObject(i);

                                    LinearLayout cell = (LinearLayout) LayoutInflater.from(EditProfileActivity.this).inflate(R.layout.user_cell_view, null, false);
                                    TextView nameLabel = (TextView) cell.findViewById(R.id.nameLabel);

                                    ImageView imageView  = (ImageView) cell.findViewById(R.id.profileImageView);
                                    // Picture keys are tried in the order pictureUrl, url,
                                    // picture. With none of them, the cell keeps its layout's
                                    // default image.
                                    if (parent.has("pictureUrl")) {
                                        Glide.with(Concordian.getInstance().app.getBaseContext())
                                                .load(parent.optString("pictureUrl"))
                                                .into(imageView);
                                    }
                                    else if (parent.has("url")) {
                                        Glide.with(Concordian.getInstance().app.getBaseContext())
                                                .load(parent.optString("url"))
                                                .into(imageView);
                                    }
                                    else if (parent.has("picture")) {
                                        Glide.with(Concordian.getInstance().app.getBaseContext())
                                                .load(parent.optString("picture"))
                                                .into(imageView);
                                    }

                                    // Shortens the name to the first word plus the last word's
                                    // initial. "Anna Maria Lopez" splits into three words and
                                    // becomes "Anna L.", shown as "Anna L. (Mother) " when the
                                    // relation is Mother. A single word stays as it is, and an
                                    // empty fullname splits into one empty word and shows nothing
                                    // before the relation.
                                    String[] fullname = parent.optString("fullname").split(" ");
                                    String showname = "";
                                    if (fullname.length > 0) {
                                        showname += fullname[0];
                                    }
                                    if ((fullname.length > 1) && (fullname[fullname.length - 1].length() > 0)) {
                                        showname += " " + fullname[fullname.length-1].substring(0, 1).toUpperCase()  + ".";
                                    }

                                    nameLabel.setText(showname + " (" + parent.optString("relation") + ") ");

                                    // The JSONObject is final so the listener can read its id when
                                    // tapped. The new screen opens on top of this one and keeps
                                    // the same read-only flag.
                                    cell.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(EditProfileActivity.this, EditProfileActivity.class);
                                            intent.putExtra("targetId", parent.optString("id"));
                                            intent.putExtra("readOnly", isReadOnly);
                                            startActivity(intent);
                                        }
                                    });

                                    users_layout.addView(cell);
                                }
                            }
                            final JSONArray siblings = object.optJSONArray("siblings");
                            if (siblings != null) {
                                for (int i = 0; i < siblings.length(); i++) {
                                    final JSONObject student = siblings.optJSONObject(i);

                                    LinearLayout cell = (LinearLayout) LayoutInflater.from(EditProfileActivity.this).inflate(R.layout.user_cell_view, null, false);
                                    TextView nameLabel = (TextView) cell.findViewById(R.id.nameLabel);


                                    ImageView imageView  = (ImageView) cell.findViewById(R.id.profileImageView);
                                    if (student.has("pictureUrl")) {
                                        Glide.with(Concordian.getInstance().app.getBaseContext())
                                                .load(student.optString("pictureUrl"))
                                                .into(imageView);
                                    }
                                    else if (student.has("url")) {
                                        Glide.with(Concordian.getInstance().app.getBaseContext())
                                                .load(student.optString("url"))
                                                .into(imageView);
                                    }
                                    else if (student.has("picture")) {
                                        Glide.with(Concordian.getInstance().app.getBaseContext())
                                                .load(student.optString("picture"))
                                                .into(imageView);
                                    }
                                    // Sibling cells show name, student code and classroom
                                    // separated by spaces, without the name shortening used for
                                    // parents.
                                    nameLabel.setText(student.optString("nameEN") + " " + student.optString("studentCode") + " " + student.optString("classroom"));

                                    cell.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(EditProfileActivity.this, EditProfileActivity.class);
                                            intent.putExtra("targetId", student.optString("id"));
                                            intent.putExtra("readOnly", isReadOnly);
                                            startActivity(intent);
                                        }
                                    });
                                    users_layout.addView(cell);
                                }
                            }
                        }

                        @Override
                        public void error(String error) {
                            mProgressDialog.hide();
                            // A failure here leaves the form filled from the main record but hides
                            // save.
                            Concordian.showToastRed(EditProfileActivity.this, "Not found parent data", null);
                            saveTextView.setVisibility(View.INVISIBLE);
                        }
                    });

                }
                else {
                    mProgressDialog.show();
                    // For a non-student, children are looked up by the record's "parentId", and
                    // when the list is present they replace any earlier cells.
                    Concordian.getInstance().newListChildrenForUserId(userObject.optString("parentId"), false, new Concordian.JSONArrayCallback() {
                        @Override
                        public void done(JSONArray objects) {
                            mProgressDialog.hide();

                            // When the list is null, the spinner is hidden and nothing else
                            // happens.
                            if (objects != null) {
                                users_layout.removeAllViews();

                                for (int i = 0 ; i < objects.length(); i++) {
                                    final JSONObject student = objects.optJSONObject(i);
                                    LinearLayout cell = (LinearLayout) LayoutInflater.from(EditProfileActivity.this).inflate(R.layout.user_cell_view, null, false);
                                    TextView nameLabel = (TextView) cell.findViewById(R.id.nameLabel);


                                    ImageView imageView  = (ImageView) cell.findViewById(R.id.profileImageView);
                                    if (student.has("pictureUrl")) {
                                        Glide.with(Concordian.getInstance().app.getBaseContext())
                                                .load(student.optString("pictureUrl"))
                                                .into(imageView);
                                    }
                                    else if (student.has("url")) {
                                        Glide.with(Concordian.getInstance().app.getBaseContext())
                                                .load(student.optString("url"))
                                                .into(imageView);
                                    }
                                    else if (student.has("picture")) {
                                        Glide.with(Concordian.getInstance().app.getBaseContext())
                                                .load(student.optString("picture"))
                                                .into(imageView);
                                    }

                                    nameLabel.setText(student.optString("nameEN") + " " + student.optString("studentCode") + " " + student.optString("classroom"));
                                    cell.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(EditProfileActivity.this, EditProfileActivity.class);
                                            intent.putExtra("targetId", student.optString("id"));
                                            intent.putExtra("readOnly", isReadOnly);
                                            startActivity(intent);
                                        }
                                    });

                                    users_layout.addView(cell);
                                }

                                // Only the first child's parents are fetched, and they are
                                // appended after the children. With two children the list reads
                                // child one, child two, then the first child's parents. With no
                                // children, no further request is made.
                                if (objects.length() > 0) {
                                    JSONObject student = objects.optJSONObject(0);
                                    Concordian.getInstance().getStudent(student.optString("studentId"), true, new Concordian.JSONObjectCallback() {
                                        @Override
                                        public void done(JSONObject object) {
                                            mProgressDialog.hide();

                                            final JSONArray parents = object.optJSONArray("parents");

                                            if (parents != null) {
                                                for (int i = 0; i < parents.length(); i++) {
                                                    final JSONObject parent = parents.optJSONObject(i);

                                                    LinearLayout cell = (LinearLayout) LayoutInflater.from(EditProfileActivity.this).inflate(R.layout.user_cell_view, null, false);
                                                    TextView nameLabel = (TextView) cell.findViewById(R.id.nameLabel);

                                                    ImageView imageView  = (ImageView) cell.findViewById(R.id.profileImageView);
                                                    if (parent.has("pictureUrl")) {
                                                        Glide.with(Concordian.getInstance().app.getBaseContext())
                                                                .load(parent.optString("pictureUrl"))
                                                                .into(imageView);
                                                    }
                                                    else if (parent.has("url")) {
                                                        Glide.with(Concordian.getInstance().app.getBaseContext())
                                                                .load(parent.optString("url"))
                                                                .into(imageView);
                                                    }
                                                    else if (parent.has("picture")) {
                                                        Glide.with(Concordian.getInstance().app.getBaseContext())
                                                                .load(parent.optString("picture"))
                                                                .into(imageView);
                                                    }

                                                    // Same first-word-plus-initial shortening as in the
                                                    // student branch, for example "Anna Maria Lopez" to
                                                    // "Anna L.".
                                                    String[] fullname = parent.optString("fullname").split(" ");
                                                    String showname = "";
                                                    if (fullname.length > 0) {
                                                        showname += fullname[0];
                                                    }
                                                    if ((fullname.length > 1) && (fullname[fullname.length - 1].length() > 0)) {
                                                        showname += " " + fullname[fullname.length-1].substring(0, 1).toUpperCase()  + ".";
                                                    }
                                                    nameLabel.setText(showname + " (" + parent.optString("relation") + ") ");

                                                    cell.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            Intent intent = new Intent(EditProfileActivity.this, EditProfileActivity.class);
                                                            intent.putExtra("targetId", parent.optString("id"));
                                                            intent.putExtra("readOnly", isReadOnly);
                                                            startActivity(intent);
                                                        }
                                                    });

                                                    // Appended after the child cells without clearing
                                                    // them.
                                                    users_layout.addView(cell);
                                                }
                                            }

                                        }

                                        @Override
                                        public void error(String error) {
                                            mProgressDialog.hide();

                                            Concordian.showToastRed(EditProfileActivity.this, "Not found parent data", null);
                                            saveTextView.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                }
                            }
                        }
                    });


                }

            }

            // A failed load leaves the form as it was set in onCreate and shows the error text in
            // a red toast.
            @Override
            public void error(String error) {
                mProgressDialog.hide();

                Concordian.showToastRed(EditProfileActivity.this, error, null);
            }
        });
    }


    /**
     * True only when the camera, write-storage and read-storage permissions are all granted; a
     * single missing one sends the click to requestWriteFilePermission.
     */
    private boolean checkPermissionGranted() {
        return (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Asks for all three permissions in one system prompt under request code 0, and the answer
     * arrives in onRequestPermissionsResult.
     */
    private void requestWriteFilePermission() {
        ActivityCompat.requestPermissions(this,
                new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                },
                0);
    }

    /**
     * grantResults is empty when the prompt is dismissed without an answer. Otherwise the
     * permissions are re-checked together instead of being read from grantResults, and the request
     * code is not examined.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The chooser opens only when every requested permission, the camera's too, is held.
        if (grantResults.length > 0 && checkPermissionGranted()) {
            captureImageCameraOrGallery();
        }
    }
}
