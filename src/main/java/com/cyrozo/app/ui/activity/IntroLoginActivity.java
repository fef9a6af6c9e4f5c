/*
 * Runs the sign-in screen, offering two routes that both end by opening MainActivity as a fresh
 * task. Phone route: the send button checks the number through PhoneEditHelper, mergePhone posts
 * it, and on success confirmPhone shows the code panel with a 60-second resend timer; checkCode
 * then submits the SMS code. Facebook route: the button starts a login asking for email,
 * onActivityResult forwards the result to callbackManager, and the registered callback passes the
 * access token to mergeToken. Every request carries the device id, is signed by ApiUtils.addSign
 * and, on an expired session, renews it and repeats itself with the same input.
 */
package com.cyrozo.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrozo.app.R;
import com.cyrozo.app.api2.Api;
import com.cyrozo.app.api2.ApiCallback;
import com.cyrozo.app.api2.ApiFactory;
import com.cyrozo.app.api2.ApiUtils;
import com.cyrozo.app.api2.model.ApiError;
import com.cyrozo.app.api2.response.ConfirmPhoneResponse;
import com.cyrozo.app.api2.response.EmptyResponse;
import com.cyrozo.app.util.PhoneEditHelper;
import com.cyrozo.app.util.SharedToast;
import com.cyrozo.app.util.Utils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import retrofit.client.Response;

public class IntroLoginActivity extends AppCompatActivity {

    /**
     * 60 * 1000 = 60000 ms, the span before the resend button replaces the countdown.
     */
    private static final long SMS_CODE_TIMER_DURATION = 60 * 1000;

    /**
     * Created in initFB and read in onActivityResult; Facebook login results reach the registered
     * callback only through it.
     */
    CallbackManager callbackManager;

    EditText etPhone;
    Button sendCode, btnFB;
    TextView tvWarning;
    View progress, rlConfirmPhone;

    PhoneEditHelper phoneHelper;
    /**
     * Set by mergePhone and read by the resend button in confirmPhone, so a resend targets the
     * number last submitted.
     */
    private String phone;

