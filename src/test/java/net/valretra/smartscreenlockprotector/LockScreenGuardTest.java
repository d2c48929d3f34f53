/*
 * Drives the app's lock-screen guard through Robolectric, using a controllable keyguard, a shadow
 * media player and shadow cameras. setUp saves the protector and alarm switches as on, clears the
 * static Preferences.mPlayer, gives every media source a 60-second duration, sets music volume to
 * 3 and marks the device locked, so each test starts locked and armed. Broadcasts are sent, and
 * then the paused main looper's clock is moved ahead, so delayed posts run without real waiting.
 * Tests that change SDK_INT depend on restoreSdk to put the real value back.
 */
package net.valretra.smartscreenlockprotector;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import net.valretra.smartscreenlockprotector.receivers.LockScreenReceiver;
import net.valretra.smartscreenlockprotector.services.WatcherService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock-screen guard, its alarm and its selfie. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenGuardTest {
    private Application app;
    private SharedPreferences preferences;
    private AudioManager audio;
    private ShadowKeyguardManager keyguard;
    /**
     * Read when the test instance is constructed, before any test overrides SDK_INT, so restoreSdk
     * has the real value.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    /** Stands in for the camera session and keeps the capture requests it is handed. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class RecordingCaptureSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Static because Robolectric creates the shadow instances itself; the selfie test clears
         * the list before it uses it.
         */
        static final List<CaptureRequest> captures = new ArrayList<>();

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            captures.add(request);
            // Returns a fixed sequence id and ignores the callback and handler.
            return 1;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences(Preferences.SHARED_PREFERENCE_KEY, 0);
        // commit writes synchronously, so the values are stored before the service or receiver
        // reads them.
        preferences.edit().putBoolean(Preferences.ENABLE_SCREEN_LOCK_PROTECTOR_KEY, true).putBoolean(Preferences.ENABLE_ALARM_KEY, true).commit();
        // mPlayer is static and would otherwise carry over between tests; tests that expect no
        // alarm assert that it is still null.
        Preferences.mPlayer = null;
        // Robolectric's media player needs media info for each data source: here a 60000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = app.getSystemService(AudioManager.class);
        // A known level below the maximum, so the tests can see it raised to the maximum and then
        // restored to 3.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        setLocked(true);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * Sets all three keyguard signals together, so the guard sees one consistent state whichever
     * of them it reads.
     */
    private void setLocked(boolean locked) {
        keyguard.setinRestrictedInputMode(locked);
        keyguard.setKeyguardLocked(locked);
        keyguard.setIsDeviceLocked(locked);
    }

    private void broadcast(Intent intent, Duration time) {
        app.sendBroadcast(intent);
        // idleFor moves the looper clock ahead by the given time and runs every post that falls
        // due within it; Duration.ZERO runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** CLOSE_SYSTEM_DIALOGS broadcasts the guard sent; the system's own carry a reason. */
    private int dialogCloses() {
        // Counts over every broadcast sent since the test began, including the test's own. Those
        // carry a reason extra, so they are left out.
        int closes = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()) && !intent.hasExtra("reason")) {
                closes++;
            }
        }
        return closes;
    }

    @Test
    public void lockedScreenOnClosesDialogsThenAlarmsUntilUnlocked() {
        // create() runs onCreate, which registers the receiver; without it the broadcasts below
        // would reach no receiver.
        Robolectric.buildService(WatcherService.class).create();

        broadcast(new Intent(Intent.ACTION_SCREEN_ON), Duration.ofSeconds(30));
        // Within 30 virtual seconds the test expects 101 guard-sent closes and a running alarm
        // from the alert sound.
        assertEquals(101, dialogCloses());
        assertTrue(Preferences.mPlayer.isPlaying());
        assertEquals(R.raw.alert, shadowOf(Preferences.mPlayer).getSourceResId());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // With no time advanced, user-present is expected to stop the alarm at once and restore
        // the volume of 3 set in setUp.
        broadcast(new Intent(Intent.ACTION_USER_PRESENT), Duration.ZERO);
        assertFalse(Preferences.mPlayer.isPlaying());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void nothingHappensWhileProtectorOffOrDeviceUnlocked() {
        // Two screen-on cases: first the protector is off while locked, then it is on while
        // unlocked. Neither may send a close or create a player.
        Robolectric.buildService(WatcherService.class).create();
        preferences.edit().putBoolean(Preferences.ENABLE_SCREEN_LOCK_PROTECTOR_KEY, false).commit();
        broadcast(new Intent(Intent.ACTION_SCREEN_ON), Duration.ofSeconds(30));

        preferences.edit().putBoolean(Preferences.ENABLE_SCREEN_LOCK_PROTECTOR_KEY, true).commit();
        setLocked(false);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON), Duration.ofSeconds(30));

        assertEquals(0, dialogCloses());
        assertNull(Preferences.mPlayer);
    }

    @Test
    public void upToApi26PowerMenuIsClosedFiveTimesBeforeTheAlarm() {
        // SDK 26 is set before the service is created; restoreSdk resets it afterwards.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        Robolectric.buildService(WatcherService.class).create();

        // A close with the "homekey" reason is expected to produce no guard closes.
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"), Duration.ofSeconds(5));
        assertEquals(0, dialogCloses());

        // The "globalactions" reason is expected to produce six guard closes within 5 seconds and
        // start the alarm.
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "globalactions"), Duration.ofSeconds(5));
        assertEquals(6, dialogCloses());
        assertTrue(Preferences.mPlayer.isPlaying());
    }

    /**
     * The shadow characteristics carry only LENS_FACING, the one key that openCamera reads.
     */
    private static CameraCharacteristics camera(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        return characteristics;
    }

    /**
     * Skips the broadcast path: it builds a receiver, sets its dialogCloseCount directly, runs one
     * DelayRunnable synchronously and then idles the looper so that camera callbacks posted to it
     * run.
     */
    private void runSelfieStep(int dialogCloseCount) {
        LockScreenReceiver receiver = new LockScreenReceiver();
        receiver.dialogCloseCount = dialogCloseCount;
        new DelayRunnable(receiver, app).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = RecordingCaptureSession.class)
    public void selfieOpensFrontCameraAndRequestsStillCapture() {
        // Selfie is on and alarm is off, so only the camera path runs.
        preferences.edit().putBoolean(Preferences.CLICK_SELFIE_KEY, true).putBoolean(Preferences.ENABLE_ALARM_KEY, false).commit();
        ShadowCameraManager cameras = shadowOf(app.getSystemService(CameraManager.class));
        // A back camera is added first as id 0, so the test shows that the front camera (id 1) is
        // picked rather than simply the first one.
        cameras.addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
        cameras.addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));
        RecordingCaptureSession.captures.clear();

        runSelfieStep(101);
        CameraDevice device = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertEquals("1", device.getId());
        // Expects exactly one still request, with exactly one target.
        assertEquals(1, RecordingCaptureSession.captures.size());
        assertEquals(1, RecordingCaptureSession.captures.get(0).getTargets().size());
    }

    @Test
    public void selfieSwitchOffTouchesNoCamera() {
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));
        // The selfie switch is never stored in this test, so no camera device may be opened.
        runSelfieStep(101);
        assertNull(ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice"));
    }

    @Test
    public void beforeLollipopSelfieIsSavedForTheGallery() throws Exception {
        preferences.edit().putBoolean(Preferences.CLICK_SELFIE_KEY, true).putBoolean(Preferences.ENABLE_ALARM_KEY, false).commit();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // SDK 19 is below Lollipop; the test expects the API 1 camera to open id 1, the front
        // camera.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);

        // Rounded down to a whole second because the stamp in the file name has only second
        // precision; for example, 12345678 ms becomes 12345000.
        long before = System.currentTimeMillis() / 1000 * 1000;
        runSelfieStep(6);
        long after = System.currentTimeMillis();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Restored before the gallery is built, so the gallery runs at the real SDK level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);

        SelfiesActivity gallery = Robolectric.buildActivity(SelfiesActivity.class).setup().get();
        assertEquals(1, gallery.selfies.size());
        SelfiesActivity.Selfie selfie = gallery.selfies.get(0);
        // Rebuilds the stamp from the two parts the gallery split out of the name, joined with a
        // space, and parses it with the same pattern.
        long taken = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).parse(selfie.getSelfieDate() + " " + selfie.getSelfieTime()).getTime();
        assertTrue(before <= taken && taken <= after);
    }
}
