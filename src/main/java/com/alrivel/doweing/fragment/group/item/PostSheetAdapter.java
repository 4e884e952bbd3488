/*
 * Renders the content of a post as a RecyclerView list built from PostItem entries, and sends
 * every tap, focus change and comment submit to one PostSheetListener. Each entry's type picks its
 * row: onCreateViewHolder inflates and scales a layout for that type, and onBindViewHolder fills
 * it with text, photo albums, a pin badge, an embedded map, a web video or a comment row. Route
 * and drawing rows each own a map view, which is started on the holder's first bind and recorded
 * in mapViews. Every recorded map view is paused and destroyed when the adapter is detached. The
 * listener must be set before a main-layout row is created, and the state bundle before the first
 * map row is bound. Private helpers compute bearings, distances and route statistics for those
 * maps.
 */
package com.alrivel.doweing.fragment.group.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.MapSettings;
import com.zenlavik.fnmapkit.OnMapReadyListener;
import com.zenlavik.fnmapkit.model.BitmapDescriptor;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.ImageOverlayOptions;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.zenlavik.fnmapkit.model.PolylineOptions;
import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.ErrorItem;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.SectorPin;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.PhotoClusterView.PhotoClusterItem;
import com.alrivel.doweing.widget.PhotoClusterView.PhotoClusterView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PostSheetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list is stored as is, and each position indexes into it both for the view type
     * and for binding, so it must not change without the matching RecyclerView notify calls.
     */
    private ArrayList<PostItem> items;
    /**
     * Saved-state bundle handed to each map view's onCreate on that holder's first bind; setting
     * it later has no effect on maps that have already started.
     */
    private Bundle state;
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    /**
     * Target of all user actions; while it is null the click handlers do nothing, but creating a
     * main-layout row throws.
     */
    private PostSheetListener listener;
    private AutoScaler viewStyler;
    /**
     * Map views started by this adapter, keyed by hashCode, so onDetachedFromRecyclerView can
     * pause and destroy each of them; a holder's map view is added only on its first bind.
     */
    private SparseArray<FNMapView> mapViews = new SparseArray<>();
    /**
     * Shared by every album: the album reports the pin it was given through setPin, so a null pin
     * goes to onClusterClicked and any other pin goes to onPinPhotoClicked, both with the tapped
     * item's media as the starting photo.
     */
    private PhotoClusterView.OnClusterClickListener photoListener = new PhotoClusterView.OnClusterClickListener() {
        @Override
        public void onClusterClick(Pin pin, ArrayList<GroupMedia> members, PhotoClusterItem initialItem) {
            if (listener != null) {
                if (pin == null) {
                    listener.onClusterClicked(members, initialItem.media);
                } else {
                    listener.onPinPhotoClicked(pin, members, initialItem.media);
                }
            }
        }
    };

    public PostSheetAdapter(ArrayList<PostItem> items, AutoScaler viewStyler) {
        this.items = items;
        this.viewStyler = viewStyler;
    }

    public void setState(Bundle state) {
        this.state = state;
    }

    public void setListener(PostSheetListener listener) {
        this.listener = listener;
    }

    public void onPhotoUpdated(Certificate photo) {

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal doubles as the view type, and onCreateViewHolder maps it back with
        // values(), so both sides always agree on the same enum.
        return items.get(position).type.ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PostItem item = items.get(position);
        // TYPE_MAIN_LAYOUT has no case here: its view comes ready-made from the listener and
        // nothing is bound to it.
        switch (item.type) {
            case TYPE_TITLE: {
                final TitleHolder titleHolder = (TitleHolder) holder;
                titleHolder.titleText.setText(item.text);
                // Titles and bodies inflate the same layout, so colour, weight and margins are set
                // on every bind; style 1 is bold and 0 is normal, and the margins are raw pixels,
                // 69 above and 23 below a title, reversed for a body.
                titleHolder.titleText.setTextColor(titleHolder.itemView.getContext().getResources().getColor(R.color.dw_gray1));
                titleHolder.titleText.setTypeface(null, 1);
                LinearLayout.LayoutParams tParams = (LinearLayout.LayoutParams) titleHolder.titleText.getLayoutParams();
                tParams.topMargin = 69;
                tParams.bottomMargin = 23;
                titleHolder.titleText.setLayoutParams(tParams);
                break;
            }
            case TYPE_BODY: {
                final TitleHolder titleHolder = (TitleHolder) holder;
                titleHolder.titleText.setText(item.text);
                titleHolder.titleText.setTextColor(titleHolder.itemView.getContext().getResources().getColor(R.color.dw_gray3));
                titleHolder.titleText.setTypeface(null, 0);
                LinearLayout.LayoutParams tParams = (LinearLayout.LayoutParams) titleHolder.titleText.getLayoutParams();
                tParams.topMargin = 23;
                tParams.bottomMargin = 69;
                titleHolder.titleText.setLayoutParams(tParams);
                break;
            }
            case TYPE_PHOTO: {
                final PhotoHolder photoHolder = (PhotoHolder) holder;
                final ArrayList<Certificate> photos = item.photos;
                // An empty photo list hides the album and returns, so no album listener is set for
                // that bind.
                if (photos.size() == 0) {
                    photoHolder.album.setVisibility(View.GONE);
                    return;
                }
                final Certificate existPhoto = photos.get(0);
                photoHolder.album.setVisibility(View.VISIBLE);
                // measure(0, 0) passes an unspecified spec on both axes, so the album reports its
                // unconstrained width, which is then given to showPhotos as the width to lay out
                // in.
                holder.itemView.measure(0, 0);
                final int recyclerWidth = photoHolder.album.getMeasuredWidth();
                photoHolder.album.setPin(item.pin);

                // The first photo is loaded into a throwaway ImageView only to learn its shape: a
                // bitmap at least as wide as it is tall (1200x800 gives true, 800x1200 gives
                // false) sets the flag passed to showPhotos, and a failed load or a false return
                // from the loader uses true.
                if (imageLoader.displayObjectWithListener(existPhoto, new ImageView(holder.itemView.getContext()), new ImageLoaderManager.LoadingListener<GroupMedia, ImageView>() {
                    @Override
                    public void onLoadingStarted(GroupMedia certificate, ImageView imageView, boolean hasThumbnail) {

                    }

                    @Override
                    public void onLoadingFailed(GroupMedia certificate, ImageView imageView, boolean hasThumbnail) {
                        photoHolder.album.showPhotos(toClusterItems(photos), true, recyclerWidth);
                    }

                    @Override
                    public void onLoadingComplete(GroupMedia certificate, ImageView imageView, Bitmap loadedImage, boolean hasThumbnail) {
                        photoHolder.album.showPhotos(toClusterItems(photos), loadedImage.getWidth() >= loadedImage.getHeight(), recyclerWidth);
                    }

                    @Override
                    public void onLoadingCancelled(GroupMedia certificate, ImageView imageView, boolean hasThumbnail) {

                    }
                }, null) == false) {
                    photoHolder.album.showPhotos(toClusterItems(photos), true, recyclerWidth);
                }
                // Set on every bind so that taps on the album reach photoListener and from there
                // the current listener.
                photoHolder.album.setListener(photoListener);
                break;
            }
            case TYPE_PIN: {
                final PinHolder pinHolder = (PinHolder) holder;
                // A pin row cannot be drawn without a pin, so a missing one fails at bind time.
                if (item.pin == null) {
                    throw new IllegalArgumentException("pin is null");
                }
                // A missing emoji falls back to a fixed default and a missing title to empty text;
                // the description may stay null, which hides its view further down.
                String emojiText = item.pin.getEmoji() != null ? item.pin.getEmoji() : "\uD83D\uDCCD";
                String titleText = item.pin.getTitle() != null ? item.pin.getTitle() : "";
                String descriptionText = item.pin.getDescription();
                // The pin's photos are copied into a new list, which the album and the load
                // callbacks both use.
                final ArrayList<Certificate> photos = new ArrayList<>(item.pin.getPhotos());
                pinHolder.titleText.setText(titleText);
                // Every branch sets the visibility of all three badges (emoji, speed text, icon),
                // so a recycled holder never keeps a badge from the pin it showed before.
                switch (item.pin.getType()) {
                    case SPEED_CAM: {
                        Pin pin = item.pin;
                        // Only a SectorPin carries a speed limit; any other speed-camera pin shows
                        // "??".
                        String speed = pin instanceof SectorPin ? String.valueOf(((SectorPin) pin).getSpeedLimit()) : "??";
                        pinHolder.emojiText.setVisibility(View.GONE);
                        pinHolder.speedLimitText.setVisibility(View.VISIBLE);
                        pinHolder.pinIcon.setVisibility(View.GONE);
                        pinHolder.pinBackground.setBackgroundResource(R.drawable.icon_speed_limit);
                        pinHolder.speedLimitText.setText(speed);
                        break;
                    }
                    case CHECK_IN: {
                        pinHolder.emojiText.setVisibility(View.GONE);
                        pinHolder.speedLimitText.setVisibility(View.GONE);
                        pinHolder.pinIcon.setVisibility(View.VISIBLE);
                        pinHolder.pinBackground.setBackgroundResource(R.drawable.ic_pin_pin_bg_focus);
                        pinHolder.pinIcon.setImageResource(R.drawable.icon_img_auto_checkin_2);
                        break;
                    }
                    case AUDIO_GUIDE: {
                        pinHolder.emojiText.setVisibility(View.GONE);
                        pinHolder.speedLimitText.setVisibility(View.GONE);
                        pinHolder.pinIcon.setVisibility(View.VISIBLE);
                        pinHolder.pinBackground.setBackgroundResource(R.drawable.ic_pin_pin_bg_focus);
                        pinHolder.pinIcon.setImageResource(R.drawable.ic_pin_avg_point_focus);
                        break;
                    }
                    default: {
                        pinHolder.emojiText.setVisibility(View.VISIBLE);
                        pinHolder.speedLimitText.setVisibility(View.GONE);
                        pinHolder.pinIcon.setVisibility(View.GONE);
                        pinHolder.pinBackground.setBackgroundResource(R.drawable.ic_pin_pin_bg_focus);
                        pinHolder.emojiText.setText(emojiText);
                        break;
                    }
                }
                if (descriptionText != null) {
                    pinHolder.descriptionText.setVisibility(View.VISIBLE);
                    pinHolder.descriptionText.setText(descriptionText);
                } else {
                    pinHolder.descriptionText.setVisibility(View.GONE);
                }
                if (photos.size() == 0) {
                    pinHolder.album.setVisibility(View.GONE);
                } else {
                    final Certificate existCert = photos.get(0);
                    pinHolder.album.setVisibility(View.VISIBLE);
                    // As for photo rows: the unconstrained width sizes the album, and the first
                    // photo's shape picks the flag for showPhotos.
                    holder.itemView.measure(0, 0);
                    final int recyclerWidth = pinHolder.album.getMeasuredWidth();
                    pinHolder.album.setPin(item.pin);
                    if (imageLoader.displayItemWithListener(existCert, new ImageView(holder.itemView.getContext()), new ImageLoaderManager.LoadingListener<Certificate, ImageView>() {
                        @Override
                        public void onLoadingStarted(Certificate certificate, ImageView imageView, boolean hasThumbnail) {

                        }

                        @Override
                        public void onLoadingFailed(Certificate certificate, ImageView imageView, boolean hasThumbnail) {
                            pinHolder.album.showPhotos(toClusterItems(photos), true, recyclerWidth);
                        }

                        @Override
                        public void onLoadingComplete(Certificate certificate, ImageView imageView, Bitmap loadedImage, boolean hasThumbnail) {
                            pinHolder.album.showPhotos(toClusterItems(photos), loadedImage.getWidth() >= loadedImage.getHeight(), recyclerWidth);
                        }

                        @Override
                        public void onLoadingCancelled(Certificate certificate, ImageView imageView, boolean hasThumbnail) {

                        }
                    }, null) == false) {
                        pinHolder.album.showPhotos(toClusterItems(photos), true, recyclerWidth);
                    }
                    pinHolder.album.setListener(photoListener);
                }

                // Click handlers are replaced on every bind, so each captures the current item and
                // not one from an earlier use of the recycled holder.
                pinHolder.pinBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPinClicked(item.pin);
                        }
                    }
                });
                break;
            }
            case TYPE_ROUTE: {
                final RouteHolder routeHolder = (RouteHolder) holder;
                if (item.route == null) {
                    throw new IllegalArgumentException("route is null");
                }
                routeHolder.icon.setImageResource(R.drawable.ic_pin_route_dk_normal);

                String titleText = item.route.getName() != null ? item.route.getName() : "";
                routeHolder.titleText.setText(titleText);
                String speedTitle = holder.itemView.getContext().getString(R.string.unit_speed);
                // The unit string's ${NUM} placeholder is removed, so the label shows only the
                // unit.
                routeHolder.speedTitle.setText(speedTitle.replace("${NUM}", ""));
                if (item.route != null && item.route.getDuration() != null) {
                    // The duration is divided by 1000 before formatting, so 90000 is passed as 90.
                    routeHolder.timeValue.setText(TimeUtils.formatDuration(item.route.getDuration() / 1000));
                } else {
                    routeHolder.timeValue.setText("");
                }
                // Three cases: a holder never bound (no map, no boundItem) starts its map view and
                // waits for it; a holder with a ready map clears it and redraws at once; a holder
                // bound before its map arrived does neither and only updates boundItem below,
                // which the pending callback reads.
                if (routeHolder.map == null && routeHolder.boundItem == null) {
                    routeHolder.mapView.onCreate(state);
                    routeHolder.mapView.onResume();
                    // Recorded so that the detach step can pause and destroy it; map views are
                    // added only here and in the drawing branch.
                    mapViews.put(routeHolder.mapView.hashCode(), routeHolder.mapView);
                    routeHolder.mapView.getMapAsync(new OnMapReadyListener() {
                        @Override
                        public void onMapReady(final MapController googleMap) {
                            routeHolder.map = googleMap;
                            MapSettings settings = googleMap.getSettings();
                            settings.setZoomControlsEnabled(false);
                            settings.setCompassEnabled(false);
                            // The route preview is static: zoom controls, compass and gestures are
                            // all off, and map clicks go to a handler that does nothing.
                            settings.setGesturesEnabled(false);
                            googleMap.setOnMapClickListener(new MapController.OnMapClickListener() {
                                @Override
                                public void onMapClick(GeoPoint geoPoint) {

                                }
                            });
                            routeHolder.map.setOnMapLoadedListener(new MapController.OnMapLoadedListener() {
                                @Override
                                public void onMapLoaded() {
                                    // boundItem is read when the map finishes loading, not the
                                    // item captured at this bind, so the route drawn is the one
                                    // most recently bound to this holder.
                                    bindRouteMap(routeHolder.mapView, routeHolder.map, routeHolder.boundItem.route, routeHolder);
                                }
                            });
                        }
                    });
                } else if (routeHolder.map != null) {
                    // clear removes the previous route's polylines before the new route is drawn
                    // on the same map.
                    routeHolder.map.clear();
                    routeHolder.map.setOnMapClickListener(new MapController.OnMapClickListener() {
                        @Override
                        public void onMapClick(GeoPoint geoPoint) {

                        }
                    });
                    bindRouteMap(routeHolder.mapView, routeHolder.map, item.route, routeHolder);
                }
                // Assigned after the branch, so a null boundItem at the check above marks a holder
                // whose map was never started.
                routeHolder.boundItem = item;

                routeHolder.iconBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onRouteClicked(item.route);
                        }
                    }
                });
                // On ACTION_DOWN the mask asks the parent not to intercept the gesture, so the
                // list does not steal it; returning false leaves the touch unconsumed here.
                routeHolder.mapMask.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            routeHolder.itemView.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        return false;
                    }
                });
                break;
            }
            case TYPE_YOUTUBE: {
                final VideoHolder videoHolder = (VideoHolder) holder;
                String videoUrl = item.videoUrl;
                // The stored address is turned into an embed address; when no video id can be
                // found the web view loads about:blank, so a recycled holder does not keep showing
                // the previous video.
                String embedVideo = toYoutubeEmbedUrl(videoUrl);
                if (embedVideo != null) {
                    videoHolder.webView.loadUrl(embedVideo);
                } else {
                    videoHolder.webView.loadUrl("about:blank");
                }
                break;
            }

            case TYPE_DRAWING: {
                final RouteHolder routeHolder = (RouteHolder) holder;
                if (item.drawing == null) {
                    throw new IllegalArgumentException("drawing is null");
                }
                routeHolder.icon.setImageResource(R.drawable.ic_pin_drawlines_dk_normal);

                // The drawing's name follows the localized drawing label, separated by a space.
                String titleText = holder.itemView.getContext().getString(R.string.group_filter_show_drawing) + " " + item.drawing.getName();
                routeHolder.titleText.setText(titleText);
                if (routeHolder.map == null && routeHolder.boundItem == null) {
                    routeHolder.mapView.onCreate(state);
                    routeHolder.mapView.onResume();
                    mapViews.put(routeHolder.mapView.hashCode(), routeHolder.mapView);
                    routeHolder.mapView.getMapAsync(new OnMapReadyListener() {
                        @Override
                        public void onMapReady(final MapController googleMap) {
                            routeHolder.map = googleMap;
                            MapSettings settings = googleMap.getSettings();
                            settings.setZoomControlsEnabled(false);
                            settings.setCompassEnabled(false);
                            // Unlike the route preview, gestures stay enabled here, and the
                            // drawing is bound directly in onMapReady from boundItem, which this
                            // bind assigns right after requesting the map.
                            settings.setGesturesEnabled(true);
                            bindDrawingMap(routeHolder.itemView.getContext(), routeHolder.map, routeHolder.boundItem.drawing);
                        }
                    });
                } else if (routeHolder.map != null) {
                    // A ready map is cleared and the new drawing's overlay is added at once.
                    routeHolder.map.clear();
                    bindDrawingMap(routeHolder.itemView.getContext(), routeHolder.map, item.drawing);
                }
                routeHolder.boundItem = item;

                routeHolder.iconBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDrawingClicked(item.drawing);
                        }
                    }
                });
                routeHolder.mapMask.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            routeHolder.itemView.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        return false;
                    }
                });
                break;
            }
            case TYPE_ADD_COMMENT: {
                final CommentInputHolder headerHolder = (CommentInputHolder) holder;
                GroupInfo currentUser = item.groupInfo;
                Certificate avatar;
                // The guest avatar is shown when there is no current user, the user has no avatar,
                // or the loader returns false for it.
                if (currentUser == null || (avatar = currentUser.getAvatar()) == null || !imageLoader.displayItem(avatar, headerHolder.avatar)) {
                    headerHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                }
                headerHolder.sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // The field is emptied only when the listener returns true; with no
                            // listener the tap does nothing.
                            boolean success = listener.onCommentSubmitted(headerHolder.inputField.getText().toString());
                            if (success) {
                                headerHolder.inputField.setText("");
                            }
                        }
                    }
                });
                headerHolder.inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (listener != null) {
                            // Focus changes of the input are forwarded, so the host can react when
                            // the keyboard opens or closes.
                            listener.onCommentFocusChanged(v, hasFocus);
                        }
                    }
                });
                break;
            }
            case TYPE_COMMENT: {
                final CommentHolder commentHolder = (CommentHolder) holder;
                final GroupInfo memberMapping = item.groupInfo;
                final CommentItem commentData = item.comment;
                // With no member info the guest avatar and an empty name are shown; the comment
                // itself must be present, since its time and content are read unconditionally.
                if (memberMapping != null) {
                    final Certificate headerCert = memberMapping.getAvatar();
                    if (headerCert == null || !imageLoader.displayItem(headerCert, commentHolder.avatar)) {
                        commentHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                    }
                    commentHolder.nameText.setText(memberMapping.getName());
                } else {
                    commentHolder.avatar.setImageResource(R.drawable.group_avatar_guest);
                    commentHolder.nameText.setText("");
                }
                commentHolder.timeText.setText(TimeUtils.formatRelativeTime(holder.itemView.getContext(), commentData.getCreatedTime()));
                commentHolder.contentText.setText(commentData.getContent());
                // Set visible on every bind, so a recycled holder always shows the more button.
                commentHolder.moreButton.setVisibility(View.VISIBLE);

                commentHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onCommentClicked(commentData);
                        }
                    }
                });
                break;
            }
            case TYPE_MORE_BTN: {
                final MoreHolder moreHolder = (MoreHolder) holder;
                moreHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onMoreClicked();
                        }
                    }
                });
                break;
            }
            case TYPE_ERROR: {
                final ErrorHolder errorHolder = (ErrorHolder) holder;
                ErrorItem errorItem = item.error;
                if (errorItem == null) {
                    throw new IllegalArgumentException("postContentError is null");
                }
                // Only the three listed error types change the icon and label; any other type
                // leaves what the holder showed before.
                switch (errorItem.getType()) {
                    case POINT: {
                        errorHolder.icon.setImageResource(R.drawable.ic_pin_gen_point_dk_normal);
                        errorHolder.typeLabel.setText(R.string.title_chat_tool_box_pin);
                        break;
                    }
                    case ROUTE: {
                        errorHolder.icon.setImageResource(R.drawable.ic_pin_route_tracking_dk_normal);
                        errorHolder.typeLabel.setText(R.string.point_route_title);
                        break;
                    }
                    case DRAWING: {
                        errorHolder.icon.setImageResource(R.drawable.ic_pin_drawlines_dk_normal);
                        errorHolder.typeLabel.setText(R.string.group_filter_show_drawing);
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Reverses the ordinal from getItemViewType back into the enum constant.
        switch (PostItem.PostItemType.values()[viewType]) {
            case TYPE_MAIN_LAYOUT: {
                // The main layout is supplied by the listener, so it has to be set before this row
                // is created, and a null view is rejected.
                if (listener == null) {
                    throw new IllegalStateException("you need set listener and implemented getMainLayout().");
                }
                View layout = listener.getMainLayout2(parent);
                if (layout == null) {
                    throw new IllegalArgumentException("view == null");
                }
                viewHolder = new MainHolder(layout);
                break;
            }
            case TYPE_TITLE:
            case TYPE_BODY: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_group_post_sliding_up_item2,
                                parent, false);
                viewStyler.scaleView(v);
                viewHolder = new TitleHolder(v);
                break;
            }
            case TYPE_PHOTO: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_group_post_sliding_up_item3,
                                parent, false);
                viewStyler.scaleView(v);
                viewHolder = new PhotoHolder(v);
                break;
            }
            case TYPE_PIN: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_group_post_sliding_up_item4,
                                parent, false);
                viewStyler.scaleView(v);
                viewHolder = new PinHolder(v);
                break;
            }
            case TYPE_ROUTE: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_group_post_sliding_up_item5,
                                parent, false);
                viewStyler.scaleView(v);
                viewHolder = new RouteHolder(v);
                break;
            }
            case TYPE_DRAWING: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_group_post_sliding_up_item5,
                                parent, false);
                // Drawing rows reuse the route layout with the ll_info container hidden; since
                // TYPE_ROUTE and TYPE_DRAWING are different view types, a RouteHolder made for one
                // is never bound to the other.
                LinearLayout infoContainer = (LinearLayout) v.findViewById(R.id.ll_info);
                infoContainer.setVisibility(View.GONE);
                viewStyler.scaleView(v);
                viewHolder = new RouteHolder(v);
                break;
            }
            case TYPE_YOUTUBE: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_group_post_sliding_up_item7,
                                parent, false);
                viewStyler.scaleView(v);
                viewHolder = new VideoHolder(v);
                break;
            }

            case TYPE_ADD_COMMENT: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_group_pin_sliding_up_item3,
                                parent, false);
                viewStyler.scaleView(v);
                viewHolder = new CommentInputHolder(v);
                break;
            }
            case TYPE_COMMENT: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_group_pin_sliding_up_item4,
                                parent, false);
                viewStyler.scaleView(v);
                viewHolder = new CommentHolder(v);
                break;
            }
            case TYPE_MORE_BTN: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_group_pin_sliding_up_item5,
                                parent, false);
                viewStyler.scaleView(v);
                viewHolder = new MoreHolder(v);
                break;
            }
            case TYPE_ERROR: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_group_post_sliding_up_item6,
                                parent, false);
                viewStyler.scaleView(v);
                viewHolder = new ErrorHolder(v);
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Each map view started during binding is paused and then destroyed, and the registry is
        // emptied so none is handled twice.
        for (int i = 0; i < mapViews.size(); i++) {
            FNMapView mapView = mapViews.valueAt(i);
            mapView.onPause();
            mapView.onDestroy();
        }
        mapViews.clear();
    }

    /**
     * Direction of the vector (x, y), measured clockwise from the positive x axis: (1, 0) gives 0,
     * (0, -1) gives 90, (-1, 0) gives 180, (0, 1) gives 270; (1, 1) gives atan 45, negated to -45,
     * normalized to 315; (-1, 1) gives -(-45) + 180 = 225.
     */
    private double bearing(double x, double y) {
        double bearing;
        if (y == 0) {
            bearing = (x >= 0) ? 0 : 180;
        } else if (x == 0) {
            bearing = (y >= 0) ? 270 : 90;
        } else {
            double arctan = Math.atan(y / x);
            arctan = arctan / Math.PI * 180;
            if (x > 0) {
                bearing = arctan * -1;
            } else {
                bearing = arctan * -1 + 180.0;
            }
        }

        // Normalize into [0, 360)
        double normalizeDegree = (bearing + 360) % 360;
        return normalizeDegree;
    }

    /**
     * Location.distanceBetween writes metres into results[0]; dividing by 1000 gives kilometres,
     * so 2500 m returns 2.5.
     */
    private float distanceKm(GeoPoint position, GeoPoint point) {
        float[] results = new float[1];
        Location.distanceBetween(position.latitude, position.longitude, point.latitude, point.longitude, results);
        return results[0] / 1000;
    }

    /**
     * Takes the bearing of the second side and the bearing of the first side turned by 270, then
     * averages them, adding 360 when they are 180 or more apart so the mean lies across the wrap:
     * 20 and 40 give 30, while 10 and 350 give (360 + 360) / 2 = 360.
     */
    private float cornerAngle(GeoPoint cornerLatLng, GeoPoint firstSideLatLng, GeoPoint secondSideLatLng) {
        float secondSideToNorth = (float) bearing(secondSideLatLng.longitude - cornerLatLng.longitude, secondSideLatLng.latitude - cornerLatLng.latitude);
        float cornerToNorth = ((float) bearing(firstSideLatLng.longitude - cornerLatLng.longitude, firstSideLatLng.latitude - cornerLatLng.latitude) + 270.0f) % 360.0f;
        float sum = secondSideToNorth + cornerToNorth;
        float subtract = Math.abs(secondSideToNorth - cornerToNorth);
        if (subtract < 180) {
            return sum / 2;
        } else {
            return (sum + 360) / 2;
        }
    }

    /**
     * Places the drawing's image as a ground overlay sized in metres from its corners, rotated by
     * cornerAngle, and fits the camera to all four corners once the map has loaded; a null map
     * draws nothing.
     */
    private void bindDrawingMap(Context context, final MapController map, final Drawing drawing) {
        if (map == null) return;

        GeoPoint releaLeftBottom = drawing.getLeftBottom();
        GeoPoint releaLeftTop = drawing.getLeftTop();
        GeoPoint releaRightBottom = drawing.getRightBottom();

        float[] results = new float[1];
        // Height is the left edge (left-bottom to left-top) and width the bottom edge (left-bottom
        // to right-bottom), in metres and truncated to whole metres, so 152.8 m becomes 152.
        Location.distanceBetween(releaLeftBottom.latitude, releaLeftBottom.longitude, releaLeftTop.latitude, releaLeftTop.longitude, results);
        int rearImageHeight = (int) results[0];
        Location.distanceBetween(releaLeftBottom.latitude, releaLeftBottom.longitude, releaRightBottom.latitude, releaRightBottom.longitude, results);
        int rearImageWidth = (int) results[0];

        final ImageOverlayOptions overlay = new ImageOverlayOptions();
        overlay.setAnchor(0.5f, 0.5f);

        // Fourth corner of the parallelogram spanned by the three known corners
        double rearTopLat = releaLeftTop.latitude + (releaRightBottom.latitude - releaLeftBottom.latitude);
        double rearTopLon = releaRightBottom.longitude - (releaLeftBottom.longitude - releaLeftTop.longitude);
        // Example: left-bottom (10, 20), left-top (11, 20), right-bottom (10, 22) give latitude 11
        // + (10 - 10) = 11 and longitude 22 - (20 - 20) = 22, so the fourth corner is (11, 22).
        GeoPoint rearLeftTop = new GeoPoint(rearTopLat, rearTopLon);

        PinFilter.LatLngBoundsBuilder builder = new PinFilter.LatLngBoundsBuilder();
        builder.include(releaLeftTop);
        builder.include(releaRightBottom);

        // Bounds of the two opposite corners, so their centre is the middle of the diagonal, which
        // the centre-anchored overlay is placed on.
        PinFilter bound = builder.build();
        overlay.setPosition(bound.getCenter(), rearImageWidth, rearImageHeight);

        float deg = cornerAngle(releaLeftBottom, releaLeftTop, releaRightBottom);
        overlay.setBearing(deg);

        final ImageView thumbView = new ImageView(context);

        // The overlay is added only once the image has loaded; when the loader returns false, a
        // 1x1 ARGB_8888 bitmap is used so the overlay is still added with the same position and
        // bearing.
        if (!imageLoader.displayImageUrlWithListener(drawing.getImage(), thumbView, new ImageLoaderManager.LoadingListener<Certificate, ImageView>() {
            @Override
            public void onLoadingStarted(Certificate certificate, ImageView view, boolean hasThumbnail) {

            }

            @Override
            public void onLoadingFailed(Certificate certificate, ImageView view, boolean hasThumbnail) {

            }

            @Override
            public void onLoadingComplete(Certificate certificate, ImageView view, Bitmap loadedImage, boolean hasThumbnail) {
                BitmapDescriptor bitmapDescriptor = BitmapDescriptor.fromBitmap(loadedImage);
                overlay.setImage(bitmapDescriptor);
                map.addImageOverlay(overlay);
            }

            @Override
            public void onLoadingCancelled(Certificate certificate, ImageView view, boolean hasThumbnail) {

            }
        }, null)) {
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            Bitmap bmp = Bitmap.createBitmap(1, 1, conf);
            overlay.setImage(BitmapDescriptor.fromBitmap(bmp));
            map.addImageOverlay(overlay);
        }

        // The camera bounds include all four corners, the computed one too, so a rotated drawing
        // fits entirely.
        PinFilter.LatLngBoundsBuilder builderWorld = new PinFilter.LatLngBoundsBuilder();

        builderWorld.include(releaLeftBottom);
        builderWorld.include(releaRightBottom);
        builderWorld.include(releaLeftTop);
        builderWorld.include(rearLeftTop);

        final PinFilter boundWorld = builderWorld.build();

        // This replaces any earlier map-loaded listener on the map, and the camera moves with zero
        // padding.
        map.setOnMapLoadedListener(new MapController.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundWorld, 0));
            }
        });
    }

    /**
     * Always two decimals with at least one integer digit: 3.14159 gives "3.14" and 0.5 gives
     * "0.50".
     */
    private static final DecimalFormat DISTANCE_SDF = new DecimalFormat("##0.00");

    /**
     * Draws the route on the map, fits the camera to it and shows its
     * distance and average speed in the holder.
     *
     * @param map    map controller of the holder's map view.
     * @param route  route data.
     * @param holder holder whose texts are updated.
     */
    final void bindRouteMap(FNMapView mapView, MapController map, Route route, RouteHolder holder) {
        ArrayList<GeoPoint> routePath = route.getPath();
        // With no map or an empty path nothing is drawn, and the distance and speed texts are left
        // as they were.
        if (map == null || routePath.size() == 0) return;

        ArrayList<MapPolyline> polylines = new ArrayList<>();
        PolylineOptions options = new PolylineOptions();
        options.setWidth(9.0f);
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse.
        options.setColor(Color.parseColor(route.getColor()));
        options.setGeodesic(true);
        GeoPoint previousPoint = null;
        float distance = 0;

        for (GeoPoint point : routePath) {
            // A point with latitude or longitude exactly 0 splits the path: the current line is
            // added (possibly empty), a fresh one is started, and previousPoint is reset so no
            // distance is counted across the gap; path A, B, (0, 0), C, D draws A-B and C-D and
            // sums only AB and CD.
            if (point.latitude == 0 || point.longitude == 0) {
                polylines.add(map.addPolyline(options));
                options = new PolylineOptions();
                options.setWidth(9.0f);
                options.setColor(Color.parseColor(route.getColor()));
                options.setGeodesic(true);
                previousPoint = null;    // It would be used to calculate distance.
                continue;
            }
            options.add(point);
            if (previousPoint != null) {
                distance += distanceKm(point, previousPoint);
            }
            previousPoint = point;
        }
        // Adds the last segment, which holds the points after the final split point.
        polylines.add(map.addPolyline(options));

        PinFilter.LatLngBoundsBuilder builder = new PinFilter.LatLngBoundsBuilder();

        boolean route_empty = true;
        // Bounds are built only from points that were actually drawn; route_empty stays true when
        // every segment is empty, and then the camera is not moved.
        for (MapPolyline polyline : polylines) {
            if (polyline.getPoints().size() > 0) {
                for (GeoPoint point : polyline.getPoints()) {
                    builder.include(point);
                    route_empty = false;
                }
            }
        }

        if (!route_empty) {
            // The padding is a fifth of the shorter side of the map view: 500x300 gives 60.
            int margin = Math.min(mapView.getWidth(), mapView.getHeight()) / 5;
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), margin));
        }

        if (route.getDuration() != null && distance > 0) {
            // Kilometres become metres, are multiplied by 3600 and divided by the duration: 5 km
            // with a duration of 1800000 gives 5000 * 3600 / 1800000 = 10, shown as "10.00".
            float avgSpeed = (distance * 1000) * 3600 / route.getDuration();
            holder.speedValue.setText(DISTANCE_SDF.format(avgSpeed));
            holder.distanceValue.setText(DISTANCE_SDF.format(distance));
        }
    }

    /**
     * Extracts a video id and returns it on the YouTube embed address prefix, or null when none is
     * found; a short-link marker is checked first, then, for addresses containing "youtube", "v="
     * before "embed/".
     */
    private static String toYoutubeEmbedUrl(String watchUrl) {
        if (watchUrl == null) {
            return null;
        }
        String videoId = null;
        int index = watchUrl.indexOf("youtu.be/");
        if (index != -1) {
            videoId = watchUrl.substring(index + "youtu.be/".length());
        } else if (watchUrl.contains("youtube")) {
            if ((index = watchUrl.indexOf("v=")) != -1) {
                videoId = watchUrl.substring(index + "v=".length());
            } else if ((index = watchUrl.indexOf("embed/")) != -1) {
                videoId = watchUrl.substring(index + "embed/".length());
            }
        }
        // Everything from the first "&" and then from the first "#" is cut off, so an id part
        // "abc123&t=10#x" becomes "abc123".
        if (videoId != null && (index = videoId.indexOf("&")) != -1) {
            videoId = videoId.substring(0, index);
        }
        if (videoId != null && (index = videoId.indexOf("#")) != -1) {
            videoId = videoId.substring(0, index);
        }
        return videoId != null ? "https://www.youtube.com/embed/" + videoId : null;
    }

    /**
     * Wraps each photo in its own cluster item, keeping the order, so the album receives one item
     * per photo.
     */
    private ArrayList<PhotoClusterItem> toClusterItems(ArrayList<Certificate> medias) {
        ArrayList<PhotoClusterItem> items = new ArrayList<>();
        for (Certificate media : medias) {
            items.add(new PhotoClusterItem(media));
        }
        return items;
    }

    private class MainHolder extends RecyclerView.ViewHolder {

        MainHolder(View view) {
            super(view);
        }
    }

    private class TitleHolder extends RecyclerView.ViewHolder {
        private TextView titleText;

        public TitleHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.tv_content);
        }
    }

    private class PhotoHolder extends RecyclerView.ViewHolder {
        PhotoClusterView album;

        PhotoHolder(View view) {
            super(view);
            album = (PhotoClusterView) view.findViewById(R.id.rv_album);
        }
    }

    private class PinHolder extends RecyclerView.ViewHolder {
        FrameLayout pinBackground;
        TextView emojiText;
        TextView speedLimitText;          // speed pin data
        TextView titleText;
        TextView descriptionText;
        ImageView pinIcon;
        PhotoClusterView album;

        PinHolder(View view) {
            super(view);
            pinBackground = (FrameLayout) view.findViewById(R.id.fl_pin_bg);
            emojiText = (TextView) view.findViewById(R.id.tv_emoji);
            speedLimitText = (TextView) view.findViewById(R.id.tv_speed_limit);
            titleText = (TextView) view.findViewById(R.id.tv_title);
            descriptionText = (TextView) view.findViewById(R.id.tv_description);
            pinIcon = (ImageView) view.findViewById(R.id.iv_pin_icon);
            album = (PhotoClusterView) view.findViewById(R.id.rv_album);
        }
    }

    /**
     * Shared by route and drawing rows; map, mapView and boundItem carry the embedded map state
     * across binds of the same holder.
     */
    class RouteHolder extends RecyclerView.ViewHolder {
        FrameLayout iconBackground;
        ImageView icon;
        TextView titleText;
        TextView timeValue;
        TextView distanceValue;
        TextView speedValue;
        TextView speedTitle;
        /**
         * Null until the map view's asynchronous callback delivers the controller; the bind code
         * uses this to choose between starting the map and redrawing it.
         */
        MapController map;
        FNMapView mapView;
        View mapMask;
        /**
         * Item last bound to this holder; the map callbacks read it so that they draw the latest
         * item.
         */
        PostItem boundItem;

        RouteHolder(View view) {
            super(view);
            iconBackground = (FrameLayout) view.findViewById(R.id.fl_icon_bg);
            icon = (ImageView) view.findViewById(R.id.iv_icon);
            titleText = (TextView) view.findViewById(R.id.tv_title);
            mapView = (FNMapView) view.findViewById(R.id.map);
            mapMask = view.findViewById(R.id.map_mask);
            timeValue = (TextView) view.findViewById(R.id.txt_time_value);
            distanceValue = (TextView) view.findViewById(R.id.txt_distance_value);
            speedValue = (TextView) view.findViewById(R.id.txt_speed_value);
            speedTitle = (TextView) view.findViewById(R.id.txt_speed_title);
        }
    }

    private class VideoHolder extends RecyclerView.ViewHolder {
        WebView webView;

        VideoHolder(View view) {
            super(view);
            webView = (WebView) view.findViewById(R.id.web_main);
            final WebSettings webSettings = webView.getSettings();
            // Configured once per holder at creation, so every video later loaded into this web
            // view runs with JavaScript, DOM storage and a WebChromeClient.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUseWideViewPort(true);    // 自訂 自適應寬度
            webSettings.setLoadWithOverviewMode(true);    // 是否使用縮覽模式 載入網頁
            webSettings.setSupportZoom(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webSettings.setDomStorageEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
        }
    }

    private class CommentInputHolder extends RecyclerView.ViewHolder {
        FNCropImageView avatar;
        EditText inputField;
        ImageView sendButton;

        CommentInputHolder(View view) {
            super(view);
            avatar = (FNCropImageView) view.findViewById(R.id.img_comment_avatar);
            inputField = (EditText) view.findViewById(R.id.et_comment);
            sendButton = (ImageView) view.findViewById(R.id.img_send);
            ((ViewGroup) inputField.getParent()).setFocusableInTouchMode(true);
            // Both avatar views are cropped to a circle centred in the view with a radius of half
            // its size.
            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }

    private class CommentHolder extends RecyclerView.ViewHolder {
        FNCropImageView avatar;
        TextView nameText;
        TextView timeText;
        TextView contentText;
        ImageView moreButton;

        CommentHolder(View view) {
            super(view);
            LinearLayout container = (LinearLayout) view.findViewById(R.id.main_layout);
            avatar = (FNCropImageView) view.findViewById(R.id.img_comment_avatar);
            nameText = (TextView) view.findViewById(R.id.txt_member_name);
            timeText = (TextView) view.findViewById(R.id.txt_comment_time);
            contentText = (TextView) view.findViewById(R.id.txt_comment_content);
            moreButton = (ImageView) view.findViewById(R.id.img_more);
            avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        }
    }

    private class MoreHolder extends RecyclerView.ViewHolder {
        LinearLayout container;

        MoreHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.main_layout);
        }
    }

    private class ErrorHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView typeLabel;

        ErrorHolder(View view) {
            super(view);
            LinearLayout container = (LinearLayout) view.findViewById(R.id.main_layout);
            icon = (ImageView) view.findViewById(R.id.iv_content_icon);
            typeLabel = (TextView) view.findViewById(R.id.tv_content_type);
        }
    }

    /**
     * Callbacks for the sheet; apart from getMainLayout2 and onCommentSubmitted, all are
     * notifications with no result.
     */
    public interface PostSheetListener {
        /**
         * Must return a non-null view for the main-layout row, or onCreateViewHolder throws.
         */
        View getMainLayout2(ViewGroup parent);

        void onMoreClicked();

        void onCommentFocusChanged(View v, boolean hasFocus);

        void onPinClicked(Pin pin);

        void onPinPhotoClicked(Pin pin, ArrayList<GroupMedia> photos, GroupMedia media);

        void onCommentClicked(CommentItem comment);

        void onRouteClicked(Route route);

        void onDrawingClicked(Drawing drawing);

        void onClusterClicked(ArrayList<GroupMedia> photos, GroupMedia media);

        /**
         * Return true when the text was accepted; only then is the input field cleared.
         */
        boolean onCommentSubmitted(String inputContent);
    }
}
