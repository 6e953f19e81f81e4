/*
 * Shows a card's actions as a RecyclerView list and implements ActionsView so that
 * ActionsPresenter, built in the constructor from three repositories, can drive it. The presenter
 * decides each row's count, text, icon, grey state and click Runnable. It calls back here to
 * reload the list, show toasts, launch dial, SMS, email, map and browser intents, and render
 * action parameters. Parameter entry runs in a WebView from ActionsWebViewProvider, optionally
 * shown in a dialog, and the dialog is closed before the result reaches the caller's listener.
 * Callers feed the presenter through setHidden, onCardBound and recycle.
 */
package com.sap.content2go.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.sap.content2go.R;
import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.model.entities.GlobalParameter;
import com.sap.content2go.model.json.JsonUtils;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import com.sap.content2go.model.repositories.actions.ActionsRepository;
import com.sap.content2go.model.repositories.globalparameters.GlobalParametersRepository;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;

import java.util.ArrayList;

public class ActionsAdapter extends RecyclerView.Adapter<ActionsAdapter.ActionViewHolder> implements ActionsView {

    /**
     * Used for inflation, resources, dialogs and startActivity; AlertDialog.Builder needs a
     * context that can show windows, such as an Activity.
     */
    private Context mContext;
    private ActionsPresenter mPresenter;
    private ActionsWebViewProvider mWebViewProvider;
    private ActionListListener mListListener;
    private ActionItemListener mItemListener;

    /**
     * Holds a closer for the current parameters dialog; despite its name, onDialogShowing cancels
     * the dialog if it is still showing.
     */
    private AlertDialogListener mAlertDialogListener;

    public interface ActionListListener {
        void actionsListLoaded(boolean noAvailableActions);
    }

    public interface ActionItemListener {
        void onShowRelatedCardsClicked(String cardId);
    }

    public interface AlertDialogListener {
        void onDialogShowing();
    }

    public ActionsAdapter(final Context context, ActionItemListener itemListener) {
        mContext = context;
        mItemListener = itemListener;
        ActionsRepository actionsRepository = RepositoriesHelper.getActionsRepository(context);
        SubscriptionsRepository subscriptionsRepository = RepositoriesHelper.getSubscriptionsRepository(mContext);
        GlobalParametersRepository globalParametersRepository = RepositoriesHelper.getGlobalParametersRepository(mContext);
        mPresenter = new ActionsPresenter(this, actionsRepository, subscriptionsRepository, globalParametersRepository);
        mWebViewProvider = ActionsWebViewProvider.getInstance(context);
    }

    public void setListListener(ActionListListener listListener) {
        mListListener = listListener;
    }

    public void setHidden(boolean isHidden) {
        mPresenter.setHidden(isHidden);
    }

    public void onCardBound(String cardID) {
        mPresenter.onCardBound(cardID);
    }

    public void recycle() {
        mPresenter.recycle();
    }

    // Implementation of ActionsView

    @Override
    public void reloadActions() {
        // notifyDataSetChanged makes every visible row rebind from the presenter's current data.
        // The list listener is then told whether the presenter has no actions to offer.
        notifyDataSetChanged();
        if (mListListener != null) {
            mListListener.actionsListLoaded(mPresenter.noAvailableActions());
        }
    }

