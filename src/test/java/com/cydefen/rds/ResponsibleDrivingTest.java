/*
 * Exercises the responsible-driving feature under Robolectric. Each test runs against a stub
 * AppServer, with user 5551001 signed in. Two tests press buttons on ResponsibleDrivingActivity,
 * then check the event the server stored in vehicleEvents, the RDS notification and the state
 * saved in preferences. The third test feeds push bodies to
 * ResponsibleDrivingService.processUpdate. It checks that a simulated GPS fix then reaches
 * server.positions and that VEHOFF makes LocationUpdatesService stop itself. Host.advance calls
 * sit between the steps and their assertions.
 */
package com.cydefen.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TestPhone;
import com.cydefen.location.LocationUpdatesService;
import com.normetix.service.SipNotifications;

import org.json.JSONObject;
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
public class ResponsibleDrivingTest {

    private AppServer server;

    @Before
    public void signIn() throws Exception {
        // Port 0 is passed here, and the test that restarts the server reads the real port back
        // with getPort.
        server = new AppServer(0, new File("stubs/server/users.json"));
        TestPhone.signIn(server, "5551001", "secret1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void carOnReachesTheServerAndTheScreenAndNotificationFollow() {
        ResponsibleDrivingActivity screen = Robolectric.buildActivity(ResponsibleDrivingActivity.class).setup().get();
        screen.findViewById(R.id.carOnBtn).performClick();
        // The condition compares the event the server stored for this user with VEHON, so the
        // click must have reached the server before the notification is checked.
        Host.waitFor(() -> "VEHON".equals(server.vehicleEvents.get("5551001")));
        Host.advance(1000);
        NotificationManager nm = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(SipNotifications.RDS_NOTIF_ID));
    }

    @Test
    public void afterAFailedCarEventASucceedingSwitchKeepsTheStateTheServerAccepted() throws Exception {
        ResponsibleDrivingActivity screen = Robolectric.buildActivity(ResponsibleDrivingActivity.class).setup().get();
        screen.findViewById(R.id.carOnBtn).performClick();
        Host.waitFor(() -> "VEHON".equals(server.vehicleEvents.get("5551001")));
        Host.advance(1000);
        // The port is kept before the stop so the replacement server below listens where the app
        // already sends its requests.
        int port = server.getPort();
        server.stop();
        // The server is down, so this pet switch is expected to fail.
        screen.findViewById(R.id.petBtn).performClick();
        // This step waits on wall-clock time, 1500 ms past now, rather than advancing Host, so the
        // failing request has real time to finish.
        long failed = System.currentTimeMillis() + 1500;
        Host.waitFor(() -> System.currentTimeMillis() > failed);

        server = new AppServer(port, new File("stubs/server/users.json"));
        // The passenger event is sent straight through the activity with an empty third argument,
        // not through a button.
        screen.sendRDSEvent("PASSENGER", "true", "");
        Host.waitFor(() -> "PASSENGER=true".equals(server.vehicleEvents.get("5551001")));
        Host.advance(1000);
        // The state must read 1 after the accepted switch, and -1 is only the default, so a
        // missing write also fails the assertion.
        assertEquals(1, App.context.getSharedPreferences("rds_db", Context.MODE_PRIVATE).getInt("state", -1));
    }

    /**
     * The push body nests JSON as a string: safeDrivingContent holds the serialized object {event,
     * tripId}, with sentTime and sentTimeMilli beside it in the outer object.
     */
    private static void safeDriving(String event) throws Exception {
        JSONObject content = new JSONObject().put("event", event).put("tripId", "trip-1");
        ResponsibleDrivingService.processUpdate(new JSONObject().put("safeDrivingContent", content.toString())
                .put("sentTime", "now").put("sentTimeMilli", "1").toString());
        Host.advance(300);
    }

    @Test
    public void aVehicleOnPushReportsTheLocationUntilVehicleOff() throws Exception {
        // The permission is granted before the VEHON push, because the test expects location
        // reports to follow that push.
        shadowOf((Application) App.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        safeDriving("VEHON");
        LocationManager locations = (LocationManager) App.context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        fix.setTime(System.currentTimeMillis());
        // The shadow LocationManager hands this fix to the registered listeners. The server is
        // expected to record it as "latitude,longitude", here "45.5,-73.6".
        shadowOf(locations).simulateLocation(fix);
        Host.waitFor(() -> server.positions.containsKey("5551001"));
        assertEquals("45.5,-73.6", server.positions.get("5551001").get(0));

        safeDriving("VEHOFF");
        // The test checks that the service instance reached through Host.service stopped itself,
        // rather than being stopped from outside.
        assertTrue(shadowOf(Host.service(LocationUpdatesService.class).get()).isStoppedBySelf());
    }
}
