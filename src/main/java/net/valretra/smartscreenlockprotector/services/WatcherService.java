/*
 * In onCreate, registers one LockScreenReceiver for screen-on, screen-off, user-present and
 * close-system-dialogs broadcasts; onDestroy unregisters it, so the receiver lives exactly as long
 * as the service. It builds one ongoing notification. On API 26 and up, it first creates a
 * low-importance channel for that notification and then goes foreground. Below 26 it reads the
 * show-notification preference to decide whether to post the notification. onDestroy cancels the
 * same notification id either way.
 */
package net.valretra.smartscreenlockprotector.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import net.valretra.smartscreenlockprotector.Preferences;
import net.valretra.smartscreenlockprotector.R;
import net.valretra.smartscreenlockprotector.receivers.LockScreenReceiver;

/**
 * Keeps a LockScreenReceiver registered while it runs, since screen on/off broadcasts can't be
 * declared in the manifest. From API 26 it runs in the foreground with its notification; below 26
 * the notification is shown only when the "show notification" switch is on.
 */
public class WatcherService extends Service {
    /**
     * Passed to the builder on every API level; below 26 NotificationCompat ignores the channel.
     */
    private static final String CHANNEL_ID = "watcher";
    /**
     * The same id is used by startForeground, notify and cancel, so onDestroy removes whichever
     * notification was shown.
     */
    private static final int NOTIFICATION_ID = 1;

    private LockScreenReceiver lockScreenReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        lockScreenReceiver = new LockScreenReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registered at runtime with this service as its context; it stays active until the
        // unregister call in onDestroy.
        registerReceiver(lockScreenReceiver, filter);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Screen lock protector is on")
                .setOngoing(true)
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and up, the channel must exist before the notification is posted through
            // startForeground. Creating it again with the same id on a later start does not add a
            // second channel.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            startForeground(NOTIFICATION_ID, notification);
        } else if (getSharedPreferences(Preferences.SHARED_PREFERENCE_KEY, MODE_PRIVATE).getBoolean(Preferences.SHOW_NOTIFICATION_KEY, false)) {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(lockScreenReceiver);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }
}
