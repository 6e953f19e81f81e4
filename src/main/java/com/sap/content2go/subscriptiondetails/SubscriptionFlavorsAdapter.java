/*
 * RecyclerView adapter that lists a card type's flavors, one row per flavor. Each row shows the
 * flavor's options as "label : value" pairs, plus buttons to delete the flavor or open its
 * reminder settings. Option names become labels through the subscription parameters, and values
 * become readable text: booleans are capitalised, select-list values are replaced by their choice
 * label, and date-time and time values are reformatted from the UTC stamp. Flavors with a
 * temporary id, created locally by the presenter after a subscribe, get disabled buttons. The
 * adapter keeps its own copies of both lists, so the screen keeps it in step through addFlavor,
 * removeFlavorAfterDeletion and removeAllFlavors.
 */
package com.sap.content2go.subscriptiondetails;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sap.content2go.R;
import com.sap.content2go.model.json.SubscriptionFlavor;
import com.sap.content2go.model.json.SubscriptionFlavorOption;
import com.sap.content2go.model.json.SubscriptionParameter;
import com.sap.content2go.model.json.SubscriptionParameterListChoice;
import com.sap.content2go.remindersettings.ReminderSettingsActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionFlavorsAdapter extends RecyclerView.Adapter {

    private static final Logger sLogger = LoggerFactory.getLogger(SubscriptionFlavorsAdapter.class);

    private Context mContext;
    private String mCardTypeId;
    private ArrayList<SubscriptionFlavor> mSubscriptionFlavors;
    private ArrayList<SubscriptionParameter> mSubscriptionParameters;
    private DeleteFlavorListener mListener;
    /**
     * The trailing Z is matched as literal text; the time is read in UTC, as the parameters
     * dialog writes it.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());

    /**
     * Both lists must be non-null, since they are copied with new ArrayList. Later changes to the
     * caller's lists do not reach the adapter, although the flavor objects themselves are shared.
     */
    SubscriptionFlavorsAdapter(String cardTypeId, Context context,
                               ArrayList<SubscriptionFlavor> subscriptionFlavors,
                               ArrayList<SubscriptionParameter> subscriptionParameters,
                               DeleteFlavorListener listener) {
        mCardTypeId = cardTypeId;
        mContext = context;
        mSubscriptionParameters = new ArrayList<>(subscriptionParameters);
        mSubscriptionFlavors = new ArrayList<>(subscriptionFlavors);
        mListener = listener;
        // Only the parser is set to UTC; the display formats created in onBindViewHolder use the
        // device's default zone, so a stored 12:00Z shows in local time.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_subscription_flavor, parent, false);
        return new SubscriptionFlavorsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SubscriptionFlavorsViewHolder flavorsHolder = (SubscriptionFlavorsViewHolder) holder;

        ArrayList<SubscriptionFlavorOption> options = mSubscriptionFlavors.get(position).options;
        // Sorts the shared option list in place by SubscriptionFlavorOption's natural order, so
        // the flavor object stays reordered after binding.
        Collections.sort(options);

        StringBuilder optionString = new StringBuilder();
        for (int i = 0; i < options.size(); i++) {
            // A separator goes before every option except the first, for example "A : 1, B : 2".
            if (i > 0) {
                optionString.append(", ");
            }
            SubscriptionFlavorOption option = options.get(i);
            String name = option.name;
            String value = option.value;

            // A name with no matching parameter is shown as the raw name.
            optionString.append(getParameterLabel(name));
            optionString.append(" : ");
            // A null value leaves the pair ending in " : ".
            if (value != null) {
                // Booleans are detected by exact lowercase text before any parameter lookup, so
                // "true" shows as "True".
                if (value.equals("true") || value.equals("false")) {
                    value = StringUtils.capitalize(value);
                } else {
                    SubscriptionParameter parameter = getParameter(name);
                    if (parameter != null) {
                        final String parameterType = parameter.type;
                        // The parameter's type must be non-null. A select-list value that matches
                        // no choice is shown unchanged.
                        if (parameterType.equals("SelectList") && parameter.selectListProperties != null) {
                            for (SubscriptionParameterListChoice choice : parameter.selectListProperties.choices) {
                                if (choice.value.equals(value)) {
                                    // change flavor value to label
                                    value = choice.label;
                                    break;
                                }
                            }
                        } else if (parameterType.equals("Edm.DateTime")) {
                            // A value that does not match the stored pattern is logged and shown
                            // as the raw text.
                            try {
                                Date date = mDateFormat.parse(value);
                                value = new SimpleDateFormat("MMM d, yyyy hh:mm aaa", Locale.getDefault()).format(date);
                            } catch (ParseException e) {
                                sLogger.error("Failed to parse date time");
                            }
                        } else if (parameterType.equals("Edm.Time")) {
                            try {
                                // For Edm.Time only the time of day is kept, in a 12-hour format
                                // with seconds.
                                Date date = mDateFormat.parse(value);
                                value = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault()).format(date);
                            } catch (ParseException e) {
                                sLogger.error("Failed to parse time");
                            }
                        }
                    }
                }
                optionString.append(value);
            }
        }
        flavorsHolder.mSubscriptionFlavor.setText(optionString);

        final String flavorId = mSubscriptionFlavors.get(position).id;
        // Ids with this prefix come from the presenter's local addFlavor. Holders are reused
        // between rows, so both branches set the enabled state and listeners explicitly rather
        // than keep those of an earlier row.
        if (!flavorId.startsWith("SUBSCRIPTION_FLAVOR_TEMP")) {
            flavorsHolder.mSubscriptionFlavorDelete.setEnabled(true);
            flavorsHolder.mSubscriptionFlavorDelete.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onFlavorDeleted(flavorId);
                }
            }));

            flavorsHolder.mSubscriptionFlavorReminder.setEnabled(true);
            flavorsHolder.mSubscriptionFlavorReminder.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReminders(flavorId);
                }
            }));
        } else {
            flavorsHolder.mSubscriptionFlavorDelete.setEnabled(false);
            flavorsHolder.mSubscriptionFlavorDelete.setOnClickListener(null);
            flavorsHolder.mSubscriptionFlavorReminder.setEnabled(false);
            flavorsHolder.mSubscriptionFlavorReminder.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mSubscriptionFlavors.size();
    }

    class SubscriptionFlavorsViewHolder extends RecyclerView.ViewHolder {
        private TextView mSubscriptionFlavor;
        private ImageButton mSubscriptionFlavorReminder, mSubscriptionFlavorDelete;

        SubscriptionFlavorsViewHolder(View itemView) {
            super(itemView);
            mSubscriptionFlavor = itemView.findViewById(R.id.subscription_flavor_item);
            mSubscriptionFlavorReminder = itemView.findViewById(R.id.subscription_flavor_reminder);
            mSubscriptionFlavorDelete = itemView.findViewById(R.id.subscription_flavor_delete);
        }
    }

    /**
     * Appends the flavor and notifies only the new last position.
     */
    void addFlavor(SubscriptionFlavor flavor) {
        mSubscriptionFlavors.add(flavor);
        notifyItemInserted(mSubscriptionFlavors.size() - 1);
    }

    /**
     * Finds the first flavor with that id, and an unknown id changes nothing. After removal, the
     * rows from index onward are marked changed so they rebind at their new positions.
     */
    void removeFlavorAfterDeletion(String flavorId) {
        int index = -1;
        for (SubscriptionFlavor subscriptionFlavor : mSubscriptionFlavors) {
            if (subscriptionFlavor.id.equals(flavorId)) {
                index = mSubscriptionFlavors.indexOf(subscriptionFlavor); // get index of the flavor to be deleted
                break;
            }
        }

        if (index != -1) {
            mSubscriptionFlavors.remove(index);
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, mSubscriptionFlavors.size());
        }
    }

    /**
     * Clears only the adapter's copy of the list, then redraws every row.
     */
    void removeAllFlavors() {
        mSubscriptionFlavors.clear();
        notifyDataSetChanged();
    }

    /**
     * Opens the reminder settings screen with both the card type id and the flavor id as extras.
     */
    private void showReminders(String flavorId) {
        Intent intent = new Intent(mContext, ReminderSettingsActivity.class);
        intent.putExtra("EXTRA_SUBSCRIPTION_CARD_TYPE_ID", mCardTypeId);
        intent.putExtra("EXTRA_SUBSCRIPTION_FLAVOR_ID", flavorId);
        mContext.startActivity(intent);
    }

    /**
     * Linear search by exact name that returns the first match, or null.
     */
    private SubscriptionParameter getParameter(String name) {
        for (SubscriptionParameter parameter : mSubscriptionParameters) {
            if (parameter.name.equals(name)) {
                return parameter;
            }
        }
        return null;
    }

    private String getParameterLabel(String name) {
        SubscriptionParameter parameter = getParameter(name);
        if (parameter != null) {
            return parameter.label;
        }
        return name;
    }

    /**
     * Called with the id of the row whose delete button was pressed; the adapter removes the row
     * only later, through removeFlavorAfterDeletion.
     */
    public interface DeleteFlavorListener {
        void onFlavorDeleted(String flavorId);
    }
}
