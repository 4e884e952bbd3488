/*
 * Builds ViewPager pages from a list of preview items, inflating an image page or a video page for
 * each item and storing a holder of its views in the view's tag. Image pages load a thumbnail and
 * then the full bitmap through the shared ImageLoaderManager, showing percent progress and a VR
 * button for 2:1 images. Items with a location show coordinates first, and a background
 * GeocodeTask later replaces them with an address. Video pages create an FNVRVideoView only when
 * play is tapped, and the holder's ended flag tracks whether playback is running. destroyItem and
 * releaseAll cancel pending loads, releaseView also stops a running player, and user actions go to
 * an optional PreviewListener.
 */
package com.alrivel.doweing.ui.gallery.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.vr.player.view.FNVRVideoView;
import com.zenlavik.vr.player.view.OnFN360PlayerListener;
import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupMember;
import com.alrivel.doweing.ui.VrViewerLauncher;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNImageView;
import com.alrivel.doweing.widget.ToastHelper;

import java.util.ArrayList;
import java.util.Locale;

public class PreviewPagerAdapter extends PagerAdapter {
    /**
     * Package-private so that GeocodeTask can report its timing under the same tag.
     */
    static final String LOG_TAG = "a";

    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    private Activity activity;
    /**
     * Holds the caller's list by reference. getCount and getItem read it directly, so a change to
     * the list must be followed by notifyDataSetChanged, which rebuilds every page (see
     * getItemPosition).
     */
    private ArrayList<PreviewItem> items;
    private AutoScaler controller;
    /**
     * Starts true. Image pages use it to choose control visibility, video pages use it to decide
     * whether to set the caption, and the image touch handler passes it to onControlsToggle.
     */
    private boolean controlsVisible;
    /**
     * Optional. Each click or touch handler that uses it checks for null first.
     */
    private PreviewListener listener;

    /**
     * Holders of pages that are currently instantiated. They are added in instantiateItem and
     * removed in destroyItem, so releaseAll can cancel their pending loads.
     */
    private ArrayList<ImageHolder> imageHolders = new ArrayList<>();
    private ArrayList<VideoHolder> videoHolders = new ArrayList<>();

    public PreviewPagerAdapter(Activity activity, ArrayList<PreviewItem> items, AutoScaler controller) {
        this.activity = activity;
        this.items = items;
        this.controller = controller;
        this.controlsVisible = true;
        this.listener = null;
    }

    public void setListener(PreviewListener l) {
        listener = l;
    }

    public PreviewItem getItem(int index) {
        return items.get(index);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page view itself as the key object, so an identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes ViewPager treat every page as removed on
        // notifyDataSetChanged. Each live page is then destroyed and rebuilt from the current
        // items.
        return POSITION_NONE;
    }

