package com.sap.content2go.subscriptiondetails;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.sap.content2go.R;
import com.sap.content2go.encryption.EncryptedImageFile;
import com.sap.content2go.exposedcard.ExposedCardActivity;
import com.sap.content2go.glide.GlideApp;
import com.sap.content2go.glide.TopCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that provides thumbnails for the images contained in the card to show in the Subscription
 * Details Activity
 */
public class DetailsThumbnailsAdapter extends
        RecyclerView.Adapter<DetailsThumbnailsAdapter.ThumbnailViewHolder>
{
    /**
     * Full paths to the image files to show as thumbnails
     */
    private List<String> mImageFilePaths;

    private Context mContext;

    /**
     * Constructor
     *
     * @param imageFilePaths Full paths to the image files, loaded with Glide
     * @param context        ThumbnailsAdapter context
     */
    DetailsThumbnailsAdapter(List<String> imageFilePaths, Context context)
    {
        // Copies the list so later changes to the caller's list cannot alter getItemCount without
        // a notify call.
        mImageFilePaths = new ArrayList<>(imageFilePaths);
        mContext = context;
    }

    /**
     * Binds a new thumbnails ViewHolder with a new image
     *
     * @param holder   The thumbnail ViewHolder
     * @param position The position of the next image to load
     */
    @Override
    public void onBindViewHolder(final ThumbnailViewHolder holder, int position)
    {
        final String imageFilePath = mImageFilePaths.get(position);

        holder.loadImage(imageFilePath);
        // The listener is set on every bind because recycled holders move between positions.
        holder.mImageView.setOnClickListener(v -> onImageClicked(imageFilePath));
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        ImageView imageView = (ImageView)inflater.inflate(R.layout.item_thumbnail, parent, false);

        ThumbnailViewHolder viewHolder = new ThumbnailViewHolder(imageView);

        return viewHolder;
    }

    @Override
    public int getItemCount()
    {
        return mImageFilePaths.size();
    }

    /**
     * Click callback for the Image View. The card id is the file name part before the first "_".
     *
     * @param imageFilePath The tapped image's full path
     */
    private void onImageClicked(String imageFilePath)
    {
        // The card ID is the last path segment before the first "_" anywhere in the path. Example:
        // "/x/cards/abc_1.jpg" splits on "_" into "/x/cards/abc", whose last "/" segment is "abc".
        // If there is no "_", the whole file name is the ID. A "_" in a directory name cuts
        // earlier: "/a_b/c_1.jpg" gives "a".
        String[] imageFilePathSegments = imageFilePath.split("_")[0].split("/");
        String cardId = imageFilePathSegments[imageFilePathSegments.length - 1];

        Intent intent = new Intent(mContext, ExposedCardActivity.class);
        intent.putExtra("EXTRA_CARD_ID", cardId);
        mContext.startActivity(intent);
    }

    /**
     * ViewHolder for the Image View
     */
    static class ThumbnailViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * The Image View to apply the encrypted images to
         */
        private ImageView mImageView;

        private ThumbnailViewHolder(ImageView imageView)
        {
            super(imageView);
            mImageView = imageView;
        }

        /**
         * Loads the given image file to the Image View using Glide
         *
         * @param imageFilePath Full path to the encrypted image file
         */
        private void loadImage(String imageFilePath)
        {
            File imageFile = new File(imageFilePath);

            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory.
            // TopCrop keeps the top of each image.
            RequestOptions requestOptions = RequestOptions
                    .formatOf(DecodeFormat.PREFER_RGB_565)
                    .transform(new TopCrop());

            GlideApp.with(mImageView.getContext())
                    .asBitmap()
                    .apply(requestOptions)
                    .load(new EncryptedImageFile(imageFile))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(mImageView);
        }
    }
}
