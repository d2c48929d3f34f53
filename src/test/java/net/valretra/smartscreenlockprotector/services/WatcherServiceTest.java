/*
 * Robolectric tests for the watcher service and its start after boot. Each test writes flags into
 * the app's shared preferences and then checks what the service or a boot broadcast did: which
 * receiver actions are registered, which notifications are posted, or which service was started.
 * One test lowers Build.VERSION.SDK_INT by reflection, and the value saved before the tests is
 * restored after each one.
 */
package net.valretra.smartscreenlockprotector.services;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;

import net.valretra.smartscreenlockprotector.Preferences;
import net.valretra.smartscreenlockprotector.receivers.LockScreenReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The watcher service and its start on boot. */
@RunWith(RobolectricTestRunner.class)
public class WatcherServiceTest {
    private Application app;
    private SharedPreferences preferences;
    /**
     * Read when the test instance is built, before any test changes SDK_INT, so restoreSdk puts
     * the real value back and a forced 25 does not carry into later tests.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE; the tests store their switches here.
        preferences = app.getSharedPreferences(Preferences.SHARED_PREFERENCE_KEY, 0);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * Finds the first registered LockScreenReceiver and returns its filter, or null when none is
     * registered; the stop test relies on that null.
     */
    private IntentFilter lockScreenReceiverFilter() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof LockScreenReceiver) {
                return wrapper.getIntentFilter();
            }
        }
        return null;
    }

    @Test
    public void registersReceiverInForegroundAndUnregistersOnStop() {
        // startCommand(0, 1) passes flags 0 and start id 1, so the foreground notification is
        // checked after the start command has run.
        ServiceController<WatcherService> controller = Robolectric.buildService(WatcherService.class).create().startCommand(0, 1);

        IntentFilter filter = lockScreenReceiverFilter();
        for (String action : new String[]{Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT, Intent.ACTION_CLOSE_SYSTEM_DIALOGS}) {
            assertTrue(action, filter.hasAction(action));
        }
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

        controller.destroy();
        assertNull(lockScreenReceiverFilter());
    }

    @Test
    public void belowApi26NotificationFollowsItsSwitch() {
        // Forces the below-26 branch; restoreSdk undoes it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        ServiceController<WatcherService> controller = Robolectric.buildService(WatcherService.class).create();
        // With the notification switch unset, nothing is posted and no foreground notification
        // exists.
        assertEquals(0, shadowOf(notifications).size());
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
        controller.destroy();

        preferences.edit().putBoolean(Preferences.SHOW_NOTIFICATION_KEY, true).commit();
        controller = Robolectric.buildService(WatcherService.class).create();
        // With the switch on, exactly one notification is posted, and destroying the service
        // removes it.
        assertEquals(1, shadowOf(notifications).size());
        controller.destroy();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void bootStartsWatcherOnlyWithProtectorAndStartupOn() {
        preferences.edit().putBoolean(Preferences.ENABLE_SCREEN_LOCK_PROTECTOR_KEY, true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast only queues delivery on the main looper, so idling it runs the boot
        // receiver before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // Protector on but autostart unset: no service is started.
        assertNull(shadowOf(app).getNextStartedService());

        preferences.edit().putBoolean(Preferences.ENABLE_SCREEN_LOCK_PROTECTOR_KEY, false).putBoolean(Preferences.AUTOSTART_KEY, true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Autostart on but protector off: still nothing is started.
        assertNull(shadowOf(app).getNextStartedService());

        preferences.edit().putBoolean(Preferences.ENABLE_SCREEN_LOCK_PROTECTOR_KEY, true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Only with both flags true is the watcher service started.
        assertEquals(WatcherService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
