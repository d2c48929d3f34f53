package net.valretra.smartscreenlockprotector;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import net.valretra.smartscreenlockprotector.receivers.LockScreenReceiver;

/**
 * Runs after the lock-screen power menu appears. While receiver.dialogCloseCount is at or below
 * the limit (5 up to API 26, 100 above it) it only closes the "globalactions" dialog. Once the
 * count passes the limit it resets the count to 0 and fires the selfie and alarm actions.
 */
public class DelayRunnable implements Runnable {

    private Context context;
    final LockScreenReceiver receiver;
    SharedPreferences sharedPreferences;

    public DelayRunnable(LockScreenReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context;
    }

    public void run() {
        // The two branches split on SDK_INT at exactly Build.VERSION_CODES.O. API 26 uses the
        // limit of 5 and anything newer uses 100. A count above its limit falls through to the else
        // branch.
        if (receiver.dialogCloseCount <= 5 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            //Hide system dialog
            receiver.closeSystemDialog("globalactions", context);
        } else if (receiver.dialogCloseCount <= 100 && Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            receiver.closeSystemDialog("globalactions", context);
        } else {
            // Resetting here means the next round of dialog closes starts counting from zero
            // again.
            receiver.dialogCloseCount = 0;
            sharedPreferences = context.getSharedPreferences(Preferences.SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);

            if(sharedPreferences.getBoolean(Preferences.CLICK_SELFIE_KEY, false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CameraControllerV2 cameraV2 = new CameraControllerV2(context);
                    cameraV2.openCamera();

                    // Gives openCamera a brief head start before takePicture. An interrupt is
                    // swallowed and the picture is still attempted.
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ex) {
                    }
                    cameraV2.takePicture();
                // Camera API 1
                } else {
                    CameraController cameraController = new CameraController(context);
                    // On devices below Lollipop the camera is opened, used and released in one
                    // pass, but only if a camera exists.
                    if (cameraController.hasCamera()) {
                        cameraController.getCameraInstance();
                        cameraController.takePicture();
                        cameraController.releaseCamera();
                    }
                }
            }


            // The alarm does not start while the shared player is still playing, so repeated
            // triggers do not stack sounds.
            if(sharedPreferences.getBoolean(Preferences.ENABLE_ALARM_KEY, false) && (Preferences.mPlayer == null || !Preferences.mPlayer.isPlaying())) {
                final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Saves the user's music volume before forcing it to maximum, so it can be
                // restored when playback completes.
                Preferences.TMP_VOLUME = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

                // The finished or stopped player is released before it is replaced.
                if(Preferences.mPlayer != null)
                    Preferences.mPlayer.release();
                Preferences.mPlayer = MediaPlayer.create(context, R.raw.alert);
                Preferences.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Restores the saved volume only on normal completion. If playback is
                        // stopped early, this listener does not run.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Preferences.TMP_VOLUME, 0);
                    }
                });
                Preferences.mPlayer.start();
            }
        }
    }
}
