/*
 * Settings screen for the lock-screen protector: five switches mirror boolean keys in the shared
 * preferences file named by Preferences, and WatcherService is started or stopped to match the
 * master switch. onCreate sets up the toolbar, loads the switch states, asks for camera and
 * storage permissions, then starts the service. savePreference writes every switch back at once,
 * refreshes which switches can be used, and restarts the service so it runs with the new settings.
 * The switch fields must be bound before any method reads them.
 */
package net.valretra.smartscreenlockprotector;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import net.valretra.smartscreenlockprotector.services.WatcherService;

public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Each switch maps to one Preferences key, and the protector switch is the master that enables
     * or disables the other four.
     */
    Switch enableScreenLockProtectorSW;
    Switch enableAlarmSW;
    Switch showNotificationSW;
    Switch enableOnStartupSW;
    Switch clickSelfieSW;
    /**
     * Assigned in initializeControls and assigned again in savePreference, both times from the
     * application context and the same file name.
     */
    public SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setToolbar();
        initializeControls();
        // initializeControls has to run before startProtectorService, which reads the master
        // switch; the fields are still null until findViewById has bound them.
        getPermissions();
        startProtectorService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Builds a plain-text ACTION_SEND intent whose subject is the app name and whose body ends
        // with the package name, then shows it through a chooser.
        if (id == R.id.action_share) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = getResources().getString(R.string.app_name);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Let me recommend you this application\n\nhttps://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(Intent.createChooser(sharingIntent, "Share"));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initializeControls() {
        enableScreenLockProtectorSW = findViewById(R.id.enableScreenLockProtectorSW);
        enableAlarmSW = findViewById(R.id.enableAlarmSW);
        showNotificationSW = findViewById(R.id.showNotificationSW);
        enableOnStartupSW = findViewById(R.id.enableOnStartupSW);
        clickSelfieSW = findViewById(R.id.clickSelfie);
        sharedPreferences = this.getApplicationContext().getSharedPreferences(Preferences.SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);

        // Every key defaults to false when absent, so on a first launch all switches start off.
        enableScreenLockProtectorSW.setChecked(sharedPreferences.getBoolean(Preferences.ENABLE_SCREEN_LOCK_PROTECTOR_KEY, false));
        enableAlarmSW.setChecked(sharedPreferences.getBoolean(Preferences.ENABLE_ALARM_KEY, false));
        showNotificationSW.setChecked(sharedPreferences.getBoolean(Preferences.SHOW_NOTIFICATION_KEY, false));
        enableOnStartupSW.setChecked(sharedPreferences.getBoolean(Preferences.AUTOSTART_KEY, false));
        clickSelfieSW.setChecked(sharedPreferences.getBoolean(Preferences.CLICK_SELFIE_KEY, false));

        // The four dependent switches can only be changed while the protector switch is checked.
        enableAlarmSW.setEnabled(enableScreenLockProtectorSW.isChecked());
        showNotificationSW.setEnabled(enableScreenLockProtectorSW.isChecked());
        enableOnStartupSW.setEnabled(enableScreenLockProtectorSW.isChecked());
        clickSelfieSW.setEnabled(enableScreenLockProtectorSW.isChecked());

        // On API 26 and later the notification switch is forced on and locked. Only the UI changes
        // here; the stored value becomes true on the next savePreference, which reads the checked
        // state.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showNotificationSW.setChecked(true);
            showNotificationSW.setEnabled(false);
        }

        findViewById(R.id.viewClickedSelfieTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SelfiesActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        // The default of true shows the dialog on the first launch only. The flag is then cleared
        // with commit, which writes synchronously.
        if(sharedPreferences.getBoolean(Preferences.SHOW_INFORMATION_KEY, true)) {
            showInformationDialog();

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(Preferences.SHOW_INFORMATION_KEY, false);
            editor.commit();
        }
    }

    /**
     * Takes a View, so it can serve as a click handler. It writes all five switch states,
     * whichever one changed, and commits them before the service restart at the end.
     */
    public void savePreference(View view) {
        sharedPreferences = this.getApplicationContext().getSharedPreferences(Preferences.SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(Preferences.ENABLE_SCREEN_LOCK_PROTECTOR_KEY, enableScreenLockProtectorSW.isChecked());
        editor.putBoolean(Preferences.ENABLE_ALARM_KEY, enableAlarmSW.isChecked());
        editor.putBoolean(Preferences.SHOW_NOTIFICATION_KEY, showNotificationSW.isChecked());
        editor.putBoolean(Preferences.AUTOSTART_KEY, enableOnStartupSW.isChecked());
        editor.putBoolean(Preferences.CLICK_SELFIE_KEY, clickSelfieSW.isChecked());
        editor.commit();

        enableAlarmSW.setEnabled(enableScreenLockProtectorSW.isChecked());
        showNotificationSW.setEnabled(enableScreenLockProtectorSW.isChecked());
        enableOnStartupSW.setEnabled(enableScreenLockProtectorSW.isChecked());
        clickSelfieSW.setEnabled(enableScreenLockProtectorSW.isChecked());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showNotificationSW.setChecked(true);
            showNotificationSW.setEnabled(false);
        }

        startProtectorService();
    }

    private void startProtectorService() {
        // The service is always stopped first, so an instance that is already running is
        // restarted. With the master switch off, it is only stopped.
        stopService(new Intent(getApplicationContext(), WatcherService.class));

        if (enableScreenLockProtectorSW.isChecked())
        {
            // API 26 and later use startForegroundService; earlier versions use a plain
            // startService.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(getApplicationContext(), WatcherService.class));
            } else {
                startService(new Intent(getApplicationContext(), WatcherService.class));
            }
        }
    }

    private void showInformationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Smart Screen Lock Protector");
        builder.setMessage("This app will prevent someone to switch off your phone, mute, set to airplane mode from your lockscreen, " +
                "sometime we have a password but a thieve or friend can switch off the device without unlocking the phone.\n\n" +
                "If you have a security app like Google Android Device Manager or any other tracking app to find your phone " +
                "then you don't want people could turn off the device,"+
                "if they turn off your phone then you couldnt track your phone so this app is very useful in those cases.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create();
        builder.show();
    }

    private void getPermissions()
    {
        // Check permissions: Method checkSelfPermission only exists on API >= 23

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return;
        }

        // If either permission is missing, both are requested together with request code 1, which
        // onRequestPermissionsResult matches.
        if (    (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                ||
                (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                )
        {
            String []p = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };

            ActivityCompat.requestPermissions(this, p, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int req, final String[] perm, final int[] res)
    {
        switch (req)
        {
            case 1:
                // Results come in the order of the requested array, so res[0] is the camera
                // result; an empty array is skipped.
                if (res.length > 0)
                {
                    int camera = res[0];
                }
                break;
        }
    }
}