    /**
     * The WebView is handed over asynchronously by the provider, and the work on it is posted to
     * the main thread because Android views may only be touched there.
     */
    @Override
    public void renderActionParameters(final boolean showDialog, final String cardId, final ArrayList<String> odataObjects, final ArrayList<GlobalParameter> globalParameters, final String actionID, final String instanceActionID, final boolean instanceActionAllParametersArePredefinedValues, final ActionsJsBridge.ActionsParametersRenderingDoneListener listener) {

        mWebViewProvider.requestWebView(mContext, new ActionsWebViewProvider.NotifyWebViewReady() {
            @Override
            public void onReady(ActionsJsBridge actionsJsBridge, WebView actionsWebView) {
                AppExecutors.doOnMainThread(() -> {

                    // Cleared first so that a render without a dialog cannot cancel a dialog left
                    // over from an earlier render.
                    mAlertDialogListener = null;

                    if (showDialog) {
                        LayoutInflater inflater = LayoutInflater.from(mContext);
                        View layout = inflater.inflate(R.layout.actions_parameters, null);
                        ScrollView scrollView = layout.findViewById(R.id.actions_params_scroll_view);
                        scrollView.removeAllViews();
                        // A view can have only one parent, and addView throws
                        // IllegalStateException otherwise, so the shared WebView is detached from
                        // any earlier container before it goes into the fresh scroll view.
                        ViewGroup actionsWebViewParent = (ViewGroup) actionsWebView.getParent();
                        if (actionsWebViewParent != null) {
                            actionsWebViewParent.removeView(actionsWebView);
                        }
                        actionsWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        scrollView.addView(actionsWebView);

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setView(layout);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        // Taps outside do not close the dialog, leaving back and the end of
                        // rendering as the ways it goes away.
                        dialog.setCanceledOnTouchOutside(false);

                        //save the AlertDialog to dismiss later
                        mAlertDialogListener = () -> {
                            if (dialog.isShowing()) {
                                dialog.cancel();
                            }
                        };

                        Window window = dialog.getWindow();
                        if (window != null) {
                            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            // AlertDialog can mark its window FLAG_ALT_FOCUSABLE_IM when it finds
                            // no text editor, which blocks the soft keyboard for form fields
                            // inside the WebView. Clearing these flags and requesting
                            // SOFT_INPUT_STATE_VISIBLE lets the keyboard appear.
                            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        }
                    }

                    String allCardParametersJSONString;
                    // With global parameters, the card's parameters are combined with them into
                    // one JSON string; with none, null or empty, only the card's own parameters
                    // and models are extracted.
                    if (globalParameters != null && !globalParameters.isEmpty()) {
                        allCardParametersJSONString = JsonUtils.getCardAndGlobalParametersAsString(cardId, globalParameters);
                    } else {
                        allCardParametersJSONString = JsonUtils.extractParametersAndModelsAsString(cardId);
                    }

                    // The app's files directory path goes along with the card id and the JSON
                    // built above.
                    actionsJsBridge.renderActionParameters(cardId, mContext.getFilesDir().getPath(), odataObjects, allCardParametersJSONString, actionID, instanceActionID, instanceActionAllParametersArePredefinedValues,
                            (success, params, errorMessage) -> {
                                // close the parameters dialog, if any, before passing on the result
                                if (mAlertDialogListener != null) {
                                    mAlertDialogListener.onDialogShowing();
                                }
                                listener.onRenderingDone(success, params, errorMessage);
                            }
                    );
                });
            }
        });
    }

