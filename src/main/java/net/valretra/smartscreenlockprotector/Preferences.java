/*
 * Holds the preference file name and key strings used by the screens and the alarm code, plus
 * process-wide alarm state.
 */
package net.valretra.smartscreenlockprotector;

import android.media.MediaPlayer;

public class Preferences {
    public static String SHOW_INFORMATION_KEY = "show-information";
    public static String SHARED_PREFERENCE_KEY = "sslp-preferences";
    public static String ENABLE_SCREEN_LOCK_PROTECTOR_KEY = "enable-screen-lock-protector";
    public static String ENABLE_ALARM_KEY = "enable-alarm";
    public static String SHOW_NOTIFICATION_KEY = "show-notification";
    public static String CLICK_SELFIE_KEY = "click-selfie";
    public static String AUTOSTART_KEY = "sslp-autostart";
    public static String STORAGE_FOLDER = "SmartScreenLockProtector";
    /**
     * The alarm keeps its player and the music volume from before the alarm here, and restores
     * that volume on completion.
     */
    public static MediaPlayer mPlayer = null;
    public static int TMP_VOLUME = 0;
}
