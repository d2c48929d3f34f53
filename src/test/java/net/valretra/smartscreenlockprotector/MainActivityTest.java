/*
 * Launches MainActivity fresh through Robolectric for each check. It then inspects what the launch
 * and later clicks leave behind: the shared preferences file, the switches, the services the
 * shadow application started and stopped, dialogs, permission requests and started activities.
 * Preferences written before a launch decide the starting switch states, and preferences are read
 * again after clicks to see what was saved. Robolectric resets application state between tests, so
 * each test starts with empty preferences and no granted permissions.
 */
package net.valretra.smartscreenlockprotector;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Switch;

import net.valretra.smartscreenlockprotector.services.WatcherService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, saving, first-launch dialog, permissions, share and gallery. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences(Preferences.SHARED_PREFERENCE_KEY, 0);
    }

    private static MainActivity launch() {
        // setup() runs create through resume, so the dialogs, permission requests and switch
        // binding of the launch are done when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Switch sw(MainActivity activity, int id) {
        // findViewById is generic, so the return type casts the view to Switch; an id that isn't a
        // Switch fails at that cast.
        return activity.findViewById(id);
    }

    @Test
    public void switchesFollowPreferencesAndProtectorSwitch() {
        // Only three of the keys are stored, so autostart falls back to its default and is
        // expected off.
        preferences.edit().putBoolean(Preferences.ENABLE_SCREEN_LOCK_PROTECTOR_KEY, true)
                .putBoolean(Preferences.ENABLE_ALARM_KEY, true).putBoolean(Preferences.CLICK_SELFIE_KEY, true).commit();
        MainActivity activity = launch();

        assertNotNull(activity.getSupportActionBar());
        assertTrue(sw(activity, R.id.enableScreenLockProtectorSW).isChecked());
        assertTrue(sw(activity, R.id.enableAlarmSW).isChecked());
        assertFalse(sw(activity, R.id.enableOnStartupSW).isChecked());
        assertTrue(sw(activity, R.id.clickSelfie).isChecked());
        assertTrue(sw(activity, R.id.enableAlarmSW).isEnabled());
        assertTrue(sw(activity, R.id.enableOnStartupSW).isEnabled());
        assertTrue(sw(activity, R.id.clickSelfie).isEnabled());
        // API 26+: the notification switch is forced on and locked.
        assertTrue(sw(activity, R.id.showNotificationSW).isChecked());
        assertFalse(sw(activity, R.id.showNotificationSW).isEnabled());

        // Relaunched with the protector off: the dependent switches are expected disabled, while
        // the protector switch itself stays enabled.
        preferences.edit().putBoolean(Preferences.ENABLE_SCREEN_LOCK_PROTECTOR_KEY, false).commit();
        activity = launch();
        assertTrue(sw(activity, R.id.enableScreenLockProtectorSW).isEnabled());
        assertFalse(sw(activity, R.id.enableAlarmSW).isEnabled());
        assertFalse(sw(activity, R.id.enableOnStartupSW).isEnabled());
        assertFalse(sw(activity, R.id.clickSelfie).isEnabled());
    }

    @Test
    public void switchClickSavesAllKeysAndRestartsWatcher() {
        // Preferences are empty, so the protector switch starts off and the click below turns it
        // on.
        MainActivity activity = launch();
        ShadowApplication shadowApp = shadowOf(app);
        // Clears the starts recorded during launch, so the checks below see only what the click
        // caused.
        shadowApp.clearStartedServices();

        sw(activity, R.id.enableScreenLockProtectorSW).performClick();
        assertTrue(preferences.getBoolean(Preferences.ENABLE_SCREEN_LOCK_PROTECTOR_KEY, false));
        // The click must store all four other keys as well, not only the one that changed.
        for (String key : new String[]{Preferences.ENABLE_ALARM_KEY, Preferences.SHOW_NOTIFICATION_KEY, Preferences.AUTOSTART_KEY, Preferences.CLICK_SELFIE_KEY}) {
            assertTrue(key, preferences.contains(key));
        }
        assertTrue(sw(activity, R.id.enableAlarmSW).isEnabled());
        // Expects WatcherService to be stopped and then started again.
        assertEquals(WatcherService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(WatcherService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        sw(activity, R.id.enableAlarmSW).performClick();
        assertTrue(preferences.getBoolean(Preferences.ENABLE_ALARM_KEY, false));
        shadowApp.clearStartedServices();

        // The started-service record was cleared just above, so the null check below covers only
        // this click.
        sw(activity, R.id.enableScreenLockProtectorSW).performClick();
        assertFalse(preferences.getBoolean(Preferences.ENABLE_SCREEN_LOCK_PROTECTOR_KEY, true));
        assertFalse(sw(activity, R.id.enableAlarmSW).isEnabled());
        // Turning the protector off must not start the service.
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void informationDialogShowsOnFirstStartOnly() {
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The first launch is expected to show the dialog and store SHOW_INFORMATION_KEY as false.
        assertFalse(preferences.getBoolean(Preferences.SHOW_INFORMATION_KEY, true));

        // Clears the dialog record, so the null check after the second launch reflects only that
        // launch.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void asksForCameraAndStorageUntilBothAreGranted() {
        ShadowActivity.PermissionsRequest request = shadowOf(launch()).getLastRequestedPermission();
        // Expects request code 1, with both permissions in this order.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With only CAMERA granted, a new launch still asks; only once both are granted does it
        // stop asking.
        assertNotNull(shadowOf(launch()).getLastRequestedPermission());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void shareOpensChooserWithPlainTextSend() {
        MainActivity activity = launch();
        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the end of the text is checked: it must end with the package name.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.getPackageName()));
    }

    @Test
    public void selfiesLinkOpensGallery() {
        MainActivity activity = launch();
        activity.findViewById(R.id.viewClickedSelfieTV).performClick();
        assertEquals(SelfiesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
