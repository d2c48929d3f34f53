/*
 * Starts WatcherService after a boot broadcast, but only when both the protector setting and the
 * autostart setting are saved as true.
 */
package net.valretra.smartscreenlockprotector.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import net.valretra.smartscreenlockprotector.Preferences;
import net.valretra.smartscreenlockprotector.services.WatcherService;

public class StartOnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Preferences.SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);

        // The service is started at boot only if the protector and "enable on startup" were left on.
        if (sharedPreferences.getBoolean(Preferences.ENABLE_SCREEN_LOCK_PROTECTOR_KEY, false)
                && sharedPreferences.getBoolean(Preferences.AUTOSTART_KEY, false)) {

            // From Android O on, a background start must use startForegroundService, and the
            // started service must then call startForeground shortly after. Earlier versions use
            // plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, WatcherService.class));
            } else {
                context.startService(new Intent(context, WatcherService.class));
            }

        }
    }

}
