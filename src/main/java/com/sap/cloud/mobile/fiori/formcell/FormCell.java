package com.sap.cloud.mobile.fiori.formcell;

/**
 * A form cell holds one value of type T that the user views or edits, and reports changes of it
 * to a {@link CellValueChangeListener}.
 *
 * @param <T> the type of the cell's value
 */
public interface FormCell<T> {

    /**
     * The kinds of form cells; {@link #getCellType()} returns the ordinal of one of them.
     */
    enum WidgetType {
        SIMPLE_CELL,
        NOTE,
        SWITCH,
        CHOICE,
        FILTERCHIP,
        DATE_TIME_PICKER
    }

    T getValue();

    void setValue(T value);

    CellValueChangeListener<T> getCellValueChangeListener();

    void setCellValueChangeListener(CellValueChangeListener<T> listener);

    /**
     * @return the ordinal of the cell's {@link WidgetType}
     */
    int getCellType();

    boolean isEditable();

    void setEditable(boolean editable);

    /**
     * Receives the changes of a cell's value. Subclasses handle a change in
     * {@link #cellChangeHandler(Object)}.
     *
     * @param <T> the type of the cell's value
     */
    abstract class CellValueChangeListener<T> {

        /**
         * Called by the cell after its value changed.
         *
         * @param value the new value
         */
        public void cellChanged(T value) {
            cellChangeHandler(value);
        }

        /**
         * Called by the cell before its value changes.
         *
         * @param value the value before the change
         */
        public void beforeCellChanged(T value) {
        }

        /**
         * Called by the cell when its value field gains or loses focus.
         *
         * @param value the current value
         */
        public void focusChanged(T value) {
        }

        /**
         * Handles a change of the cell's value.
         *
         * @param value the new value
         */
        protected abstract void cellChangeHandler(T value);
    }
}
