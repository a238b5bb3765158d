/*
 * Tests of the contacts tab in SipHome, fed from ContactsStandIn. setUp installs it empty and
 * grants READ_CONTACTS before every test. Contacts are added before or while SipHome is shown, and
 * each test polls with Host.waitFor until the list catches up. The tests check how duplicates and
 * searches change the row count, where a search term is highlighted in the formatted number, and
 * that the list keeps reloading after a storage permission result. They also check that a pushed
 * configuration changes the rows without restarting the activity.
 */
package com.normetix.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TestPhone;
import com.cydefen.firebase.FCMListenerService;
import com.google.firebase.messaging.RemoteMessage;
import com.normetix.ui.SipHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

import stubs.AppServer;
import stubs.ContactsStandIn;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    private AppServer server;

    @Before
    public void signIn() throws Exception {
        server = new AppServer(0, new File("stubs/server/users.json"));
        TestPhone.signIn(server, "5551001", "secret1");
        // install clears the contact list that all tests share, so it must run before any add; add
        // only appends.
        ContactsStandIn.install();
        shadowOf((Application) App.context).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void contactsTabListsThePhonesContactsAndSearchNarrowsThem() {
        ContactsStandIn.add("Ann Lee", "5552001", Phone.TYPE_WORK);
        // The same name and number are added twice. With four additions and three rows expected
        // below, the duplicate shows as one row.
        ContactsStandIn.add("Ann Lee", "5552001", Phone.TYPE_WORK);
        ContactsStandIn.add("Bo Chan", "5552002", Phone.TYPE_MOBILE);
        ContactsStandIn.add("Annie Hall", "5552003", Phone.TYPE_HOME);
        SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
        // No page is switched, so the first list with this id in SipHome is taken to be the
        // contacts list.
        final ListView list = home.findViewById(android.R.id.list);
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        Toolbar toolbar = home.findViewById(R.id.my_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        // Lowercased, "ann" matches Ann Lee and Annie Hall but not Bo Chan, so 3 rows narrow to 2.
        search.setQuery("ann", false);
        Host.waitFor(() -> list.getAdapter().getCount() == 2);

        // a number found by the search is highlighted where the term stands in the shown number,
        // which its formatting spaces out
        ContactsStandIn.add("Cy Park", "+442071234567", Phone.TYPE_WORK);
        // Cy Park was added after the list loaded, and only its number contains 7123, so the new
        // query must reach the provider again and give 1 row.
        search.setQuery("7123", false);
        Host.waitFor(() -> list.getAdapter().getCount() == 1);
        Spanned number = (Spanned) ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.phone_number)).getText();
        assertEquals("+44 20 7123 4567", number.toString());
        // The term is found in the formatted text, not the stored digits: "+44 20 " is 7
        // characters, so the first span must start at index 7.
        assertEquals(number.toString().indexOf("7123"), number.getSpanStart(number.getSpans(0, number.length(), Object.class)[0]));
    }

    @Test
    public void afterTheStorageGrantTheListStillFollowsTheContacts() {
        ContactsStandIn.add("Bo Chan", "5552002", Phone.TYPE_MOBILE);
        SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
        final ListView list = home.findViewById(android.R.id.list);
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        Fragment contacts = null;
        // The contacts fragment is a child of a tab fragment, so two fragment levels are searched.
        // The ternary keeps the last match found.
        for (Fragment tab : home.getSupportFragmentManager().getFragments()) {
            for (Fragment inner : tab.getChildFragmentManager().getFragments()) {
                contacts = inner instanceof ContactsListFragment ? inner : contacts;
            }
        }
        // The result for request code 1 is delivered directly, as if the storage request had been
        // granted, with no permission dialog shown.
        contacts.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Annie Hall is added after the grant, and "a" matches both "Bo Chan" and "Annie Hall".
        // Reaching 2 rows shows that the list still queries the provider afterwards.
        ContactsStandIn.add("Annie Hall", "5552003", Phone.TYPE_HOME);
        Toolbar toolbar = home.findViewById(R.id.my_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("a", false);
        Host.waitFor(() -> list.getAdapter().getCount() == 2);
    }

    /** Whether the first shown contact row has the business/personal toggle, null while none is shown. */
    private static Boolean toggleShown(SipHome home) {
        ListView list = home.findViewById(android.R.id.list);
        // Reads the first laid-out child, not a view built by the adapter, so it shows what is on
        // screen. Returning null for an empty list keeps waits for TRUE or FALSE polling instead
        // of judging a row that is not there.
        return list.getChildCount() == 0 ? null
                : list.getChildAt(0).findViewById(R.id.contacts_classification).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theContactRowsFollowANewConfigurationWithoutARestart() {
        ContactsStandIn.add("Bo Chan", "5552002", Phone.TYPE_MOBILE);
        SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
        // Under the sign-in configuration the toggle is visible on the first row.
        Host.waitFor(() -> Boolean.TRUE.equals(toggleShown(home)));

        // the server pushes a configuration without multi-line
        Robolectric.buildService(FCMListenerService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("server@fcm.googleapis.com").setData(Collections.singletonMap("pushType", "CONFIG"))
                        .addData("configData", "{\"statusMsg\":\"Success\",\"displayName\":\"Ann Lee\",\"mobileNumber\":\"5551001\","
                                + "\"serverVersion\":\"9.3.0.0\",\"accountType\":\"CORPORATE\",\"domain\":\"corp.example\",\"maxCalls\":\"2\"}")
                        .build());
        // The same SipHome instance must redraw its rows with the toggle hidden once the service
        // has handled the push.
        Host.waitFor(() -> Boolean.FALSE.equals(toggleShown(home)));
    }
}
