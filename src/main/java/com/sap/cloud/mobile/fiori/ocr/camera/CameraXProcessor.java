package com.sap.cloud.mobile.fiori.ocr.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A CameraX processor which is powered by {@link androidx.camera.lifecycle.ProcessCameraProvider}.
 */
public class CameraXProcessor {

    private Camera mCamera;
    private final Context mContext;
    private ROI mROI;
    private ProcessCameraProvider mCameraProvider;
    private final ExecutorService mCameraExecutor;
    private final Handler mMainHandler;

    public CameraXProcessor(Context context) {
        mContext = context;
        mCameraExecutor = Executors.newSingleThreadExecutor();
        mMainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Post ROI settings to a processing background thread, such that ROI will be applied to the very next analysis.
     */
    public void postROI(ROI roi) {
        // The ROI is written on the same single-thread executor that runs the analyzer. A change
        // therefore lands between frames and never while a frame is being processed.
        mCameraExecutor.submit(() -> mROI = roi);
    }

    /**
     * Control the flash unit.
     * @param enable which flag to be applied to the flash unit
     */
    public void toggleFlash(boolean enable) {
        // mCamera is assigned on the main executor in bindView, so it is read here on the main
        // thread too.
        mMainHandler.post(() -> {
            if (mCamera != null) {
                CameraControl cameraControl = mCamera.getCameraControl();
                cameraControl.enableTorch(enable);
            }
        });
    }

    /**
     * Crop input by viewport.
     *
     * @return cropped bitmap in which view frame is mapped to the cropped bitmap
     */
    private Bitmap cropInputByViewPort(Bitmap bitmap, int viewFrameWidth, int viewFrameHeight, int rotationDegrees) {
        // Compute zoomed out dimension
        int zoomedOutInputWidth = bitmap.getWidth();
        int zoomedOutInputHeight = bitmap.getHeight();
        // Aspect ratio of the view frame. For 90 and 270 degree rotations it is inverted, because
        // the buffer is sideways relative to the view.
        float scaleViewFrameOnInput = viewFrameWidth / (viewFrameHeight * 1.0f);
        if ((rotationDegrees + 360) % 180 == 90) {
            scaleViewFrameOnInput = 1 / scaleViewFrameOnInput;
        }
        int newZoomedOutInputWidth;
        int newZoomedOutInputHeight;
        int scaledInputWidth = (int) (zoomedOutInputHeight * scaleViewFrameOnInput);
        // Keeps the largest centred region with the view's ratio. Example: a 1440x1080 buffer, a
        // 1080x1920 view and 90 degrees give a ratio of 1.778. The scaled width of 1920 exceeds
        // 1440, so the crop is 1440x810 with left 0 and top 135.
        if (scaledInputWidth > zoomedOutInputWidth) {
            newZoomedOutInputWidth = zoomedOutInputWidth;
            newZoomedOutInputHeight = (int) (zoomedOutInputWidth / scaleViewFrameOnInput);
        } else {
            newZoomedOutInputHeight = zoomedOutInputHeight;
            newZoomedOutInputWidth = scaledInputWidth;
        }

        // Calculate corner coordinates
        int left = (zoomedOutInputWidth - newZoomedOutInputWidth) / 2;
        int top = (zoomedOutInputHeight - newZoomedOutInputHeight) / 2;

        // Do actual cropping
        return Bitmap.createBitmap(bitmap, left, top, newZoomedOutInputWidth, newZoomedOutInputHeight);
    }

    /**
     * Convert {@link Image} to {@link Bitmap}.
     *
     * @param image of ImageAnalysis
     * @return {@link Bitmap} object
     */
    private Bitmap toBitmap(Image image) {
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        // Row stride can exceed width * pixelStride. The bitmap is widened by the padding so that
        // copyPixelsFromBuffer consumes every row byte. Example: stride 4160, pixelStride 4 and
        // width 1024 give 64 bytes of padding and a bitmap 1040 wide.
        int rowPadding = planes[0].getRowStride() - pixelStride * image.getWidth();
        Bitmap bmpImage = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride, image.getHeight(), Bitmap.Config.ARGB_8888);
        bmpImage.copyPixelsFromBuffer(buffer);
        return bmpImage;
    }

