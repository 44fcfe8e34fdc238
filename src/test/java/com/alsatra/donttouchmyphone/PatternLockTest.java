/*
 * Tests PatternLock in its two modes. With a checkPattern extra it records a new pattern, saved
 * through Paper under "pattern_code". Without that extra it checks a drawn pattern against the
 * saved one and stops AlarmService on a match. Patterns are strings of dot indices, so draw() maps
 * each index to the centre of its cell and replays the sequence as touch events. Device-protected
 * "sharedTrack" preferences carry the flags that PatternLock reads and writes. The last test
 * enables fingerprint unlock through shadow hardware, keyguard and permission state, plus the
 * TestKeyStore provider.
 */
package com.alsatra.donttouchmyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.view.MotionEvent;
import android.view.View;

import com.alsatra.donttouchmyphone.activities.AntiTheft;
import com.alsatra.donttouchmyphone.activities.MainActivity;
import com.alsatra.donttouchmyphone.activities.PatternLock;
import com.alsatra.donttouchmyphone.service.AlarmService;
import com.andrognito.patternlockview.PatternLockView;

import io.paperdb.Paper;

import java.security.Security;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The pattern lock (setup and check) and its fingerprint unlock. */
@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
    }

    private PatternLock start(Intent intent, String saved) {
        // Paper has to be initialised before the book can be written.
        Paper.init(app);
        // saved is typed String, so String.valueOf(Object) is chosen and a null becomes the text
        // "null"; the third test shows PatternLock treats that as having no pattern.
        Paper.book().write("pattern_code", String.valueOf(saved));
        // setClass keeps the action and extras of the given intent while fixing the target to
        // PatternLock.
        return Robolectric.buildActivity(PatternLock.class, intent.setClass(app, PatternLock.class)).setup().get();
    }

    /** Drags a finger over the given dots (row * 3 + column) of the view. */
    private static void draw(View view, int... dots) {
        // The view is split into a 3x3 grid of equal cells. For example, dot 4 gives column 4 % 3
        // = 1 and row 4 / 3 = 1, so the touch lands at (1.5·cell, 1.5·cell), the centre dot, and
        // dot 2 lands at (2.5·cell, 0.5·cell).
        float cell = view.getWidth() / 3f;
        for (int i = 0; i < dots.length; i++) {
            // The first dot starts the gesture with DOWN and the rest extend it with MOVE; the
            // closing UP ends the gesture, and only then is the finished pattern handled.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, cell * (dots[i] % 3 + .5f), cell * (dots[i] / 3 + .5f), 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private String nextStarted(PatternLock lock) {
        return shadowOf(lock).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void setupSavesTheDrawnPatternAndCancelClearsTheFlag() {
        PatternLock lock = start(new Intent().putExtra("checkPattern", true), null);
        View save = lock.findViewById(R.id.save_pattern);
        // Save stays hidden until a pattern has been drawn.
        assertEquals(View.INVISIBLE, save.getVisibility());
        draw(lock.findViewById(R.id.pattern_lock_set_view), 0, 1, 2, 4);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // The dots 0, 1, 2, 4 are stored as the string "0124".
        assertEquals("0124", Paper.book().read("pattern_code"));
        // Saving also sets checkPattern in the device-protected preferences.
        assertTrue(prefs().getBoolean("checkPattern", false));
        assertTrue(lock.isFinishing());

        lock = start(new Intent().putExtra("checkPattern", true), "0124");
        draw(lock.findViewById(R.id.pattern_lock_set_view), 3, 4);
        lock.findViewById(R.id.cancel_pattern_setup).performClick();
        // The read defaults to true, so a false result shows the cancel actually wrote false and
        // did not just leave the key unset.
        assertFalse(prefs().getBoolean("checkPattern", true));
    }

    @Test
    public void theSavedPatternStopsTheAlarmAndAWrongOneToasts() {
        // The alarm starts first so that its PatternLock intent is queued, and ActivityManager is
        // told to list it as running so a check of running services finds it.
        ServiceController<AlarmService> alarm = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AlarmService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        // The lock is built from the very intent that AlarmService started.
        PatternLock lock = start(shadowOf(app).getNextStartedActivity(), "0124");
        View view = lock.findViewById(R.id.pattern_lock_view);

        // A prefix of the saved pattern is still wrong: it toasts, keeps the screen open and
        // leaves alarmActive set.
        draw(view, 0, 1, 2);
        assertEquals("incorrect pattern", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        assertTrue(prefs().getBoolean("alarmActive", false));

        draw(view, 0, 1, 2, 4);
        // A match clears alarmActive and then stops the service.
        assertFalse(prefs().getBoolean("alarmActive", true));
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Because the flag is already false, destroying the alarm queues no restart.
        alarm.destroy();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(AntiTheft.class.getName(), nextStarted(lock));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void noSavedPatternOpensMainAndHidePatternIsStealth() {
        // With no saved pattern, check mode sends the user to MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted(start(new Intent(), null)));

        prefs().edit().putBoolean("checkHidePattern", true).commit();
        PatternLock lock = start(new Intent(), "0124");
        // checkHidePattern switches on the view's private stealthMode field, which is read here by
        // reflection.
        assertTrue(ReflectionHelpers.<Boolean>getField(lock.findViewById(R.id.pattern_lock_view), "stealthMode"));
    }

    @Test
    public void aMatchingFingerprintOpensAntiTheftAndANoMatchToasts() {
        PatternLock lock = start(new Intent(), "0124");
        // With none of the fingerprint conditions in place, the fingerprint view stays invisible.
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.view_fingerprint).getVisibility());

        // Registers TestKeyStore as a security provider before the lock is built again.
        Security.addProvider(new TestKeyStore());
        ShadowFingerprintManager scanner = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Hardware, an enrolled fingerprint, a secure keyguard and USE_FINGERPRINT are all set;
        // with all four present, the second lock shows the fingerprint view.
        scanner.setIsHardwareDetected(true);
        scanner.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        lock = start(new Intent(), "0124");
        assertEquals(View.VISIBLE, lock.findViewById(R.id.view_fingerprint).getVisibility());

        // A failed read only toasts, while a success opens AntiTheft and finishes the lock.
        scanner.authenticationFails();
        assertEquals(lock.getString(R.string.fingerprint_not_recognized), ShadowToast.getTextOfLatestToast());
        scanner.authenticationSucceeds();
        assertEquals(AntiTheft.class.getName(), nextStarted(lock));
        assertTrue(lock.isFinishing());
    }
}
