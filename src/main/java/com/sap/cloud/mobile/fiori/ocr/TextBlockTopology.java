package com.sap.cloud.mobile.fiori.ocr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * The text elements of one frame, grouped into rows (elements whose vertical centres fall within the
 * height of the row's first element, left to right) and columns (elements whose horizontal centres
 * fall within the width of the column's first element, top to bottom).
 */
public class TextBlockTopology {

    private final Set<FioriOcrObservation.Element> mElements;
    private final List<FioriOcrObservation.Row> mRows = new ArrayList<>();
    private final List<FioriOcrObservation.Column> mColumns = new ArrayList<>();

    public TextBlockTopology(Set<FioriOcrObservation.Element> elements) {
        mElements = Collections.unmodifiableSet(elements);
        for (List<FioriOcrObservation.Element> row : group(elements, true)) {
            mRows.add(Utility.convertElementListToOcrRow(row));
        }
        for (List<FioriOcrObservation.Element> column : group(elements, false)) {
            mColumns.add(Utility.convertElementListToOcrColumn(column));
        }
    }

    public Set<FioriOcrObservation.Element> getElements() {
        return mElements;
    }

    /**
     * @return the rows, top to bottom
     */
    public List<FioriOcrObservation.Row> getRows() {
        return Collections.unmodifiableList(mRows);
    }

    /**
     * @return the columns, left to right
     */
    public List<FioriOcrObservation.Column> getColumns() {
        return Collections.unmodifiableList(mColumns);
    }

    private static List<List<FioriOcrObservation.Element>> group(Set<FioriOcrObservation.Element> elements, boolean rows) {
        // Across the groups: sort by the position that separates them; along a group: by the other one
        Comparator<FioriOcrObservation.Element> across = Comparator.comparingDouble(e -> centre(e, rows));
        Comparator<FioriOcrObservation.Element> along = Comparator.comparingDouble(e -> centre(e, !rows));
        List<FioriOcrObservation.Element> sorted = new ArrayList<>(elements);
        sorted.sort(across.thenComparing(along));
        List<List<FioriOcrObservation.Element>> groups = new ArrayList<>();
        for (FioriOcrObservation.Element element : sorted) {
            List<FioriOcrObservation.Element> target = null;
            for (List<FioriOcrObservation.Element> g : groups) {
                FioriOcrObservation.Element first = g.get(0);
                double c = centre(element, rows);
                if (c >= low(first, rows) && c <= high(first, rows)) {
                    target = g;
                    break;
                }
            }
            if (target == null) {
                target = new ArrayList<>();
                groups.add(target);
            }
            target.add(element);
        }
        for (List<FioriOcrObservation.Element> g : groups) {
            g.sort(along);
        }
        return groups;
    }

    private static double low(FioriOcrObservation.Element e, boolean vertical) {
        return vertical ? Math.min(e.getTopLeft().y, e.getTopRight().y) : Math.min(e.getTopLeft().x, e.getBottomLeft().x);
    }

    private static double high(FioriOcrObservation.Element e, boolean vertical) {
        return vertical ? Math.max(e.getBottomLeft().y, e.getBottomRight().y) : Math.max(e.getTopRight().x, e.getBottomRight().x);
    }

    private static double centre(FioriOcrObservation.Element e, boolean vertical) {
        return (low(e, vertical) + high(e, vertical)) / 2;
    }
}
