/*
 * Checks that TextBlockTopology, built from a set of recognised words, groups them into rows read
 * top to bottom and columns read left to right, and scales a row's outline to the preview size.
 * The word helper turns each word into an axis-aligned box against a 1000 by 500 preview. The
 * texts helper joins a list of elements with single spaces, so a whole row or column can be
 * compared as one string.
 */
package com.sap.cloud.mobile.fiori.ocr;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextBlockTopologyTest {

    /**
     * Every element is scaled against this size, so scaled x is the pixel x divided by 1000 and
     * scaled y is the pixel y divided by 500.
     */
    private static final Size PREVIEW = new Size(1000, 500);

    private static FioriOcrObservation.Element word(String text, int left, int top, int right, int bottom) {
        // The corners go top-left, top-right, bottom-right, bottom-left. The row assertions below
        // read point 0 as a left corner and point 1 as a right corner.
        return new FioriOcrObservation.Element(text, new Point[]{new Point(left, top), new Point(right, top),
                new Point(right, bottom), new Point(left, bottom)}, PREVIEW);
    }

    private static String texts(List<FioriOcrObservation.Element> elements) {
        StringBuilder sb = new StringBuilder();
        for (FioriOcrObservation.Element e : elements) {
            sb.append(e.getText()).append(' ');
        }
        // trim drops the space left after the last word, so an empty list gives an empty string.
        return sb.toString().trim();
    }

    /**
     * The words go in as an unordered HashSet, listed in mixed order and with tops a few pixels
     * apart. The expected rows and their order therefore come from the topology's own grouping,
     * not from the input order.
     */
    @Test
    public void groupsWordsIntoRowsAndColumnsInReadingOrder() {
        // a table, slightly skewed: "Name Qty" over "Bolt 12" over "Nut 7"
        TextBlockTopology topology = new TextBlockTopology(new HashSet<>(Arrays.asList(
                word("Qty", 600, 102, 700, 140), word("Name", 100, 100, 300, 140),
                word("Bolt", 100, 200, 260, 240), word("12", 610, 205, 680, 245),
                word("7", 620, 300, 660, 338), word("Nut", 100, 298, 220, 340))));

        assertEquals(3, topology.getRows().size());
        assertEquals("Name Qty", texts(topology.getRows().get(0).getElements()));
        assertEquals("Bolt 12", texts(topology.getRows().get(1).getElements()));
        assertEquals("Nut 7", texts(topology.getRows().get(2).getElements()));
        assertEquals(2, topology.getColumns().size());
        assertEquals("Name Bolt Nut", texts(topology.getColumns().get(0).getElements()));
        assertEquals("Qty 12 7", texts(topology.getColumns().get(1).getElements()));

        // a row spans from its first word's left corners to its last word's right corners, scaled to the preview
        PointD[] row = topology.getRows().get(0).getScaledPoints();
        // The first row starts at the left edge of "Name" and its top, 100 and 100, giving
        // 100/1000 = 0.1 and 100/500 = 0.2. It ends at the right edge of "Qty", 700/1000 = 0.7.
        // The bottom corner's y is 140/500 = 0.28.
        assertEquals(0.1, row[0].x, 1e-9);
        assertEquals(0.2, row[0].y, 1e-9);
        assertEquals(0.7, row[1].x, 1e-9);
        assertEquals(0.28, row[2].y, 1e-9);
    }
}
