package net.valretra.smartscreenlockprotector;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes a selfie with the front camera through the camera API 1, for devices below Lollipop.
 * Pictures are saved by saveSelfie, which CameraControllerV2 shares.
 */
public class CameraController {
    private Context context;
    private Camera camera;
    /**
     * The two flags together delay a release: a release asked for while a picture is being taken
     * is carried out by the picture callback instead.
     */
    private boolean pictureTaking = false;
    private boolean releaseRequested = false;

    public CameraController(Context context) {
        this.context = context;
    }

    public boolean hasCamera() {
        return getFrontCameraId() >= 0;
    }

    /**
     * Returns null, or whatever camera this controller already holds, when opening fails, because
     * the exception is only logged.
     */
    public Camera getCameraInstance() {
        try {
            camera = Camera.open(getFrontCameraId());
        } catch (RuntimeException e) {
            Log.e("CameraController", "Camera could not be opened", e);
        }
        return camera;
    }

    public void takePicture() {
        if (camera == null) {
            return;
        }
        try {
            // Most devices only capture while a preview runs, so an off-screen texture takes it.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            // This is set before takePicture, so a releaseCamera call that arrives before the
            // callback waits for the picture to be saved.
            pictureTaking = true;
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    saveSelfie(data);
                    // Cleared before releasing, because releaseCamera does nothing while
                    // pictureTaking is true.
                    pictureTaking = false;
                    if (releaseRequested) {
                        releaseCamera();
                    }
                }
            });
        } catch (IOException | RuntimeException e) {
            // Cleared on failure; otherwise later releaseCamera calls would never close the
            // camera.
            pictureTaking = false;
            Log.e("CameraController", "Picture could not be taken", e);
        }
    }

    /**
     * Releases the camera, or, while a picture is still being taken, once it has been saved.
     */
    public void releaseCamera() {
        // Recorded even when nothing can be released now, so the pending picture callback releases
        // the camera after saving.
        releaseRequested = true;
        if (camera != null && !pictureTaking) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Index of the first front-facing camera, or -1 if there is none; hasCamera relies on the -1.
     */
    private int getFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Saves a JPEG in Pictures/Preferences.STORAGE_FOLDER as selfie_DATE_TIME.jpg, the name that
     * SelfiesActivity splits into date and time.
     */
    static void saveSelfie(byte[] data) {
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Preferences.STORAGE_FOLDER);
        if (!storageDir.exists())
            storageDir.mkdirs();

        // Locale.US keeps the digits ASCII whatever the device locale, giving for example
        // selfie_2026-12-12_20-15-03.jpg. Names have one-second resolution.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        File file = new File(storageDir, "selfie_" + stamp + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Log.e("CameraController", "Selfie could not be saved", e);
        }
    }
}
