/*
 * Shows the user's profile loaded from the API and lets them fill in their nickname, phone and
 * email, link a Facebook login, change the avatar, confirm the phone by SMS code and merge
 * accounts by phone. onCreateView finds the views, then loadProfile fetches the profile, and its
 * success callback fills the screen through setProfile and setBalance. Each request sends the
 * device id under "udidLight" in a map passed through ApiUtils.addSign. When a session expires,
 * ApiUtils.renewSession runs and the same call is retried. Edits go through saveProfileParam,
 * which reloads the profile and opens a follow-up dialog. Phone and merge flows share the phone,
 * smsTimer and confirmPhoneDialog fields.
 */
package com.cyrozo.app.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrozo.app.R;
import com.cyrozo.app.api2.ApiCallback;
import com.cyrozo.app.api2.ApiUtils;
import com.cyrozo.app.api2.model.ApiError;
import com.cyrozo.app.api2.model.User;
import com.cyrozo.app.api2.response.ConfirmPhoneResponse;
import com.cyrozo.app.api2.response.EmptyResponse;
import com.cyrozo.app.api2.response.UserResponse;
import com.cyrozo.app.pref.Preferences;
import com.cyrozo.app.ui.activity.ProfileActivity;
import com.cyrozo.app.ui.activity.ProfileActivityDetail;
import com.cyrozo.app.util.Constants;
import com.cyrozo.app.util.ImageUtils;
import com.cyrozo.app.util.Logger;
import com.cyrozo.app.util.PhoneEditHelper;
import com.cyrozo.app.util.Utils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit.client.Response;

/**
 * Helpers such as initApi, api, onStartLoading, onOk, onError, setupBaseViews and the toast
 * methods are called here but not defined here, so they come from Api2Fragment or its ancestors.
 */
public class ProfileFragment extends Api2Fragment {

    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result once
     * Facebook request codes have been filtered out.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_PICK = 2;
    /**
     * The SMS resend countdown is 60000 ms, or 60 seconds, ticking every 1000 ms; the resend
     * button appears only when it finishes.
     */
    private static final long SMS_CODE_TIMER_DURATION = 60000;

    private ImageView avatarIv;
    private EditText nickNameEt;
    private Button nickNameBtn;
    private EditText phoneEt;
    private Button phoneBtn;
    private EditText emailEt;
    private Button emailBtn;
    private TextView statusTv;
    private ProgressBar progressBar;
    private TextView installationsTv;
    private TextView installationsNeedTv;
    private TextView bonusTv;
    private TextView balanceTv;
    private TextView tasksTv;
    private TextView networkTv;
    private TextView payoutsTv;

    /**
     * These flags are recomputed from the server data on every setProfile call; true means the
     * field already has a value and is locked against editing.
     */
    private boolean isNicknameSet = false;
    private boolean isPhoneSet = false;
    private boolean isEmailSet = false;

    /**
     * Set by capturePhoto before the camera starts, because the camera writes into this file, and
     * set by onActivityResult for gallery picks; onActivityResult then reads it to process and
     * show the image.
     */
    private File photoFile;

    private View viewBlocked;
    private View viewChecking;
    private View newAccountLl;
    private View btnHelp;
    private Button btnFB;
    /**
     * The last profile loaded; it stays null until the first loadProfile succeeds, and the help
     * button passes it to the detail screen as the "user" extra.
     */
    User user;
    private View rlPhone;
    /**
     * Holds the SMS code dialog currently open; confirmPhone and showPhoneSuccessDialog dismiss
     * and clear it before showing another, so only one is open at a time.
     */
    private AlertDialog confirmPhoneDialog;
    /**
     * The last number passed to setPhone, kept so that the SMS dialog's resend button can submit
     * the same number again.
     */
    private String phone;
    /**
     * The countdown for the open SMS dialog; confirmPhone cancels any earlier one before starting
     * a new one, so only one timer updates a dialog.
     */
    private CountDownTimer smsTimer;
    private View profileView;

    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initApi must run before loadProfile below, because loadProfile uses api at once.
        initApi();

        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        btnFB = (Button) rootView.findViewById(R.id.btn_join_fb);
        rlPhone = rootView.findViewById(R.id.rl_profile_phone);
        newAccountLl = rootView.findViewById(R.id.new_account_ll);
        // The link-accounts button in the panel for new accounts opens the merge-by-phone dialog.
        newAccountLl.findViewById(R.id.btn_link_accounts).setOnClickListener(linkAccountsClickListener);
        viewBlocked = rootView.findViewById(R.id.ll_blocked_view);
        viewChecking = rootView.findViewById(R.id.ll_checking_view);
        btnHelp = rootView.findViewById(R.id.btn_help);

        avatarIv = (ImageView) rootView.findViewById(R.id.avatar_iv);

