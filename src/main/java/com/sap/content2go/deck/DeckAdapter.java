/*
 * Shows a vertical list of card groups, where each row holds its own horizontal, snapping list of
 * cards and a row of tabs that marks the card in view. The adapter reads the group count and group
 * data from the presenter, and reports long-press drags of whole rows back to it as moves. Every
 * row's horizontal list shares one recycled view pool, and the listeners passed to the constructor
 * are handed to each row's GroupAdapter. onAttachedToRecyclerView must run before
 * onActivityDestroyed, addCardToGroup or removeCardFromGroup, because those read the vertical list
 * it stores.
 */
package com.sap.content2go.deck;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.sap.content2go.R;
import com.sap.content2go.actions.ActionsAdapter;
import com.sap.content2go.card.CardViewHolder;
import com.sap.content2go.glide.TopCrop;
import com.sap.content2go.layout.DeckVerticalRecyclerView;
import com.sap.content2go.model.entities.Group;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeckAdapter extends RecyclerView.Adapter<DeckAdapter.GroupViewHolder>
{
    private static final Logger sLogger = LoggerFactory.getLogger(DeckAdapter.class);
    /**
     * Shared by all instances and built only by the first constructor that finds it null; it
     * prefers RGB 565 decoding and applies the TopCrop transform.
     */
    private static RequestOptions sRequestOptions;

    private DeckPresenter mDeckPresenter;
    private DeckVerticalRecyclerView mVerticalRecyclerView;
    private Context mContext;
    private ActionsAdapter.ActionItemListener mActionItemListener;
    private CardViewHolder.CardClickListener mCardClickListener;
    private CardViewHolder.ShareClickListener mShareClickListener;
    /**
     * One pool per adapter, given to every row's horizontal list so that card views scrolled out
     * of one row can be reused in another row.
     */
    private RecyclerView.RecycledViewPool mViewPool;

    /**
     * Rows can only be dragged up or down: the swipe flags are zero and isItemViewSwipeEnabled
     * returns false, so onSwiped has nothing to do.
     */
    private ItemTouchHelper.Callback mDragCallback = new ItemTouchHelper.Callback()
    {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            int swipeFlags = 0;

            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target)
        {
            // Each step of a drag passes the source and target adapter positions to the presenter;
            // returning true tells ItemTouchHelper the move was accepted, so the drag goes on from
            // the new position.
            mDeckPresenter.onGroupMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
        {
        }

        @Override
        public boolean isLongPressDragEnabled()
        {
            // A long press starts a drag only if the vertical list reports no horizontal scroll in
            // progress and the presenter allows reordering, so a long press made while swiping
            // cards does not pick up the whole row.
            return !mVerticalRecyclerView.isScrollingHorizontally() && mDeckPresenter.isDragToReorderEnabled();
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }
    };

    DeckAdapter(Context context, DeckPresenter deckPresenter,
                ActionsAdapter.ActionItemListener actionItemListener,
                CardViewHolder.CardClickListener cardClickListener,
                CardViewHolder.ShareClickListener shareClickListener)
    {
        mContext = context;
        mDeckPresenter = deckPresenter;
        mActionItemListener = actionItemListener;
        mCardClickListener = cardClickListener;
        mShareClickListener = shareClickListener;

        mViewPool = new RecyclerView.RecycledViewPool();

        if (sRequestOptions == null)
        {
            sRequestOptions = RequestOptions
                    .formatOf(DecodeFormat.PREFER_RGB_565)
                    .transform(new TopCrop());
        }
    }

    /**
     * Reaches only the row views currently attached as children of the vertical list, and forwards
     * the call to each row's GroupAdapter.
     */
    void onActivityDestroyed()
    {
        for (int i = 0; i < mVerticalRecyclerView.getChildCount(); i++)
        {
            View groupView = mVerticalRecyclerView.getChildAt(i);
            if (groupView != null)
            {
                RecyclerView.ViewHolder viewHolder = mVerticalRecyclerView.getChildViewHolder(groupView);
                if (viewHolder instanceof GroupViewHolder)
                {
                    ((GroupViewHolder) viewHolder).onActivityDestroyed();
                }
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        // The cast requires the adapter to be attached to a DeckVerticalRecyclerView; the drag
        // callback and the other methods rely on this stored reference.
        mVerticalRecyclerView = (DeckVerticalRecyclerView) recyclerView;

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(mDragCallback);
        itemTouchHelper.attachToRecyclerView(mVerticalRecyclerView);
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The parent is passed so the view gets its layout params, but attachToRoot is false
        // because RecyclerView adds the view itself; the layout's root must be a LinearLayout for
        // the cast.
        LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_card_group, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position)
    {
        sLogger.trace("Binding group view holder for position {}", position);
        // The presenter maps the adapter position to its Group, and the holder rebuilds the cards
        // and tabs from it.
        holder.bindData(mDeckPresenter.getGroupForAdapterPosition(position));
    }

    @Override
    public int getItemCount()
    {
        return mDeckPresenter.getGroupCount();
    }

    /**
     * Changes only a row that currently has a view holder; otherwise it just logs, and the row
     * shows the card once it is bound again from the presenter's data.
     */
    void addCardToGroup(int adapterPosition, int positionInGroup, String cardId)
    {
        GroupViewHolder viewHolder = getViewHolder(adapterPosition);
        if (viewHolder != null)
        {
            viewHolder.addCard(positionInGroup, cardId);
        }
        else
        {
            sLogger.error("Failed to get view holder to append item to existing group");
        }
    }

    void removeCardFromGroup(int adapterPosition, int positionInGroup)
    {
        GroupViewHolder viewHolder = getViewHolder(adapterPosition);
        if (viewHolder != null)
        {
            viewHolder.removeCard(positionInGroup);
        }
        else
        {
            sLogger.error("Failed to get view holder to remove item from existing group");
        }
    }

    private GroupViewHolder getViewHolder(int adapterPosition)
    {
        // findViewHolderForAdapterPosition returns null when no holder is laid out at that
        // position, for example when the row is scrolled off screen.
        return (GroupViewHolder) mVerticalRecyclerView
                .findViewHolderForAdapterPosition(adapterPosition);
    }

    /**
     * An inner class so that each row can reach the adapter's listeners, context and shared view
     * pool.
     */
    class GroupViewHolder extends RecyclerView.ViewHolder
    {
        private TabLayout mTabLayout;
        private TextView mCardGroupName;
        private RecyclerView mHorizontalRecyclerView;
        private GroupAdapter mGroupAdapter;

        private GroupViewHolder(LinearLayout rootView)
        {
            super(rootView);

            mTabLayout = rootView.findViewById(R.id.tab_layout);
            mGroupAdapter = new GroupAdapter(mActionItemListener, mCardClickListener, mShareClickListener);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

            mHorizontalRecyclerView = rootView.findViewById(R.id.horizontal_recycler_view);
            mHorizontalRecyclerView.setRecycledViewPool(mViewPool);

            mHorizontalRecyclerView.setAdapter(mGroupAdapter);
            mHorizontalRecyclerView.setLayoutManager(layoutManager);

            mCardGroupName = rootView.findViewById(R.id.card_group_name);

            // The snap helper settles a fling on a single card; the tabs then follow the first
            // visible item position once scrolling stops.
            SnapHelper snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(mHorizontalRecyclerView);

            // Keep the selected tab in sync once horizontal scrolling settles
            mHorizontalRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        updateSelectedTab();
                    }
                }
            });
        }

        private void onActivityDestroyed()
        {
            mGroupAdapter.onActivityDestroyed();
        }

        private void bindData(Group boundGroup)
        {
            // Swaps in the group's card ids and rebuilds one tab per card; for example, 3 cards
            // give 3 visible tabs, while 1 card gives 1 tab and the tab row is hidden.
            mGroupAdapter.updateGroup(boundGroup.getCardIdsAsList());
            mTabLayout.removeAllTabs();

            int groupSize = boundGroup.size();
            for (int i = 0; i < groupSize; i++)
            {
                mTabLayout.addTab(mTabLayout.newTab());
            }

            if (groupSize > 1)
            {
                mTabLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                mTabLayout.setVisibility(View.GONE);
            }

            // Selection is deferred until after the horizontal list has laid out the new cards,
            // because before layout the first visible position can be NO_POSITION (-1), which
            // updateSelectedTab skips.
            mHorizontalRecyclerView.post(this::updateSelectedTab);

            String cardGroupName = boundGroup.getDisplayedGroupId();
            mCardGroupName.setText(cardGroupName);
        }

        /**
         * The new tab is appended at the end whatever positionInGroup is, since tabs stand only
         * for the count and the selected index, not for a particular card.
         */
        private void addCard(int positionInGroup, String newCardId)
        {
            mGroupAdapter.addCard(positionInGroup, newCardId);
            mTabLayout.setVisibility(View.VISIBLE);
            mTabLayout.addTab(mTabLayout.newTab());
            updateSelectedTab();
        }

        /**
         * When the card in view is the one being removed, selection moves first: with 4 tabs,
         * removing selected index 3 selects 2, and removing selected index 1 selects 2, which
         * becomes index 1 once the tab is removed.
         */
        private void removeCard(int positionInGroup)
        {
            int selectedPosition = getSelectedPosition();
            if (selectedPosition == positionInGroup)
            {
                int lastPosition = mTabLayout.getTabCount() - 1;
                if (positionInGroup == lastPosition)
                {
                    // Removed the last card
                    selectTabAtPosition(lastPosition - 1);
                }
                else
                {
                    // Select next card
                    selectTabAtPosition(positionInGroup + 1);
                }
            }

            mTabLayout.removeTabAt(positionInGroup);
            // Exactly one tab left hides the tab row, as bindData does for a single card.
            if (mTabLayout.getTabCount() == 1)
            {
                mTabLayout.setVisibility(View.GONE);
            }

            // The adapter is updated last, after the tab selection and count already match the
            // remaining cards.
            mGroupAdapter.removeCardAtPosition(positionInGroup);
        }

        private void updateSelectedTab()
        {
            // A negative value, from a missing layout manager or NO_POSITION, leaves the current
            // tab selection unchanged.
            int selectedPosition = getSelectedPosition();
            if (selectedPosition >= 0)
            {
                selectTabAtPosition(selectedPosition);
            }
        }

        private int getSelectedPosition()
        {
            LinearLayoutManager horizontalLayoutManager = (LinearLayoutManager) mHorizontalRecyclerView
                    .getLayoutManager();

            if (horizontalLayoutManager == null) {
                sLogger.error("Trying to get selected position but failed to get layout manager!");
                return -1;
            }
            // Returns the adapter position of the first at least partly visible card, or
            // NO_POSITION (-1) when the row has no laid-out children.
            return horizontalLayoutManager.findFirstVisibleItemPosition();
        }

        private void selectTabAtPosition(int position)
        {
            // getTabAt returns null for an index out of range; removing the only card asks for
            // index -1, so this logs an error and selects nothing.
            TabLayout.Tab tab = mTabLayout.getTabAt(position);
            if (tab == null)
            {
                sLogger.error("Trying to select tab at position {} but got null tab!", position);
                return;
            }

            // Content descriptions of every tab are rewritten before selecting, so accessibility
            // services announce the new position; selecting index 1 of 3 passes 2 and 3 to the
            // tab_selected string.
            updateTabContentDescription(position);
            tab.select();
        }

        private void updateTabContentDescription(int selectedPosition)
        {
            int tabCount = mTabLayout.getTabCount();
            // Each tab gets its 1-based position and the total count, so the descriptions stay
            // correct after tabs are added or removed.
            for (int position = 0; position < tabCount; position++)
            {
                TabLayout.Tab tab = mTabLayout.getTabAt(position);
                if (tab == null)
                {
                    continue;
                }

                if (position == selectedPosition)
                {
                    tab.setContentDescription(mContext.getString(
                            R.string.tab_selected, position + 1, tabCount)
                    );
                }
                else
                {
                    tab.setContentDescription(mContext.getString(
                            R.string.tab_unselected, position + 1, tabCount)
                    );
                }
            }
        }
    }
}
