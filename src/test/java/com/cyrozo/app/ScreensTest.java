/*
 * Checks the remaining screens: drawer navigation from MainActivity, the FAQ list loaded from the
 * server and its network error toast, and sending an application from the FAQ. It also checks the
 * network settings list and payout gifts filtered by country.
 */
package com.cyrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrozo.app.ui.activity.CreateApplicationActivity;
import com.cyrozo.app.ui.activity.FaqActivity;
import com.cyrozo.app.ui.activity.MainActivity;
import com.cyrozo.app.ui.activity.MyNetworkActivity;
import com.cyrozo.app.ui.activity.PayoutGiftsActivity;
import com.cyrozo.app.ui.activity.ProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {

    /**
     * Reads a text view inside the row bound at the given adapter position; that row must already
     * be laid out, or the view holder lookup finds nothing.
     */
    private static String row(RecyclerView list, int position, int textId) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(textId)).getText().toString();
    }

    private static void assertUpFinishes(Activity activity) {
        // Clicks the home item, after which the screen must be finishing.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainDrawerOpensTheScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        Class<?>[] screens = {ProfileActivity.class, MyNetworkActivity.class, FaqActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Position 0 is not clicked; drawer items 1 to 3 open the three screens in order.
            drawer.performItemClick(null, i + 1, i + 1);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void faqListsTheServersEntries() throws Exception {
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.popular_questions_rv);
        // Waits for three entries and for row 0 to be bound before reading its texts.
        await(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("How do I earn?", row(list, 0, android.R.id.text1));
        assertEquals("Install the apps from your tasks and keep them for three days.", row(list, 0, android.R.id.text2));
        assertUpFinishes(activity);

        // A second FAQ screen built while the server is down reports the network error in a toast;
        // the first activity is used only for getString.
        withServerDown(() -> {
            Robolectric.buildActivity(FaqActivity.class).setup();
            await(() -> activity.getString(R.string.network_error_message).equals(ShadowToast.getTextOfLatestToast()));
        });
    }

    @Test
    public void createApplicationIsSentAndStored() throws InterruptedException {
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        // The FAQ button starts CreateApplicationActivity and finishes the FAQ screen.
        click(faq, R.id.create_application_btn);
        Intent create = shadowOf(faq).getNextStartedActivity();
        assertEquals(CreateApplicationActivity.class.getName(), create.getComponent().getClassName());
        assertTrue(faq.isFinishing());

        Activity activity = Robolectric.buildActivity(CreateApplicationActivity.class, create).setup().get();
        // Stored applications persist across tests, so the count is taken before sending.
        int stored = server.applications.size();
        // Sending with empty text only sets the field error.
        click(activity, R.id.send_btn);
        assertEquals(activity.getString(R.string.error_application_empty),
                ((TextView) activity.findViewById(R.id.application_et)).getError().toString());

        type(activity, R.id.application_et, "Please add gift cards");
        click(activity, R.id.send_btn);
        await(activity::isFinishing);
        assertEquals(activity.getString(R.string.message_application_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(stored + 1, server.applications.size());
        // The server stores each application with a prefix before ": ", so only the ending is
        // compared.
        assertTrue(server.applications.get(stored).endsWith(": Please add gift cards"));
    }

    @Test
    public void myNetworkShowsItsRows() {
        MyNetworkActivity activity = Robolectric.buildActivity(MyNetworkActivity.class).setup().get();
        assertEquals("My network", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.network_settings_rv);
        // Three rows are there right after setup, without any waiting.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Invite friends", row(list, 0, android.R.id.text1));
        assertUpFinishes(activity);
    }

    private ListView openGifts(String countryCode) throws InterruptedException {
        // groupName sets the toolbar title and m_id selects the payout method; countryCode is
        // added only when one is given.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayoutGiftsActivity.class)
                .putExtra("groupName", "Mobile top-up").putExtra("m_id", "1");
        if (countryCode != null) {
            intent.putExtra("countryCode", countryCode);
        }
        Activity activity = Robolectric.buildActivity(PayoutGiftsActivity.class, intent).setup().get();
        assertEquals("Mobile top-up", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        ListView gifts = activity.findViewById(R.id.gifts_lv);
        // Waits until the gift list has been filled.
        await(() -> gifts.getCount() > 0);
        return gifts;
    }

    @Test
    public void payoutGiftsListTheMethodsGiftsForTheCountry() throws InterruptedException {
        // RU lists two gifts, the first priced in rubles, and with no country all three gifts of
        // the method are listed.
        ListView gifts = openGifts("RU");
        assertEquals(2, gifts.getCount());
        assertEquals("Mobile top-up 100 RUB", gifts.getItemAtPosition(0));
        assertEquals(3, openGifts(null).getCount());
    }
}
