// Stand-in for Firebase ML Vision's input image (not served): holds the bitmap to read.
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

/**
 * An image handed to a vision detector.
 */
public class FirebaseVisionImage {

    private final Bitmap mBitmap;

    private FirebaseVisionImage(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        return new FirebaseVisionImage(bitmap);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