    /**
     * Inflates and wires one page according to the item's media type, stores its holder in the
     * view tag for destroyItem and releaseView, adds the view to the container and returns it as
     * the page key. Items that are neither IMAGE nor VIDEO get no view, and null is returned.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();
        final PreviewItem item = getItem(position);

        if (item.type == PreviewItem.MediaType.IMAGE) {
            final ImageHolder holder = new ImageHolder();
            imageHolders.add(holder);
            View view = LayoutInflater.from(context).inflate(R.layout.adapter_preview_vrimage, container, false);

            // Each inflated page goes through the AutoScaler before its children are looked up.
            controller.scaleView(view);

            holder.image = (FNImageView) view.findViewById(R.id.img_preview);
            holder.controls = (RelativeLayout) view.findViewById(R.id.rl_bot_ctrl);
            holder.errorImage = (ImageView) view.findViewById(R.id.img_error);
            holder.thumbnail = (ImageView) view.findViewById(R.id.img_thumbnail);
            holder.descriptionText = (TextView) view.findViewById(R.id.txt_description);
            holder.endControl = (ImageView) view.findViewById(R.id.img_ctrl_end);
            holder.vrIndicator = (ImageView) view.findViewById(R.id.img_vr_indicator);
            holder.progressText = (TextView) view.findViewById(R.id.txt_progress);
            ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroll_preview);
            holder.locationLayout = (LinearLayout) view.findViewById(R.id.ll_location);
            holder.locationText = (TextView) view.findViewById(R.id.txt_location);

            holder.errorImage.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.GONE);
            holder.errorImage.setVisibility(View.GONE);

            // Media is null for items given only by uri. In that case the thumbnail load, the full
            // load and the end-control click all fall back to item.uri.
            final Certificate file = (Certificate) item.media;
            {
                boolean success = false;
                if (file != null) {
                    success = imageLoader.displayObject((GroupMedia) file, (View) holder.thumbnail);
                } else {
                    success = imageLoader.displayImageUrl(item.uri.toString(), holder.thumbnail);
                }
                // When the loader returns false, the thumbnail bitmap is cleared.
                if (!success) {
                    holder.thumbnail.setImageBitmap(null);
                }
            }

            if (item.caption != null) {
                holder.descriptionText.setText(item.caption);
            }

            if (controlsVisible) {
                holder.controls.setAlpha(0.5f);
                holder.controls.setVisibility(View.VISIBLE);
                holder.descriptionText.setVisibility(View.VISIBLE);
            } else {
                holder.controls.setVisibility(View.INVISIBLE);
                holder.descriptionText.setVisibility(View.INVISIBLE);
            }

            // Overrides the description visibility that was just chosen from controlsVisible: the
            // caption is shown whenever it exists, whatever the controls state.
            holder.descriptionText.setVisibility(item.caption != null ? View.VISIBLE : View.INVISIBLE);

            if (item.location == null) {
                holder.locationLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.locationLayout.setVisibility(View.VISIBLE);
                // Raw coordinates appear at once, and the address replaces them when geocoding
                // finishes.
                loadAddress(holder.locationText, item.location);
            }

            holder.endControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        if (file != null) {
                            // Certificate items report their download URL; uri-only items report
                            // the uri string.
                            listener.onFileClick(file.getDownloadUrl());
                        } else {
                            listener.onFileClick(item.uri.toString());
                        }
                    }
                }
            });

            holder.locationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        return;
                    }

                    GeoPoint location = item.location;
                    // The layout is only visible when the location is non-null, but the click
                    // handler checks it again anyway.
                    if (location == null) {
                        return;
                    }

                    listener.onLocationClick(location);
                }
            });

            holder.image.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // ACTION_MASK removes the pointer-index bits before the action is compared.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            if (listener != null) {
                                listener.onControlsToggle(controlsVisible);
                            }
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the image view's own touch
                    // handling still runs.
                    return false;
                }
            });

            if (file != null) {
                // The thumbnail stays visible under a percent label until the full bitmap arrives.
                // Completion hides both, shows the bitmap, enables scaling and wires the VR
                // button.
                imageLoader.displayObjectWithListener(file, holder.image, new ImageLoaderManager.LoadingListener<Certificate, FNImageView>() {
                    @Override
                    public void onLoadingStarted(Certificate object, FNImageView imageView, boolean isCached) {
                        holder.progressText.setText("");
                        holder.progressText.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(Certificate object, FNImageView imageView, boolean isCached) {
                        holder.progressText.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(final Certificate file, FNImageView imageView, Bitmap bitmap, boolean isCached) {
                        holder.thumbnail.setVisibility(View.GONE);
                        holder.progressText.setVisibility(View.GONE);
                        holder.image.setImageBitmap(bitmap);
                        holder.image.setScalable(true);
                        holder.vrIndicator.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String fileUrl = null;
                                if (file != null) {
                                    if (file.getLocalFile().exists()) {
                                        fileUrl = "file://" + file.getLocalFile().getAbsolutePath();
                                    } else if (file.getDownloadUrl() != null) {
                                        fileUrl = file.getDownloadUrl();
                                    }
                                }

                                VrViewerLauncher.launch(false, fileUrl);
                            }
                        });
                        // a 2:1 image is treated as a 360 panorama
                        boolean is360 = bitmap.getWidth() == (bitmap.getHeight() * 2);
                        // A 4096x2048 bitmap shows the VR button, while 4000x2048 hides it,
                        // because the width must be exactly twice the height.
                        holder.vrIndicator.setVisibility(is360 ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(Certificate object, FNImageView imageView, boolean isCached) {
                        // Do nothing
                    }
                }, new ImageLoaderManager.ProgressListener<Certificate, FNImageView>() {
                    @Override
                    public void onProgress(Certificate object, FNImageView imageView, int current, int total, boolean isCached) {
                        // The percentage uses integer arithmetic: current 30 and total 120 give
                        // 100*30/120 = 25, shown as "25 %". The %% prints a literal percent sign.
                        holder.progressText.setText(String.format(Locale.getDefault(), "%d %%", 100 * current / total));
                    }
                });
            } else {
                // Uri-only items load directly from the uri string with the same progress and
                // completion handling. Their VR button opens that same URL.
                imageLoader.displayImageUrlWithListener(item.uri.toString(), holder.image, new ImageLoaderManager.ImageLoadingListener<FNImageView>() {
                    @Override
                    public void onLoadingStarted(String imageUrl, FNImageView imageView) {
                        holder.progressText.setText("");
                        holder.progressText.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUrl, FNImageView imageView) {
                        holder.progressText.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(final String imageUrl, FNImageView imageView, Bitmap bitmap) {
                        holder.thumbnail.setVisibility(View.GONE);
                        holder.progressText.setVisibility(View.GONE);
                        holder.image.setImageBitmap(bitmap);
                        holder.image.setScalable(true);
                        holder.vrIndicator.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                VrViewerLauncher.launch(false, imageUrl);
                            }
                        });
                        // a 2:1 image is treated as a 360 panorama
                        boolean is360 = bitmap.getWidth() == (bitmap.getHeight() * 2);
                        holder.vrIndicator.setVisibility(is360 ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUrl, FNImageView imageView) {
                        // Do nothing
                    }
                }, new ImageLoaderManager.SimpleProgressListener<FNImageView>() {
                    @Override
                    public void onProgress(String s, FNImageView fnImageView, int current, int total) {
                        holder.progressText.setText(String.format(Locale.getDefault(), "%d %%", 100 * current / total));
                    }
                });
            }

            // destroyItem and releaseView find the holder again through this tag.
            view.setTag(holder);
            container.addView(view);
            return view;
        } else if (item.type == PreviewItem.MediaType.VIDEO) {
            final VideoHolder holder = new VideoHolder();
            videoHolders.add(holder);
            View view = LayoutInflater.from(context).inflate(R.layout.adapter_preview_vrvideo, container, false);

            controller.scaleView(view);

            holder.container = (FrameLayout) view.findViewById(R.id.fl_preview);
            holder.playerControls = (RelativeLayout) view.findViewById(R.id.rl_player_ctrl);
            holder.bottomControls = (RelativeLayout) view.findViewById(R.id.rl_bot_ctrl);
            holder.errorImage = (ImageView) view.findViewById(R.id.img_error);
            holder.thumbnail = (ImageView) view.findViewById(R.id.img_thumbnail);
            holder.playButton = (ImageView) view.findViewById(R.id.img_play);
            holder.playerToggleButton = (ImageView) view.findViewById(R.id.img_player_play);
            ImageView endControl = (ImageView) view.findViewById(R.id.img_ctrl_end);
            holder.durationText = (TextView) view.findViewById(R.id.txt_player_duration);
            holder.descriptionText = (TextView) view.findViewById(R.id.txt_description);
            holder.timeText = (TextView) view.findViewById(R.id.txt_player_time);
            holder.seekBar = (SeekBar) view.findViewById(R.id.sp_player_time);

            // A video page starts with only the thumbnail and the play button visible. The player
            // controls appear in onStart.
            holder.bottomControls.setVisibility(View.GONE);
            holder.errorImage.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.VISIBLE);
            holder.playerControls.setVisibility(View.GONE);
            holder.errorImage.setVisibility(View.GONE);

            final GroupMember video = (GroupMember) item.media;
            {
                boolean success = false;
                if (video != null) {
                    success = imageLoader.displayObject(video, holder.thumbnail);
                } else {
                    success = imageLoader.displayImageUrl(item.uri.toString(), holder.thumbnail);
                }
                if (!success) {
                    holder.thumbnail.setImageBitmap(null);
                }
            }

            // Unlike image pages, the caption is written only when controls are visible, and the
            // description's visibility is left as inflated.
            if (item.caption != null && controlsVisible) {
                holder.descriptionText.setText(item.caption);
            }

            final String uri;
            if (video != null && video.hasLocalFile()) {
                uri = "file://" + video.getLocalFile().getAbsolutePath();
            } else if (video != null && video.getDownloadUrl() != null) {
                uri = video.getDownloadUrl();
            } else if (item.uri != null) {
                uri = item.uri.toString();
            } else {
                uri = null;
            }

            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkThread();

                    // Clearing ended marks playback as running. From then on, releaseView stops
                    // the player when the page is released, until a completion, error or stop
                    // callback sets the flag back.
                    holder.thumbnail.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.GONE);
                    holder.ended = false;

                    if (activity == null) {
                        Logger.d(LOG_TAG, "FNVRVideoView need set Activity");
                        return;
                    }

                    // A new player is created on every play tap and added to the container.
                    // Callbacks that end playback remove it again with removeAllViews.
                    holder.player = new FNVRVideoView(activity);
                    holder.player.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    holder.container.addView(holder.player);
                    holder.player.getVRLibrary().switchProjectionMode(activity, 233);
                    holder.player.setOnFN360PlayerListener(new OnFN360PlayerListener() {
                        @Override
                        public void onStart() {
                            ThreadChecker.checkThread();

                            holder.playerToggleButton.setImageResource(R.drawable.btn_com_paulse_white);
                            holder.durationText.setText("0:00");
                            holder.timeText.setText("-0:00");
                            holder.seekBar.setProgress(0);
                            // The seek bar's maximum stays 0 until the first onProgress supplies
                            // the real length.
                            holder.seekBar.setMax(0);
                            holder.playerControls.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onCompletion() {
                            ThreadChecker.checkThread();

                            // Completion, error and stop all restore the idle page the same way.
                            // Only completion and error also show a toast.
                            holder.ended = true;
                            holder.container.removeAllViews();
                            holder.thumbnail.setVisibility(View.VISIBLE);
                            holder.playButton.setVisibility(View.VISIBLE);
                            holder.playerControls.setVisibility(View.GONE);

                            ToastHelper.makeText(context, "p2p player onCompletion", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError() {
                            ThreadChecker.checkThread();

                            holder.ended = true;
                            holder.container.removeAllViews();
                            holder.thumbnail.setVisibility(View.VISIBLE);
                            holder.playButton.setVisibility(View.VISIBLE);
                            holder.playerControls.setVisibility(View.GONE);

                            ToastHelper.makeText(context, "p2p player onError", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onPause() {
                            ThreadChecker.checkThread();

                            holder.playerToggleButton.setImageResource(R.drawable.btn_com_play_voice_white);
                        }

                        @Override
                        public void onStop() {
                            ThreadChecker.checkThread();

                            holder.ended = true;
                            holder.container.removeAllViews();
                            holder.thumbnail.setVisibility(View.VISIBLE);
                            holder.playButton.setVisibility(View.VISIBLE);
                            holder.playerControls.setVisibility(View.GONE);
                        }

                        @Override
                        public void onProgress(long elapsed, long duration) {
                            ThreadChecker.checkThread();

                            holder.durationText.setText(TimeUtils.formatPlayTime(elapsed));
                            holder.timeText.setText(TimeUtils.formatPlayTime(duration));
                            // The seek bar counts in thousandths of the player's units: elapsed
                            // 65000 gives progress 65. seekTo multiplies back by 1000.
                            holder.seekBar.setProgress((int) elapsed / 1000);
                            holder.seekBar.setMax((int) duration / 1000);
                        }

                        @Override
                        public void onViewChanged(boolean fovx, float horizontal) {

                        }
                    });
                    holder.player.play(Uri.parse(uri));
                }
            });

            holder.playerToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkThread();

                    // Toggles pause and start based on the player's current state, and swaps the
                    // icon to match.
                    if (holder.player.isPlaying()) {
                        holder.playerToggleButton.setImageResource(R.drawable.btn_com_play_voice_white);
                        holder.player.pause();
                    } else {
                        holder.playerToggleButton.setImageResource(R.drawable.btn_com_paulse_white);
                        holder.player.start();
                    }
                }
            });

            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    ThreadChecker.checkThread();

                    // Only user drags cause a seek. The setProgress calls made from onProgress
                    // arrive with fromUser false and are ignored here.
                    if (fromUser) {
                        holder.player.seekTo(seekBar.getProgress() * 1000);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    ThreadChecker.checkThread();

                    // Playback pauses while the thumb is being dragged and resumes when it is
                    // released.
                    holder.playerToggleButton.setImageResource(R.drawable.btn_com_play_voice_white);
                    holder.player.pause();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    ThreadChecker.checkThread();

                    holder.playerToggleButton.setImageResource(R.drawable.btn_com_paulse_white);
                    holder.player.start();
                }
            });

            view.setTag(holder);
            container.addView(view);
            return view;
        }

        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Cancels the main image load and removes the holder from whichever list contains it;
        // removing it from the other list does nothing. It then releases the thumbnail load and
        // any running video before the view leaves the container.
        View view = (View) object;

        if (view.getTag() instanceof ImageHolder) {
            imageLoader.cancelDisplay(((ImageHolder) view.getTag()).image);
        }
        imageHolders.remove(view.getTag());
        videoHolders.remove(view.getTag());
        releaseView(view);
        container.removeView(view);
    }

    /**
     * Cancels the thumbnail load for either kind of page and stops a video whose playback has not
     * ended. Returns true only when a player was stopped; image pages, idle videos and untagged
     * views give false.
     */
    public boolean releaseView(View view) {
        boolean getOut = false;
        Object obj = view.getTag();
        if (obj != null && obj instanceof ImageHolder) {
            ImageHolder holder = (ImageHolder) obj;
            imageLoader.cancelDisplay(holder.thumbnail);
        } else if (obj != null && obj instanceof VideoHolder) {
            VideoHolder holder = (VideoHolder) obj;
            imageLoader.cancelDisplay(holder.thumbnail);
            if (!holder.ended) {
                holder.player.stop();
                getOut = true;
            }
        }

        return getOut;
    }

