/*
 * Supplies the stack of recently viewed card thumbnails that ThumbnailsWidgetProvider binds to
 * this service. Each refresh blocks on a CountDownLatch until ModelHelper.getRecentlyViewedCards
 * answers. It then keeps the card ids in list order and a map from id to thumbnail file, both
 * limited to cards that have a file. getCount and getViewAt read that state; each item loads its
 * file through Glide and carries the card id as a fill-in extra.
 */
package com.sap.content2go.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.sap.content2go.R;
import com.sap.content2go.glide.GlideApp;
import com.sap.content2go.model.FileSystemUtils;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.entities.Card;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RemoteViewsService which fetches the recently viewed cards list and serves the
 * RemoteViews Factory.
 */
public class ThumbnailsWidgetService extends RemoteViewsService {

    private static final Logger sLogger = LoggerFactory.getLogger(ThumbnailsWidgetService.class);

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ThumbnailsRemoteViewsFactory(this.getApplicationContext());
    }

    // Stack ListViewRemoteView Factory
    class ThumbnailsRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

        private Context mContext;
        /**
         * mCardIds keeps the order of the recently viewed list, of the cards whose thumbnail file
         * exists; mCardImageFiles maps them to their files.
         */
        private List<String> mCardIds;
        /**
         * Example: recently viewed A, B, C with thumbnails only for A and C gives mCardIds [A, C]
         * and a map holding A and C, so getCount is 2 and position 1 shows C.
         */
        private HashMap<String, File> mCardImageFiles;
        private CountDownLatch mCountDownLatch;

        ThumbnailsRemoteViewsFactory(Context context) {
            this.mContext = context;
        }

        @Override
        public void onCreate() {

        }

        @Override
        public void onDataSetChanged() {
            sLogger.debug("Getting thumbnails");
            mCountDownLatch = new CountDownLatch(1);
            if (!ModelHelper.isInitialized()) ModelHelper.init(getApplication());
            ModelHelper.getRecentlyViewedCards((recentlyViewedCardsList) -> {
                // A null result leaves both collections as they were, so the widget keeps showing
                // the previous thumbnails rather than emptying.
                if (recentlyViewedCardsList != null) {
                    mCardIds = new ArrayList<>();
                    for (Card card : recentlyViewedCardsList) {
                        mCardIds.add(card.getCardId());
                    }

                    mCardImageFiles = new HashMap<>();
                    for (String cardId : mCardIds) {
                        File widgetThumbnail = FileSystemUtils.getWidgetThumbnail(cardId);
                        if (widgetThumbnail != null) {
                            // We found the corresponding recently viewed thumbnail image
                            mCardImageFiles.put(cardId, widgetThumbnail);
                        }
                    }
                    // the items are counted and indexed among the cards that have a thumbnail
                    mCardIds.retainAll(mCardImageFiles.keySet());
                }
                // countDown runs whether or not the result was null, so the await below returns
                // once the callback fires.
                mCountDownLatch.countDown();
            });
            try {
                mCountDownLatch.await();
            } catch (InterruptedException ie) {
                sLogger.error("Error while waiting to fetch recently viewed card Ids");
            }
        }

        @Override
        public void onDestroy() {
            if (mCardIds != null) mCardIds.clear();
            if (mCardImageFiles != null) mCardImageFiles.clear();
        }

        @Override
        public int getCount() {
            // The count comes from the map; with unique card ids it equals the size of the trimmed
            // mCardIds that getViewAt indexes.
            return mCardImageFiles != null ? mCardImageFiles.size() : 0;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            final RemoteViews rv =
                    new RemoteViews(mContext.getPackageName(), R.layout.thumbnails_widget_item);
            // Missing or empty state returns the bare item layout; a map with no entry for the id
            // does the same just below.
            if (mCardIds == null || mCardIds.isEmpty()) return rv;
            if (mCardImageFiles == null || mCardImageFiles.isEmpty()) {
                return rv;
            }
            String cardId = mCardIds.get(position);
            File widgetThumbnailImage = mCardImageFiles.get(cardId);
            if (widgetThumbnailImage == null) return rv;

            try {
                // Blocks until Glide decodes the file, without cropping; on failure only the error
                // is logged, and the item keeps its layout's default image but still gets its
                // click intent.
                Bitmap bitmap = GlideApp.with(mContext.getApplicationContext())
                        .asBitmap()
                        .load(widgetThumbnailImage)
                        .submit()
                        .get();
                rv.setImageViewBitmap(R.id.cards_thumbnails_image_item, bitmap);
            } catch (ExecutionException | InterruptedException e) {
                sLogger.error("Error while setting bitmap to widget");
            }

            final Intent fillInIntent = new Intent();
            final Bundle extras = new Bundle();
            // The extra holds the card id, which the framework merges into the provider's mutable
            // DeckActivity template when the thumbnail is tapped.
            extras.putString("EXTRA_CARD_ID", cardId);
            fillInIntent.putExtras(extras);
            rv.setOnClickFillInIntent(R.id.cards_thumbnails_image_item, fillInIntent);

            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the framework use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
