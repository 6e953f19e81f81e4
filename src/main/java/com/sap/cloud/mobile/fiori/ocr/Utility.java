/*
 * Converts text recognizer output into OCR observation elements, builds row and column shapes from
 * ordered element lists, and reads the camera sensor rotation. Rows and columns copy their outer
 * corners, both pixel and zero-to-one scaled, from the first and last elements of the list, so the
 * list order decides the shape. The corner arrays always run top-left, top-right, bottom-right,
 * bottom-left. The conversion walks every text block, then every line, then every element of the
 * recognizer result.
 */
package com.sap.cloud.mobile.fiori.ocr;

import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility methods.
 */
public class Utility {

    // Element row and column conversion functions
    /*package*/
    static FioriOcrObservation.Row convertElementListToOcrRow(List<FioriOcrObservation.Element> elementList) {
        // An empty list yields null rather than a shape, so callers must check for null.
        if (elementList.isEmpty()) {
            return null;
        }

        // Compute the original coordinates of a row
        Point[] rowPoints = new Point[4];
        // The list is taken as ordered left to right: the left corners come from the first element
        // and the right corners from the last. With elements A then B the row is TL(A), TR(B),
        // BR(B), BL(A); a single element gives back its own four corners.
        rowPoints[0] = elementList.get(0).getTopLeft();
        rowPoints[1] = elementList.get(elementList.size() - 1).getTopRight();
        rowPoints[2] = elementList.get(elementList.size() - 1).getBottomRight();
        rowPoints[3] = elementList.get(0).getBottomLeft();

        // Compute the zero-to-one scaled coordinates of a row
        PointD[] scaledRowPoints = new PointD[4];
        // Each scaled corner is copied into a new PointD, so the row's array does not share those
        // point instances with the elements.
        PointD scaledTopLeft = elementList.get(0).getScaledTopLeft();
        scaledRowPoints[0] = new PointD(scaledTopLeft.x, scaledTopLeft.y);
        PointD scaledTopRight = elementList.get(elementList.size() - 1).getScaledTopRight();
        scaledRowPoints[1] = new PointD(scaledTopRight.x, scaledTopRight.y);
        PointD scaledBottomRight = elementList.get(elementList.size() - 1).getScaledBottomRight();
        scaledRowPoints[2] = new PointD(scaledBottomRight.x, scaledBottomRight.y);
        PointD scaledBottomLeft = elementList.get(0).getScaledBottomLeft();
        scaledRowPoints[3] = new PointD(scaledBottomLeft.x, scaledBottomLeft.y);

        // Return converted row
        return new FioriOcrObservation.Row(elementList, rowPoints, scaledRowPoints);
    }

    /*package*/
    static FioriOcrObservation.Column convertElementListToOcrColumn(List<FioriOcrObservation.Element> elementList) {
        // As with rows, an empty list returns null.
        if (elementList.isEmpty()) {
            return null;
        }

        // Compute the original coordinates of a column
        Point[] columnPoints = new Point[4];
        // The list is taken as ordered top to bottom: the top edge comes from the first element
        // and the bottom edge from the last. With elements A above B the column is TL(A), TR(A),
        // BR(B), BL(B).
        columnPoints[0] = elementList.get(0).getTopLeft();
        columnPoints[1] = elementList.get(0).getTopRight();
        columnPoints[2] = elementList.get(elementList.size() - 1).getBottomRight();
        columnPoints[3] = elementList.get(elementList.size() - 1).getBottomLeft();

        // Compute the zero-to-one scaled of a column
        PointD[] scaledColumnPoints = new PointD[4];
        PointD scaledTopLeft = elementList.get(0).getScaledTopLeft();
        scaledColumnPoints[0] = new PointD(scaledTopLeft.x, scaledTopLeft.y);
        PointD scaledTopRight = elementList.get(0).getScaledTopRight();
        scaledColumnPoints[1] = new PointD(scaledTopRight.x, scaledTopRight.y);
        PointD scaledBottomRight = elementList.get(elementList.size() - 1).getScaledBottomRight();
        scaledColumnPoints[2] = new PointD(scaledBottomRight.x, scaledBottomRight.y);
        PointD scaledBottomLeft = elementList.get(elementList.size() - 1).getScaledBottomLeft();
        scaledColumnPoints[3] = new PointD(scaledBottomLeft.x, scaledBottomLeft.y);

        // Return converted column
        return new FioriOcrObservation.Column(elementList, columnPoints, scaledColumnPoints);
    }

    /*package*/
    static int getSensorRotation(CameraCharacteristics cameraCharacteristics) {
        // The characteristic may be absent, in which case 90 degrees is returned.
        Integer sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        return sensorOrientation != null ? sensorOrientation : 90;
    }

    /**
     * Conversion to {@link com.sap.cloud.mobile.fiori.ocr.FioriOcrObservation.Element}s from {@link FirebaseVisionText}
     *
     * @param firebaseVisionText of Firebase
     * @param previewSize        of FioriCamera preview
     * @return {@link Set} object of {@link com.sap.cloud.mobile.fiori.ocr.FioriOcrObservation.Element}s
     */
    /*package*/
    static Set<FioriOcrObservation.Element> convertFirebaseVisionToElements(FirebaseVisionText firebaseVisionText, Size previewSize) {
        // Results go into a HashSet, so the block, line and element order of the recognizer is not
        // kept.
        Set<FioriOcrObservation.Element> elementSet = new HashSet<>();
        for (FirebaseVisionText.TextBlock block : firebaseVisionText.getTextBlocks()) {
            for (FirebaseVisionText.Line line : block.getLines()) {
                for (FirebaseVisionText.Element element : line.getElements()) {
                    // An element without corner points gets four points at the origin, so the
                    // Element constructor never receives a null array.
                    Point[] cornerPoints = element.getCornerPoints() != null ? element.getCornerPoints()
                            : new Point[]{new Point(), new Point(), new Point(), new Point()};
                    elementSet.add(new FioriOcrObservation.Element(element.getText(), cornerPoints, previewSize));
                }
            }
        }
        return elementSet;
    }

}
