package com.sap.cloud.mobile.fiori.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;
import com.sap.cloud.mobile.fiori.camera.FioriCamera;

/**
 * ML Kit text detection view. This view plugs in the ML Kit's text detector.
 */
public class MlKitTextDetectionView extends ImageProcessingView {

    private FirebaseVisionTextRecognizer mTextRecognizer;
    private TopologyDetectionObserver mTopologyDetectionObserver;

    public MlKitTextDetectionView(@NonNull Context context) {
        this(context, null);
    }

    public MlKitTextDetectionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MlKitTextDetectionView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MlKitTextDetectionView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Firebase must be initialized before FirebaseVision.getInstance() below, which relies on
        // the default FirebaseApp.
        super(context, attrs, defStyleAttr, defStyleRes);

        // Initialize Firebase instance
        FirebaseApp.initializeApp(context);

        // Text recognizer instance initialization
        mTextRecognizer = FirebaseVision.getInstance().getOnDeviceTextRecognizer();
    }

    /**
     * Set a topology listener.
     *
     * @param observer which receives the detection topology and handles them
     */
    public void setTopologyDetectionObserver(TopologyDetectionObserver observer) {
        mTopologyDetectionObserver = observer;
    }

    /**
     * To select a text recognizer backend to detect text.
     *
     * @param type on-device or cloud?
     */
    public void setTextRecognizerType(TextRecognizerType type) {
        // Any value other than ON_DEVICE, including null, selects the cloud recognizer.
        if (type == TextRecognizerType.ON_DEVICE) {
            mTextRecognizer = FirebaseVision.getInstance().getOnDeviceTextRecognizer();
        } else {
            mTextRecognizer = FirebaseVision.getInstance().getCloudTextRecognizer();
        }
    }

    /**
     * Recognition runs asynchronously. The locker keeps the camera from delivering the next frame
     * until one of the listeners below releases it.
     */
    @Override
    public void onPreviewAvailable(Bitmap previewBitmap, Size previewSize, FioriCamera.Locker locker) {
        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(previewBitmap);
        Task<FirebaseVisionText> result = mTextRecognizer.processImage(image);
        // Task listeners added without an executor run on the main thread.
        result.addOnSuccessListener(firebaseVisionText -> {
            if (mTopologyDetectionObserver != null) {
                // The preview size turns element corner points into zero-to-one scaled
                // coordinates.
                TextBlockTopology topology = new TextBlockTopology(Utility.convertFirebaseVisionToElements(firebaseVisionText, previewSize));
                mTopologyDetectionObserver.onTopologyDetected(topology);
            }
            // Important: give a permission to continue image analysis
            locker.release();
        }).addOnFailureListener(e -> {
            // Important: give a permission to continue image analysis
            locker.release();

            // Log the error
            Log.e("MlKitTextDetectionView", "Text recognition failed", e);
        });
    }

    /**
     * TextRecognizerType represents the different backend of Google ML KIT.
     */
    public enum TextRecognizerType {
        ON_DEVICE,
        CLOUD
    }

}
