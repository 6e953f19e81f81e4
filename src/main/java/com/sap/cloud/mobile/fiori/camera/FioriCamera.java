package com.sap.cloud.mobile.fiori.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import androidx.camera.view.PreviewView;

import com.sap.cloud.mobile.fiori.ocr.camera.CameraXProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The back camera, shown in a {@link PreviewView} while its frames go to a {@link PreviewListener}
 * one at a time: the next frame comes only after the listener released the {@link Locker} of the last.
 */
public class FioriCamera {

    private static final Logger sLogger = LoggerFactory.getLogger(FioriCamera.class);

    private final Context mContext;
    private final CameraXProcessor mProcessor;
    private final CameraXProcessor.CameraHoisitingLifecycle mLifecycle = new CameraXProcessor.CameraHoisitingLifecycle();
    private boolean mOpened;

    public FioriCamera(Context context) {
        mContext = context;
        mProcessor = new CameraXProcessor(context);
    }

    /**
     * Starts the preview in the given view and the frame analysis.
     *
     * @param previewView shows the camera
     * @param listener    receives the frames
     */
    public void open(PreviewView previewView, PreviewListener listener) {
        if (!hasCamera()) {
            sLogger.warn("No camera on this device");
            return;
        }
        mProcessor.bindView(previewView, mLifecycle, null,
                (bitmap, size, releaseListener) -> listener.onPreviewAvailable(bitmap, size, new Locker(releaseListener)));
        mLifecycle.doOnResume();
        mOpened = true;
    }

    /**
     * Stops the preview and the analysis.
     */
    public void close() {
        if (mOpened) {
            mLifecycle.doOnPause();
            mLifecycle.doOnDispose();
            mProcessor.dispose();
            mOpened = false;
        }
    }

    private boolean hasCamera() {
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            return manager != null && manager.getCameraIdList().length > 0;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    /**
     * Receives the camera frames.
     */
    public interface PreviewListener {
        void onPreviewAvailable(Bitmap previewBitmap, Size previewSize, Locker locker);
    }

    /**
     * Holds back the next frame until released.
     */
    public static class Locker {
        private final CameraXProcessor.INotifier mNotifier;

        Locker(CameraXProcessor.INotifier notifier) {
            mNotifier = notifier;
        }

        /**
         * Lets the camera deliver the next frame.
         */
        public void release() {
            mNotifier.askForRelease();
        }
    }
}
