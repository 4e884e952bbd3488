/*
 * Shows a list of MediaItem entries in a RecyclerView. The entry flagged isAddButton uses view
 * type 0, and media entries use view type 1. The adapter keeps the caller's list object, so
 * moveItem reorders that same list. An optional MediaActionListener receives add taps and remove
 * requests. The add entry is bound through RemoveMediaViewHolder and media entries through
 * AddMediaViewHolder, and both kinds of view are scaled by the AutoScaler when they are created.
 */
package com.alrivel.doweing.drawing.item;

import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.FNCropRelativeLayout;

import java.util.ArrayList;

public class DrawingMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private AutoScaler selectionHelper;
    private MediaActionListener listener;
    /**
     * The same list object passed to the constructor; changes made here and by the caller are seen
     * by both.
     */
    private ArrayList<MediaItem> items;

    public interface MediaActionListener {
        void onRemoveClicked(int position);

        void onAddClicked();
    }

    public void setListener(MediaActionListener listener) {
        this.listener = listener;
    }

    public DrawingMediaAdapter(AutoScaler selectionHelper, ArrayList<MediaItem> items) {
        this.selectionHelper = selectionHelper;
        this.items = items;
    }

    // Position 0 holds the add button and never moves
    public boolean moveItem(int from, int to) {
        // Both indices must be within the list, or remove and add throw. Removing and then
        // inserting at the target matches notifyItemMoved. For example, [add,a,b,c,d] moved from 2
        // to 4 becomes [add,a,c,d,b].
        if(from == 0 || to == 0 || (from == to)) return false;
        items.add(to, items.remove(from));
        notifyItemMoved(from, to);
        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // These two values are the only ones onCreateViewHolder builds holders for, and the casts
        // in onBindViewHolder rely on them.
        if (items.get(position).isAddButton) return 0;
        else return 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        MediaItem item = items.get(position);
        if (item.isAddButton) {
            ((RemoveMediaViewHolder) holder).frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onAddClicked();
                }
            });
        } else
        {
            AddMediaViewHolder holderMedia = (AddMediaViewHolder) holder;

            // Falls back to the placeholder image when there is no media or when displayObject
            // returns false.
            if (item.media == null
                    || !imageLoader.displayObject((GroupMedia) item.media, (View) holderMedia.thumb))
            {
                holderMedia.thumb.setImageResource(R.drawable.place_holder_pic2);
            }

            holderMedia.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time with getAdapterPosition, so the index
                    // reflects any moves made after binding.
                    if (listener != null) listener.onRemoveClicked(holder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_choose_media_files_item1, parent, false);
                selectionHelper.scaleView(view);
                holder = new RemoveMediaViewHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_choose_media_files_item2, parent, false);
                selectionHelper.scaleView(view);
                holder = new AddMediaViewHolder(view);
                break;
            // Any view type other than 0 or 1 yields a null holder.
            default:
                holder = null;
                break;

        }
        return holder;
    }

    /**
     * Holder for a media entry: the frame, the thumbnail and the remove button.
     */
    class AddMediaViewHolder extends RecyclerView.ViewHolder {
        FNCropRelativeLayout frame;
        FNCropImageView thumb;
        ImageView removeButton;

        AddMediaViewHolder(View itemView) {
            super(itemView);
            frame = (FNCropRelativeLayout) itemView.findViewById(R.id.rl_item_view);
            thumb = (FNCropImageView) itemView.findViewById(R.id.iv_thumb);
            removeButton = (ImageView) itemView.findViewById(R.id.iv_remove);

            // The frame and the thumbnail get identical crop path arguments, so both are clipped
            // alike.
            frame.setCropPath(0, 0, 1f, 1f, 0.05f, 0.05f, Path.Direction.CW);
            thumb.setCropPath(0, 0, 1f, 1f, 0.05f, 0.05f, Path.Direction.CW);
        }
    }

    /**
     * Holder for the add-button entry; it only holds the frame whose taps call onAddClicked.
     */
    public class RemoveMediaViewHolder extends RecyclerView.ViewHolder {
        FNCropRelativeLayout frame;

        public RemoveMediaViewHolder(View itemView) {
            super(itemView);
            frame = (FNCropRelativeLayout) itemView.findViewById(R.id.rl_item_view);

            frame.setCropPath(0, 0, 1f, 1f, 0.05f, 0.05f, Path.Direction.CW);
        }
    }
}
