package com.sap.cloud.mobile.fiori.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Size;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;

import com.sap.cloud.mobile.fiori.camera.FioriCamera;

/**
 * A camera preview whose frames are handed to {@link #onPreviewAvailable} while the view is attached
 * to a window.
 */
public abstract class ImageProcessingView extends FrameLayout implements FioriCamera.PreviewListener {

    private final PreviewView mPreviewView;
    private final FioriCamera mCamera;

    public ImageProcessingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mPreviewView = new PreviewView(context);
        addView(mPreviewView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCamera = new FioriCamera(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mCamera.open(mPreviewView, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        mCamera.close();
        super.onDetachedFromWindow();
    }

    /**
     * Called on the camera's analysis thread with each frame; the next frame comes after
     * {@code locker.release()}.
     *
     * @param previewBitmap the frame, cropped to the preview's aspect ratio
     * @param previewSize   the size of the upright frame
     * @param locker        to release once done with the frame
     */
    @Override
    public abstract void onPreviewAvailable(Bitmap previewBitmap, Size previewSize, FioriCamera.Locker locker);
}
