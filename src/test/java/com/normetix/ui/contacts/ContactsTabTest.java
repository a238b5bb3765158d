package com.normetix.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TestPhone;
import com.normetix.ui.SipHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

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
        ContactsStandIn.add("Ann Lee", "5552001", Phone.TYPE_WORK);
        ContactsStandIn.add("Bo Chan", "5552002", Phone.TYPE_MOBILE);
        ContactsStandIn.add("Annie Hall", "5552003", Phone.TYPE_HOME);
        SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
        final ListView list = home.findViewById(android.R.id.list);
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        Toolbar toolbar = home.findViewById(R.id.my_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("ann", false);
        Host.waitFor(() -> list.getAdapter().getCount() == 2);
    }
}
