package io.renrador.bacmeter.stubs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import io.renrador.bacmeter.stubs.BreathalyzerStub.Family;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: starts the web service stand-in (account demo@example.com / password) and
 * puts a breathalyzer stand-in in range, then launches the app the way the launcher does, from its
 * launch intent, and writes what the first screen shows to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        WebServiceStub web = new WebServiceStub().addAccount("demo@example.com", "password", "Demo User");
        System.setProperty("bacmeter.baseUrl", web.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        BreathalyzerStub.inRange(app, Family.MOBILEV2, "00:11:22:33:44:55", -55);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Started " + launcher.getSimpleName() + " against " + web.baseUrl() + "; screen: " + png.getAbsolutePath());
        web.stop();
    }
}