    /**
     * Cancels the pending image and thumbnail loads of every tracked page and forgets those pages.
     * Unlike releaseView, it does not stop video players or remove views.
     */
    public void releaseAll() {
        for (ImageHolder holder : imageHolders) {
            imageLoader.cancelDisplay(holder.image);
            imageLoader.cancelDisplay(holder.thumbnail);
        }

        for (VideoHolder holder : videoHolders) {
            imageLoader.cancelDisplay(holder.thumbnail);
        }
        imageHolders.clear();
        videoHolders.clear();
    }

    private class ImageHolder {
        FNImageView image;
        RelativeLayout controls;
        ImageView errorImage;
        ImageView thumbnail;
        TextView descriptionText;
        ImageView vrIndicator;
        ImageView endControl;
        TextView progressText;
        LinearLayout locationLayout;
        TextView locationText;
    }

    private class VideoHolder {
        FrameLayout container;
        FNVRVideoView player;
        RelativeLayout playerControls;
        RelativeLayout bottomControls;
        ImageView errorImage;
        ImageView thumbnail;
        ImageView playButton;
        ImageView playerToggleButton;
        TextView durationText;
        TextView timeText;
        TextView descriptionText;
        SeekBar seekBar;
        /**
         * True means no playback is running. It starts true, so a video page that was never played
         * is not stopped on release.
         */
        boolean ended = true;
    }

    /**
     * Writes the coordinates into the view at once, for example "37.5, 127.0". It then starts a
     * new thread for each call to run GeocodeTask, which posts the address over the coordinates
     * when one is found.
     */
    private void loadAddress(TextView textView, GeoPoint location) {
        ThreadChecker.checkThread();

        textView.setText(String.format("%s, %s", location.latitude, location.longitude));
        new Thread(new GeocodeTask(this, textView, location)).start();
    }

    /**
     * Receives user actions from pages. Each method is called from a view listener, and only when
     * a listener has been set.
     */
    public interface PreviewListener {

        public void onFileClick(String downloadUrl);

        public void onLocationClick(GeoPoint location);

        public void onControlsToggle(boolean visible);
    }
}
