package com.cyrozo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyrozo.app.ui.activity.IntroLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void incompletePhoneOnlyWarns() {
        IntroLoginActivity activity = Robolectric.buildActivity(IntroLoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.intro_phone_edittext)).setText("916123");
        activity.findViewById(R.id.intro_login_send_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.error_phone_length),
                ((TextView) activity.findViewById(R.id.warn_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_confirm_phone).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_login).getVisibility());
    }
}
