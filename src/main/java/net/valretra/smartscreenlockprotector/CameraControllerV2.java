/*
 * Opens the first front-facing camera that the camera2 manager lists, with a 640x480 JPEG
 * ImageReader as its only output. Later it builds one capture session and one still-capture
 * request aimed at that reader. The pictureRequested flag links takePicture and onOpened, so
 * whichever of the two comes second starts the capture. When the image arrives, its bytes are
 * copied out and handed to CameraController.saveSelfie, and then the device and the reader are
 * closed together; a failed session setup closes them too. openCamera has to run before
 * takePicture, because capture reads the reader that openCamera creates.
 */
package net.valretra.smartscreenlockprotector;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * Takes a selfie with the front camera through camera2 (API 21+). The camera opens
 * asynchronously, so a picture asked for before it is open is taken once it opens. The camera is
 * closed after the picture is saved.
 */
public class CameraControllerV2 {
    private Context context;
    /**
     * Set only in onOpened. While it is null the device isn't open yet, so takePicture only
     * records the request.
     */
    private CameraDevice cameraDevice;
    private ImageReader imageReader;
    private boolean pictureRequested = false;
    // Camera callbacks run on the main thread, where DelayRunnable runs.
    private Handler handler = new Handler(Looper.getMainLooper());

    public CameraControllerV2(Context context) {
        this.context = context;
    }

    public void openCamera() {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Ids are checked in the order the manager gives them, and the return below stops at
            // the first front camera. If none faces front, nothing is opened and no reader is
            // made.
            for (String cameraId : manager.getCameraIdList()) {
                // LENS_FACING can be absent from the characteristics, hence the null check before
                // the value is unboxed.
                Integer facing = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    // maxImages is 1, so the reader holds a single image at a time, which is
                    // enough for one shot as long as each image is closed after copying.
                    imageReader = ImageReader.newInstance(640, 480, ImageFormat.JPEG, 1);
                    imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                        @Override
                        public void onImageAvailable(ImageReader reader) {
                            Image image = reader.acquireLatestImage();
                            // A JPEG arrives as one compressed plane; remaining() is its byte
                            // length.
                            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                            byte[] data = new byte[buffer.remaining()];
                            buffer.get(data);
                            // The bytes are copied out before close() because the buffer belongs
                            // to the image.
                            image.close();
                            CameraController.saveSelfie(data);
                            closeCamera();
                        }
                    }, handler);
                    manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(CameraDevice camera) {
                            cameraDevice = camera;
                            // Covers a takePicture call that came before the device finished
                            // opening.
                            if (pictureRequested) {
                                capture();
                            }
                        }

                        @Override
                        public void onDisconnected(CameraDevice camera) {
                            camera.close();
                        }

                        @Override
                        public void onError(CameraDevice camera, int error) {
                            camera.close();
                        }
                    }, handler);
                    // Returning here means only one front camera is opened and only one reader is
                    // created.
                    return;
                }
            }
        } catch (CameraAccessException | SecurityException e) {
            Log.e("CameraControllerV2", "Camera could not be opened", e);
        }
    }

    public void takePicture() {
        // The request is recorded first, so that onOpened can act on it if the device isn't open
        // yet.
        pictureRequested = true;
        if (cameraDevice != null) {
            capture();
        }
    }

    private void capture() {
        try {
            // The reader's surface is the session's only output, and the request below targets
            // that same surface.
            cameraDevice.createCaptureSession(Collections.singletonList(imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        // The still-capture template is tuned for a single high-quality frame
                        // rather than for preview.
                        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                        builder.addTarget(imageReader.getSurface());
                        // No capture callback is passed: the result is seen only through the
                        // reader's image listener, which saves the picture and closes the camera.
                        session.capture(builder.build(), null, handler);
                    } catch (CameraAccessException e) {
                        Log.e("CameraControllerV2", "Picture could not be taken", e);
                        closeCamera();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    closeCamera();
                }
            }, handler);
        } catch (CameraAccessException e) {
            Log.e("CameraControllerV2", "Picture could not be taken", e);
            closeCamera();
        }
    }

    /**
     * Runs after a save or after any setup failure, and releases the device and the reader
     * together.
     */
    private void closeCamera() {
        cameraDevice.close();
        imageReader.close();
    }
}
