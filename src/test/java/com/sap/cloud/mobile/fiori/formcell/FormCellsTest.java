/*
 * Robolectric tests that drive form cells through their child widgets (chips, switches, text views
 * and picker dialogs) the way a tap would. Each test then checks both `getValue` and the values
 * the cell reports. `recorder` turns a list into a `CellValueChangeListener` that appends every
 * reported value. The listener is registered after the starting value is set, so the list holds
 * only the changes made by taps; in the choice test the initial 2 does not appear. `find` returns
 * the first view of a type, searching the tree depth-first.
 */
package com.sap.cloud.mobile.fiori.formcell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.sap.cloud.mobile.fiori.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormCellsTest {

    private Context mContext;

    @Before
    public void setUp() {
        // Wraps the application in a MaterialComponents theme, because `Chip` and the other
        // Material widgets in the cells refuse to inflate under a theme that is not of that
        // family.
        mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Theme_MaterialComponents_Light_NoActionBar);
    }

    /** Records the values a cell reports. */
    private static <T> FormCell.CellValueChangeListener<T> recorder(List<T> values) {
        // `cellChangeHandler` is the protected hook a listener overrides, so an anonymous subclass
        // is needed.
        return new FormCell.CellValueChangeListener<T>() {
            @Override
            protected void cellChangeHandler(T value) {
                values.add(value);
            }
        };
    }

    /**
     * Pre-order search that checks the root itself first and returns the first match, or null when
     * the tree holds none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void choiceCellReportsTheTappedOptionAndClearsOnlyWhenDeselectIsAllowed() {
        ChoiceFormCell cell = new ChoiceFormCell(mContext);
        cell.setValueOptions(new String[]{"Daily", "Weekly", "Monthly"});
        // Index 2 starts the cell on "Monthly".
        cell.setValue(2);
        List<Integer> reported = new ArrayList<>();
        cell.setCellValueChangeListener(recorder(reported));
        ChipGroup chips = find(cell, ChipGroup.class);

        chips.getChildAt(1).performClick();
        assertEquals(Integer.valueOf(1), cell.getValue());
        // Tapping chip 1 selects "Weekly" and unchecks chip 2, so only one choice stays checked.
        assertFalse(((Chip) chips.getChildAt(2)).isChecked());
        // A second tap on the checked chip changes nothing and reports nothing, since the final
        // list holds just 1 and -1.
        chips.getChildAt(1).performClick();
        assertEquals("deselect is off: the choice stays", Integer.valueOf(1), cell.getValue());
        assertTrue(((Chip) chips.getChildAt(1)).isChecked());

        cell.setAllowDeselect(true);
        chips.getChildAt(1).performClick();
        // With deselect allowed, the same tap clears the choice to -1.
        assertEquals(Integer.valueOf(-1), cell.getValue());
        assertEquals(Arrays.asList(1, -1), reported);
    }

    @Test
    public void switchCellReportsItsNewState() {
        SwitchFormCell cell = new SwitchFormCell(mContext);
        cell.setKey("NOTIFY");
        cell.setValue(true);
        List<Boolean> reported = new ArrayList<>();
        cell.setCellValueChangeListener(recorder(reported));

        // The switch is the first `CompoundButton` in the tree; one tap flips the state from true
        // to false.
        find(cell, CompoundButton.class).performClick();
        assertFalse(cell.getValue());
        assertEquals(Arrays.asList(false), reported);
        cell.setEditable(false);
        // A cell that is not editable disables its switch.
        assertFalse(find(cell, CompoundButton.class).isEnabled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void switchCellShowsItsKeyOnOneLineBesideTheSwitch() {
        SwitchFormCell cell = new SwitchFormCell(mContext);
        cell.setKey("Notify me");
        // An UNSPECIFIED height lets the cell pick its own height. Native graphics mode makes text
        // measurement real, so the line count means something.
        cell.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        cell.layout(0, 0, 1080, cell.getMeasuredHeight());

        // `CompoundButton` is itself a `TextView`, so this could find the switch; checking the
        // text confirms the key label was found.
        TextView key = find(cell, TextView.class);
        assertEquals("Notify me", key.getText().toString());
        assertEquals(1, key.getLineCount());
        // The label must end at or before the switch's left edge.
        assertTrue(key.getRight() <= find(cell, CompoundButton.class).getLeft());
    }

    @Test
    public void simplePropertyCellTakesBackItsColoursWhenEnabledAgain() {
        SimplePropertyFormCell cell = new SimplePropertyFormCell(mContext);
        cell.setHelperEnabled(true);
        cell.setHelperText("Required");
        TextView value = find(cell, EditText.class);
        // Uses the helper text view's id from the Material library to reach it directly.
        TextView helper = cell.findViewById(R.id.textinput_helper_text);
        // The colours are recorded while the cell is enabled, so the state after disabling and
        // re-enabling can be compared with them.
        int[] enabled = {value.getCurrentTextColor(), helper.getCurrentTextColor()};

        cell.setEnabled(false);
        cell.setEnabled(true);
        assertArrayEquals(enabled, new int[]{value.getCurrentTextColor(), helper.getCurrentTextColor()});
    }

    @Test
    public void dateTimeCellTakesThePickedTimeAndShowsItInItsFormat() throws Exception {
        DateTimePickerFormCell cell = new DateTimePickerFormCell(mContext);
        assertNotNull("a new cell holds a date", cell.getValue());
        SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss a", Locale.US);
        // Parsing with the 12-hour pattern gives 14:05 in the default time zone.
        Date start = format.parse("02:05:00 PM");
        cell.setDateTimePickerMode(DateTimePicker.DateTimePickerMode.TIME_PICKER);
        cell.setDateTimeFormatter(format);
        cell.setValue(start);
        List<Date> reported = new ArrayList<>();
        cell.setCellValueChangeListener(recorder(reported));

        TextView value = null;
        // Searches only the cell's direct children, keeping the last `TextView` that shows the
        // value in the given format.
        for (int i = 0; i < cell.getChildCount(); i++) {
            if (cell.getChildAt(i) instanceof TextView && "02:05:00 PM".contentEquals(((TextView) cell.getChildAt(i)).getText())) {
                value = (TextView) cell.getChildAt(i);
            }
        }
        assertNotNull("the value shows in the given format", value);
        value.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the dialog without changes must report the unchanged time once. Idling the
        // main looper lets the posted work finish first.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, reported.size());
        Calendar picked = Calendar.getInstance();
        picked.setTime(cell.getValue());
        // The "02 PM" entered through the 12-hour format comes back as hour 14 of the day.
        assertEquals(14, picked.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, picked.get(Calendar.MINUTE));
    }

    @Test
    public void dateTimeCellWithoutAValueOpensThePickerOnTap() {
        DateTimePickerFormCell cell = new DateTimePickerFormCell(mContext);
        cell.setValue(null);
        // Taps every direct child that has a click listener, so the test passes whichever child
        // opens the picker.
        for (int i = 0; i < cell.getChildCount(); i++) {
            if (cell.getChildAt(i).hasOnClickListeners()) {
                cell.getChildAt(i).performClick();
            }
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void statusLineShowsTheErrorOverTheHelperTextAndHidesWhenBothAreOff() {
        ChoiceFormCell cell = new ChoiceFormCell(mContext);
        cell.setHelperEnabled(true);
        cell.setHelperText("Required");
        // No error view exists until errors are enabled.
        assertNull(cell.getErrorView());

        cell.setErrorEnabled(true);
        cell.setError("Enter a value");
        TextView error = cell.getErrorView();
        assertEquals("Enter a value", error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());

        cell.setErrorEnabled(false);
        // The cell's last child is the status line; with the error off, it shows the helper text
        // again.
        assertEquals("Required", ((TextView) cell.getChildAt(cell.getChildCount() - 1)).getText().toString());
        cell.setHelperEnabled(false);
        // With both the error and the helper off, the status line is GONE.
        assertEquals(View.GONE, cell.getChildAt(cell.getChildCount() - 1).getVisibility());
    }

    @Test
    public void filterChipCellHoldsTheCheckedIndices() {
        FilterChipFormCell cell = new FilterChipFormCell(mContext);
        cell.setKey("Status");
        cell.setValueOptions(new String[]{"Open", "Closed", "Pending"});
        cell.setValue(Arrays.asList(0, 2));
        List<List<Integer>> reported = new ArrayList<>();
        cell.setCellValueChangeListener(recorder(reported));

        ChipGroup chips = find(cell, ChipGroup.class);
        chips.getChildAt(1).performClick();
        // The order of the indices is not fixed, so the returned list is sorted in natural order
        // before comparing.
        List<Integer> value = cell.getValue();
        value.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), value);
        // Tapping chip 1 adds index 1 to the checked set of 0 and 2 and sends one report.
        assertEquals(1, reported.size());
    }

    @Test
    public void filterChipCellTakesBackItsCheckedIndicesFromAParcel() {
        FilterChipFormCell cell = new FilterChipFormCell(mContext);
        cell.setValueOptions(new String[]{"Open", "Closed", "Pending"});
        cell.setValue(Arrays.asList(0, 2));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(cell.onSaveInstanceState(), 0);
        // The parcel has to be rewound before reading, or `readParcelable` starts past the written
        // data.
        parcel.setDataPosition(0);
        // The class's loader is passed so the saved-state class can be resolved when it is read
        // back.
        Parcelable state = parcel.readParcelable(FilterChipFormCell.class.getClassLoader());
        parcel.recycle();

        FilterChipFormCell restored = new FilterChipFormCell(mContext);
        // The same options are set before restoring, so the saved indices 0 and 2 refer to the
        // same chips.
        restored.setValueOptions(new String[]{"Open", "Closed", "Pending"});
        restored.onRestoreInstanceState(state);
        List<Integer> value = restored.getValue();
        value.sort(null);
        assertEquals(Arrays.asList(0, 2), value);
    }
}
