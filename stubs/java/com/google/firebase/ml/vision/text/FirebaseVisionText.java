// Stand-in for Firebase ML Vision's recognized text (not served): blocks of lines of elements.
package com.google.firebase.ml.vision.text;

import android.graphics.Point;

import java.util.Collections;
import java.util.List;

/**
 * Text found in an image: blocks, each of lines, each of elements (words) with their corner points.
 */
public class FirebaseVisionText {

    private final List<TextBlock> mTextBlocks;

    public FirebaseVisionText(List<TextBlock> textBlocks) {
        mTextBlocks = Collections.unmodifiableList(textBlocks);
    }

    public List<TextBlock> getTextBlocks() {
        return mTextBlocks;
    }

    public static class TextBlock {
        private final List<Line> mLines;

        public TextBlock(List<Line> lines) {
            mLines = Collections.unmodifiableList(lines);
        }

        public List<Line> getLines() {
            return mLines;
        }
    }

    public static class Line {
        private final List<Element> mElements;

        public Line(List<Element> elements) {
            mElements = Collections.unmodifiableList(elements);
        }

        public List<Element> getElements() {
            return mElements;
        }
    }

    public static class Element {
        private final String mText;
        private final Point[] mCornerPoints;

        public Element(String text, Point[] cornerPoints) {
            mText = text;
            mCornerPoints = cornerPoints;
        }

        public String getText() {
            return mText;
        }

        public Point[] getCornerPoints() {
            return mCornerPoints;
        }
    }
}
