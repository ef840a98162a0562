package com.welbelia.podcastpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.ImageCache;
import com.welbelia.podcastpicker.model.Podcast;

import java.util.Locale;

/**
 * Adapter class for recycler view items
 */

public class PodcastListItemSelectorAdapter extends RecyclerView.Adapter<PodcastListItemSelectorAdapter.ViewHolder>
        implements Filterable {

    public static class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView textPodcastName;
        final TextView textPodcastAuthor;
        final TextView textUnplayedCount;
        final ImageView imagePodcastLogo;
        private final IViewHolderClicks listener;

        ViewHolder(View v, IViewHolderClicks listener) {
            super(v);
            v.setClickable(true);
            v.setOnClickListener(this);
            v.setOnCreateContextMenuListener(this);

            this.listener = listener;
            this.textPodcastName = v.findViewById(R.id.text_podcast_name);
            this.textPodcastAuthor = v.findViewById(R.id.text_podcast_author);
            this.textUnplayedCount = v.findViewById(R.id.text_unplayed);
            this.imagePodcastLogo = v.findViewById(R.id.image_podcast_logo);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() returns NO_POSITION while the item is being removed or before
            // layout; clicks in that state are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
                this.listener.onItemClicked(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            MenuInflater inflater = new MenuInflater(v.getContext());
            inflater.inflate(R.menu.menu_podcasts_ctx, menu);
        }

        /**
         * Implement this interface to handle clicks from the holder.
         */
        interface IViewHolderClicks {
            void onItemClicked(int position);
        }
    }

    private final Context context;
    private int position;

    PodcastListItemSelectorAdapter(Context context) {
        this.context = context;
    }

    private void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int getItemCount() {
        // The count and the bound rows both read DataModel's subscribed list on every call, so any
        // change to that list must be followed by a notify call.
        return DataModel.getDataModel().getSubscribedPodcasts().size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Returns the layout position of the last long-pressed row, or 0 before any long press.
     */
    public int getPosition() {
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int index) {

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Record which row was long-pressed so the context menu handler can read it
                // through getPosition(). Returning false leaves the long click unconsumed, so the
                // view still goes on to open the context menu.
                setPosition(holder.getLayoutPosition());
                return false;
            }
        });

        final Podcast podcast = DataModel.getDataModel().getSubscribedPodcasts().get(index);
        holder.textPodcastName.setText(podcast.name);
        holder.textPodcastAuthor.setText(podcast.author);
        // The unplayed count is computed off the main thread, and the result is posted back with
        // runOnUiThread because views may only be changed on the UI thread. This requires the
        // adapter's context to be an Activity.
        // The tag marks the podcast the row shows now, so a count that arrives after the row was
        // bound to another podcast is dropped.
        holder.textUnplayedCount.setTag(podcast);
        new Thread(() -> {
            final int unplayedCount = podcast.getUnplayedCount();
            ((Activity)context).runOnUiThread(() -> {
                if (holder.textUnplayedCount.getTag() == podcast) {
                    holder.textUnplayedCount.setText(String.format(Locale.getDefault(), "%d", unplayedCount));
                }
            });
        }).start();

        // Clear ImageView initially, as images may be re-used
        ImageView imageView = holder.imagePodcastLogo;
        // A new 1x1 bitmap is allocated on every bind, so a recycled row shows a blank logo until
        // the real image arrives.
        Bitmap icon = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        imageView.setImageBitmap(icon);

        // Load podcast image
        String imageUrl = podcast.logoUrl;
        // With a null or empty logo URL, no load starts and the blank placeholder stays.
        if (imageUrl != null && imageUrl.length() > 0) {
            final Activity act = (Activity) this.context;
            // The same size is passed to notifyAdapter below; keep both values in step.
            DataModel.getDataModel().readImage(podcast.logoUrl, ImageCache.IMAGE_SIZE_SMALL, imageView, podcast.getId(),
                    (img, fromCache) -> {
                        UIHelpers.notifyAdapter(act, this, holder, imageUrl, ImageCache.IMAGE_SIZE_SMALL, img, fromCache);
                    });
        }
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Create a new view.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.podcast_list_item, parent, false);

        // Set the view holder's listener so we can handle when the view is clicked
        return new ViewHolder(v, new ViewHolder.IViewHolderClicks() {
            // idx is the adapter position, which is an index into the subscribed-podcasts list
            // that getItemCount() counts. PodcastActivity receives it as "podcast_idx".
            public void onItemClicked(int idx) {
                Intent i = new Intent(context, PodcastActivity.class);
                i.putExtra("podcast_idx", idx);
                context.startActivity(i);
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        // onBindViewHolder installs a new long-click listener on each bind, so the recycled view
        // must drop the one that captured its previous holder.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
