/*
 * Drives the start-up screens under Robolectric. The menu, login and one-time-code activities are
 * built directly, filled in through their views and clicked. Results are read from started
 * intents, toasts, Concordian's current user and the "mainPrefs" preferences. Login is shared
 * through loginWith, which types a mobile number, clicks, and waits until the screen is finishing
 * or a toast is shown. The inherited server field's store supplies the issued code, and the
 * inherited waitFor is used wherever the result comes later than the click.
 */
package com.briralix.chris.concordian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The start: launcher, login by mobile number, the one-time code, inactive accounts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends Launcher {

    /**
     * Takes the next intent the activity asked to start, as recorded by Robolectric's shadow; each
     * call consumes one, and it gives null once none remain.
     */
    private static Intent nextStarted(ActivityController<?> controller) {
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void launchWithoutUserOpensLogin() {
        // setup() takes the menu through create, start and resume; with no user, the first intent
        // the menu starts must be for LoginActivity.
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        Intent next = nextStarted(menu);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The code screen asks for no code without a user.
        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class).setup().get();
        assertFalse(otp.findViewById(R.id.submit_button).isEnabled());
    }

    private LoginActivity loginWith(String mobile) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.mobile_edittext)).setText(mobile);
        Button button = login.findViewById(R.id.login_button);
        button.performClick();
        // Either outcome ends the wait: a known number finishes the screen, and an unknown one
        // leaves it open with a toast, as the tests below check.
        waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return login;
    }

    @Test
    public void unknownNumberIsRefused() throws InterruptedException {
        LoginActivity login = loginWith("0899999999");
        assertFalse(login.isFinishing());
        assertEquals("No account uses this mobile number", ShadowToast.getTextOfLatestToast());
        assertNull(Concordian.getInstance().getUser());
    }

    @Test
    public void loginThenRightCodeThenMenu() throws InterruptedException {
        LoginActivity login = loginWith("0810000001");
        assertTrue(login.isFinishing());
        assertEquals("u-parent-1", Concordian.getInstance().getUser().optString("id"));

        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class).setup().get();
        waitFor(() -> otp.findViewById(R.id.submit_button).isEnabled());
        // Reads the code held under otp/p100 in the server store. Typing it and submitting must
        // finish the screen and set the otp flag in mainPrefs.
        String code = server.store().optJSONObject("otp").optString("p100");
        ((EditText) otp.findViewById(R.id.otp_textview)).setText(code);
        otp.findViewById(R.id.submit_button).performClick();
        assertTrue(otp.isFinishing());
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app.getSharedPreferences("mainPrefs", Context.MODE_PRIVATE).getBoolean("otp", false));
    }

    /** The menu asks for the code twice on one resume; the second start reaches the screen already open. */
    @Test
    public void oneCodeScreenOnTop() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, OTPActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
    }

    @Test
    public void wrongCodeIsRefused() throws InterruptedException {
        loginWith("0810000001");
        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class).setup().get();
        waitFor(() -> otp.findViewById(R.id.submit_button).isEnabled());
        ((EditText) otp.findViewById(R.id.otp_textview)).setText("not-the-code");
        otp.findViewById(R.id.submit_button).performClick();
        assertFalse(otp.isFinishing());
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(app.getSharedPreferences("mainPrefs", Context.MODE_PRIVATE).getBoolean("otp", false));
    }

    @Test
    public void inactiveAccountIsLoggedOut() throws InterruptedException {
        // This account is expected to be inactive: login still sets a user, and opening the menu
        // later clears it.
        loginWith("0810000009");
        assertNotNull(Concordian.getInstance().getUser());
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        waitFor(() -> Concordian.getInstance().getUser() == null);
        Intent next;
        // Other screens may be started before login, so intents are drained until LoginActivity
        // appears or none remain; in the second case, null fails the assertion.
        do {
            next = nextStarted(menu);
        } while (next != null && !LoginActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull(next);
    }
}