        avatarIv.setOnClickListener(avatarOnClickListener);

        statusTv = (TextView) rootView.findViewById(R.id.status_tv);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        installationsTv = (TextView) rootView.findViewById(R.id.installations_tv);
        installationsNeedTv = (TextView) rootView.findViewById(R.id.installations_need_tv);
        bonusTv = (TextView) rootView.findViewById(R.id.bonus_tv);
        balanceTv = (TextView) rootView.findViewById(R.id.balance_tv);
        tasksTv = (TextView) rootView.findViewById(R.id.tasks_tv);
        networkTv = (TextView) rootView.findViewById(R.id.network_tv);
        payoutsTv = (TextView) rootView.findViewById(R.id.payouts_tv);
        profileView = rootView.findViewById(R.id.profile_view);

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ProfileActivityDetail.class);
                // user may still be null here if the profile has not finished loading.
                intent.putExtra("user", user);
                startActivity(intent);
            }
        });

        // setupProfileInfoViews must run before loadProfile, because it creates phoneHelper, which
        // loadProfile's success callback uses to set the phone mask.
        setupGroupsSocialViews(rootView);
        setupProfileInfoViews(rootView);
        setupBaseViews(rootView, rootView.findViewById(R.id.container_sv));

        loadProfile();

        return rootView;
    }

    private void setupGroupsSocialViews(View rootView) {
        // Only the language code "en" hides the first group icon; click listeners are still
        // attached to all three icons.
        Locale currentLocale = getActivity().getResources().getConfiguration().locale;
        String language = currentLocale.getLanguage();

        if (language.toLowerCase().equals("en")) {
            rootView.findViewById(R.id.group_vk_iv).setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.group_vk_iv).setOnClickListener(socialGroupsClickListener);
        rootView.findViewById(R.id.group_fb_iv).setOnClickListener(socialGroupsClickListener);
        rootView.findViewById(R.id.group_twitter_iv).setOnClickListener(socialGroupsClickListener);
    }

    /**
     * Maps the tapped icon's id to a page address and an analytics event; any other id leaves url
     * null and starts nothing.
     */
    private final View.OnClickListener socialGroupsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(@NonNull final View v) {
            String url = null;

            switch (v.getId()) {
                case R.id.group_vk_iv:
                    url = "https://vk.com/sampleapp";
                    Utils.trackEvent(getActivity(), "Переход из кабинета в VK");
                    break;

                case R.id.group_fb_iv:
                    url = "https://www.facebook.com/sampleapp";
                    Utils.trackEvent(getActivity(), "Переход из кабинета в FB");
                    break;

                case R.id.group_twitter_iv:
                    url = "https://twitter.com/sampleapp";
                    Utils.trackEvent(getActivity(), "Переход из кабинета в TW");
                    break;
            }

            if (url != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        }
    };

    /**
     * Shows a list from R.array.photo_dialog_variants; item 0 takes a photo with the camera, item
     * 1 picks one from the gallery, and any other index is ignored.
     */
    private final View.OnClickListener avatarOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setItems(R.array.photo_dialog_variants, new DialogInterface.OnClickListener() {
                        public void onClick(@NonNull DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    capturePhoto();
                                    break;

                                case 1:
                                    pickImageFromGallery();
                                    break;
                            }

                        }
                    })
                    .create();
            dialog.show();
        }
    };

    /**
     * Binds the editable fields and their save buttons; each button checks its input locally
     * before calling the server.
     */
    private void setupProfileInfoViews(View rootView) {
        nickNameEt = (EditText) rootView.findViewById(R.id.nickname_et);
        phoneEt = (EditText) rootView.findViewById(R.id.phone_et);
        phoneHelper = new PhoneEditHelper(phoneEt);
        emailEt = (EditText) rootView.findViewById(R.id.email_et);
        nickNameBtn = (Button) rootView.findViewById(R.id.save_nickname_btn);
        phoneBtn = (Button) rootView.findViewById(R.id.save_phone_btn);
        emailBtn = (Button) rootView.findViewById(R.id.save_email_btn);

        rootView.findViewById(R.id.save_nickname_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull final View v) {
                // After trimming, a name that is only spaces, such as "   ", has length 0 and
                // shows the nickname hint as an error instead of saving.
                String name = nickNameEt.getText().toString().trim();

                if (name.length() < 1) {
                    nickNameEt.setError(getString(R.string.hint_nickname));
                } else {
                    saveName(name);
                }
            }
        });

        rootView.findViewById(R.id.save_phone_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull final View v) {
                // The number is sent with its country code only when phoneHelper reports it
                // complete under the current country mask.
                if (!phoneHelper.isPhoneComplete()) {
                    phoneEt.setError(getString(R.string.error_phone_length));
                } else {
                    setPhone(phoneHelper.getPhoneWithCode());
                }
            }
        });

        rootView.findViewById(R.id.save_email_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull final View v) {
                String email = emailEt.getText().toString().trim();

                if (email.length() < 5) {
                    emailEt.setError(getString(R.string.error_email_format));
                } else {
                    saveEmail(email);
                }
            }
        });
    }

    /**
     * Fetches the profile and refreshes every section; saves, code checks, retries and refreshes
     * all come back here, so it must stay safe to call repeatedly.
     */
    private void loadProfile() {
        onStartLoading(false);

        // The double-brace initializer makes an anonymous HashMap subclass whose initializer block
        // puts the device id.
        Map<String, String> map = new HashMap<String, String>() {
            {
                put("udidLight", ApiUtils.getDeviceId(getActivity()));
            }
        };

        map = ApiUtils.addSign(map);

        api.getProfile(map, new ApiCallback<UserResponse>() {
            @Override
            public void onSuccess(UserResponse data, Response response) {
                onOk();
                // A missing or empty country falls back to "RU", so countryCode is never null
                // after a successful load.
                countryCode = data.getData().getCountry();
                if (countryCode == null || countryCode.isEmpty()) {
                    countryCode = "RU";
                }

                // The phone row is only made visible here, for main countries; it is never hidden
                // again in this code.
                if (Utils.isMainCountry(countryCode)) {
                    rlPhone.setVisibility(View.VISIBLE);
                }

                // The mask is set before setProfile writes the stored phone into the field, so the
                // text is shown under the right mask.
                phoneHelper.setMaskByCountry(countryCode);
                setProfile(data.getData());
                setBalance(data.getData());
                user = data.getData();

                // A non-empty Facebook uid means an account is already linked, so the button stays
                // selected and disabled; otherwise the button is enabled and initFB wires the
                // login flow.
                if (Utils.replaceNull(user.getFacebookUid()).length() > 0) {
                    btnFB.setSelected(true);
                    btnFB.setEnabled(false);
                } else {
                    btnFB.setSelected(false);
                    btnFB.setEnabled(true);
                    // Each successful load without a linked uid runs initFB again, which replaces
                    // callbackManager and registers a new callback.
                    initFB();
                }
            }

            @Override
            public void onFailure(ApiError apiError) {
                onError(apiError);

            }

            @Override
            public void onNetworkError() {
                onError();
            }

            @Override
            public void onSessionExpired() {
                Log.e("PROFILE", "loadProfile onSessionExpired");
                // Renews the session and then repeats the whole load; if renewal fails, the
                // generic error state is shown.
                ApiUtils.renewSession(getActivity(), api, new ApiUtils.SessionRenewListener() {
                    @Override
                    public void onSessionRenewed() {
                        loadProfile();
                    }

                    @Override
                    public void onSessionRenewFailed() {
                        onError();
                    }
                });
            }
        });
    }

    /**
     * Null until initFB runs; onActivityResult forwards Facebook request codes to it.
     */
    CallbackManager callbackManager;

    /**
     * A successful login sends the access token to the server as "facebookToken" through
     * saveProfileParam. A cancelled login does nothing, and an error shows its message in a toast.
     * The button asks only for the "email" read permission.
     */
    private void initFB() {
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        final String token = loginResult.getAccessToken().getToken();
                        saveProfileParam("facebookToken", token);

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

        btnFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(getActivity(),
                        Collections.singletonList("email"));
            }
        });

    }

    /**
     * Hides all status panels and shows the profile, then shows at most one panel. "New" shows the
     * new-account panel and hides the profile. "Blocked" and "MergeRejected" both show the blocked
     * view, and "RequestedMerge" shows the checking view. Any other status leaves only the profile
     * visible.
     */
    private void setViewByStatus(String status) {
        if (!isAdded()) {
            return;
        }

        newAccountLl.setVisibility(View.GONE);
        viewBlocked.setVisibility(View.GONE);
        viewChecking.setVisibility(View.GONE);
        profileView.setVisibility(View.VISIBLE);

        if (status.equals("New")) {
            newAccountLl.setVisibility(View.VISIBLE);
            profileView.setVisibility(View.GONE);
        } else if (status.equals("Blocked")) {
            viewBlocked.setVisibility(View.VISIBLE);
        } else if (status.equals("RequestedMerge")) {
            viewChecking.setVisibility(View.VISIBLE);
        } else if (status.equals("MergeRejected")) {
            viewBlocked.setVisibility(View.VISIBLE);
        }
    }

    private void setProfile(final User user) {
        if (!isAdded()) {
            return;
        }

        // The activation event fires only when the stored flag was false and the server now says
        // true; storing the new value on the next line keeps it from firing again on later loads.
        if (!Preferences.getInstance().isUserActivated() && user.isActivated()) {
            Utils.trackEvent(getActivity(), "Активация пользователя");
        }

        Preferences.getInstance().setIsUserActivated(user.isActivated());
        setViewByStatus(user.getStatus());

        final User.Level level = user.getCurrentLevel();
        // This runs after setViewByStatus, so a non-null level shows profileView again even when
        // status "New" has just hidden it.
        if (level != null) {
            profileView.setVisibility(View.VISIBLE);
        }
        if (level != null) {
            // A stored local avatar path wins over the default picture; otherwise the level number
            // indexes Constants.USER_AVATARS_BY_LEVEL to pick the drawable.
            if (Preferences.getInstance().getAvatarPath().length() > 0) {
                ImageLoader.getInstance()
                        .displayImage("file://" + Preferences.getInstance().getAvatarPath(), avatarIv);

            } else {
                avatarIv.setImageDrawable(getActivity().getResources()
                        .getDrawable(Constants.USER_AVATARS_BY_LEVEL[level.getLevelNumber()]));
            }

            // At the top level there is no next level, so the installs still needed show as 0.
            final int nextLeft = user.getNextLevel() == null ? 0 : user.getNextLevel().getInstallLeftCount();
            statusTv.setText(level.getName());
            progressBar.setProgress(user.getCompletedPercent());
            installationsTv.setText(String.valueOf(level.getInstallCount()));
            installationsNeedTv.setText(String.valueOf(nextLeft));
            // %d takes the bonus percent and %% prints a literal percent sign, so 15 is shown as
            // "+15%".
            bonusTv.setText(String.format("+%d%%", level.getBonusPercent()));
        }

        // The same pattern repeats for each field: a saved value fills the field, clears and
        // disables its button, and locks the field so that a tap opens the support dialog; an
        // empty value restores the "OK" button.
        if (user.getName() != null) {
            nickNameEt.setText(user.getName());
            isNicknameSet = !user.getName().isEmpty();
        } else {
            nickNameEt.setText("");
            isNicknameSet = false;
        }

        if (isNicknameSet) {
            nickNameBtn.setText("");
        } else {
            nickNameBtn.setText(getString(R.string.title_button_ok));
        }

        nickNameBtn.setEnabled(!isNicknameSet);
        disableEditText(nickNameEt, isNicknameSet);

        // Whether a phone is on file also changes the message shown in the new-account panel.
        if (!TextUtils.isEmpty(user.getPhone())) {
            phoneEt.setText(user.getPhone());
            ((TextView) newAccountLl.findViewById(R.id.content_for_status_new)).setText(getString(R.string.message_enter_profile_data_without_login));
            isPhoneSet = true;
        } else {
            phoneEt.setText("");
            ((TextView) newAccountLl.findViewById(R.id.content_for_status_new)).setText(getString(R.string.message_enter_profile_data));
            isPhoneSet = false;
        }

        if (isPhoneSet) {
            phoneBtn.setText("");
        } else {
            phoneBtn.setText(getString(R.string.title_button_ok));
        }

        phoneBtn.setEnabled(!isPhoneSet);
        disableEditText(phoneEt, isPhoneSet);

        if (!TextUtils.isEmpty(user.getEmail())) {
            emailEt.setText(user.getEmail());
            isEmailSet = true;
        } else {
            emailEt.setText("");
            isEmailSet = false;
        }

        if (isEmailSet) {
            emailBtn.setText("");
        } else {
            emailBtn.setText(getString(R.string.title_button_ok));
        }

        emailBtn.setEnabled(!isEmailSet);
        disableEditText(emailEt, isEmailSet);
    }

    private void setBalance(final User user) {
        if (!isAdded()) {
            return;
        }

        // Balance is income from tasks plus income from partners minus payouts; for example 120 +
        // 30 - 50 = 100. The three parts are also shown on their own.
        int balance = user.getBalanceActionIn() + user.getBalancePartnerIn() - user.getBalanceOut();
        balanceTv.setText(String.valueOf(balance));
        tasksTv.setText(String.valueOf(user.getBalanceActionIn()));
        networkTv.setText(String.valueOf(user.getBalancePartnerIn()));
        payoutsTv.setText(String.valueOf(user.getBalanceOut()));
    }

    /**
     * Locks or unlocks focus on the field. Only locking turns off long clicks and attaches the
     * listener that opens the support dialog; unlocking restores focus alone.
     */
    private void disableEditText(EditText editText, final boolean isDisabled) {
        editText.setFocusable(!isDisabled);
        editText.setFocusableInTouchMode(!isDisabled);

        if (isDisabled) {
            editText.setLongClickable(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull final View v) {
                    showSupportDialog();
                }
            });
        }
    }

    /**
     * Called for a retry after an error; it does nothing once the fragment is detached.
     */
    @Override
    public void onRetry() {
        if (!isAdded()) {
            return;
        }

        loadProfile();
    }

    /**
     * phoneHelper serves the main phone field; dlgPhoneHelper serves the merge dialog and is
     * cleared when that dialog is cancelled; countryCode is set by loadProfile and drives both
     * masks.
     */
    PhoneEditHelper phoneHelper;
    PhoneEditHelper dlgPhoneHelper;
    String countryCode;

    private void setPhone(String phone) {
        // The number is stored before the isAdded check, so the resend button can reuse it even if
        // this call returns early.
        this.phone = phone;

        if (!isAdded()) {
            return;
        }

        saveProfileParam("phone", phone);
    }

    private void saveEmail(String email) {
        saveProfileParam("email", email);
    }

    private void saveName(String name) {
        saveProfileParam("name", name);
    }

    /**
     * Sends one profile field, named by param, to the server. On success the profile is reloaded
     * and a follow-up runs for that field. A failed save and a network error both log the Facebook
     * login out. When the session has expired, it is renewed and the same field is sent again.
     */
    private void saveProfileParam(final String param, final String value) {
        onStartLoading();

        Map<String, String> map = new HashMap<String, String>() {
            {
                put("udidLight", ApiUtils.getDeviceId(getActivity()));
                put(param, value);
            }
        };

        map = ApiUtils.addSign(map);

        api.updateProfile(map, new ApiCallback<EmptyResponse>() {
            @Override
            public void onSuccess(EmptyResponse data, Response response) {
                onOk();

                // The reload runs before the follow-up dialog, so the screen shows the saved value
                // and locked field behind it.
                loadProfile();

                switch (param) {
                    case "name":
                        Utils.trackEvent(getActivity(), "Ввод имени");
                        // The saved name is put into the message format; for example "Ann" is
                        // inserted where the format's placeholder is.
                        String message = String.format(getString(R.string.message_name_saved_format), value);
                        showHelloDialog(message);


                        break;

                    case "phone":
                        Utils.trackEvent(getActivity(), "Ввод номера телефона");
                        // A saved phone opens the SMS code dialog empty, outside the merge flow
                        // and with no error styling.
                        confirmPhone(null, false, false);

                        break;

                    case "facebookToken":
                        break;

                    // The callers in this code pass only "name", "phone", "email" and
                    // "facebookToken", so this branch handles "email".
                    default:
                        Utils.trackEvent(getActivity(), "Ввод e-mail");
                        showEmailSuccessDialog();

                        break;
                }
            }

            @Override
            public void onFailure(ApiError apiError) {
                // The email field is cleared only when the email itself failed to save.
                if (emailEt != null && "email".equals(param)) {
                    emailEt.setText("");
                }

                onOk();

                // Phone and email failures get their own dialogs with the server's localized text;
                // a name or Facebook token failure falls back to the generic error state.
                switch (param) {
                    case "phone":
                        showPhoneErrorDialog(apiError.getErrorTextLocalized());
                        break;

                    case "email":
                        showEmailErrorDialog(apiError.getErrorTextLocalized());
                        break;

                    default:
                        onError(apiError);
                        break;
                }
                // Ending the Facebook login session here means the next tap on the button starts a
                // fresh login.
                LoginManager.getInstance().logOut();
            }

            @Override
            public void onNetworkError() {
                onError();
                showNetworkErrorToast();
                LoginManager.getInstance().logOut();
            }

            @Override
            public void onSessionExpired() {
                // Renewal failure resets the loading state, shows the network toast and logs out
                // of the Facebook login, like a network error.
                ApiUtils.renewSession(getActivity(), api, new ApiUtils.SessionRenewListener() {
                    @Override
                    public void onSessionRenewed() {
                        saveProfileParam(param, value);
                    }

                    @Override
                    public void onSessionRenewFailed() {
                        onOk();
                        showNetworkErrorToast();
                        LoginManager.getInstance().logOut();
                    }
                });

            }
        });
    }

    @Override
    public void onRefresh() {
        loadProfile();
    }

    /**
     * Facebook request codes go only to callbackManager. Every other code goes to super first,
     * then only RESULT_OK results are handled. A camera result needs no extra step, because the
     * camera has already written into photoFile. A gallery result sets photoFile from the picked
     * content's file path. Unknown codes return early.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else {

            super.onActivityResult(requestCode, resultCode, data);

            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case REQUEST_IMAGE_CAPTURE:
                        Logger.i(ProfileFragment.class, "");
                        break;

                    case REQUEST_IMAGE_PICK:
                        Uri imageUri = data.getData();

                        String imagePath = ImageUtils.getImagePath(getActivity().getContentResolver(), imageUri);

                        // When the Uri cannot be resolved to a file path, the error is logged and
                        // the method returns without a toast.
                        if (imagePath == null) {
                            Logger.e(ProfileActivity.class, "Failed to get image path from uri!");
                            return;
                        }

                        photoFile = new File(imagePath);
                        break;

                    default:
                        return;
                }

                if (photoFile == null && isAdded()) {
                    showErrorToast(R.string.photo_failed);
                } else {
                    // The image file is turned upright and resized with bounds 480 by 480 before
                    // it is shown. Its path is saved so that setProfile prefers this avatar on
                    // later loads.
                    ImageUtils.fixBitmapOrientation(photoFile);
                    ImageUtils.resizeBitmap(photoFile, 480, 480);

                    ImageLoader.getInstance().displayImage("file://" + photoFile.getAbsolutePath(), avatarIv);
                    Preferences.getInstance().setAvatarPath(photoFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Builds a new SMS code dialog on each call, replacing any that is showing. smsCode pre-fills
     * the field, isFromMerge chooses what the resend button does, and isError adds the
     * incorrect-code styling. Checking, retrying and resending all end up calling this method
     * again.
     */
    private void confirmPhone(@Nullable final String smsCode, final boolean isFromMerge, boolean isError) {
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.view_sms_code_dialog, null);
        LinearLayout codeLl = (LinearLayout) dialogLayout.findViewById(R.id.ll_code);
        final EditText codeEt = (EditText) dialogLayout.findViewById(R.id.code_et);
        final TextView timerTv = (TextView) dialogLayout.findViewById(R.id.timer_tv);
        ImageView img = (ImageView) dialogLayout.findViewById(R.id.iv_sms_code);
        TextView errorTv = (TextView) dialogLayout.findViewById(R.id.tv_error);
        final Button requestCodeBtn = (Button) dialogLayout.findViewById(R.id.request_code_btn);

        if (confirmPhoneDialog != null && confirmPhoneDialog.isShowing()) {
            confirmPhoneDialog.dismiss();
            confirmPhoneDialog = null;
        }

        if (isError) {
            codeLl.setBackgroundResource(R.drawable.bg_rounded_grey_et_error);
            errorTv.setText(getString(R.string.incorrect_code));
            errorTv.setVisibility(View.VISIBLE);
            img.setImageResource(R.drawable.icn_phone_error);
        }

        // Resend acts only while a timer exists. It stops the countdown and closes this dialog,
        // then either reopens the merge phone dialog or submits the stored phone again; a
        // successful resubmit opens a new code dialog.
        requestCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (smsTimer != null) {
                    smsTimer.cancel();

                    if (confirmPhoneDialog != null && confirmPhoneDialog.isShowing()) {
                        confirmPhoneDialog.dismiss();
                        confirmPhoneDialog = null;
                    }

                    if (isFromMerge) {
                        showMergePhoneDialog();
                    } else {
                        setPhone(phone);
                    }

                }

            }
        });

        dialogLayout.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String smsCode = codeEt.getText().toString().trim();
                // An empty code rebuilds the dialog, which also restarts the 60-second countdown;
                // a non-empty code stops the timer and is sent to checkCode.
                if (TextUtils.isEmpty(smsCode)) {
                    confirmPhone(null, isFromMerge, false);
                    return;
                } else {
                    smsTimer.cancel();
                    checkCode(smsCode, isFromMerge);
                }

            }
        });

        if (smsCode != null) {
            codeEt.setText(smsCode);
        }

        if (smsTimer != null) {
            smsTimer.cancel();
            smsTimer = null;
        }

        smsTimer = new CountDownTimer(SMS_CODE_TIMER_DURATION, 1000) {

            @Override
            public void onTick(final long millisUntilFinished) {
                // Integer division drops the fraction, so 45300 ms left shows as 45 seconds.
                long secondsUntilFinish = millisUntilFinished / 1000;

                // A tick can arrive after the fragment is detached, so getString is called only
                // while the fragment is added.
                if (isAdded()) {
                    timerTv.setText(String.format(getString(R.string.text_request_code_timer), secondsUntilFinish));
                }
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the timer text is replaced by the resend button.
                timerTv.setVisibility(View.GONE);
                requestCodeBtn.setVisibility(View.VISIBLE);
            }
        };

        smsTimer.start();
        try {
            confirmPhoneDialog = new AlertDialog.Builder(getActivity())
                    .setView(dialogLayout)
                    .create();
            confirmPhoneDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the nickname greeting. The dialog cannot be cancelled, so only its OK button closes
     * it; the listener is attached after show and refers to the dialog it closes.
     */
    private void showHelloDialog(String msg) {
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.view_cabinet_dialog, null);
        TextView mainTextTv = (TextView) dialogLayout.findViewById(R.id.tv_main_content_cabinet_dialog);

        mainTextTv.setText(msg);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogLayout)
                .setCancelable(false)
                .create();

        dialog.show();

        dialogLayout.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Opened by a tap on a locked field. It hides the main text and shows a title and body that
     * point the user to support, and it can be cancelled normally.
     */
    private void showSupportDialog() {
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.view_cabinet_dialog, null);

        dialogLayout.findViewById(R.id.tv_main_content_cabinet_dialog).setVisibility(View.GONE);
        dialogLayout.findViewById(R.id.tv_content_cabinet_dialog).setVisibility(View.VISIBLE);
        dialogLayout.findViewById(R.id.tv_title_cabinet_dialog).setVisibility(View.VISIBLE);

        ((ImageView) dialogLayout.findViewById(R.id.iv_cabinet_dialog)).setImageResource(R.drawable.icn_edit);
        ((TextView) dialogLayout.findViewById(R.id.tv_title_cabinet_dialog)).setText(getString(R.string.edit));
        ((TextView) dialogLayout.findViewById(R.id.tv_content_cabinet_dialog)).setText(getString(R.string.message_change_profile_support));

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogLayout)
                .create();

        dialog.show();

        dialogLayout.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the server's phone error text with the phone error icon; it cannot be cancelled, so
     * only OK closes it.
     */
    private void showPhoneErrorDialog(String msg) {
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.view_cabinet_dialog, null);

        ImageView mainImg = (ImageView) dialogLayout.findViewById(R.id.iv_cabinet_dialog);
        TextView mainTextTv = (TextView) dialogLayout.findViewById(R.id.tv_main_content_cabinet_dialog);

        mainImg.setImageResource(R.drawable.icn_phone_error);
        mainTextTv.setText(msg);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogLayout)
                .setCancelable(false)
                .create();

        dialog.show();

        dialogLayout.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the server's email error text with the email error icon; only OK closes it.
     */
    private void showEmailErrorDialog(String msg) {
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.view_cabinet_dialog, null);
        ImageView img = (ImageView) dialogLayout.findViewById(R.id.iv_cabinet_dialog);
        TextView mainTextTv = (TextView) dialogLayout.findViewById(R.id.tv_main_content_cabinet_dialog);
        img.setImageResource(R.drawable.icn_email_error);
        mainTextTv.setText(msg);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogLayout)
                .setCancelable(false)
                .create();

        dialog.show();

        dialogLayout.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Confirms that the email was saved, using the success icon and a fixed message; only OK
     * closes it.
     */
    private void showEmailSuccessDialog() {
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.view_cabinet_dialog, null);

        ImageView mainImg = (ImageView) dialogLayout.findViewById(R.id.iv_cabinet_dialog);
        TextView mainTextTv = (TextView) dialogLayout.findViewById(R.id.tv_main_content_cabinet_dialog);

        mainImg.setImageResource(R.drawable.icn_email_success);
        mainTextTv.setText(getString(R.string.message_email_saved));

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogLayout)
                .setCancelable(false)
                .create();

        dialog.show();

        dialogLayout.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Closes the open SMS code dialog first, so the success message replaces it instead of
     * stacking on it.
     */
    private void showPhoneSuccessDialog() {

        if (confirmPhoneDialog != null && confirmPhoneDialog.isShowing()) {
            confirmPhoneDialog.dismiss();
            confirmPhoneDialog = null;
        }

        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.view_cabinet_dialog, null);
        ImageView img = (ImageView) dialogLayout.findViewById(R.id.iv_cabinet_dialog);
        TextView mainTextTv = (TextView) dialogLayout.findViewById(R.id.tv_main_content_cabinet_dialog);
        img.setImageResource(R.drawable.icn_phone_success);
        mainTextTv.setText(getString(R.string.code_confirmed));

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogLayout)
                .setCancelable(false)
                .create();

        dialog.show();

        dialogLayout.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends the entered code. On success the profile is reloaded; a confirmed phone shows the
     * success dialog, otherwise the code dialog reopens with the same code and error styling. A
     * server failure or network error reopens it with the code but no error styling, after a
     * toast. An expired session is renewed and the check is retried.
     */
    private void checkCode(final String smsCode, final boolean isFromMerge) {
        Map<String, String> map = new HashMap<String, String>() {
            {
                put("udidLight", ApiUtils.getDeviceId(getActivity()));
                put("smsCode", smsCode);
            }
        };
        map = ApiUtils.addSign(map);

        onStartLoading(false);

        api.confirmPhone(map, new ApiCallback<ConfirmPhoneResponse>() {
            @Override
            public void onSuccess(final ConfirmPhoneResponse data, final Response response) {
                onOk();
                loadProfile();

                if (data.getData().isPhoneConfirm()) {
                    showPhoneSuccessDialog();
                } else {
                    confirmPhone(smsCode, isFromMerge, true);
                }
            }

            @Override
            public void onFailure(final ApiError apiError) {
                onOk();
                showErrorToast(apiError.getErrorTextLocalized());
                confirmPhone(smsCode, isFromMerge, false);
            }

            @Override
            public void onNetworkError() {
                onOk();
                showNetworkErrorToast();
                confirmPhone(smsCode, isFromMerge, false);
            }

            @Override
            public void onSessionExpired() {
                ApiUtils.renewSession(getContext(), api, new ApiUtils.SessionRenewListener() {
                    @Override
                    public void onSessionRenewed() {
                        checkCode(smsCode, isFromMerge);
                    }

                    @Override
                    public void onSessionRenewFailed() {
                        // Renewal failure is routed to this callback's own onNetworkError, which
                        // shows the toast and reopens the code dialog.
                        onNetworkError();
                    }
                });
            }
        });
    }

    /**
     * Acts only if some activity can handle the camera intent. photoFile is reset and then pointed
     * at a new temp file; if creating the file throws, the error is logged and the camera is not
     * started.
     */
    private void capturePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            photoFile = null;

            try {
                photoFile = ImageUtils.createTempImageFile();
            } catch (IOException e) {
                Logger.e(ProfileFragment.class, "Failed to capture: " + e.toString());
            }

            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Asks for any image type, limited to local content, through a chooser with an empty title;
     * the result comes back under REQUEST_IMAGE_PICK.
     */
    private void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(Intent.createChooser(intent, ""), REQUEST_IMAGE_PICK);
    }

    /**
     * Opens the merge phone dialog with no error and an empty field.
     */
    private void showMergePhoneDialog() {
        showMergePhoneDialog(false, null);
    }

    /**
     * Each call inflates a new dialog with a fresh dlgPhoneHelper masked for countryCode. On OK,
     * an incomplete number reopens the dialog with the length error and the partial number filled
     * in; a complete number goes to merge. Cancelling clears dlgPhoneHelper, and the keyboard is
     * shown as soon as the dialog opens.
     */
    private void showMergePhoneDialog(boolean showError, String defaultPhone) {
        View dialogContainer = LayoutInflater.from(getActivity()).inflate(R.layout.view_phone_dialog, null, false);
        final EditText phoneEt = (EditText) dialogContainer.findViewById(R.id.phone_et);
        dlgPhoneHelper = new PhoneEditHelper(phoneEt);
        dlgPhoneHelper.setMaskByCountry(countryCode);

        if (showError) {
            phoneEt.setError(getString(R.string.error_phone_length));
        }

        if (defaultPhone != null) {
            phoneEt.setText(defaultPhone);
        }

        phoneEt.requestFocus();

        try {
            AlertDialog dlg = new AlertDialog.Builder(getActivity())
                    .setView(dialogContainer)
                    .setPositiveButton(R.string.title_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int i) {

                            if (!dlgPhoneHelper.isPhoneComplete()) {
                                showMergePhoneDialog(true, dlgPhoneHelper.getPhoneWithCode());
                            } else {
                                merge(dlgPhoneHelper.getPhoneWithCode());
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            dlgPhoneHelper = null;
                        }
                    })
                    .create();

            dlg.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            dlg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a merge request for the given phone. On success the SMS code dialog opens with
     * isFromMerge true, so its resend button goes back to the merge dialog. A failure uses the
     * generic error state, a network error shows a toast, and an expired session is renewed before
     * retrying.
     */
    private void merge(String phone) {
        Map<String, String> map = new HashMap<String, String>() {
            {
                put("udidLight", ApiUtils.getDeviceId(getActivity()));
                put("phone", phone);
            }
        };
        map = ApiUtils.addSign(map);

        api.mergeRequest(map, new ApiCallback<EmptyResponse>() {

            @Override
            public void onSuccess(final EmptyResponse data, final Response response) {
                confirmPhone(null, true, false);
            }

            @Override
            public void onFailure(final ApiError apiError) {
                onError(apiError);
            }

            @Override
            public void onNetworkError() {
                showNetworkErrorToast();
            }

            @Override
            public void onSessionExpired() {
                ApiUtils.renewSession(getActivity(), api, new ApiUtils.SessionRenewListener() {
                    @Override
                    public void onSessionRenewed() {
                        merge(phone);
                    }

                    @Override
                    public void onSessionRenewFailed() {
                        onNetworkError();
                    }
                });
            }
        });
    }

    /**
     * Field initializers run when the fragment is constructed, before onCreateView, so this
     * listener already exists when onCreateView attaches it.
     */
    private final View.OnClickListener linkAccountsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showMergePhoneDialog();
        }
    };

}
