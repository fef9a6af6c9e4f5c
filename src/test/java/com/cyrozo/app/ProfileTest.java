/*
 * Exercises ProfileActivity against the test server. The tests cover loading profiles for preset
 * device ids, the account status views, and saving name, e-mail and phone with validation and SMS
 * confirmation. They also cover linking accounts and Facebook, choosing an avatar from camera or
 * gallery, the social links and help screen, and recovery from a network error and an expired
 * session. Each test opens the screen through open, which may store a device id and then waits
 * until the status text is filled. Dialog contents are read from the latest Robolectric dialog.
 */
package com.cyrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrozo.app.api2.model.User;
import com.cyrozo.app.pref.Preferences;
import com.cyrozo.app.ui.activity.ProfileActivity;
import com.cyrozo.app.ui.activity.ProfileActivityDetail;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ProfileTest extends AppTest {

    private ProfileActivity activity;

    private void open(String device) throws InterruptedException {
        // With null the device id already held in Preferences is left as it is.
        if (device != null) {
            Preferences.getInstance().setDeviceId(device);
        }
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // A non-empty status text is the sign that the profile has been loaded and shown.
        await(() -> !text(activity, R.id.status_tv).isEmpty());
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String dialogText(int id) {
        return ((TextView) dialogView(id)).getText().toString();
    }

    @Test
    public void loadShowsLevelBalanceAndLocksSetFields() throws InterruptedException {
        // preset-active gives a Silver profile with 60 installs done, 140 still needed, a +15%
        // bonus and a balance of 100; the phone row is shown and the Facebook and e-mail buttons
        // are disabled.
        open("preset-active");
        assertEquals("Silver", text(activity, R.id.status_tv));
        assertEquals("60", text(activity, R.id.installations_tv));
        assertEquals("140", text(activity, R.id.installations_need_tv));
        assertEquals("+15%", text(activity, R.id.bonus_tv));
        assertEquals("100", text(activity, R.id.balance_tv));
        // Robolectric records which resource a drawable was created from, and that resource
        // identifies the level-2 avatar.
        assertEquals(R.drawable.avatar_level_2,
                shadowOf(((ImageView) activity.findViewById(R.id.avatar_iv)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, visibility(R.id.rl_profile_phone));
        assertFalse(activity.findViewById(R.id.btn_join_fb).isEnabled());
        assertFalse(activity.findViewById(R.id.save_email_btn).isEnabled());

        // Tapping the locked e-mail field opens the support message dialog instead.
        click(activity, R.id.email_et);
        assertEquals(activity.getString(R.string.message_change_profile_support), dialogText(R.id.tv_content_cabinet_dialog));
    }

    @Test
    public void statusViews() throws InterruptedException {
        // The activity is rebuilt with a different device id each time, and each preset name
        // selects an account status on the server.
        open(null);
        assertEquals(View.VISIBLE, visibility(R.id.new_account_ll));
        open("preset-blocked");
        assertEquals(View.VISIBLE, visibility(R.id.ll_blocked_view));
        open("preset-requested-merge");
        assertEquals(View.VISIBLE, visibility(R.id.ll_checking_view));
        // A rejected merge shows the blocked view and hides both the phone row and the new-account
        // block.
        open("preset-merge-rejected");
        assertEquals(View.VISIBLE, visibility(R.id.ll_blocked_view));
        assertEquals(View.GONE, visibility(R.id.rl_profile_phone));
        assertEquals(View.GONE, visibility(R.id.new_account_ll));
    }

    @Test
    public void saveName() throws InterruptedException {
        open(null);
        // An empty name only puts the nickname hint on the field as its error.
        click(activity, R.id.save_nickname_btn);
        assertEquals(activity.getString(R.string.hint_nickname),
                ((TextView) activity.findViewById(R.id.nickname_et)).getError().toString());

        type(activity, R.id.nickname_et, "Ivan");
        click(activity, R.id.save_nickname_btn);
        // The save button becoming disabled marks the save as done; the dialog then greets the
        // user by the saved name.
        await(() -> !activity.findViewById(R.id.save_nickname_btn).isEnabled());
        assertEquals("Nice to meet you, Ivan!", dialogText(R.id.tv_main_content_cabinet_dialog));
    }

    @Test
    public void saveEmail() throws InterruptedException {
        open(null);
        // a@b fails the e-mail format check, so the field error is set.
        type(activity, R.id.email_et, "a@b");
        click(activity, R.id.save_email_btn);
        assertEquals(activity.getString(R.string.error_email_format),
                ((TextView) activity.findViewById(R.id.email_et)).getError().toString());

        // The server already has this address on another account and answers with the dialog text
        // checked below.
        type(activity, R.id.email_et, "anna@example.com");
        click(activity, R.id.save_email_btn);
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("This e-mail belongs to another account", dialogText(R.id.tv_main_content_cabinet_dialog));

        // The address is built from a fresh phone number, so no earlier test has used it.
        String email = "user" + newPhone() + "@example.com";
        type(activity, R.id.email_et, email);
        click(activity, R.id.save_email_btn);
        await(() -> !activity.findViewById(R.id.save_email_btn).isEnabled());
        assertEquals(activity.getString(R.string.message_email_saved), dialogText(R.id.tv_main_content_cabinet_dialog));
    }

    /**
     * Fills the code field of the open confirmation dialog and presses its OK button.
     */
    private void typeCode(String code) {
        ((TextView) dialogView(R.id.code_et)).setText(code);
        dialogView(R.id.btn_ok).performClick();
    }

    @Test
    public void savePhoneWithTheSmsCode() throws InterruptedException {
        open(null);
        // Three digits is too short, so the length error is set on the field.
        type(activity, R.id.phone_et, "916");
        click(activity, R.id.save_phone_btn);
        assertEquals(activity.getString(R.string.error_phone_length),
                ((TextView) activity.findViewById(R.id.phone_et)).getError().toString());

        String phone = "+7" + newPhone();
        // substring(2) drops the +7, so the field gets only the ten local digits.
        type(activity, R.id.phone_et, phone.substring(2));
        click(activity, R.id.save_phone_btn);
        await(() -> ShadowDialog.getLatestDialog() != null && dialogView(R.id.code_et) != null);
        // Passing 61 s runs out the dialog's 60 s countdown so that its resend button can be used;
        // the SMS count is taken just before the resend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        int sent = server.smsSent.size();
        dialogView(R.id.request_code_btn).performClick();
        await(() -> server.smsSent.size() == sent + 1 && dialogView(R.id.code_et) != null);

        // A wrong code shows the server's text in a toast while the dialog stays open for another
        // try.
        typeCode("00000");
        await(() -> "The code is wrong".equals(ShadowToast.getTextOfLatestToast()) && dialogView(R.id.code_et) != null);
        typeCode(server.lastCode(phone));
        await(() -> !activity.findViewById(R.id.save_phone_btn).isEnabled());
        // After confirmation the field holds the full number including +7.
        assertEquals(phone, text(activity, R.id.phone_et));
        assertEquals(activity.getString(R.string.code_confirmed), dialogText(R.id.tv_main_content_cabinet_dialog));
    }

    @Test
    public void linkAccountsMovesTheDeviceToThePhonesUser() throws InterruptedException {
        open(null);
        // In the link dialog, 999 is too short; the field then reads +7999, so the dialog puts the
        // country code in front of the digits.
        click(activity, R.id.btn_link_accounts);
        ((TextView) dialogView(R.id.phone_et)).setText("999");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView phoneEt = (TextView) dialogView(R.id.phone_et);
        assertEquals("+7999", phoneEt.getText().toString());
        assertEquals(activity.getString(R.string.error_phone_length), phoneEt.getError().toString());

        // A full number that the server ties to the user Anna; after the SMS code the profile
        // reloads showing that user's nickname.
        phoneEt.setText("+79990000001");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> dialogView(R.id.code_et) != null);
        typeCode(server.lastCode("+79990000001"));
        await(() -> text(activity, R.id.nickname_et).equals("Anna"));
    }

    @Test
    public void linkFacebook() throws InterruptedException {
        open(null);
        View linkFacebook = activity.findViewById(R.id.btn_join_fb);
        assertTrue(linkFacebook.isEnabled());
        click(activity, R.id.btn_join_fb);
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-" + newPhone()));
        // The Facebook button becoming disabled marks the link as done.
        await(() -> !linkFacebook.isEnabled());
    }

    /**
     * Writes a 960x640 JPEG and tags it with EXIF rotate-90, so a correct result has width and
     * height swapped.
     */
    private File rotatedPhoto(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(960, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return file;
    }

    /**
     * Waits until the app stores this very file as the avatar path, then decodes only its bounds.
     */
    private void assertAvatarFixed(File file) throws InterruptedException {
        await(() -> Preferences.getInstance().getAvatarPath().equals(file.getAbsolutePath()));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // 960x640 rotated is 640x960, and halving that gives 320x480, so the file was rewritten
        // both rotated and scaled down.
        assertEquals(320, bounds.outWidth);
        assertEquals(480, bounds.outHeight);
    }

    private Intent chooseAvatar(int which) {
        click(activity, R.id.avatar_iv);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        // Returns the intent the app started for result, so the test can answer it.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void avatarFromTheCamera() throws Exception {
        open(null);
        // Registers a camera activity that handles ACTION_IMAGE_CAPTURE in the default category,
        // so the app finds one to start.
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);

        Intent capture = chooseAvatar(0);
        // The photo is written to the EXTRA_OUTPUT file the app chose, before the result arrives
        // with no data.
        File photo = rotatedPhoto(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertAvatarFixed(photo);
    }

    @Test
    public void avatarFromTheGallery() throws Exception {
        open(null);
        Intent pick = chooseAvatar(1);
        File image = rotatedPhoto(new File(activity.getCacheDir(), "gallery.jpg"));
        // The gallery result carries the file URI as its data; the same file is expected to become
        // the avatar path, rewritten in place.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertAvatarFixed(image);
    }

    @Test
    public void socialIconsAndHelp() throws InterruptedException {
        open("preset-active");
        // This profile shows no VK group, while the Facebook icon opens the group page through a
        // view intent.
        assertEquals(View.GONE, visibility(R.id.group_vk_iv));
        click(activity, R.id.group_fb_iv);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.facebook.com/sampleapp", page.getDataString());

        // Help opens ProfileActivityDetail with the User passed as a serializable extra; building
        // that activity from the intent shows the next-level text.
        click(activity, R.id.btn_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivityDetail.class.getName(), help.getComponent().getClassName());
        assertEquals("Active", ((User) help.getSerializableExtra("user")).getStatus());
        Activity detail = Robolectric.buildActivity(ProfileActivityDetail.class, help).setup().get();
        assertEquals("Next level Gold: 140 installs to go", text(detail, R.id.next_level_tv));
    }

    @Test
    public void retryRefreshAndExpiredSessionReload() throws Exception {
        // With the server stopped, the first load ends in the error view; withServerDown has
        // started the server again before retry is clicked.
        withServerDown(() -> {
            activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
            await(() -> activity.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(R.string.network_error_message), text(activity, R.id.error_tv));
        });
        click(activity, R.id.retry_btn);
        await(() -> visibility(R.id.container_sv) == View.VISIBLE && !text(activity, R.id.status_tv).isEmpty());

        // An expired session has to be replaced: after the refresh, the profile loads and the
        // stored session no longer reads expired.
        Preferences.getInstance().setSession("expired");
        // Clearing status_tv lets the wait below notice when the reload has filled it again.
        type(activity, R.id.status_tv, "");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh);
        // The refresh listener is read from the private mListener field and called directly to
        // trigger a refresh.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        await(() -> !text(activity, R.id.status_tv).isEmpty());
        assertNotEquals("expired", Preferences.getInstance().getSession());
    }
}