    /**
     * Retrieve inputBitmap in a selected rectangle region.
     *
     * @param inputBitmap of FioriCamera
     * @param roi         in which coordinates are relative to the {@link Bitmap}.
     * @return cropped region of the {@link Bitmap}, or inputBitmap itself if roi is null.
     */
    private Bitmap interestedRegion(Bitmap inputBitmap, ROI roi, int rotationDegrees) {
        if (roi == null) {
            return inputBitmap;
        }

        // ROI adaption based on sensor rotation angle.
        boolean isRotated = false;
        int roiWidth, roiHeight, roiX, roiY;

        // Image rotation to transform the cropped region to the "upright orientation"
        if ((rotationDegrees + 360) % 180 == 90) { /* rotation was needed */
            isRotated = true;
            roiWidth = (int) (roi.height * inputBitmap.getWidth());
            roiHeight = (int) (roi.width * inputBitmap.getHeight());
            roiX = (int) (roi.y * inputBitmap.getWidth());
            roiY = (int) (roi.x * inputBitmap.getHeight());

        } else { /* no rotation was needed */
            roiWidth = (int) (roi.width * inputBitmap.getWidth());
            roiHeight = (int) (roi.height * inputBitmap.getHeight());
            roiX = (int) (roi.x * inputBitmap.getWidth());
            roiY = (int) (roi.y * inputBitmap.getHeight());
        }

        // Crop in ROI
        Bitmap subBitmap = Bitmap.createBitmap(inputBitmap, roiX, roiY, roiWidth, roiHeight);
        if (isRotated) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap fixedRotationBitmap = Bitmap.createBitmap(subBitmap, 0, 0, subBitmap.getWidth(), subBitmap.getHeight(), matrix, false);
            // The unrotated crop is recycled once the rotated copy exists.
            subBitmap.recycle();
            subBitmap = fixedRotationBitmap;
        }
        return subBitmap;
    }

    /**
     * Unbind all use cases and shut down the camera executor.
     */
    public void dispose() {
        if (mCameraProvider != null) {
            mCameraProvider.unbindAll();
        }
        // shutdownNow interrupts an analyzer blocked in notifier.wait(), which lets that frame be
        // closed.
        mCameraExecutor.shutdownNow();
    }

    /**
     * Find a preview size which has the closest ratio compared with the ratio of the target dimension.
     *
     * @param targetDimWidth  target dimension width
     * @param targetDimHeight target dimension height
     * @param camPreviewSizes an array of {@link Size}
     * @return best fit existing preview size
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private Size chooseBestFitPreviewSize(final int targetDimWidth, final int targetDimHeight, Size[] camPreviewSizes) {
        Size bestSize = null;
        // Sides are compared as long and short, so size orientation does not matter. Candidates
        // larger than the target on either side are skipped. Example: for a 1920x1440 target
        // (1.333), 1440x1080 (distance 0) beats 1280x720 (distance 0.444).
        int targetDimMax = Math.max(targetDimHeight, targetDimWidth);
        int targetDimMin = targetDimHeight + targetDimWidth - targetDimMax;
        double targetRatio = (targetDimMax * 1.0) / targetDimMin;
        // Distance of a zero ratio from the target ratio
        double minDistance = -targetRatio;
        for (Size size : camPreviewSizes) {
            int candMax = Math.max(size.getHeight(), size.getWidth());
            int candMin = size.getHeight() + size.getWidth() - candMax;
            if (candMax <= targetDimMax && candMin <= targetDimMin) {
                double distance = (1.0 * candMax) / candMin - targetRatio;
                if (Math.abs(distance) < Math.abs(minDistance)) {
                    bestSize = size;
                    minDistance = distance;
                }
            }
        }
        return bestSize;
    }

    /**
     * Bind to the input PreviewView to start preview.
     * The callback is invoked once the camera is bound.
     *
     * @param previewView    to bind as a target view
     * @param lifecycleOwner to bind the camera use cases to
     * @param callback       invoked when the camera is ready
     * @param listener       receive image analysis output
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("RestrictedApi")
    public void bindView(PreviewView previewView, LifecycleOwner lifecycleOwner, CameraCapabilitiesReadyCallback callback, PreviewImageListener listener) {
        try {
            CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            String[] camIdList = manager.getCameraIdList();
            // Stream sizes and orientation are read from the first listed camera id.
            CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(camIdList[0]);
            StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            int sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            Size[] supportedPreviewSize = streamConfigurationMap.getOutputSizes(ImageFormat.YUV_420_888);
            Size bestFitSize = chooseBestFitPreviewSize(1920, 1440, supportedPreviewSize);
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(previewView.getContext());
            cameraProviderFuture.addListener(new Runnable() {
                @Override
                public void run() {
                    DefaultLifecycleObserver mState = new DefaultLifecycleObserver() {
                        @Override
                        public void onDestroy(@NonNull LifecycleOwner owner) {
                            owner.getLifecycle().removeObserver(this);
                        }
                    };
                    lifecycleOwner.getLifecycle().addObserver(mState);

                    // Preview gets the frame and sends to the view finder.
                    Preview preview = new Preview.Builder().build();

                    // Image analysis is used to infer pixels from bitmap.
                    ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                            .setTargetResolution(sensorOrientation == 0 ? bestFitSize :
                                    new Size(bestFitSize.getHeight(), bestFitSize.getWidth()))
                            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build();

                    imageAnalysis.setAnalyzer(mCameraExecutor, iP -> {
                        // The reported size is the full analysis frame in upright orientation, not
                        // the cropped bitmap's size.
                        int rotationDegrees = iP.getImageInfo().getRotationDegrees();
                        Bitmap rawBitmap = toBitmap(iP.getImage());
                        Bitmap zoomOutBitmap = cropInputByViewPort(rawBitmap, previewView.getWidth(), previewView.getHeight(), rotationDegrees);
                        // mROI is read only on this executor thread, the same thread postROI
                        // writes on.
                        Bitmap finalBitmap = mROI != null ? interestedRegion(zoomOutBitmap, mROI, rotationDegrees) : zoomOutBitmap;
                        Size size = new Size(iP.getWidth(), iP.getHeight());
                        if ((rotationDegrees + 360) % 180 == 90) {
                            size = new Size(iP.getHeight(), iP.getWidth());
                        }

                        // Wait until consumer notifies to continue
                        final boolean[] released = new boolean[1];
                        final INotifier notifier = new INotifier() {
                            @Override
                            public void askForRelease() {
                                // Synchronizes on the notifier itself, which is the monitor the
                                // analyzer waits on. wait() releases that monitor so this call can
                                // enter it.
                                synchronized (this) {
                                    released[0] = true;
                                    this.notifyAll();
                                }
                            }
                        };
                        // The analyzer thread blocks until the listener calls askForRelease, so at
                        // most one frame is processed at a time.
                        if (listener != null) {
                            synchronized (notifier) {
                                listener.onPreviewImageAvailable(finalBitmap, size, notifier);
                                try {
                                    while (!released[0]) {
                                        notifier.wait(); // Wait until notify has been called
                                    }
                                } catch (InterruptedException ignored) {
                                }
                            }
                        }
                        // The image must be closed before CameraX delivers the next analysis
                        // frame.
                        iP.close();
                    });

                    // Specify back-facing
                    CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();

                    try {
                        // The future is already complete inside its own listener, so get() does
                        // not block here.
                        mCameraProvider = cameraProviderFuture.get();
                    } catch (ExecutionException | InterruptedException e) {
                        throw new RuntimeException();
                    }
                    // Clears use cases bound by an earlier bindView before binding the new preview
                    // and analysis.
                    mCameraProvider.unbindAll();
                    preview.setSurfaceProvider(previewView.getSurfaceProvider());
                    mCamera = (Camera) mCameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageAnalysis);

                    // Callback: camera ready
                    CameraCapabilities cameraCapabilities = buildCapabilities(mCamera.getCameraInfo());
                    if (callback != null) {
                        callback.onCameraCapabilitiesReady(cameraCapabilities);
                    }
                }
            }, ContextCompat.getMainExecutor(mContext));
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * It builds capabilities from the input {@link CameraInfo}, like the existence of the LED flash unit.
     *
     * @param cameraInfo the associated CameraX device information
     * @return {@link CameraCapabilities}
     */
    private CameraCapabilities buildCapabilities(CameraInfo cameraInfo) {
        boolean ledFlash = cameraInfo.hasFlashUnit();
        return new CameraCapabilities.Builder().setFlashUnitVisibility(ledFlash).build();
    }

    /**
     * A {@link LifecycleOwner} whose lifecycle is driven manually.
     */
    public static class CameraHoisitingLifecycle implements LifecycleOwner {

        private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

        public CameraHoisitingLifecycle() {
            lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        }

        public void doOnResume() {
            // Resumes only from CREATED or above, so a destroyed lifecycle is never restarted.
            if (lifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
            }
        }

        public void doOnPause() {
            // Pausing only happens from RESUMED, which makes repeated calls harmless.
            if (lifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            }
        }

        public void doOnDispose() {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        }

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return lifecycleRegistry;
        }
    }

    public interface CameraCapabilitiesReadyCallback {
        void onCameraCapabilitiesReady(CameraCapabilities cameraCapabilities);
    }

    public interface PreviewImageListener {
        void onPreviewImageAvailable(Bitmap bitmap, Size size, INotifier releaseListener);
    }

    /**
     * Coordinates are fractions from 0 to 1 of the upright frame.
     */
    public static class ROI {
        private final Float x;
        private final Float y;
        private final Float width;
        private final Float height;

        public ROI(float relativeX, float relativeY, float relativeWidth, float relativeHeight) {
            x = relativeX;
            y = relativeY;
            width = relativeWidth;
            height = relativeHeight;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj == null) {
                return false;
            }
            ROI candidateROI = (ROI) obj;
            // Boxed Float.equals is used, so NaN equals NaN while 0.0 and -0.0 differ. hashCode
            // follows the same rule.
            return candidateROI.x.equals(x) && candidateROI.y.equals(y) && candidateROI.width.equals(width) && candidateROI.height.equals(height);
        }

        @Override
        public int hashCode() {
            int hash = x.hashCode();
            hash = hash * 31 + y.hashCode();
            hash = hash * 31 + width.hashCode();
            hash = hash * 31 + height.hashCode();
            return hash;
        }
    }

    public interface INotifier {
        void askForRelease();
    }

    /**
     * Describe camera capabilities and its supported features.
     */
    public static class CameraCapabilities {

        private boolean hasFlashUnit;

        private CameraCapabilities(boolean hasFlashUnit) {
            this.hasFlashUnit = hasFlashUnit;
        }

        /**
         * Check the flash unit existence.
         *
         * @return true if flash unit exists
         */
        public boolean hasFlashUnit() {
            return hasFlashUnit;
        }

        public static class Builder {

            private boolean hasFlashUnit = false;

            /**
             * This setter is private, so only CameraXProcessor can set the flash flag. Other
             * callers always build with false.
             */
            private Builder setFlashUnitVisibility(boolean hasFlashUnit) {
                this.hasFlashUnit = hasFlashUnit;
                return this;
            }

            public CameraCapabilities build() {
                return new CameraCapabilities(hasFlashUnit);
            }
        }

    }

}