    @Override
    public void showToast(int stringResourceId) {
        // Toasts are posted to the main thread so the presenter can trigger them from any thread.
        AppExecutors.doOnMainThread(() -> {
            Toast.makeText(mContext, stringResourceId, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void showErrorToast(String errorMessage) {
        AppExecutors.doOnMainThread(() -> {
            Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void onShowRelatedCardsClicked(String sapKey) {
        if (mItemListener != null) {
            mItemListener.onShowRelatedCardsClicked(sapKey);
        }
    }

    @Override
    public void onPhoneClicked(String number) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
        // no call permission is involved.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        mContext.startActivity(intent);
    }

    @Override
    public void onSmsClicked(String number) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setData(Uri.parse("sms:" + number));
        mContext.startActivity(smsIntent);
    }

    @Override
    public void onEmailClicked(String[] mailAddresses) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        // The mailto: URI carries no address; the recipients travel as the EXTRA_EMAIL array
        // instead.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, mailAddresses);
        mContext.startActivity(emailIntent);
    }

    @Override
    public void onMapsClicked(String address) {
        // geo:0,0 with a q query asks a maps app to search for the address rather than to show
        // fixed coordinates. Uri.encode escapes spaces and commas, so "Main St 1" becomes
        // "Main%20St%201".
        String geoUrl = "geo:0,0?q=" + Uri.encode(address);
        Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUrl));
        mContext.startActivity(mapsIntent);
    }

    @Override
    public void onWebsiteClicked(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        // A null from resolveActivity means no installed app handles the URL, so the user gets an
        // alert instead of a startActivity call.
        if (browserIntent.resolveActivity(mContext.getPackageManager()) == null) {
            showNoAppToOpenWebsiteAlert();
        } else {
            mContext.startActivity(browserIntent);
        }
    }

    private void showNoAppToOpenWebsiteAlert() {
        AlertDialog.Builder noAppToOpenWebsiteAlert = new AlertDialog.Builder(mContext);
        noAppToOpenWebsiteAlert.setMessage(R.string.no_app_to_open_website);
        // A null click listener means the OK button just dismisses the alert.
        noAppToOpenWebsiteAlert.setPositiveButton(R.string.ok, null);
        noAppToOpenWebsiteAlert.create().show();
    }

    @Override
    public String getShowRelatedCardsStringResource() {
        return getStringFromResourceId(R.string.show_related_cards);
    }

    @Override
    public String getSmsStringResource() {
        return getStringFromResourceId(R.string.sms);
    }

    @Override
    public String getCallStringResource() {
        return getStringFromResourceId(R.string.call);
    }

    @Override
    public String getEmailStringResource() {
        return getStringFromResourceId(R.string.email);
    }

    @Override
    public String getMapsStringResource() {
        return getStringFromResourceId(R.string.maps);
    }

    @Override
    public String getWebsiteStringResource() {
        return getStringFromResourceId(R.string.websites);
    }

    @Override
    public String getPendingStringResource() {
        return getStringFromResourceId(R.string.performed_action_pending);
    }

    /**
     * The presenter gets all its labels through these getters, which resolve them from the app
     * resources of mContext.
     */
    private String getStringFromResourceId(int resId) {
        return mContext.getResources().getString(resId);
    }

    // Implementation of RecyclerView.Adapter

    class ActionViewHolder extends RecyclerView.ViewHolder {
        /**
         * The whole row view, which receives the click listener.
         */
        private View root;
        private TextView textView;
        private ImageView imageView;

        private ActionViewHolder(View root) {
            super(root);
            this.root = root;
            textView = root.findViewById(R.id.action_text);
            imageView = root.findViewById(R.id.action_image);
        }
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_action, parent, false);
        return new ActionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ActionViewHolder holder, int position) {
        String actionLabelText = mPresenter.getTextForActionAtPosition(position);
        int actionImageId = mPresenter.getDrawableIdForActionAtPosition(position);
        Runnable onClickRunnable = mPresenter.getOnClickForActionAtPosition(position);
        int primaryTextColor = mContext.getColor(R.color.primaryText);
        boolean isTextGray = mPresenter.isActionGrayAtPosition(position);

        // Grey actions use the secondary text colour; the same flag drives isActionClickDisabled.
        int textColor = isTextGray ? mContext.getColor(R.color.secondaryText) : primaryTextColor;
        holder.textView.setText(actionLabelText);
        holder.textView.setTextColor(textColor);
        Drawable actionDrawable = mContext.getDrawable(actionImageId);
        holder.imageView.setImageDrawable(actionDrawable);

        // Holders are reused, so the listener is cleared when there is no Runnable; otherwise a
        // recycled row would keep the click of the action it showed before.
        if (onClickRunnable != null) {
            holder.root.setOnClickListener(view -> onClickRunnable.run());
        } else {
            holder.root.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mPresenter.getNumberOfActionsToShow();
    }

    @Override
    public boolean shouldHideShowRelatedCards() {
        // With no item listener there is nowhere to send the show-related-cards click, so the
        // presenter is told to hide that action.
        return mItemListener == null;
    }

    /**
     * These position-based accessors read the same presenter data that onBindViewHolder uses, for
     * callers outside the list.
     */
    public String getActionText(int position) {
        return mPresenter.getTextForActionAtPosition(position);
    }

    public Runnable getActionOnClick(int position) {
        return mPresenter.getOnClickForActionAtPosition(position);
    }

    public boolean isActionClickDisabled(int position) {
        return mPresenter.isActionGrayAtPosition(position);
    }
}
