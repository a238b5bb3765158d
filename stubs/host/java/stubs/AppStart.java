/*
 * The host's part of a run (what Android does on a phone), for the README's start command: with the
 * server stand-in running, it starts the Application from the manifest and the launcher activity,
 * follows the activity that one opens, then writes a picture of the screen to target/screen.png and
 * prints the texts on it. Run by JUnit under Robolectric; it is no test.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppServer server = new AppServer(Integer.getInteger("server.port", 8443), new File("stubs/server/users.json"));
        System.out.println("App server stand-in on https://" + server.getAddress());
        Host.reset();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.cydefen");
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name;
        Activity front = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
        Intent opened = shadowOf(front).getNextStartedActivity();
        while (opened != null && opened.getComponent() == null) { // the permission request beside it
            opened = shadowOf(front).getNextStartedActivity();
        }
        if (opened != null) {
            front = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class),
                    opened).setup().get();
        }
        Host.advance(2000);

        View root = front.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + front.getClass().getSimpleName() + " (" + file.getPath() + "):");
        printTexts(root);
        server.stop();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