    /**
     * Only one countdown is kept: confirmPhone cancels and replaces any previous one, and the
     * confirm and resend buttons cancel it.
     */
    private CountDownTimer smsTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_login_activity);

        // api must exist before init, since the listeners set there lead to requests through it.
        initApi();
        init();
    }

    private void openMainPage() {

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK drops the activities already in the task, so Back from
        // MainActivity does not return to this login screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    protected Api api;

    protected void initApi() {
        api = ApiFactory.newInstance();
    }

    private void initFB() {

        // Registration must happen before the button can start a login, which is why it precedes
        // the click listener below.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("Success", "Login INTRO");
                // The token string is the only part of the result passed on; mergeToken sends it
                // as facebookToken.
                mergeToken(loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(IntroLoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }

        });

        btnFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens Facebook's login flow requesting only the email read permission; its
                // result comes back through onActivityResult.
                LoginManager.getInstance().logInWithReadPermissions(IntroLoginActivity.this,
                        Collections.singletonList("email"));
            }
        });
    }

    private void init() {
        etPhone = (EditText) findViewById(R.id.intro_phone_edittext);
        sendCode = (Button) findViewById(R.id.intro_login_send_code);
        btnFB = (Button) findViewById(R.id.btn_fb);
        rlConfirmPhone = findViewById(R.id.rl_confirm_phone);
        // PhoneEditHelper wraps etPhone; the send button relies on it to judge completeness and to
        // build the number with its country code.
        phoneHelper = new PhoneEditHelper(etPhone);
        tvWarning = (TextView) findViewById(R.id.warn_text);
        progress = findViewById(R.id.progress_login);
        // An optional country extra switches the input mask; without it the helper keeps the mask
        // it starts with.
        if (getIntent() != null && getIntent().getStringExtra("country") != null)
            phoneHelper.setMaskByCountry(getIntent().getStringExtra("country"));

        sendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An incomplete number only shows a warning and sends nothing; a complete one is
                // submitted with its code prefix.
                if (!phoneHelper.isPhoneComplete())
                    tvWarning.setText(getString(R.string.error_phone_length));
                else mergePhone(phoneHelper.getPhoneWithCode());
            }
        });

        showKeyboard();

        // Runs after the views are looked up, because it attaches a listener to btnFB.
        initFB();

    }

    private void showKeyboard() {

        // Posted with a 200 ms delay on a Handler created on the calling thread, so the request
        // runs after onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(etPhone, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);

    }

    private void hideKeyboard() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etPhone.getWindowToken(), 0);
            }
        }, 200);

    }

    private void confirmPhone() {

        // Each call re-reads the panel views, rewrites the label, re-attaches both button
        // listeners and restarts the countdown, so calling it again is how the panel is reset
        // after a failure or empty input.
        final EditText codeEt = (EditText) rlConfirmPhone.findViewById(R.id.intro_code_edittext);
        final TextView timerTv = (TextView) rlConfirmPhone.findViewById(R.id.timer_tv);
        final Button requestCodeBtn = (Button) rlConfirmPhone.findViewById(R.id.request_code_btn);
        final Button confirmCodeBtn = (Button) rlConfirmPhone.findViewById(R.id.intro_login_confirm_phone);
        final TextView tvLabel = (TextView) findViewById(R.id.label_code);
        // Fills the XXX placeholder of the resource text with the number including its country
        // code.
        tvLabel.setText(getString(R.string.to_number_send_code).replace("XXX", phoneHelper.getPhoneWithCode()));


        // устанавливаем функционал пересылки кода

        requestCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Resending only works while a timer object exists; mergePhone then calls
                // confirmPhone on success, which starts a new countdown.
                if (smsTimer != null) {
                    smsTimer.cancel();
                    mergePhone(phone);
                }

            }
        });

        // инициируем и запускаем таймер

        if (smsTimer != null) {
            // Stops the earlier countdown so two timers do not write to the same TextView.
            smsTimer.cancel();
            smsTimer = null;
        }

        smsTimer = new CountDownTimer(SMS_CODE_TIMER_DURATION, 1000) {
            @Override
            public void onTick(long l) {
                // Remaining milliseconds are cut to whole seconds, e.g. 42700 ms shows 42.
                long seconds = l / 1000;
                timerTv.setText(String.format(getString(R.string.text_request_code_timer), seconds));
            }

            @Override
            public void onFinish() {
                // When time runs out the countdown is hidden and the resend button takes its
                // place.
                timerTv.setVisibility(View.GONE);
                requestCodeBtn.setVisibility(View.VISIBLE);
            }
        };

        smsTimer.start();
        // Countdown visible and resend hidden while the timer runs; onFinish swaps them back.
        timerTv.setVisibility(View.VISIBLE);
        requestCodeBtn.setVisibility(View.GONE);

        rlConfirmPhone.setVisibility(View.VISIBLE);

        confirmCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String code = codeEt.getText().toString().trim();

                // An empty code sends nothing and resets the panel, restarting the 60-second
                // countdown.
                if (TextUtils.isEmpty(code)) {
                    confirmPhone();
                } else {
                    // Stopped before submitting; a failed check calls confirmPhone, which starts a
                    // new one.
                    smsTimer.cancel();

                    checkCode(code);
                }

            }
        });

    }

    private void checkCode(final String code) {

        final View progressCode = findViewById(R.id.progress_code);
        final TextView tvWarnCode = (TextView) rlConfirmPhone.findViewById(R.id.warn_text_code);

        Map<String, String> params = new HashMap<String, String>() {{
            put("udidLight", ApiUtils.getDeviceId(IntroLoginActivity.this));
            put("smsCode", code);
        }};

        params = ApiUtils.addSign(params);

        progressCode.setVisibility(View.VISIBLE);
        api.confirmPhone(params, new ApiCallback<ConfirmPhoneResponse>() {
            @Override
            public void onSuccess(ConfirmPhoneResponse response, Response r) {

                progressCode.setVisibility(View.GONE);
                // Records the sign-in event before leaving the screen.
                Utils.trackEvent(IntroLoginActivity.this, "Авторизация пользователя");
                openMainPage();
            }

            @Override
            public void onFailure(ApiError error) {
                progressCode.setVisibility(View.GONE);
                // The server's localised error goes into the panel's warning text and confirmPhone
                // restarts the countdown for another attempt.
                tvWarnCode.setText(error.getErrorTextLocalized());

                confirmPhone();
            }

            @Override
            public void onNetworkError() {
                progressCode.setVisibility(View.GONE);
                showNetworkErrorToast();
                confirmPhone();
            }

            @Override
            public void onSessionExpired() {
                progressCode.setVisibility(View.GONE);
                ApiUtils.renewSession(IntroLoginActivity.this, api, new ApiUtils.SessionRenewListener() {
                    @Override
                    public void onSessionRenewed() {
                        // On successful renewal the same code is submitted again.
                        checkCode(code);
                    }

                    @Override
                    public void onSessionRenewFailed() {
                        showNetworkErrorToast();
                    }
                });
            }
        });

    }

    void showError(ApiError error) {
        SharedToast.show(error.getErrorTextLocalized());
    }

    protected void showNetworkErrorToast() {
        showErrorToast(R.string.network_error_message);
    }

    protected void showErrorToast(String text) {
        SharedToast.show(text);
    }

    protected void showErrorToast(int textResId) {
        showErrorToast(getString(textResId));
    }

    /**
     * Sends the Facebook token; any outcome other than success or a renewed session also logs out
     * of Facebook, so the next button press starts a fresh login.
     */
    private void mergeToken(final String tokenFB) {

        Map<String, String> params = new HashMap<String, String>() {{
            put("udidLight", ApiUtils.getDeviceId(IntroLoginActivity.this));
            put("facebookToken", tokenFB);
        }};

        params = ApiUtils.addSign(params);

        // The shared progress view stays shown until one of the callbacks hides it.
        progress.setVisibility(View.VISIBLE);
        api.mergeRequest(params, new ApiCallback<EmptyResponse>() {
            @Override
            public void onSuccess(EmptyResponse response, Response r) {
                progress.setVisibility(View.GONE);

                openMainPage();
            }

            @Override
            public void onFailure(ApiError error) {
                progress.setVisibility(View.GONE);

                tvWarning.setText(error.getErrorTextLocalized());
                LoginManager.getInstance().logOut();
            }

            @Override
            public void onNetworkError() {
                progress.setVisibility(View.GONE);
                showNetworkErrorToast();
                LoginManager.getInstance().logOut();
            }

            @Override
            public void onSessionExpired() {
                progress.setVisibility(View.GONE);
                ApiUtils.renewSession(IntroLoginActivity.this, api, new ApiUtils.SessionRenewListener() {
                    @Override
                    public void onSessionRenewed() {
                        mergeToken(tokenFB);
                    }

                    @Override
                    public void onSessionRenewFailed() {
                        LoginManager.getInstance().logOut();
                    }
                });
            }
        });

    }

    /**
     * Posts the number through the same mergeRequest endpoint used for Facebook tokens; success
     * opens the code panel, failures only show the error.
     */
    private void mergePhone(final String phone) {

        // remember the number so the code can be requested again
        this.phone = phone;

        // Uses the phone parameter, which shadows the field of the same name.
        Map<String, String> params = new HashMap<String, String>() {{
            put("udidLight", ApiUtils.getDeviceId(IntroLoginActivity.this));
            put("phone", phone);
        }};

        params = ApiUtils.addSign(params);

        progress.setVisibility(View.VISIBLE);
        api.mergeRequest(params, new ApiCallback<EmptyResponse>() {
            @Override
            public void onSuccess(EmptyResponse response, Response r) {
                progress.setVisibility(View.GONE);
                confirmPhone();
            }

            @Override
            public void onFailure(ApiError error) {
                progress.setVisibility(View.GONE);

                tvWarning.setText(error.getErrorTextLocalized());
            }

            @Override
            public void onNetworkError() {
                progress.setVisibility(View.GONE);
                showNetworkErrorToast();
            }

            @Override
            public void onSessionExpired() {
                progress.setVisibility(View.GONE);
                ApiUtils.renewSession(IntroLoginActivity.this, api, new ApiUtils.SessionRenewListener() {
                    @Override
                    public void onSessionRenewed() {
                        // The retry passes the same number, which also stores it in the field
                        // again.
                        mergePhone(phone);
                    }

                    @Override
                    public void onSessionRenewFailed() {
                        showNetworkErrorToast();
                    }
                });
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook forwarding below relies on callbackManager, created in initFB during
        // onCreate.
        super.onActivityResult(requestCode, resultCode, data);

        // нужно для получения колбека от фейсбука
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
