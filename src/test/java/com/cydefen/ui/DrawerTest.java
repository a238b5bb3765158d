package com.cydefen.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydefen.App;
import com.cydefen.TestPhone;
import com.mikepenz.materialdrawer.Drawer;
import com.normetix.ui.SipHome;
import com.normetix.utils.PreferencesWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.AppServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = new AppServer(0, new File("stubs/server/users.json"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private SipHome home(String login, String password) {
        TestPhone.signIn(server, login, password);
        SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
        Host.advance(1000);
        return home;
    }

    private static Drawer drawer() {
        return NavigationDrawerUtils.getInstance().myDrawer;
    }

    /** Taps Exit, the only item in the sticky footer. */
    private static void tapExit() {
        drawer().setStickyFooterSelectionAtPosition(0, true);
    }

    @Test
    public void theDrawerShowsWhatTheConfigurationEnables() {
        home("5551001", "secret1");
        assertNotNull(drawer().getDrawerItem(NavigationDrawerUtils.CALLCENTER_MENU));
    }

    @Test
    public void featuresTheConfigurationLeavesOutAreHidden() {
        home("5551002", "secret2");
        assertNull(drawer().getDrawerItem(NavigationDrawerUtils.CALLCENTER_MENU));
    }

    @Test
    public void exitQuitsWhenTheConfigurationAllowsIt() {
        SipHome home = home("5551001", "secret1");
        tapExit();
        Host.advance(1000);
        assertTrue(new PreferencesWrapper(App.context).getPreferenceBooleanValue("has_been_quit"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void exitOnlyClosesWhenTheConfigurationDoesNotAllowQuitting() {
        SipHome home = home("5551002", "secret2");
        tapExit();
        Host.advance(1000);
        assertFalse(new PreferencesWrapper(App.context).getPreferenceBooleanValue("has_been_quit"));
        assertTrue(home.isFinishing());
    }
}
