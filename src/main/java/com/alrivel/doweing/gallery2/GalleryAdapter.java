/*
 * Binds a list of GalleryItem objects to RecyclerView rows, picking one of three holder classes
 * from each item's type and the fixed layout mode. getItemViewType hands the item type's ordinal
 * to RecyclerView. onCreateViewHolder turns that ordinal back into the type to inflate and scale a
 * layout, and onBindViewHolder fills the holder from the item's selected, disabled and playing
 * flags. Holders forward taps to one OnItemClickListener, and photo and video holders are
 * remembered on bind so releaseImages can cancel their pending preview loads.
 */
package com.alrivel.doweing.gallery2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.gallery.GalleryFragment;
import com.alrivel.doweing.util.FormatUtils;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNSquareFrameLayout;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks receive the tapped view and the holder's adapter position; onItemPlayClick comes
     * from the play icon or play button, and onItemLongClick is sent only for photo and video
     * tiles.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
        void onItemPlayClick(View view, int position);
    }

    /**
     * Stored as passed, not copied, and its order defines adapter positions, so any change to it
     * needs a matching notify call before RecyclerView reads counts or view types again.
     */
    private ArrayList<GalleryItem> items;
    /**
     * Null until setOnItemClickListener is called; every holder checks it before forwarding a tap.
     */
    private OnItemClickListener listener;
    /**
     * Fixed at construction; it decides whether audio items use the linear row or the square grid
     * tile, and onCreateViewHolder and onBindViewHolder both test it so the holder casts agree.
     */
    private GalleryFragment.LayoutMode layoutType;

    /**
     * Applied to each freshly inflated item view in onCreateViewHolder, not again when a holder is
     * rebound.
     */
    private AutoScaler viewCallback;

    /**
     * Shared loader used both to start preview loads on bind and to cancel them in releaseImages.
     */
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    // Holders whose previews are cancelled in releaseImages()
    private ArrayList<MediaViewHolder> photoHolders = new ArrayList<>();
    private ArrayList<MediaViewHolder> videoHolders = new ArrayList<>();

    public GalleryAdapter(ArrayList<GalleryItem> items, AutoScaler viewCallback, GalleryFragment.LayoutMode layoutType) {
        this.items = items;
        this.viewCallback = viewCallback;
        this.layoutType = layoutType;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels the preview load on every photo and video holder bound so far; holders stay in the
     * lists, so a second call cancels the same views again.
     */
    public void releaseImages() {
        for (MediaViewHolder holder : this.photoHolders) {
            this.imageLoader.cancelDisplay(holder.previewView);
        }
        for (MediaViewHolder holder : this.videoHolders) {
            this.imageLoader.cancelDisplay(holder.previewView);
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list, like the other position
     * lookups here.
     */
    public GalleryItem getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        GalleryItem item = this.items.get(position);
        return item.type.ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Context context;
        GalleryItem item;

        context = holder.itemView.getContext();
        item = this.items.get(position);
        // Each cast below relies on onCreateViewHolder having built the matching holder class for
        // this item's view type.
        switch (item.type) {
            case TYPE_LOCAL_CAMERA_PHOTO:
            case TYPE_REMOTE_CAMERA_PHOTO:
            case TYPE_LOCAL_CAMERA_VIDEO:
            case TYPE_REMOTE_CAMERA_VIDEO:
                CameraViewHolder cHolder = (CameraViewHolder) holder;
                // Both camera video types fall through to the default icon.
                switch (item.type) {
                    case TYPE_LOCAL_CAMERA_PHOTO: {
                        cHolder.cameraPreview.setImageResource(R.drawable.icon_img_cam_photo_2);
                        break;
                    }
                    case TYPE_REMOTE_CAMERA_PHOTO: {
                        cHolder.cameraPreview.setImageResource(R.drawable.icon_img_dashcam_chat_extra_white);
                        break;
                    }
                    default: {
                        cHolder.cameraPreview.setImageResource(R.drawable.icon_album_video_white);
                        break;
                    }
                }

                // Camera tiles have no selection state; only the disabled mask is shown, and the
                // else branch hides a mask left from an earlier binding of a recycled holder.
                if (item.disabled) {
                    cHolder.maskView.setBackgroundColor(context.getResources().getColor(R.color.dw_mask_media_disable));
                    cHolder.maskView.setVisibility(View.VISIBLE);
                } else {
                    cHolder.maskView.setVisibility(View.GONE);
                }
                break;
            case TYPE_PHOTO:
                MediaViewHolder phHolder = (MediaViewHolder) holder;

                // An entry is added on the first bind of each holder, so a recycled holder appears
                // only once in the list.
                if (!this.photoHolders.contains(phHolder)) {
                    this.photoHolders.add(phHolder);
                }

                // Visibilities are set on each bind because the grid layout is shared with video
                // and audio tiles, which show different parts of it.
                phHolder.previewView.setVisibility(View.VISIBLE);
                phHolder.playView.setVisibility(View.GONE);
                phHolder.durationView.setVisibility(View.GONE);
                phHolder.fileNameView.setVisibility(View.GONE);

                phHolder.previewView.setBackgroundColor(context.getResources().getColor(R.color.dw_gray1));
                phHolder.previewView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // When displayImageUrl returns false the bitmap is cleared, so a recycled holder
                // does not keep showing the previous item's picture.
                if (!imageLoader.displayImageUrl(item.uri.toString(), phHolder.previewView)) {
                    phHolder.previewView.setImageBitmap(null);
                }

                // Selection takes precedence over disabled: a selected item gets the half-opacity
                // gray mask and check mark even if it is also disabled, and the else branch resets
                // both views.
                if (item.selected) {
                    phHolder.selectView.setVisibility(View.VISIBLE);
                    phHolder.maskView.setBackgroundColor(context.getResources().getColor(R.color.dw_gray1_op50));
                    phHolder.maskView.setVisibility(View.VISIBLE);
                } else if (item.disabled) {
                    phHolder.selectView.setVisibility(View.GONE);
                    phHolder.maskView.setBackgroundColor(context.getResources().getColor(R.color.dw_mask_media_disable));
                    phHolder.maskView.setVisibility(View.VISIBLE);
                } else {
                    phHolder.selectView.setVisibility(View.GONE);
                    phHolder.maskView.setVisibility(View.GONE);
                }
                break;
            case TYPE_VIDEO:
                MediaViewHolder viHolder = (MediaViewHolder) holder;

                // Same registration as the photo holders, so releaseImages also cancels
                // video previews.
                if (!this.videoHolders.contains(viHolder)) {
                    this.videoHolders.add(viHolder);
                }

                viHolder.previewView.setVisibility(View.VISIBLE);
                viHolder.playView.setVisibility(View.GONE);
                viHolder.durationView.setVisibility(View.VISIBLE);
                viHolder.fileNameView.setVisibility(View.GONE);

                viHolder.previewView.setBackgroundColor(context.getResources().getColor(R.color.dw_gray1));
                viHolder.previewView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Video previews go through the same loader, keyed by the item's URI string.
                if (!imageLoader.displayImageUrl(item.uri.toString(), viHolder.previewView)) {
                    viHolder.previewView.setImageBitmap(null);
                }

                viHolder.durationView.setVisibility(View.GONE);
                if (item.selected) {
                    viHolder.selectView.setVisibility(View.VISIBLE);
                    viHolder.maskView.setBackgroundColor(context.getResources().getColor(R.color.dw_gray1_op50));
                    viHolder.maskView.setVisibility(View.VISIBLE);
                } else if (item.disabled) {
                    viHolder.selectView.setVisibility(View.GONE);
                    viHolder.maskView.setBackgroundColor(context.getResources().getColor(R.color.dw_mask_media_disable));
                    viHolder.maskView.setVisibility(View.VISIBLE);
                } else {
                    viHolder.selectView.setVisibility(View.GONE);
                    viHolder.maskView.setVisibility(View.GONE);
                }
                break;
            case TYPE_AUDIO:
                // fromSingleUri can give null; the name then falls back to "unknown" and the size
                // to 0 bytes in both layouts.
                androidx.documentfile.provider.DocumentFile file = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, item.uri);
                // Must test the same layoutType as onCreateViewHolder so the cast below matches
                // the holder that was inflated.
                if (this.layoutType == GalleryFragment.LayoutMode.LINEAR) {
                    AudioViewHolder auHolder = (AudioViewHolder) holder;

                    auHolder.fileNameView.setText(file != null ? file.getName() : "unknown");

                    String size = FormatUtils.formatSize(file != null ? file.length() : 0L);
                    auHolder.fileInfoView.setText(size);

                    if (item.selected) {
                        auHolder.selectView.setVisibility(View.VISIBLE);
                        auHolder.maskView.setBackgroundColor(context.getResources().getColor(R.color.dw_gray1_op50));
                        auHolder.maskView.setVisibility(View.VISIBLE);
                    } else if (item.disabled) {
                        auHolder.selectView.setVisibility(View.GONE);
                        auHolder.maskView.setBackgroundColor(context.getResources().getColor(R.color.dw_mask_media_disable));
                        auHolder.maskView.setVisibility(View.VISIBLE);
                    } else {
                        auHolder.selectView.setVisibility(View.GONE);
                        auHolder.maskView.setVisibility(View.GONE);
                    }

                    // The play button shows the stop icon while the item plays, so a change to
                    // item.playing only appears after the row is rebound.
                    if (item.playing) {
                        auHolder.playButton.setImageResource(R.drawable.ic_basic_media_stop_normal);
                    } else {
                        auHolder.playButton.setImageResource(R.drawable.ic_basic_play_normal);
                    }
                } else {
                    // In grid mode audio uses the square media tile with the preview hidden and
                    // the play view shown as a file icon; taps on that icon reach onItemPlayClick
                    // through MediaViewHolder.
                    MediaViewHolder maHolder = (MediaViewHolder) holder;

                    maHolder.previewView.setVisibility(View.GONE);
                    maHolder.playView.setVisibility(View.VISIBLE);
                    maHolder.durationView.setVisibility(View.GONE);
                    maHolder.fileNameView.setVisibility(View.VISIBLE);

                    // The background goes on the outer layout because the preview view, which
                    // photos and videos color, is hidden here.
                    maHolder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.dw_gray7_50));
                    maHolder.fileNameView.setText(file != null ? file.getName() : "unknown");

                    if (item.selected) {
                        maHolder.selectView.setVisibility(View.VISIBLE);
                        maHolder.maskView.setBackgroundColor(context.getResources().getColor(R.color.dw_gray1_op50));
                        maHolder.maskView.setVisibility(View.VISIBLE);
                    } else if (item.disabled) {
                        maHolder.selectView.setVisibility(View.GONE);
                        maHolder.maskView.setBackgroundColor(context.getResources().getColor(R.color.dw_mask_media_disable));
                        maHolder.maskView.setVisibility(View.VISIBLE);
                    } else {
                        maHolder.selectView.setVisibility(View.GONE);
                        maHolder.maskView.setVisibility(View.GONE);
                    }

                    if (item.playing) {
                        maHolder.playView.setImageResource(R.drawable.ic_basic_media_stop_normal);
                    } else {
                        maHolder.playView.setImageResource(R.drawable.ic_gen_audio_file_normal);
                    }
                }
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // values()[viewType] reverses getItemViewType; a view type outside the enum range throws
        // ArrayIndexOutOfBoundsException.
        switch (GalleryItem.ItemType.values()[viewType]) {
            case TYPE_LOCAL_CAMERA_PHOTO:
            case TYPE_REMOTE_CAMERA_PHOTO:
            case TYPE_LOCAL_CAMERA_VIDEO:
            case TYPE_REMOTE_CAMERA_VIDEO: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_gallery_camera_grid_item, parent, false);

                // Scaling happens once per inflated view, so recycled holders keep the size set
                // here.
                this.viewCallback.scale(view);

                return new CameraViewHolder(view);
            }
            case TYPE_PHOTO:
            case TYPE_VIDEO: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_gallery_media_grid_item, parent, false);

                this.viewCallback.scale(view);

                return new MediaViewHolder(view);
            }
            case TYPE_AUDIO: {
                View view;
                if (this.layoutType == GalleryFragment.LayoutMode.LINEAR) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_gallery_media_linear_item, parent, false);

                    this.viewCallback.scale(view);

                    return new AudioViewHolder(view);
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_gallery_media_grid_item, parent, false);

                    this.viewCallback.scale(view);

                    return new MediaViewHolder(view);
                }
            }
        }

        return null;
    }

    /**
     * Handles a plain click only; the tile has no long-click listener, so camera entries never
     * reach onItemLongClick.
     */
    private class CameraViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        FNSquareFrameLayout mainLayout;

        ImageView cameraPreview;
        View maskView;

        CameraViewHolder(View view) {
            super(view);

            this.mainLayout = view.findViewById(R.id.main_layout);
            view.findViewById(R.id.camera);

            this.cameraPreview = view.findViewById(R.id.iv_camera);

            this.maskView = view.findViewById(R.id.alpha);

            this.mainLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemClick(view, getAdapterPosition());
            }
        }

    }

    /**
     * Serves photo and video tiles and audio tiles in grid mode; the tile and the play icon share
     * one onClick, told apart by the view that was tapped.
     */
    private class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        FNSquareFrameLayout mainLayout;

        ImageView previewView;
        ImageView playView;
        TextView durationView;
        TextView fileNameView;
        View maskView;
        ImageView selectView;

        MediaViewHolder(View view) {
            super(view);
            this.mainLayout = view.findViewById(R.id.main_layout);

            this.previewView = view.findViewById(R.id.iv_preview);
            this.playView = view.findViewById(R.id.iv_play);
            this.durationView = view.findViewById(R.id.tv_duration);
            this.fileNameView = view.findViewById(R.id.tv_file_name);

            this.maskView = view.findViewById(R.id.alpha);
            this.selectView = view.findViewById(R.id.iv_select);

            this.mainLayout.setOnClickListener(this);
            this.mainLayout.setOnLongClickListener(this);
            this.playView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // mainLayout leads to onItemClick and playView to onItemPlayClick; any other view
                // is ignored.
                if (view.equals(this.mainLayout)) {
                    listener.onItemClick(view, getAdapterPosition());
                } else if (view.equals(this.playView)) {
                    listener.onItemPlayClick(view, getAdapterPosition());
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // NO_POSITION means the holder is no longer tied to a list entry, e.g. while it is
            // being removed, so items.get must not be called with it.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return false;
            }
            GalleryItem item = items.get(getAdapterPosition());

            // Returning true consumes the press so the click listener does not also fire; grid
            // audio tiles return false and leave the long press unconsumed.
            if (item.type == GalleryItem.ItemType.TYPE_PHOTO || item.type == GalleryItem.ItemType.TYPE_VIDEO) {
                if (listener != null) {
                    listener.onItemLongClick(view, getAdapterPosition());
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Linear row for audio items, with separate name and size text and its own play button.
     */
    private class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        FrameLayout mainLayout;
        ImageView playButton;
        TextView fileNameView;
        TextView fileInfoView;
        View maskView;
        ImageView selectView;

        AudioViewHolder(View view) {
            super(view);
            this.mainLayout = view.findViewById(R.id.main_layout);
            this.playButton = view.findViewById(R.id.iv_play);
            this.fileNameView = view.findViewById(R.id.tv_file_name);
            this.fileInfoView = view.findViewById(R.id.tv_file_info);
            this.maskView = view.findViewById(R.id.alpha);
            this.selectView = view.findViewById(R.id.iv_select);

            this.mainLayout.setOnClickListener(this);
            this.mainLayout.setOnLongClickListener(this);
            this.playButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                if (view.equals(mainLayout)) {
                    listener.onItemClick(view, getAdapterPosition());
                } else if (view.equals(playButton)) {
                    listener.onItemPlayClick(view, getAdapterPosition());
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return false;
            }
            GalleryItem item = items.get(getAdapterPosition());

            // Audio rows are bound only for TYPE_AUDIO items, so this check makes their long press
            // return false without calling onItemLongClick.
            if (item.type == GalleryItem.ItemType.TYPE_PHOTO || item.type == GalleryItem.ItemType.TYPE_VIDEO) {
                if (listener != null) {
                    listener.onItemLongClick(view, getAdapterPosition());
                }

                return true;
            }

            return false;
        }
    }

}
