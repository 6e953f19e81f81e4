/*
 * Holds recognized words and groupings of them as plain value types built from corner arrays the
 * caller supplies. An Element keeps its text, its pixel corners and the same corners divided by
 * the preview width and height. Row and Column add nothing to Group, which pairs an unmodifiable
 * view of an element list with the pixel and scaled corners of its area. The outer class has only
 * a private constructor and serves as a namespace for these types.
 */
package com.sap.cloud.mobile.fiori.ocr;

import android.graphics.Point;
import android.util.Size;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * What text recognition observed in a frame: elements (words) with their corners, and rows and
 * columns of elements. Corners run clockwise from the top left; scaled corners are fractions (zero to
 * one) of the preview size.
 */
public class FioriOcrObservation {

    private FioriOcrObservation() {
    }

    /**
     * One recognized word.
     */
    public static class Element {
        private final String mText;
        private final Point[] mPoints;
        private final PointD[] mScaledPoints;

        public Element(String text, Point[] cornerPoints, Size previewSize) {
            mText = text;
            // Only the array is copied, so later changes to the caller's array don't reach this
            // element; the Point objects themselves are shared.
            mPoints = cornerPoints.clone();
            mScaledPoints = new PointD[cornerPoints.length];
            for (int i = 0; i < cornerPoints.length; i++) {
                // The cast to double keeps the fraction: corner x 320 in a preview 1280 wide gives
                // 0.25, where int division would give 0.
                mScaledPoints[i] = new PointD(cornerPoints[i].x / (double) previewSize.getWidth(),
                        cornerPoints[i].y / (double) previewSize.getHeight());
            }
        }

        public String getText() {
            return mText;
        }

        /**
         * The corner getters read indexes 0 to 3, so four corners are expected.
         */
        public Point getTopLeft() {
            return mPoints[0];
        }

        public Point getTopRight() {
            return mPoints[1];
        }

        public Point getBottomRight() {
            return mPoints[2];
        }

        public Point getBottomLeft() {
            return mPoints[3];
        }

        public PointD getScaledTopLeft() {
            return mScaledPoints[0];
        }

        public PointD getScaledTopRight() {
            return mScaledPoints[1];
        }

        public PointD getScaledBottomRight() {
            return mScaledPoints[2];
        }

        public PointD getScaledBottomLeft() {
            return mScaledPoints[3];
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Element)) {
                return false;
            }
            Element other = (Element) o;
            // Scaled corners are left out, so the same text and pixel corners from previews of
            // different sizes compare equal.
            return Objects.equals(mText, other.mText) && Arrays.equals(mPoints, other.mPoints);
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal elements hash alike.
            return 31 * Objects.hashCode(mText) + Arrays.hashCode(mPoints);
        }
    }

    /**
     * Elements in a line, left to right.
     */
    public static class Row extends Group {
        public Row(List<Element> elements, Point[] points, PointD[] scaledPoints) {
            super(elements, points, scaledPoints);
        }
    }

    /**
     * Elements one above the other, top to bottom.
     */
    public static class Column extends Group {
        public Column(List<Element> elements, Point[] points, PointD[] scaledPoints) {
            super(elements, points, scaledPoints);
        }
    }

    /**
     * Elements with the corners of the area they cover.
     */
    public abstract static class Group {
        private final List<Element> mElements;
        private final Point[] mPoints;
        private final PointD[] mScaledPoints;

        Group(List<Element> elements, Point[] points, PointD[] scaledPoints) {
            // The view reflects later changes to the caller's list. The point arrays are kept as
            // given, and their getters hand out copies.
            mElements = Collections.unmodifiableList(elements);
            mPoints = points;
            mScaledPoints = scaledPoints;
        }

        public List<Element> getElements() {
            return mElements;
        }

        public Point[] getPoints() {
            return mPoints.clone();
        }

        public PointD[] getScaledPoints() {
            return mScaledPoints.clone();
        }
    }
}
