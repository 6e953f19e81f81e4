/*
 * Supplies the rows of the news list that NewsWidgetProvider binds to R.id.news_list_view. On each
 * refresh the factory blocks on a CountDownLatch until ModelHelper.getLatestNews delivers its
 * result, and keeps that result as a snapshot. It then builds one row per item, loading the item's
 * image synchronously through Glide and attaching a fill-in intent that carries the news id.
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
import com.sap.content2go.model.entities.News;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RemoteViewsService which fetches the news list and serves the
 * RemoteViews Factory.
 */
public class NewsWidgetService extends RemoteViewsService {

    private static final Logger sLogger = LoggerFactory.getLogger(NewsWidgetService.class);

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new NewsRemoteViewsFactory(this.getApplicationContext());
    }

    // ListViewRemoteView Factory
    class NewsRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

        private Context mContext;
        private List<News> mNewsList;
        private CountDownLatch mCountDownLatch;

        NewsRemoteViewsFactory(Context context) {
            this.mContext = context;
        }

        @Override
        public void onCreate() {

        }

        @Override
        public void onDataSetChanged() {
            sLogger.debug("Getting news");
            // A fresh latch is made per refresh because a CountDownLatch cannot be reset; its
            // count of 1 matches the single callback.
            mCountDownLatch = new CountDownLatch(1);
            // Initializes the model if it isn't yet, so that getLatestNews can be called from this
            // service.
            if (!ModelHelper.isInitialized()) ModelHelper.init(getApplication());
            ModelHelper.getLatestNews(newsList -> {
                if (newsList == null) {
                    sLogger.debug("Got no news, clearing the widget list");
                    // A null result empties the widget: getCount then returns 0 and the provider's
                    // empty view shows.
                    mNewsList = null;
                } else {
                    sLogger.debug("Got new news, updating the widget list");
                    // The list is copied, so the clear in onDestroy leaves the list handed to the
                    // callback untouched.
                    mNewsList = new ArrayList<>(newsList);
                }
                // Counting down on both branches is what releases the await below.
                mCountDownLatch.countDown();
            });

            try {
                // Blocks this refresh until the callback fires; if the wait is interrupted,
                // mNewsList keeps whatever value it held at that moment.
                mCountDownLatch.await();
            } catch (InterruptedException ie) {
                sLogger.error("Error while waiting for news to download");
            }
        }

        @Override
        public void onDestroy() {
            if (mNewsList != null) mNewsList.clear();
        }

        @Override
        public int getCount() {
            return mNewsList != null ? mNewsList.size() : 0;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            final RemoteViews rv =
                    new RemoteViews(mContext.getPackageName(), R.layout.news_widget_item);
            // A null or empty list yields the blank item layout instead of indexing into the list.
            if (mNewsList == null || mNewsList.isEmpty()) return rv;

            final News news = mNewsList.get(position);

            rv.setTextViewText(R.id.news_title, news.getWidgetTitle());
            rv.setTextViewText(R.id.news_body, news.getWidgetBody());

            buildNewsImage(news, rv);

            // The fill-in intent carries only EXTRA_CARD_ID set to the news id; the framework
            // merges it into the provider's mutable DeckActivity template when the row is tapped.
            final Intent fillInIntent = new Intent();
            final Bundle extras = new Bundle();
            extras.putString("EXTRA_CARD_ID", news.getId());
            fillInIntent.putExtras(extras);
            rv.setOnClickFillInIntent(R.id.news_item_layout, fillInIntent);

            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply positions and are reported as not stable, since each refresh can
            // replace the list.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Falls back to the transparent color resource when the news has no image path, when
         * FileSystemUtils returns no file, or when the load fails or is interrupted; otherwise it
         * shows the file decoded and center-cropped.
         */
        private void buildNewsImage(News news, RemoteViews rv) {
            String imagePath = news.getWidgetImage();
            if (imagePath == null || imagePath.isEmpty()) {
                rv.setImageViewResource(R.id.news_image, R.color.colorTransparent);
            } else {
                try {
                    File newImage = FileSystemUtils.getNewsWidgetImage(imagePath);
                    if (newImage != null) {
                        // submit().get() blocks until Glide has decoded the bitmap; getViewAt is
                        // not called on the main thread, so waiting here does not stall the UI.
                        Bitmap bitmap = GlideApp.with(mContext.getApplicationContext())
                                .asBitmap()
                                .load(newImage)
                                .centerCrop()
                                .submit()
                                .get();
                        rv.setImageViewBitmap(R.id.news_image, bitmap);
                    } else {
                        rv.setImageViewResource(R.id.news_image, R.color.colorTransparent);
                    }
                } catch (ExecutionException | InterruptedException e) {
                    sLogger.error("Error while setting bitmap to widget");
                    rv.setImageViewResource(R.id.news_image, R.color.colorTransparent);
                }
            }
        }
    }
}
