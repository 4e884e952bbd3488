/*
 * Builds every entry view in code and binds it according to GroupMemberInfo.type. The view type
 * packs the layout and a route flag together, so holders that carry a map are only reused for
 * routes. Holders without a map are only reused for image covers. Each route holder creates its
 * map on first bind, and the adapter records it in mapViews so onDetachedFromRecyclerView can
 * pause and destroy it. The adapter keeps no selection state; each bind asks the listener. Callers
 * set the items and modes, then send the change notification themselves.
 */
package com.alrivel.doweing.fragment.group.media;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.fnmapkit.CameraUpdateFactory;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.OnMapReadyCallback;
import com.zenlavik.fnmapkit.model.GeoPoint;
import com.zenlavik.fnmapkit.model.PinFilter;
import com.zenlavik.fnmapkit.model.PolylineOptions;
import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Challenge;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupMember;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.MediaFile;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.fragment.group.item.GroupMemberInfo;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.FNSquareFrameLayout;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The media panel's list. Each entry is shown by its kind (a photo or video of a pin, a pin, a
 * drawing, a post, a challenge or a route) as a compact row in list mode; otherwise photos and
 * videos are square grid cells and the other kinds large cards. A route shows its path on a small
 * map, created with the state given to restoreState. Rows show the author and time, and pins the
 * distance from the current member. In select mode every entry shows a check mark answered by the
 * listener's is...Selected; otherwise it has a "more" button. Taps, long presses and the buttons
 * are reported to the MediaActionListener.
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.EntryHolder> {

    /**
     * The is...Selected methods are only asked during bind, so check marks change only after the
     * caller rebinds the affected entries.
     */
    public interface MediaActionListener {
        void onPinOpen(Pin pin);

        void onPinMore(Pin pin);

        void onPinMediaClick(Pin pin, GroupMedia media);

        void onPinMediaListClick(Pin pin, GroupMedia clickedMedia);

        void onPostClick(GroupPost post);

        void onPostLongPress(GroupPost post);

        void onPostMore(GroupPost post);

        void onRouteClick(Route route);

        void onRouteItemClick(Route route, GroupMemberInfo item);

        void onRouteMore(Route route);

        void onDrawingClick(Drawing drawing);

        void onDrawingMore(Drawing drawing);

        void onChallengeClick(Challenge challenge);

        void onChallengeLongPress(Challenge challenge);

        void onChallengeMore(Challenge challenge);

        boolean isPinSelected(long pinId);

        boolean isPostSelected(long postId);

        boolean isRouteSelected(long routeId);

        boolean isDrawingSelected(long drawingId);

        boolean isChallengeSelected(long challengeId);
    }

    /**
     * These values are packed with a route flag in getItemViewType and unpacked with /2 and %2 in
     * onCreateViewHolder, so they must stay small non-negative integers.
     */
    private static final int LAYOUT_ROW = 0;
    private static final int LAYOUT_CARD = 1;
    private static final int LAYOUT_GRID = 2;

    private final AutoScaler scaler;
    private final MediaActionListener listener;
    private final ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    /**
     * Starts as an empty list so getItemCount works before setItems is called.
     */
    private ArrayList<GroupMemberInfo> items = new ArrayList<>();
    /**
     * Read per position in getItemViewType, so a change shows only after the caller notifies the
     * adapter and the views are created again.
     */
    private boolean listMode = true;
    private boolean selectMode = false;
    private Member currentMember;
    /**
     * Read only when a holder creates its map, so a later restoreState affects only maps created
     * after it.
     */
    private Bundle mapState;
    /**
     * Keyed by each map view's hashCode; entries are only added while binding and are removed all
     * at once on detach.
     */
    private final SparseArray<FNMapView> mapViews = new SparseArray<>();

    public MediaAdapter(AutoScaler scaler, MediaActionListener listener) {
        this.scaler = scaler;
        this.listener = listener;
    }

    /**
     * Shows this list from now on; it is kept by reference. The caller notifies the change.
     */
    public void setItems(ArrayList<GroupMemberInfo> items) {
        this.items = items;
    }

    public ArrayList<GroupMemberInfo> getItems() {
        return items;
    }

    /**
     * The entry at the position, or null outside the list.
     */
    public GroupMemberInfo getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void setListMode(boolean listMode) {
        this.listMode = listMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * The member whose location the pin distances are measured from.
     */
    public void setCurrentMember(Member member) {
        this.currentMember = member;
    }

    /**
     * The saved state handed to the route maps created from now on.
     */
    public void restoreState(Bundle savedInstanceState) {
        this.mapState = savedInstanceState;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        GroupMemberInfo item = items.get(position);
        // List mode makes every entry a row; outside it, only TYPE_MEDIA entries become grid cells
        // and all other kinds become cards.
        int layout = listMode ? LAYOUT_ROW : (item.type == GroupMemberInfo.ItemType.TYPE_MEDIA ? LAYOUT_GRID : LAYOUT_CARD);
        // Example: a route card gives 1*2+1 = 3, a row route gives 1, and a grid photo gives 2*2+0
        // = 4; media is never a route, so 5 does not occur.
        return layout * 2 + (item.type == GroupMemberInfo.ItemType.TYPE_ROUTE ? 1 : 0);
    }

    @NonNull
    @Override
    public EntryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Unpacks the value from getItemViewType, e.g. 3 gives layout 1 (card) and route true.
        int layout = viewType / 2;
        boolean route = viewType % 2 == 1;

        // Grid cells use the square frame; rows and cards size the cover through the LayoutParams
        // they pass to addView.
        FrameLayout coverFrame = layout == LAYOUT_GRID ? new FNSquareFrameLayout(context) : new FrameLayout(context);
        View cover;
        if (route) {
            // Route covers are map views and all others are images; bind relies on this when it
            // casts cover to FNMapView or ImageView, and the view type guarantees the match.
            cover = new FNMapView(context);
        } else {
            FNCropImageView image = new FNCropImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover = image;
        }
        coverFrame.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView playIcon = new ImageView(context);
        playIcon.setImageResource(R.drawable.btn_square_media_play_normal);
        playIcon.setVisibility(View.GONE);
        // The play icon (92 px, centred) and the select box (69 px, top end) sit over the cover
        // and stay hidden until bind shows them.
        coverFrame.addView(playIcon, new FrameLayout.LayoutParams(92, 92, Gravity.CENTER));
        ImageView selectBox = new ImageView(context);
        selectBox.setVisibility(View.GONE);
        coverFrame.addView(selectBox, new FrameLayout.LayoutParams(69, 69, Gravity.TOP | Gravity.END));

        if (layout == LAYOUT_GRID) {
            coverFrame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            coverFrame.setPadding(4, 4, 4, 4);
            if (scaler != null) {
                scaler.scaleView(coverFrame);
            }
            // Grid holders have no text views or more button; bind checks textBlock and titleText
            // for null and skips the text part for them.
            return new EntryHolder(coverFrame, cover, playIcon, selectBox, null, null, null, null, null);
        }

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(layout == LAYOUT_ROW ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.setPadding(30, 23, 30, 23);
        root.setGravity(Gravity.CENTER_VERTICAL);
        // A row puts a 207 px square cover at its start; a card spans the full width with a 552 px
        // tall cover above the text.
        root.addView(coverFrame, layout == LAYOUT_ROW
                ? new LinearLayout.LayoutParams(207, 207)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 552));

        LinearLayout textRow = new LinearLayout(context);
        textRow.setOrientation(LinearLayout.HORIZONTAL);
        textRow.setGravity(Gravity.CENTER_VERTICAL);
        // In a row the text takes the width left beside the cover (weight 1); in a card it spans
        // the full width under the cover.
        LinearLayout.LayoutParams textRowParams = layout == LAYOUT_ROW
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (layout == LAYOUT_ROW) {
            textRowParams.leftMargin = 35;
        } else {
            textRowParams.topMargin = 15;
        }
        root.addView(textRow, textRowParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 lets the text column fill the line, which pushes the more button to the end.
        textRow.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView titleText = newText(context, 44, R.color.dw_gray1);
        titleText.setTypeface(null, Typeface.BOLD);
        texts.addView(titleText);
        TextView detailText = newText(context, 36, R.color.dw_gray3);
        texts.addView(detailText);
        TextView metaText = newText(context, 32, R.color.dw_gray5);
        texts.addView(metaText);

        ImageView moreButton = new ImageView(context);
        moreButton.setImageResource(R.drawable.ic_basic_more_dk_normal);
        moreButton.setScaleType(ImageView.ScaleType.CENTER);
        textRow.addView(moreButton, new LinearLayout.LayoutParams(100, 100));

        if (scaler != null) {
            scaler.scaleView(root);
        }
        return new EntryHolder(root, cover, playIcon, selectBox, texts, titleText, detailText, metaText, moreButton);
    }

    /**
     * The size is in raw pixels, like the other sizes the scaler receives later.
     */
    private static TextView newText(Context context, int size, int colorRes) {
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        text.setTextColor(context.getResources().getColor(colorRes));
        text.setSingleLine(true);
        return text;
    }

    @Override
    public void onBindViewHolder(@NonNull final EntryHolder holder, int position) {
        final GroupMemberInfo item = items.get(position);
        final Context context = holder.itemView.getContext();
        // Holders are recycled, so the play icon and every listener left by the previous entry are
        // cleared before the switch sets new ones.
        holder.playIcon.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnLongClickListener(null);
        holder.cover.setOnClickListener(null);
        if (holder.textBlock != null) {
            holder.textBlock.setOnClickListener(null);
            holder.metaText.setOnClickListener(null);
            // setOnClickListener makes a view clickable, so metaText is made unclickable again
            // here; it gets a listener again only for routes.
            holder.metaText.setClickable(false);
        }

        // These are the defaults for kinds that don't set them; for example, drawings, posts and
        // challenges keep an empty detail, and media has no more button.
        String title = "";
        String detail = "";
        long time = 0;
        boolean selected = false;
        View.OnClickListener click = null;
        View.OnLongClickListener longClick = null;
        View.OnClickListener more = null;

        switch (item.type) {
            case TYPE_MEDIA: {
                final Pin pin = item.pin;
                final GroupMedia media = item.member;
                // The placeholder is shown when there is no media or when the loader reports
                // false.
                if (!(media != null && imageLoader.displayObject(media, holder.cover))) {
                    ((ImageView) holder.cover).setImageResource(R.drawable.place_holder_pic2);
                }
                // The play icon shows only when the media is a GroupMember.
                holder.playIcon.setVisibility(media instanceof GroupMember ? View.VISIBLE : View.GONE);
                title = pin != null && pin.getTitle() != null ? pin.getTitle() : "";
                detail = distanceText(context, pin);
                time = media != null ? media.getCreatedTime() : 0;
                // Media entries use their pin's id for selection, so every photo of a selected pin
                // shows as selected.
                selected = pin != null && listener != null && listener.isPinSelected(pin.getId());
                // The picture reports onPinMediaListClick, while click (onPinMediaClick) goes only
                // to the text block further down.
                holder.cover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPinMediaListClick(pin, media);
                        }
                    }
                });
                click = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPinMediaClick(pin, media);
                        }
                    }
                };
                break;
            }
            case TYPE_PIN:
            case TYPE_CHECK_IN_PIN:
            case TYPE_AUDIO_GUIDE_PIN:
            case TYPE_SPEED_CAM_PIN: {
                // Unlike the media case, pin kinds expect item.pin to be non-null and read it
                // without a check.
                final Pin pin = item.pin;
                if (!(item.cover != null && imageLoader.displayItem(item.cover, holder.cover))) {
                    ((ImageView) holder.cover).setImageResource(pinIcon(item.type));
                }
                title = pin.getTitle() != null ? pin.getTitle() : "";
                if (item.type == GroupMemberInfo.ItemType.TYPE_SPEED_CAM_PIN) {
                    detail = item.address != null && item.address.length() > 0
                            ? item.address : context.getString(R.string.pin_type_speed_cam);
                } else if (item.type == GroupMemberInfo.ItemType.TYPE_CHECK_IN_PIN) {
                    // The ${NUM} placeholder is replaced by the checked-in member count, or 0 when
                    // that list is null; three members give "3".
                    detail = context.getString(R.string.title_checked_in_number).replace("${NUM}",
                            String.valueOf(item.checkedInMembers != null ? item.checkedInMembers.size() : 0));
                } else if (item.type == GroupMemberInfo.ItemType.TYPE_AUDIO_GUIDE_PIN) {
                    detail = context.getString(R.string.pin_type_audio_guide);
                } else if (pin.getDescription() != null) {
                    detail = pin.getDescription();
                }
                String distance = distanceText(context, pin);
                if (distance.length() > 0) {
                    // The distance is appended after a middle dot, e.g. a description "Lake" and
                    // "250 m" give "Lake · 250 m"; an empty detail leaves only the distance.
                    detail = detail.length() > 0 ? detail + " · " + distance : distance;
                }
                time = pin.getCreatedTime();
                selected = listener != null && listener.isPinSelected(pin.getId());
                click = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPinOpen(pin);
                        }
                    }
                };
                more = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPinMore(pin);
                        }
                    }
                };
                break;
            }
            case TYPE_DRAWING: {
                final Drawing drawing = item.drawing;
                // The drawing icon is shown when there is no image or the loader reports false.
                if (!(drawing.getImage() != null && imageLoader.displayImageUrl(drawing.getImage(), holder.cover))) {
                    ((ImageView) holder.cover).setImageResource(R.drawable.ic_pin_drawlines_dk_normal);
                }
                title = drawing.getName() != null ? drawing.getName() : "";
                time = drawing.getCreatedTime();
                selected = listener != null && listener.isDrawingSelected(drawing.getId());
                click = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDrawingClick(drawing);
                        }
                    }
                };
                more = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDrawingMore(drawing);
                        }
                    }
                };
                break;
            }
            case TYPE_POST: {
                final GroupPost post = item.post;
                if (!(post.getCoverMedia() != null && imageLoader.displayItem(post.getCoverMedia(), holder.cover))) {
                    ((ImageView) holder.cover).setImageResource(R.drawable.post_cover_place_holder);
                }
                title = post.getTitle() != null ? post.getTitle() : "";
                time = post.getCreatedTime();
                selected = listener != null && listener.isPostSelected(post.getId());
                click = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPostClick(post);
                        }
                    }
                };
                longClick = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (listener != null) {
                            listener.onPostLongPress(post);
                        }
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                };
                more = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPostMore(post);
                        }
                    }
                };
                break;
            }
            case TYPE_CHALLENGE: {
                final Challenge challenge = item.challenge;
                MediaFile image = challenge.getImage();
                if (!(image != null && imageLoader.displayItem(image, holder.cover))) {
                    ((ImageView) holder.cover).setImageResource(R.drawable.post_cover_place_holder);
                }
                title = challenge.getTitle() != null ? challenge.getTitle() : "";
                time = challenge.getCreatedTime();
                selected = listener != null && listener.isChallengeSelected(challenge.getId());
                click = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onChallengeClick(challenge);
                        }
                    }
                };
                // As for posts, returning true keeps a click from firing after the long press.
                longClick = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (listener != null) {
                            listener.onChallengeLongPress(challenge);
                        }
                        return true;
                    }
                };
                more = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onChallengeMore(challenge);
                        }
                    }
                };
                break;
            }
            case TYPE_ROUTE: {
                final Route route = item.route;
                bindRouteMap(holder, route);
                title = route.getName() != null ? route.getName() : "";
                if (route.getDuration() != null) {
                    // The duration is divided by 1000 before formatting, e.g. 90000 becomes 90.
                    detail = TimeUtils.formatDuration(route.getDuration() / 1000);
                }
                time = route.getCreatedTime();
                selected = listener != null && listener.isRouteSelected(route.getId());
                click = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onRouteClick(route);
                        }
                    }
                };
                more = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onRouteMore(route);
                        }
                    }
                };
                if (holder.metaText != null) {
                    // For routes, the author and time line reports onRouteItemClick with the whole
                    // entry instead of the row click; grid holders have no metaText, hence the
                    // check.
                    holder.metaText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onRouteItemClick(route, item);
                            }
                        }
                    });
                }
                break;
            }
        }

        // The select box's visibility and image are set again on every bind, because a recycled
        // holder may still show the previous entry's state.
        holder.selectBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        holder.selectBox.setImageResource(selected ? R.drawable.ic_basic_choose_selected : R.drawable.ic_basic_choose_unselected);

        if (item.type == GroupMemberInfo.ItemType.TYPE_MEDIA) {
            // A photo or video opens the gallery from its picture and its pin from the text.
            if (holder.textBlock != null) {
                holder.textBlock.setOnClickListener(click);
            }
        } else {
            // For every kind except media, the whole entry and its cover share one click listener.
            holder.itemView.setOnClickListener(click);
            holder.cover.setOnClickListener(click);
        }
        // Kinds other than posts and challenges pass null here, which clears a long-press listener
        // left by a recycled holder.
        holder.itemView.setOnLongClickListener(longClick);

        // Grid holders stop here: they show only the cover, play icon and select box.
        if (holder.titleText == null) {
            return;
        }
        holder.titleText.setText(title);
        holder.detailText.setText(detail);
        holder.detailText.setVisibility(detail.length() > 0 ? View.VISIBLE : View.GONE);
        String author = item.info != null && item.info.getName() != null ? item.info.getName() : "";
        // A time of 0 means no time is known, so no relative time is shown.
        String timeText = time > 0 ? TimeUtils.formatRelativeTime(context, time) : "";
        // Both parts are joined by a middle dot, e.g. "Ann · 2h"; if one is empty the other is
        // shown alone, and if both are empty the line is empty.
        holder.metaText.setText(author.length() > 0 && timeText.length() > 0 ? author + " · " + timeText : author + timeText);
        // The more button hides in select mode and for kinds that set no more listener, such as
        // media.
        holder.moreButton.setVisibility(!selectMode && more != null ? View.VISIBLE : View.GONE);
        holder.moreButton.setOnClickListener(more);
    }

    /**
     * The distance from the current member to the pin, empty when either position is unknown.
     */
    private String distanceText(Context context, Pin pin) {
        // Returns an empty string when no current member is set or there is no pin; the pin kinds
        // then show no distance.
        if (pin == null || currentMember == null) {
            return "";
        }
        com.alrivel.doweing.challenge.GeoPoint from = currentMember.getLocation();
        GeoPoint to = pin.getLocation();
        if (from == null || to == null) {
            return "";
        }
        float[] results = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.latitude, to.longitude, results);
        // Under 1000 m the metres are rounded, e.g. 850.4 gives "850" followed by the label_m
        // string. From 1000 m up it shows one decimal in km, e.g. 1234 gives "1.2 km".
        // Locale.ENGLISH keeps the decimal point a dot.
        if (results[0] < 1000) {
            return Math.round(results[0]) + " " + context.getString(R.string.label_m);
        }
        return String.format(Locale.ENGLISH, "%.1f km", results[0] / 1000);
    }

    /**
     * Plain pins and any other type fall back to the general pin icon.
     */
    private static int pinIcon(GroupMemberInfo.ItemType type) {
        switch (type) {
            case TYPE_CHECK_IN_PIN:
                return R.drawable.icon_img_auto_checkin_2;
            case TYPE_AUDIO_GUIDE_PIN:
                return R.drawable.ic_pin_avg_point_normal;
            case TYPE_SPEED_CAM_PIN:
                return R.drawable.icon_speed_limit;
            default:
                return R.drawable.icon_pininfor_pin_60;
        }
    }

    /**
     * Creates the row's map on its first bind (with the state from restoreState) and draws the
     * route's path on it, the camera fitted to the path. Points at latitude or longitude 0 break
     * the path, as in the post panel.
     */
    private void bindRouteMap(final EntryHolder holder, final Route route) {
        final FNMapView mapView = (FNMapView) holder.cover;
        // The map was requested but is not ready yet, so only the route is swapped; the pending
        // callback reads boundRoute and draws the latest route.
        if (holder.map == null && holder.boundRoute != null) {
            holder.boundRoute = route;
        } else if (holder.map == null) {
            mapView.onCreate(mapState);
            mapView.onResume();
            mapViews.put(mapView.hashCode(), mapView);
            holder.boundRoute = route;
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(MapController controller) {
                    // Once map is set, later binds take the last branch and redraw directly
                    // instead of waiting.
                    holder.map = controller;
                    controller.getSettings().setZoomControlsEnabled(false);
                    controller.getSettings().setGesturesEnabled(false);
                    // This reads holder.boundRoute when the callback runs, not the route captured
                    // at request time, so a rebind before the map is ready is not lost.
                    drawRoute(mapView, controller, holder.boundRoute);
                }
            });
        } else {
            holder.boundRoute = route;
            // The old route's lines are cleared first; otherwise a recycled map would show both
            // paths.
            holder.map.clear();
            drawRoute(mapView, holder.map, route);
        }
    }

    private void drawRoute(FNMapView mapView, MapController map, Route route) {
        ArrayList<GeoPoint> path = route.getPath();
        if (path == null || path.size() == 0) {
            return;
        }
        int color;
        try {
            // If the colour string makes parseColor throw, the route is drawn in dw_primary
            // instead.
            color = Color.parseColor(route.getColor());
        } catch (RuntimeException e) {
            color = mapView.getResources().getColor(R.color.dw_primary);
        }
        PinFilter.LatLngBoundsBuilder bounds = new PinFilter.LatLngBoundsBuilder();
        boolean empty = true;
        PolylineOptions options = new PolylineOptions().setWidth(9.0f).setColor(color).setGeodesic(true);
        for (GeoPoint point : path) {
            // A point with latitude or longitude 0 ends the current line and starts a new one;
            // such points are not drawn and do not widen the bounds. Example: A, B, (0, x), C, D
            // give two lines, A-B and C-D.
            if (point.latitude == 0 || point.longitude == 0) {
                map.addPolyline(options);
                options = new PolylineOptions().setWidth(9.0f).setColor(color).setGeodesic(true);
                continue;
            }
            options.add(point);
            bounds.include(point);
            empty = false;
        }
        // Adds the last segment, which the loop leaves open.
        map.addPolyline(options);
        if (!empty) {
            // The margin is a fifth of the map's shorter side, e.g. a 600x400 px map gives 80 px;
            // a map not yet laid out gives 0.
            int margin = Math.min(mapView.getWidth(), mapView.getHeight()) / 5;
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), margin));
        }
    }

    /**
     * Pauses and destroys the route maps created while binding.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Each map created while binding is paused, then destroyed, and the registry is cleared so
        // it is not torn down twice.
        for (int i = 0; i < mapViews.size(); i++) {
            FNMapView mapView = mapViews.valueAt(i);
            mapView.onPause();
            mapView.onDestroy();
        }
        mapViews.clear();
    }

    static class EntryHolder extends RecyclerView.ViewHolder {
        final View cover;
        final ImageView playIcon;
        final ImageView selectBox;
        final View textBlock;
        final TextView titleText;
        final TextView detailText;
        final TextView metaText;
        final ImageView moreButton;
        /**
         * Null until the map is ready; bindRouteMap uses it, with boundRoute, to choose between
         * waiting for the map and redrawing at once.
         */
        MapController map;
        /**
         * The route this holder last bound, drawn when the map becomes ready and replaced on each
         * bind.
         */
        Route boundRoute;

        EntryHolder(View itemView, View cover, ImageView playIcon, ImageView selectBox, View textBlock,
                    TextView titleText, TextView detailText, TextView metaText, ImageView moreButton) {
            super(itemView);
            this.cover = cover;
            this.playIcon = playIcon;
            this.selectBox = selectBox;
            this.textBlock = textBlock;
            this.titleText = titleText;
            this.detailText = detailText;
            this.metaText = metaText;
            this.moreButton = moreButton;
        }
    }
}
