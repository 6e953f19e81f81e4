package com.sap.content2go.deck;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.sap.content2go.R;
import com.sap.content2go.actions.ActionsAdapter;
import com.sap.content2go.card.CardViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapts a list of card ids to card views. One shared flag decides whether every bound card shows
 * its actions.
 */
public class GroupAdapter extends RecyclerView.Adapter<CardViewHolder> {

    private List<String> mCardIds;
    private RecyclerView mRecyclerView;
    private boolean mActionsVisible;
    private ActionsAdapter.ActionItemListener mActionItemListener;
    private CardViewHolder.CardClickListener mCardClickListener;
    private CardViewHolder.ShareClickListener mShareClickListener;

    GroupAdapter(ActionsAdapter.ActionItemListener actionItemListener,
                 CardViewHolder.CardClickListener cardClickListener,
                 CardViewHolder.ShareClickListener shareClickListener) {
        mActionItemListener = actionItemListener;
        mCardClickListener = cardClickListener;
        mShareClickListener = shareClickListener;
    }

    /**
     * Only views currently attached to the RecyclerView are told; recycled or cached holders are
     * not. Call this only after the adapter has been attached, because mRecyclerView is set in
     * onAttachedToRecyclerView.
     */
    void onActivityDestroyed() {
        int numberOfItems = mRecyclerView.getChildCount();
        for (int i = 0; i < numberOfItems; i++) {
            View item = mRecyclerView.getChildAt(i);
            if (item != null) {
                RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder(item);
                if (viewHolder instanceof CardViewHolder) {
                    ((CardViewHolder) viewHolder).onActivityDestroyed();
                }
            }
        }
    }

    /**
     * Copies the list, so later changes to the caller's list do not reach the adapter. Actions
     * start hidden again after each update.
     */
    void updateGroup(List<String> cards) {
        mCardIds = new ArrayList<>(cards);
        mActionsVisible = false;
        notifyDataSetChanged();
    }

    /**
     * Call updateGroup first, because mCardIds is null until then. A position past the end
     * appends. A position equal to the size also appends, through add(position). A negative
     * position throws.
     */
    void addCard(int position, String id) {
        if (position > getItemCount()) {
            mCardIds.add(id);
            notifyItemInserted(getItemCount() - 1);
        } else {
            mCardIds.add(position, id);
            notifyItemInserted(position);
        }
    }

    void removeCardAtPosition(int position) {
        mCardIds.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        CardViewHolder vh = new CardViewHolder(
                (CardView) layoutInflater.inflate(R.layout.item_card, parent, false),
                mActionItemListener);
        vh.setCardClickListener(mCardClickListener);
        vh.setShareClickListener(mShareClickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull CardViewHolder holder, final int position) {
        final String cardId = mCardIds.get(position);
        // The listener reads the card's current position when clicked. Clicking flips the shared
        // flag and rebinds every other card. For example, with 5 cards and position 2, rows 0-1
        // and 3-4 are rebound and row 2 keeps its current state.
        holder.setShowHideActionsClickListener(() -> {
            final int clicked = holder.getAdapterPosition();
            if (clicked == RecyclerView.NO_POSITION) {
                return;
            }
            // hide/show actions of the cards
            mActionsVisible = !mActionsVisible;
            // rebind all the other cards, leaving the current card untouched
            if (clicked == 0) {
                // clicked on top card, rebind all others
                notifyItemRangeChanged(clicked + 1, mCardIds.size() - 1);
            }
            else if (clicked == mCardIds.size() - 1) {
                // clicked on bottom card, rebind all others except the bottom one
                notifyItemRangeChanged(0, mCardIds.size() - 1);
            }
            else {
                // clicked in the middle of the stack, rebind all below and above
                int actionsBelow = mCardIds.size() - 1 - clicked;
                // first, update all cards above current one
                notifyItemRangeChanged(0, clicked);
                // then, if there are cards below current one, rebind them
                if (actionsBelow > 0) {
                    notifyItemRangeChanged(clicked + 1, actionsBelow);
                }
            }
        });
        // Each card is drawn with the shared flag as it stands at bind time.
        holder.bindData(cardId, mActionsVisible);
    }

    @Override
    public void onViewRecycled(@NonNull CardViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears the listener, so a recycled holder cannot toggle using a position from its
        // earlier binding.
        holder.setShowHideActionsClickListener(null);
        holder.onRecycled();
    }

    @Override
    public int getItemCount() {
        // Before the first updateGroup, the adapter reports no items.
        return mCardIds == null ? 0 : mCardIds.size();
    }
}
