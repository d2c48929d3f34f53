/*
 * Reacts to system broadcasts only while the protector setting is on. It dismisses the power menu
 * while the device is locked, and it stops a playing alarm sound when the user unlocks. On Android
 * O and older it acts on close-system-dialogs broadcasts whose reason is "globalactions". On newer
 * versions it acts when the screen turns on, and it tracks screen state in the static SCREEN_ON.
 * Each dismissal adds one to dialogCloseCount and posts a DelayRunnable with this receiver and the
 * context, 200 ms later.
 */
package net.valretra.smartscreenlockprotector.receivers;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import net.valretra.smartscreenlockprotector.DelayRunnable;
import net.valretra.smartscreenlockprotector.Preferences;

public class LockScreenReceiver extends BroadcastReceiver {

    // number of close-system-dialogs broadcasts sent
    public int dialogCloseCount = 0;
    /**
     * Delayed tasks run on the thread that created this receiver.
     */
    private Handler handler = new Handler();

    SharedPreferences sharedPreferences;

    /**
     * Static, so the value is shared across receiver instances. Only screen on and off broadcasts
     * on versions above O change it.
     */
    static boolean SCREEN_ON = false;

    private KeyguardManager keyguardManager;

    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        sharedPreferences = context.getSharedPreferences(Preferences.SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);

        this.context = context;


        // The setting defaults to false, so nothing below runs until it is saved as true.
        if (!sharedPreferences.getBoolean(Preferences.ENABLE_SCREEN_LOCK_PROTECTOR_KEY, false)) {
            return;
        }

        if (keyguardManager == null) {
            keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        }

        if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            closeSystemDialog(intent.getStringExtra("reason"), context);
        }

        if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            // The player is stopped and reset only if it is playing. The music stream volume is
            // then set back to Preferences.TMP_VOLUME.
            if(Preferences.mPlayer != null && Preferences.mPlayer.isPlaying()) {
                Preferences.mPlayer.stop();
                Preferences.mPlayer.reset();

                AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Preferences.TMP_VOLUME, 0);
            }
        }

        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) && Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            SCREEN_ON = true;
            // The count starts again at zero on each screen-on.
            dialogCloseCount = 0;

            closeSystemDialog(intent.getStringExtra("reason"), context);
        }

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            SCREEN_ON = false;

        }

        Log.i("LockScreenReceiver", "onReceive");
    }

    public void closeSystemDialog(String reason, Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            // Only the power menu reason triggers a dismissal. Other reasons pass through
            // untouched.
            if (reason != null && reason.equals("globalactions")) {
                if (keyguardManager.inKeyguardRestrictedInputMode()) {

                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    dialogCloseCount += 1;

                    // schedule a delayed follow-up task
                    handler.postDelayed(new DelayRunnable(this, context), 200);
                }
            }
        } else {
            if (SCREEN_ON) {
                boolean keyguardActive = keyguardManager.inKeyguardRestrictedInputMode();
                boolean isKeyguardLocked = keyguardManager.isKeyguardLocked();
                boolean isDeviceLocked = keyguardManager.isDeviceLocked();
                // All three keyguard checks must hold. For example, with the screen on but the
                // device unlocked, nothing is sent.
                if (keyguardActive && isKeyguardLocked && isDeviceLocked) {
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    dialogCloseCount += 1;
                    handler.postDelayed(new DelayRunnable(this, context), 200);

                }
            }
        }
    }


}
