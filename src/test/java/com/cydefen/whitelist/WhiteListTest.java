/*
 * Checks that WhiteList fetches the signed-in user's list from a stub app server and answers
 * lookups from it, and that a second request picks up a change to the server's list. The server is
 * built in the test body and stopped after the test.
 */
package com.cydefen.whitelist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydefen.TestPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.AppServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class WhiteListTest {

    /**
     * Assigned in the test body rather than in setup; the stop after the test needs that
     * assignment to have run.
     */
    private AppServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theServersListAnswersWhetherANumberIsLetThrough() throws Exception {
        server = new AppServer(0, new File("stubs/server/users.json"));
        TestPhone.signIn(server, "5551001", "secret1");
        // The update is asynchronous, so lookups are polled with Host.waitFor instead of checked
        // at once.
        WhiteList.requestWhiteListUpdateFromServer();
        // a leading + is ignored
        Host.waitFor(() -> WhiteList.isWhitelistNumber("+15552001"));
        assertFalse(WhiteList.isWhitelistNumber("15552002"));

        // the company takes a number off its list
        server.whiteList.remove(0);
        // The removal of the server list's first entry reaches the app only through this second
        // request.
        WhiteList.requestWhiteListUpdateFromServer();
        Host.waitFor(() -> !WhiteList.isWhitelistNumber("15552001"));
        // Other numbers stay on the list after the refresh.
        assertTrue(WhiteList.isWhitelistNumber("15559003"));
    }
}
