/*
 * Starts the app through whatever activity the manifest resolves for MAIN/LAUNCHER, the way a
 * launcher does, instead of naming a class. On a first run that activity opens the
 * HowItWorkActivity intro. Once "howItWork" is stored in the regular preferences, the activity
 * stays up as the home screen, whose two entries open AntiTheft and the intro. screen() renders
 * that home screen with native graphics and writes it out as a PNG.
 */
package com.alsatra.donttouchmyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.alsatra.donttouchmyphone.activities.AntiTheft;
import com.alsatra.donttouchmyphone.activities.HowItWorkActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The host starts the MAIN/LAUNCHER activity of the manifest. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the activity that the manifest marks MAIN/LAUNCHER, as the launcher does. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // The package restriction keeps the lookup to this app's own launcher entry.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        // Pointing the intent at the resolved class gives the activity the same explicit intent a
        // launcher sends.
        intent.setClassName(context, info.activityInfo.name);
        // Class.forName loads the resolved name, and asSubclass checks that it is an Activity
        // before Robolectric drives it through setup to resumed.
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void firstRunOpensTheIntroThenTheHomeScreenOffersBothEntries() throws Exception {
        Activity first = launch();
        Intent intro = shadowOf(first).getNextStartedActivity();
        assertEquals(HowItWorkActivity.class.getName(), intro.getComponent().getClassName());
        // Opened without from_main_activity, the intro takes its first-run path; ScreensTest shows
        // that path then goes on to AntiTheft.
        assertFalse(intro.hasExtra("from_main_activity"));

        // commit writes synchronously, so the next launch sees the flag.
        first.getSharedPreferences("sharedTrack", Context.MODE_PRIVATE).edit().putBoolean("howItWork", true).commit();
        Activity home = launch();
        // A launcher activity that is not finishing has stayed as the home screen instead of
        // forwarding to the intro.
        assertFalse(home.isFinishing());
        home.findViewById(R.id.main_anti_theft).performClick();
        assertEquals(AntiTheft.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.main_how_it_works).performClick();
        // From the home screen the intro gets from_main_activity, so that it closes when done
        // instead of opening AntiTheft.
        assertTrue(shadowOf(home).getNextStartedActivity().hasExtra("from_main_activity"));
    }

    /** Starts the app past the intro and saves its screen to target/screen.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screen() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedTrack", Context.MODE_PRIVATE)
                .edit().putBoolean("howItWork", true).commit();
        View decor = launch().getWindow().getDecorView();
        // The bitmap takes its size from the decor view, which setup has already laid out; native
        // graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The screen.path system property overrides the default output path, which is relative to
        // the working directory.
        File out = new File(System.getProperty("screen.path", "target/screen.png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // compress returns false when encoding fails, so the assertion catches an empty or
            // failed image.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
    }
}
