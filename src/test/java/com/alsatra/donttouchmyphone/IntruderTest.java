/*
 * Exercises the intruder feature end to end. IntruderActivity's switch is gated by a rationale
 * dialog, the CAMERA permission and device-admin activation. AdminReceiver reacts to a failed
 * password by photographing with the front camera into a DCIM folder. The list and preview screens
 * sort those photos by modification time and delete them. The helpers folder(), click() and
 * photo() are shared by the tests, and photo() writes real JPEG files so the screens have
 * something to list. Camera info registered with ShadowCamera is static, which is why tearDown
 * clears it after every test.
 */
package com.alsatra.donttouchmyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import com.alsatra.donttouchmyphone.activities.ImageListActivity;
import com.alsatra.donttouchmyphone.activities.ImagePreviewActivity;
import com.alsatra.donttouchmyphone.activities.IntruderActivity;
import com.alsatra.donttouchmyphone.receiver.AdminReceiver;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** Intruder capture and intruder photos. */
@RunWith(RobolectricTestRunner.class)
public class IntruderTest {

    /**
     * The folder that AdminReceiver saves into and that ImageListActivity reads from, under the
     * public DCIM directory.
     */
    static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "DontTouchMyPhone_Intruders");
    }

    /**
     * Presses a button of the newest dialog, then drains the main looper so the button's handler
     * and anything it posted have run before the test inspects state.
     */
    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void intruderSwitchAsksPermissionThenAdmin() {
        IntruderActivity activity = Robolectric.buildActivity(IntruderActivity.class).setup().get();
        SwitchCompat intruder = activity.findViewById(R.id.intruderSwitch);
        assertFalse(intruder.isChecked());
        intruder.setChecked(true);
        // Declining the rationale dialog must turn the switch back off.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(intruder.isChecked());
        intruder.setChecked(true);
        // After a positive answer the permission is requested; the DENIED result is then fed back
        // by hand, as the system would deliver it, and must also leave the switch off.
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(intruder.isChecked());

        // With CAMERA granted, checking the switch skips the dialog and goes straight to the
        // add-device-admin request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        intruder.setChecked(true);
        ShadowActivity.IntentForResult admin = shadowOf(activity).getNextStartedActivityForResult();
        // The test expects request code 47 for this admin request.
        assertEquals(47, admin.requestCode);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.intent.getAction());
        // A cancelled admin screen leaves the switch off.
        shadowOf(activity).receiveResult(admin.intent, Activity.RESULT_CANCELED, null);
        assertFalse(intruder.isChecked());

        DevicePolicyManager dpm = activity.getSystemService(DevicePolicyManager.class);
        ComponentName receiver = new ComponentName(activity, AdminReceiver.class);
        // Once the receiver is an active admin, a freshly built activity starts with the switch
        // on, so the switch reflects the admin state when the screen is created.
        shadowOf(dpm).setActiveAdmin(receiver);
        activity = Robolectric.buildActivity(IntruderActivity.class).setup().get();
        intruder = activity.findViewById(R.id.intruderSwitch);
        assertTrue(intruder.isChecked());
        // Turning the switch off must remove the receiver as an admin.
        intruder.setChecked(false);
        assertFalse(dpm.isAdminActive(receiver));
    }

    @Test
    public void failedPasswordSavesFrontCameraPhoto() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The back camera is at index 0 and the front camera at 1, so an opened id of 1 proves the
        // receiver looked for the front-facing camera rather than taking the first one.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // The intent is handed straight to onReceive, with no broadcast registration involved.
        new AdminReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        File[] photos = folder().listFiles();
        // One failed attempt yields exactly one photo.
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().endsWith(".jpg"));
    }

    @Test
    public void photosListNewestFirstAndDeleteFromPreview() throws Exception {
        // The names run opposite to the times ("b" is older, "a" is newer), so the expected order
        // can only come from modification time and not from the name.
        File older = photo("b.jpg", 1000);
        File newer = photo("a.jpg", 2000);
        IntruderActivity intruder = Robolectric.buildActivity(IntruderActivity.class).setup().get();
        intruder.findViewById(R.id.settings_recentIntruderImages).performClick();
        Intent open = shadowOf(intruder).getNextStartedActivity();
        ImageListActivity list = Robolectric.buildActivity(ImageListActivity.class, open).setup().get();
        GridView grid = list.findViewById(R.id.grid_view);
        // The adapter's items are absolute paths, newest first.
        assertEquals(newer.getAbsolutePath(), grid.getAdapter().getItem(0));
        assertEquals(older.getAbsolutePath(), grid.getAdapter().getItem(1));
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ImageView image = preview.findViewById(R.id.intruder);
        // The image appears asynchronously, so the loop polls up to 100 times, 20 ms apart (about
        // two seconds), idling the looper each time so a posted result can land.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(image.getDrawable());
        preview.findViewById(R.id.delete).performClick();
        // Confirming the delete dialog removes the file from disk.
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(newer.exists());
        // The preview then starts the list again, and a list built from that intent holds only the
        // older photo.
        list = Robolectric.buildActivity(ImageListActivity.class, shadowOf(preview).getNextStartedActivity()).setup().get();
        grid = list.findViewById(R.id.grid_view);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(older.getAbsolutePath(), grid.getAdapter().getItem(0));
    }

    @Test
    public void missingFolderToasts() {
        // No photo was written, so the folder is missing and the list screen reports that with a
        // toast.
        Robolectric.buildActivity(ImageListActivity.class).setup();
        assertEquals("No image available", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Creates the folder if needed, writes a 4x4 bitmap as a JPEG at quality 90, then sets the
     * modification time in milliseconds.
     */
    static File photo(String name, long time) throws Exception {
        File file = new File(folder(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The time is set only after the stream has closed, because writing would move it again.
        file.setLastModified(time);
        return file;
    }
}
