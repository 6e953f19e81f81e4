package com.sap.cloud.mobile.fiori.ocr;

/**
 * A point with double coordinates, e.g. a corner scaled to the zero-to-one range of the preview.
 */
public class PointD {
    public double x;
    public double y;

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
