/*
 * Signs a user in by mobile number. The trimmed input is looked up through Concordian, then a
 * token is fetched for the found user's id. Only after both calls succeed are the admin flag and a
 * cleared otp flag written to mainPrefs and the screen closed. The login button stays disabled for
 * the whole round trip, and refuse turns it back on after any failure.
 */
package com.briralix.chris.concordian;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.briralix.chris.concordian.entities.UserModel;

/**
 * Log in with the mobile number that the one-time code is sent to. The menu then asks for that
 * code through OTPActivity.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText mobileEditText;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mobileEditText = findViewById(R.id.mobile_edittext);
        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(mobileEditText.getText().toString().trim());
            }
        });
    }

    private void login(String mobile) {
        // The input is already trimmed, so an entry of only spaces is also refused here, before
        // any server call.
        if (mobile.isEmpty()) {
            refuse("Please enter your mobile number");
            return;
        }
        // Stops a second tap from starting a parallel lookup; every failure path goes through
        // refuse, which turns the button back on, while success closes the screen.
        loginButton.setEnabled(false);
        Concordian.getInstance().newGetUser(mobile, "mobile", true, new Concordian.UserModelCallback() {
            @Override
            public void done(UserModel user) {
                // A null user is treated as no account for this number.
                if (user == null) {
                    refuse("No account uses this mobile number");
                    return;
                }
                Concordian.getInstance().getToken(user.getId(), new Concordian.UserModelCallback() {
                    @Override
                    public void done(UserModel loggedIn) {
                        // isAdmin is read from Concordian's currentUser rather than from loggedIn;
                        // commit writes synchronously, so both flags are stored before finish
                        // runs.
                        getSharedPreferences("mainPrefs", Context.MODE_PRIVATE).edit()
                                .putBoolean("isAdmin", Concordian.getInstance().currentUser.optBoolean("isAdmin"))
                                .putBoolean("otp", false)
                                .commit();
                        finish();
                    }

                    @Override
                    public void error(String message) {
                        refuse(message);
                    }
                });
            }

            @Override
            public void error(String message) {
                refuse(message);
            }
        });
    }

    /** Keeps the screen, says why, and lets the user try again. */
    private void refuse(String message) {
        loginButton.setEnabled(true);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
