/*
 * Asks for a one-time code sent to the user's mobile and closes once the typed code matches. On
 * opening it calls removeInstallation through the Concordian singleton and requests a code. The
 * reply supplies the expected otpCode and a refCode shown on screen, and it enables submit. A
 * match stores otp=true in mainPrefs, calls updateInstallation and finishes. Opening, resend and
 * automatic retries all go through requestNewOtp, which a loading flag guards against overlapping
 * sends.
 */
package com.briralix.chris.concordian;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.briralix.chris.concordian.entities.UserModel;

import org.json.JSONObject;

public class OTPActivity extends AppCompatActivity {

    EditText mOtpEditText;
    JSONObject otpData;
    TextView mRefTextView;
    Button mResendButton;
    ProgressDialog mProgress;

    OTPActivity activity;
    Button submitButton;

    JSONObject user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        activity = this;
        // Registers this activity as the Concordian singleton's app; removeInstallation here is
        // paired with updateInstallation once a code is accepted.
        Concordian.getInstance().app = this;
        Concordian.getInstance().removeInstallation();



        submitButton = (Button) findViewById(R.id.submit_button);
        // Submit stays disabled until a send reply arrives, so otpData is normally set by the time
        // it is tapped.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (otpData == null) {
                    new AlertDialog.Builder(activity, R.style.DialogTheme)
                            .setTitle("Your verify code is invalid")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();

                    return;
                }
                // Compares the typed text with data.otpCode from the latest reply; a resend
                // replaces otpData, so only the newest code matches.
                if (mOtpEditText.getText().toString().equals(otpData.optJSONObject("data").optString("otpCode"))) {
                    SharedPreferences settings = getSharedPreferences("mainPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = settings.edit();
                    prefsEditor.putBoolean("otp", true);
                    // commit writes synchronously, so the otp flag is stored before the screen
                    // finishes.
                    prefsEditor.commit();

                    Concordian.getInstance().updateInstallation();
                    OTPActivity.this.finish();

                    return;
                }
                new AlertDialog.Builder(activity, R.style.DialogTheme)
                        .setTitle("Your verify code is invalid")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });


        // When Concordian.debug is set, the code step is skipped: the flag is stored and the
        // screen finishes at once. finish does not end onCreate, so the views below are still set
        // up and a code is still requested.
        if (Concordian.debug) {
            SharedPreferences settings = getSharedPreferences("mainPrefs", MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = settings.edit();
            prefsEditor.putBoolean("otp", true);
            prefsEditor.commit();
            Concordian.getInstance().updateInstallation();
            OTPActivity.this.finish();
        }

        mRefTextView = (TextView) findViewById(R.id.ref_textview);
        mOtpEditText = (EditText) findViewById(R.id.otp_textview);
        mResendButton = (Button) findViewById(R.id.resend_button);
        mResendButton.setEnabled(true);


        mOtpEditText.requestFocus();
        // Resend goes through the same loading guard, so taps during a pending send do nothing.
        mResendButton.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OTPActivity.this.requestNewOtp();
            }
        }));

        // A fresh activity has no code yet, so the first one is requested on open.
        if (otpData == null) {
            requestNewOtp();
        }

    }



    /**
     * Automatic retries left after empty replies; nothing resets it, so at most two retries happen
     * over the screen's life.
     */
    int retryOTP = 2;
    /**
     * True while a send is pending; both callbacks clear it before any retry, so the recursive
     * call passes the guard.
     */
    Boolean loading = false;
    String refCode = "";

    private void requestNewOtp() {
        if (loading) {
            return;
        }

        // With no current user nothing is sent, and loading stays false.
        UserModel myUser = Concordian.getInstance().getCurrentUserObject();
        String userType = "";

        if (myUser == null) {
            return;
        } else {
            // Later checks win, so parent outranks staff, which outranks student; a user with both
            // student and parent ids is sent as parent, and a user with none gets an empty type.
            if (myUser.getStudentUserId() != null && myUser.getStudentUserId().length() > 0)
                userType = "student";
            if (myUser.getStaffUserId() != null && myUser.getStaffUserId().length() > 0)
                userType = "staff";
            if (myUser.getParentUserId() != null && myUser.getParentUserId().length() > 0)
                userType = "parent";
        }
        mRefTextView.setText("Sending OTP, Please wait a moment");
        Toast.makeText(this, "Sending OTP, Please wait a moment", Toast.LENGTH_LONG).show();

        loading = true;
        Concordian.getInstance().newSendOTP(myUser.getUserId(), userType, myUser.getMobile(), new Concordian.JSONObjectCallback() {
            @Override
            public void error(String message) {
                // An error reply clears loading and shows a toast but does not use the retry
                // budget.
                loading = false;
                Concordian.showToastRed(OTPActivity.this, message, null);
            }

            @Override
            public void done(JSONObject data) {
                loading = false;
                if (data != null) {
                    otpData = data;
                    submitButton.setEnabled(true);
                    // The ref label replaces the sending text, and any server message in the reply
                    // is also shown as a toast.
                    refCode = otpData.optJSONObject("data").optString("refCode");
                    mRefTextView.setText("Ref. " + refCode);
                    if (otpData.has("message")) {
                        if (activity == null) {
                            return;
                        }
                        Toast.makeText(OTPActivity.this, otpData.optString("message"),  Toast.LENGTH_LONG).show();
                    }
                } else {
                    // An empty reply on a live screen clears the label and retries while retryOTP
                    // is above zero; after two retries it shows an alert instead.
                    if (activity != null && !activity.isFinishing()) {
                        mRefTextView.setText("");


                        // retry a limited number of times before showing an error
                        if (retryOTP != 0) {
                            retryOTP--;
                            requestNewOtp();
                        } else {

                            new AlertDialog.Builder(activity, R.style.DialogTheme)
                                    .setTitle("Something wrong! Please try again")
                                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                }
            }
        });
    }
}
