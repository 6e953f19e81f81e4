/*
 * Builds a dialog of form cells for subscription parameters and, on submit, gathers the entered
 * values into a JSON array of name/value objects for the host activity. Each add method wraps one
 * cell in its own vertical LinearLayout and appends it to the container found in onCreateView, so
 * onCreateView must run before any add call. Every cell carries its parameter name as its view
 * tag, and non-nullable parameters are recorded in mRequiredParameters and get a superscript
 * asterisk on their label. List cells only hold an index, so their chosen values are tracked in
 * mSelectedChoices. getParameters walks the wrappers in order, reads each cell by its type, and
 * stops at the first required field left empty.
 */
package com.sap.content2go.subscriptiondetails;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.color.MaterialColors;
import com.sap.cloud.mobile.fiori.formcell.ChoiceFormCell;
import com.sap.cloud.mobile.fiori.formcell.DateTimePicker;
import com.sap.cloud.mobile.fiori.formcell.DateTimePickerFormCell;
import com.sap.cloud.mobile.fiori.formcell.FormCell;
import com.sap.cloud.mobile.fiori.formcell.InlineValidation;
import com.sap.cloud.mobile.fiori.formcell.SimplePropertyFormCell;
import com.sap.cloud.mobile.fiori.formcell.SupportsHelperText;
import com.sap.cloud.mobile.fiori.formcell.SwitchFormCell;
import com.sap.content2go.R;
import com.sap.content2go.model.json.SubscriptionParameterListChoice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionsParametersDialog extends DialogFragment {

    private static final Logger sLogger
            = LoggerFactory.getLogger(SubscriptionsParametersDialog.class);

    /**
     * Holds one wrapper layout per field. It is set in onCreateView and read by every add method
     * and by getParameters, so it is null until the view has been created.
     */
    private LinearLayout mLinearLayout;
    private Context mContext;
    /**
     * Names of non-nullable parameters. getParameters checks a name here to decide whether an
     * empty value blocks submission; adding the same name again keeps a single entry.
     */
    private HashSet<String> mRequiredParameters = new HashSet<>();
    /**
     * Selected choice value of each list field, keyed by parameter name.
     */
    private HashMap<String, String> mSelectedChoices = new HashMap<>();
    /**
     * Callbacks to the host activity. onCreateView casts getActivity() to this type, so a host
     * that does not implement it throws ClassCastException when the view is created.
     * onSubmitClicked receives null when a required field is empty.
     */
    public interface ButtonClickListener {
        void onCloseClicked();
        void onSubmitClicked(JSONArray parameters);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        View view = inflater.inflate(R.layout.subscription_params_dialog, container, false);

        mLinearLayout = (LinearLayout) view.findViewById(R.id.subscription_param_dialog_fields);
        mContext = getContext();
        // The listener is taken once here and captured by both click handlers below.
        ButtonClickListener listener = (ButtonClickListener) getActivity();

        ImageButton imageButton = (ImageButton) view.findViewById(R.id.subscription_param_dialog_close);
        Drawable drawable = imageButton.getDrawable();
        int defaultColor = getResources().getColor(R.color.accent, null);
        // Tints the close icon with the theme's colorControlNormal, falling back to the accent
        // color when the theme does not define it.
        int color = MaterialColors.getColor(mContext, R.attr.colorControlNormal, defaultColor);
        drawable.setTint(color);
        imageButton.setOnClickListener(view1 ->{
            listener.onCloseClicked();
        });

        TextView submitButton = view.findViewById(R.id.subscription_param_dialog_submit);
        submitButton.setOnClickListener(view1 -> {
            // getParameters returns null on a missing required value, so the listener gets null
            // rather than a partial array.
            listener.onSubmitClicked(getParameters());
        });

        return view;
    }

    /**
     * Adds a free-text cell whose keyboard depends on the type name. For example, "Edm.Int32"
     * gives a signed number keypad without a decimal point, while a type matching no case keeps
     * the cell's default input type.
     */
    void addTextField(String name, String label, String value, boolean nullable, String type) {
        var linearLayout = getParametersLinearLayout();

        SimplePropertyFormCell cell = new SimplePropertyFormCell(mContext);
        cell.setTag(name);

        // A switch on a String throws NullPointerException for a null type, so type must be
        // non-null.
        switch (type) {
            case "Edm.Double":
            case "Edm.Single":
            case "Edm.Decimal":
                cell.setInputType(InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_FLAG_DECIMAL
                                | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case "Edm.Int16":
            case "Edm.Int32":
            case "Edm.Int64":
                cell.setInputType(InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
        }

        if (value != null) {
            cell.setValue(value);
        }

        if (!nullable) {
            mRequiredParameters.add(name);
            cell.setKey(getRequiredLabel(label));
            cell.setHelperEnabled(true);
            cell.setHelperText(getString(R.string.subscription_parameter_required_helper));
        }
        else {
            cell.setKey(label);
        }
        // Clears the error once the text becomes non-empty. Emptying the field again does not
        // bring the error back; only a failed submit shows it.
        cell.setCellValueChangeListener(new FormCell.CellValueChangeListener<CharSequence>() {
            @Override
            protected void cellChangeHandler(CharSequence charSequence) {
                if (charSequence != null && !charSequence.toString().isEmpty()) {
                    cell.setErrorEnabled(false);
                }
            }
        });
        linearLayout.addView(cell);
        // The order of add calls is the order of entries in the submitted array.
        mLinearLayout.addView(linearLayout);
    }

    void addBooleanField(String name, String label, String value, boolean nullable) {
        var linearLayout = getParametersLinearLayout();
        SwitchFormCell cell = new SwitchFormCell(mContext);
        cell.setTag(name);
        cell.setKeyTextAppearance(R.style.TextAppearance_Fiori_KeyValueCell_Key);
        // Only the exact string "true" turns the switch on; any other value, including "TRUE",
        // leaves it off.
        if (value != null && value.equals("true")) {
            cell.setValue(true);
        }

        if (!nullable) {
            mRequiredParameters.add(name);
            // toString drops the superscript span before upper-casing, so a required key shows a
            // plain asterisk, for example "Email" becomes "EMAIL*".
            cell.setKey(getRequiredLabel(label).toString().toUpperCase());
            cell.setHelperEnabled(true);
            // A switch always yields "true" or "false", never an empty value, so being required
            // never blocks submit for this field.
            cell.setHelperText(getString(R.string.subscription_parameter_required_helper));
        }
        else {
            cell.setKey(label.toUpperCase());
        }

        linearLayout.addView(cell);
        mLinearLayout.addView(linearLayout);
    }

    /**
     * Adds a date-and-time picker. A default value is parsed with the default locale; if parsing
     * fails, the error is logged and the cell stays empty.
     */
    void addDateTimeField(String name, String label, String value, boolean nullable) {
        var linearLayout = getParametersLinearLayout();

        DateTimePickerFormCell cell = getDateTimePickerFormCell(name, label, nullable);
        if (value != null) {
            SimpleDateFormat dateFormat
                    = new SimpleDateFormat("MM/dd/yy, h:mm a", Locale.getDefault());
            try {
                cell.setValue(dateFormat.parse(value));
            } catch (ParseException e) {
                sLogger.error("Failed to parse default date time");
            }
        }

        linearLayout.addView(cell);
        mLinearLayout.addView(linearLayout);
    }

    /**
     * Adds a time-only picker. The parsing formatter is also set as the cell's display formatter,
     * but only when the default parses; otherwise the cell keeps its own formatter.
     */
    void addTimeField(String name, String label, String value, boolean nullable) {
        var linearLayout = getParametersLinearLayout();

        DateTimePickerFormCell cell = getDateTimePickerFormCell(name, label, nullable);
        cell.setDateTimePickerMode(DateTimePicker.DateTimePickerMode.TIME_PICKER);
        if (value != null) {
            SimpleDateFormat dateFormat
                    = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
            try {
                // Parsing only a time still yields a full Date. On submit, getParameters formats
                // it as a full UTC timestamp, so the submitted value includes a date part and a
                // time shifted by the device's offset from UTC.
                Date date = dateFormat.parse(value);
                cell.setDateTimeFormatter(dateFormat);
                cell.setValue(date);
            } catch (ParseException e) {
                sLogger.error("Failed to parse default time");
            }
        }

        linearLayout.addView(cell);
        mLinearLayout.addView(linearLayout);
    }

    /**
     * Adds a single-choice list that can be deselected. Options are shown by label, and the
     * submitted value is the matching choice value.
     */
    void addListField(String name, String label,
                      ArrayList<SubscriptionParameterListChoice> choices, String value,
                      boolean nullable) {
        var linearLayout = getParametersLinearLayout();
        final ChoiceCell choiceCell = new ChoiceCell(mContext);
        choiceCell.setAllowDeselect(true);
        choiceCell.setSingleLine(false);
        choiceCell.setTag(name);

        // Keyed by label, so when two choices share a label, the later one's value wins.
        HashMap<String, String> choicesMap = new HashMap<>();
        for (int i = 0; i < choices.size(); i++) {
            SubscriptionParameterListChoice choice = choices.get(i);
            choicesMap.put(choice.label, choice.value);
        }

        if (!nullable) {
            mRequiredParameters.add(name);

            choiceCell.setKey(getRequiredLabel(label));
            choiceCell.setHelperEnabled(true);
            choiceCell.setHelperText(getString(R.string.subscription_parameter_required_helper));
        }
        else {
            choiceCell.setKey(label);
        }

        // Both lists are copied from the same unchanged map, and the code relies on them lining up
        // by index. The shown options follow the map's iteration order, not the order of choices.
        ArrayList<String> choicesValueList = new ArrayList<>(choicesMap.values());
        ArrayList<String> choicesLabelList = new ArrayList<>(choicesMap.keySet());

        choiceCell.setValueOptions(choicesLabelList.toArray(new String[0]));

        // A preset value is matched against choice values. For example, with a choice labeled
        // "Red" whose value is "r", a preset of "r" selects the index of "r" and stores "r" under
        // this name. A preset with no match leaves the cell unselected and nothing stored.
        if (value != null && !value.isEmpty()) {
            int index = -1;
            for (int i = 0; i < choicesValueList.size(); i++) {
                if (choicesValueList.get(i).equals(value)) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                choiceCell.setValue(index);
                mSelectedChoices.put(name, value);
            }
        }

        choiceCell.setCellValueChangeListener(new FormCell.CellValueChangeListener<Integer>() {
            @Override
            protected void cellChangeHandler(Integer index) {
                choiceCell.setErrorEnabled(false);
                if (index != null) {
                    // -1 means the selection was cleared. Storing null makes getParameters treat a
                    // required list as missing.
                    if (index == -1) {
                        mSelectedChoices.put(name, null);
                    }
                    else {
                        // Converts the index to a label and then to its value through choicesMap,
                        // since the cell only reports positions.
                        String choice = choicesLabelList.get(index);
                        mSelectedChoices.put(name, choicesMap.get(choice));
                    }
                }
            }
        });

        linearLayout.addView(choiceCell);
        mLinearLayout.addView(linearLayout);
    }

    /**
     * Each field's wrapper is full width, wraps its content and stacks vertically.
     */
    private LinearLayout getParametersLinearLayout() {
        LinearLayout linearLayout = new LinearLayout( mContext);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        return linearLayout;
    }

    /**
     * Appends "*" and superscripts only that last character. For example, "Name" becomes "Name*"
     * with the span over positions 4 to 5.
     */
    private SpannableString getRequiredLabel(String label) {
        String asterisk = "*";
        SpannableString spannableString = new SpannableString(label + asterisk);
        spannableString.setSpan(
                new SuperscriptSpan(),
                spannableString.length() - asterisk.length(),
                spannableString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return spannableString;
    }

    /**
     * Shared setup for date and time cells, using the subclass below so the helper text calls go
     * through SupportsHelperText.
     */
    private DateTimePickerFormCell getDateTimePickerFormCell(String name, String label,
                                                             boolean nullable) {
        final DateTimePickerCell cell = new DateTimePickerCell(mContext);
        cell.setTag(name);

        if (!nullable) {
            mRequiredParameters.add(name);
            cell.setKey(getRequiredLabel(label));
            cell.setHelperEnabled(true);
            cell.setHelperText(getString(R.string.subscription_parameter_required_helper));
        }
        else {
            cell.setKey(label);
        }
        return cell;
    }

    // Collects the entered values as name/value pairs; returns null if a required value is missing.
    private JSONArray getParameters() {
        JSONArray parameters = new JSONArray();
        // Only LinearLayout children are read as field wrappers; any other child of the container
        // is skipped.
        for (int i = 0; i < mLinearLayout.getChildCount(); i++) {
            View child = mLinearLayout.getChildAt(i);
            if (child instanceof LinearLayout) {
                for (int j = 0; j < ((LinearLayout) child).getChildCount(); j++) {
                    JSONObject parameter = new JSONObject();
                    View cell = ((LinearLayout) child).getChildAt(j);
                    String value = null;
                    // The instanceof checks decide each field's type and how its value is read.
                    if (cell instanceof SimplePropertyFormCell simplePropertyFormCell) {
                        value = simplePropertyFormCell.getValue().toString();
                    }
                    else if (cell instanceof DateTimePickerFormCell dateTimePickerFormCell) {
                        Date date = dateTimePickerFormCell.getValue();
                        // 'Z' is a literal character here, and the time is formatted in UTC.
                        SimpleDateFormat dateFormat
                                = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        if (date != null) {
                            value = dateFormat.format(date);
                        }
                    } else if (cell instanceof SwitchFormCell switchFormCell) {
                        value = switchFormCell.getValue() ? "true" : "false";
                    }
                    else if (cell instanceof ChoiceCell) {
                        // This field's choice value chosen or preset, or null if the selection
                        // was cleared.
                        value = mSelectedChoices.get(cell.getTag().toString());
                    } else {
                        // Views of any other type add no entry to the array.
                        continue;
                    }
                    var tag = cell.getTag();
                    var name = tag.toString();
                    // The first required field with a null or empty value gets an inline error,
                    // and the method returns null, discarding entries already built.
                    if (mRequiredParameters.contains(name)) {
                        if (value == null || value.isEmpty()) {
                            var inputCell = (InlineValidation) cell;
                            inputCell.setErrorEnabled(true);
                            inputCell.setError(getString(R.string.subscription_parameter_required_error));
                            return null;
                        }
                    }
                    // A JSONException is only logged, and the object is still added to the array.
                    try {
                        parameter.put("name", name);
                        parameter.put("value", value);
                    } catch (JSONException e) {
                        sLogger.error("Error creating subscription parameters JSON");
                    }
                    parameters.put(parameter);
                }
            }
        }
        return parameters;
    }

    /**
     * A choice cell that declares SupportsHelperText; each override only calls the superclass.
     * getParameters also uses this class to recognise list cells and look up their values by tag.
     */
    private static class ChoiceCell extends ChoiceFormCell implements SupportsHelperText {
        public ChoiceCell(Context context) {
            super(context);
        }

        @Override
        public CharSequence getHelperText() {
            return super.getHelperText();
        }

        @Override
        public void setHelperText(CharSequence charSequence) {
            super.setHelperText(charSequence);
        }

        @Override
        public void setHelperTextAppearance(int i) {
            super.setHelperTextAppearance(i);
        }
    }

    /**
     * A date/time picker cell that declares SupportsHelperText; each override only calls the
     * superclass method.
     */
    private static class DateTimePickerCell extends DateTimePickerFormCell
            implements SupportsHelperText {
        public DateTimePickerCell(Context context) {
            super(context);
        }

        @Override
        public CharSequence getHelperText() {
            return super.getHelperText();
        }

        @Override
        public void setHelperText(CharSequence charSequence) {
            super.setHelperText(charSequence);
        }

        @Override
        public void setHelperTextAppearance(int i) {
            super.setHelperTextAppearance(i);
        }
    }
}
