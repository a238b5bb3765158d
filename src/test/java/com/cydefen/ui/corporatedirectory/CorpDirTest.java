/*
 * Tests the corporate directory screens under Robolectric, with user 5551001 signed in against a
 * stub AppServer. The search helper types into the toolbar SearchView on PickCorpdir and returns
 * the results ListView. Tests watch that list's adapter for row counts or read its empty view for
 * messages. One test stops the server first to get the connection-failure text. Others pick a row,
 * either getting the number back with the caller's svcCorrId or opening ContactDetailActivity to
 * place a call through SipService.
 */
package com.cydefen.ui.corporatedirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.cydefen.R;
import com.cydefen.TestPhone;
import com.cydefen.ui.midcall.transfer.PickCorpdir;
import com.normetix.service.SipService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.AppServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class CorpDirTest {

    private AppServer server;

    @Before
    public void signIn() throws Exception {
        server = new AppServer(0, new File("stubs/server/users.json"));
        TestPhone.signIn(server, "5551001", "secret1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * setQuery with submit false only sets the text. The list is looked up afterwards and its
     * adapter may still be null, so callers check for that before counting rows.
     */
    private static ListView search(Activity screen, String text) {
        Toolbar toolbar = screen.findViewById(R.id.my_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_corpdir_search).getActionView();
        search.setQuery(text, false);
        return screen.findViewById(android.R.id.list);
    }

    @Test
    public void searchShowsTheMatchingEntriesOrSaysThereAreNone() {
        PickCorpdir screen = Robolectric.buildActivity(PickCorpdir.class).setup().get();
        final ListView list = search(screen, "ann");
        // in pick mode, a row for each number: Ann Lee's desk, DID and mobile, Annika Berg's mobile
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

        // The same list is reused. A query with no matches must bring the count to 0, and the
        // empty view then shows the no-contacts string.
        search(screen, "zed");
        Host.waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(screen.getString(R.string.corpdir_no_contacts),
                ((TextView) screen.findViewById(R.id.emptyView)).getText().toString());
    }

    @Test
    public void anUnreachableDirectorySaysSo() {
        // The server is stopped before the screen is built, so the first search has nothing to
        // reach and the empty view must show the failed-to-connect string.
        server.stop();
        PickCorpdir screen = Robolectric.buildActivity(PickCorpdir.class).setup().get();
        search(screen, "ann");
        Host.waitFor(() -> screen.getString(R.string.corpdir_failed_to_connect)
                .equals(((TextView) screen.findViewById(R.id.emptyView)).getText().toString()));
    }

    @Test
    public void pickModeReturnsThePickedNumber() {
        // The svcCorrId extra given at launch must come back unchanged in the result intent.
        PickCorpdir screen = Robolectric.buildActivity(PickCorpdir.class,
                new Intent().putExtra("svcCorrId", "corr-1")).setup().get();
        final ListView list = search(screen, "bo");
        // The query "bo" is expected to give exactly two rows.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Clicking the first row's view must finish the screen with a result whose phone number
        // contains 1002.
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("corr-1", result.getStringExtra("svcCorrId"));
        assertTrue(result.getStringExtra(Intent.EXTRA_PHONE_NUMBER).contains("1002"));
    }

    @Test
    public void theDetailsScreenCallsAColleague() {
        PickCorpdir picker = Robolectric.buildActivity(PickCorpdir.class).setup().get();
        final ListView list = search(picker, "bo");
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        Bundle contact = new Bundle();
        // The adapter item is a CorpDirContact. It is stored as Serializable under "Contact" in a
        // Bundle, and that Bundle is itself put in the intent under "Contact".
        contact.putSerializable("Contact", (CorpDirContact) list.getAdapter().getItem(0));
        ActivityController<ContactDetailActivity> screen = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent().putExtra("Contact", contact)).setup();
        // rebuilt, as after a rotation, it shows the restored details
        screen.recreate();
        // The call icon on the recreated screen must start exactly one SipService call whose
        // remote contact contains 1002.
        screen.get().findViewById(R.id.call_action_icon).performClick();
        Host.waitFor(() -> SipService.getInstance().getCalls().length == 1);
        assertTrue(SipService.getInstance().getCalls()[0].getRemoteContact().contains("1002"));
    }
}
