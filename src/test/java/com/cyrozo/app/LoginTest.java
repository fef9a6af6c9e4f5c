/*
 * Drives IntroLoginActivity through phone login with an SMS code, the resend countdown, and
 * Facebook login. Each test checks view state, what the server recorded, and that MainActivity
 * gets started.
 */
package com.cyrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cyrozo.app.pref.Preferences;
import com.cyrozo.app.ui.activity.IntroLoginActivity;
import com.cyrozo.app.ui.activity.MainActivity;
import com.facebook.login.LoginManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

    private IntroLoginActivity activity;

    private void start() {
        activity = Robolectric.buildActivity(IntroLoginActivity.class).setup().get();
    }

    /**
     * Types a local number without +7 and asks for a code, then waits for the confirmation panel
     * to become visible.
     */
    private void requestCode(String phone) throws InterruptedException {
        type(activity, R.id.intro_phone_edittext, phone);
        click(activity, R.id.intro_login_send_code);
        await(() -> activity.findViewById(R.id.rl_confirm_phone).getVisibility() == View.VISIBLE);
    }

    private void assertMainStarted() throws InterruptedException {
        // The login screen finishing is the signal; after it, the next started activity must be
        // MainActivity.
        await(activity::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void incompletePhoneOnlyWarns() throws InterruptedException {
        start();
        // The server's SMS list outlives single tests, so the count is taken before the attempt
        // and compared after it.
        int sent = server.smsSent.size();
        // Six digits is shorter than the ten a Russian number needs, so only the length warning
        // should appear.
        type(activity, R.id.intro_phone_edittext, "916123");
        click(activity, R.id.intro_login_send_code);
        // Sleeps and then idles instead of using await, because the check is that nothing happens:
        // no code panel and no extra SMS.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.error_phone_length), text(activity, R.id.warn_text));
        assertEquals(View.GONE, activity.findViewById(R.id.rl_confirm_phone).getVisibility());
        assertEquals(sent, server.smsSent.size());
    }

    @Test
    public void phoneLoginWithTheSmsCodeOpensMain() throws InterruptedException {
        start();
        String phone = newPhone();
        requestCode(phone);
        assertEquals("We sent a code to +7" + phone, text(activity, R.id.label_code));

        // The code is looked up on the server under the full +7 number, the same number the label
        // shows.
        type(activity, R.id.intro_code_edittext, server.lastCode("+7" + phone));
        click(activity, R.id.intro_login_confirm_phone);
        assertMainStarted();
    }

    @Test
    public void emptyCodeRestartsTheCountdownAndWrongCodeShowsTheServersText() throws InterruptedException {
        start();
        requestCode(newPhone());
        // Advancing the looper clock by 30 s leaves 60 − 30 = 30 s on the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("You can ask for a new code in 30 s", text(activity, R.id.timer_tv));

        // Confirming with an empty code field restarts the countdown at 60 s, as the next
        // assertion expects.
        click(activity, R.id.intro_login_confirm_phone);
        assertEquals("You can ask for a new code in 60 s", text(activity, R.id.timer_tv));

        // The server rejects this code, its message is shown as sent, and the screen must stay
        // open.
        type(activity, R.id.intro_code_edittext, "00000");
        click(activity, R.id.intro_login_confirm_phone);
        await(() -> text(activity, R.id.warn_text_code).equals("The code is wrong"));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void resendAfterTheCountdownSendsANewCode() throws InterruptedException {
        start();
        String phone = newPhone();
        requestCode(phone);
        View resend = activity.findViewById(R.id.request_code_btn);
        assertEquals(View.GONE, resend.getVisibility());

        // Letting 61 s pass runs out the 60 s countdown, so the resend button takes the timer's
        // place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, resend.getVisibility());
        int sent = server.smsSent.size();
        click(activity, R.id.request_code_btn);
        // Waits for exactly one more SMS and for the button to be hidden again; after that, the
        // timer must be visible.
        await(() -> server.smsSent.size() == sent + 1 && resend.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timer_tv).getVisibility());

        // lastCode returns the newest code for the number, so the resent code is the one entered.
        type(activity, R.id.intro_code_edittext, server.lastCode("+7" + phone));
        click(activity, R.id.intro_login_confirm_phone);
        assertMainStarted();
    }

    private void answerFacebookLogin(String token) {
        click(activity, R.id.btn_fb);
        // The Facebook button starts an activity for result with the LoginManager action; the test
        // answers it directly with an access_token extra.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.ACTION_LOGIN, login.getAction());
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", token));
    }

    @Test
    public void facebookLoginOpensMain() throws InterruptedException {
        start();
        // The token is built from a fresh phone number, so it differs in every test.
        answerFacebookLogin("fb-" + newPhone());
        assertMainStarted();
    }

    @Test
    public void refusedFacebookLoginShowsTheServersText() throws InterruptedException {
        // With device id preset-active stored, the server refuses the Facebook login; its text
        // must appear in warn_text while the screen stays open.
        Preferences.getInstance().setDeviceId("preset-active");
        start();
        answerFacebookLogin("fb-" + newPhone());
        await(() -> text(activity, R.id.warn_text).equals("This account is linked to another Facebook account"));
        assertTrue(!activity.isFinishing());
    }
}
