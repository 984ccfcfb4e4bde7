package com.midano.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stands in for a phone: starts the app as Android does (the manifest's application, then its
 * launcher activity) with the stand-in server and the paired key K1 plugged in, waits until the
 * start screen has settled (translated, key connected) and saves it as target/screenshots/start.png.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        pairKey("K1", "11");
        plugIn("K1", new byte[32]);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = launchFocused(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).get();
        View keyName = a.findViewById(R.id.bleUSBKeyName);
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && keyName.getVisibility() == View.VISIBLE));
        idle();

        View decor = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
        System.out.println("Start screen: " + out.getAbsolutePath());
    }
}
