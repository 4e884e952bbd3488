package com.alrivel.doweing.fragment.group.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.DisplayMetrics;

import com.alrivel.doweing.AppPreferences;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.AudioGuidePin;
import com.alrivel.doweing.challenge.CheckInComment;
import com.alrivel.doweing.challenge.CheckInPin;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.DirectionalPin;
import com.alrivel.doweing.challenge.Event;
import com.alrivel.doweing.challenge.GeoPoint;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.SessionManager;
import com.alrivel.doweing.challenge.SettingsHelper;
import com.alrivel.doweing.fragment.group.geofence.MediaItem;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.fnmapkit.MapController;
import com.zenlavik.fnmapkit.model.BitmapDescriptor;
import com.zenlavik.fnmapkit.model.ImageOverlayOptions;
import com.zenlavik.fnmapkit.model.MapOverlay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The group map's check-in rules and state.
 * <ul>
 * <li>Concealed check-ins: pins whose check-in prompt the user put away for the day. The set is
 * stored with the day it was last changed ("conceal_check_in_date"); MainActivity clears it on
 * the first start of another day.</li>
 * <li>The SoundPool for the map's short sounds.</li>
 * <li>The warning zone of a speed camera the user approaches, drawn on the card's small map.</li>
 * <li>Check-in rules: a member has checked in at a pin when the pin has a check-in comment of
 * that member; the user can check in while inside the pin's radius, inside its check-in period
 * and not yet checked in. Distances are from the device's last known location, in metres.</li>
 * </ul>
 */
public class GroupViewManager {

    private static final String KEY_CONCEALED = "conceal_check_in_ids";
    private static final String KEY_CONCEALED_DATE = "conceal_check_in_date";
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static GroupViewManager instance;

    private Set<String> concealed;
    private SoundPool soundPool;

    public static synchronized GroupViewManager getInstance() {
        if (instance == null) {
            instance = new GroupViewManager();
        }
        return instance;
    }

    // ---- concealed check-ins ----

    /**
     * Puts the pin's check-in prompt away until the day changes.
     */
    public synchronized void conceal(long pinId) {
        concealedIds().add(String.valueOf(pinId));
        AppPreferences.putStringSet(KEY_CONCEALED, concealed);
        AppPreferences.putLong(KEY_CONCEALED_DATE, System.currentTimeMillis());
    }

    public synchronized boolean isDismissed(long pinId) {
        return concealedIds().contains(String.valueOf(pinId));
    }

    public boolean isHidden(long pinId) {
        return isDismissed(pinId);
    }

    public boolean isLoaded(long pinId) {
        return isDismissed(pinId);
    }

    public boolean isPinHandled(long pinId) {
        return isDismissed(pinId);
    }

    public boolean isVisible(long pinId) {
        return isDismissed(pinId);
    }

    public boolean contains(long pinId) {
        return isDismissed(pinId);
    }

    public synchronized void clearConcealCheckIn() {
        concealedIds().clear();
        AppPreferences.remove(KEY_CONCEALED);
        AppPreferences.remove(KEY_CONCEALED_DATE);
    }

    private Set<String> concealedIds() {
        if (concealed == null) {
            concealed = new HashSet<>(AppPreferences.getStringSet(KEY_CONCEALED));
        }
        return concealed;
    }

    // ---- sounds ----

    public synchronized SoundPool getSoundPool() {
        if (soundPool == null) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(4)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
        }
        return soundPool;
    }

    // ---- check-ins ----

    public static boolean hasCheckedIn(Pin pin, long userId) {
        return findCheckIn(pin.getComments(), userId) != null;
    }

    /**
     * Not yet checked in, inside the check-in period and inside the radius.
     */
    public static boolean canCheckIn(Pin pin, long userId) {
        return !hasCheckedIn(pin, userId) && isInPeriod(pin) && isInRange(pin);
    }

    public static boolean isWithinRange(Pin pin, long userId) {
        return canCheckIn(pin, userId);
    }

    public static boolean isPinAvailable(Pin pin, long userId) {
        return canCheckIn(pin, userId);
    }

    public static boolean isPinOfGroup(Pin pin, long userId) {
        return canCheckIn(pin, userId);
    }

    public static boolean shouldApply(Pin pin, long userId) {
        return canCheckIn(pin, userId);
    }

    /**
     * A check-in pin's period is open-ended on a side with no time; other pins have no period.
     */
    public static boolean isInPeriod(Pin pin) {
        if (!(pin instanceof CheckInPin)) return true;
        CheckInPin checkInPin = (CheckInPin) pin;
        long now = System.currentTimeMillis();
        Date start = parseTime(checkInPin.getStartTime());
        Date end = parseTime(checkInPin.getEndTime());
        return (start == null || now >= start.getTime()) && (end == null || now <= end.getTime());
    }

    /**
     * Inside the pin's radius; a pin without one, or an unknown location, is out of range.
     */
    public static boolean isInRange(Pin pin) {
        float distance = computeDistance(pin.getLocation());
        return distance >= 0 && distance <= radiusOf(pin);
    }

    /**
     * {checked in, not checked in} among the members; with no pin, nobody has checked in.
     */
    public static int[] countCheckIns(Collection<? extends Member> members, Pin pin) {
        return countCheckIns(members, pin != null ? pin.getComments() : null);
    }

    public static int[] getCheckInCounts(Collection<? extends Member> members, Event pin) {
        return countCheckIns(members, pin != null ? pin.getComments() : null);
    }

    /**
     * The members that have checked in at the pin, in the members' order.
     */
    public static ArrayList<Member> getCheckInMembers(Collection<? extends Member> members, Pin pin) {
        ArrayList<Member> result = new ArrayList<>();
        if (members == null) return result;
        ArrayList<CommentItem> comments = pin.getComments();
        for (Member member : members) {
            if (findCheckIn(comments, member.getId()) != null) result.add(member);
        }
        return result;
    }

    public static ArrayList<Member> findCheckedInMembers(Collection<? extends Member> members, Pin pin) {
        return getCheckInMembers(members, pin);
    }

    private static int[] countCheckIns(Collection<? extends Member> members, ArrayList<CommentItem> comments) {
        int[] counts = new int[2];
        if (members == null) return counts;
        for (Member member : members) {
            if (findCheckIn(comments, member.getId()) != null) {
                counts[0]++;
            } else {
                counts[1]++;
            }
        }
        return counts;
    }

    private static CheckInComment findCheckIn(ArrayList<CommentItem> comments, long userId) {
        if (comments == null) return null;
        for (CommentItem item : comments) {
            if (item instanceof CheckInComment && item.getUserId() != null && item.getUserId() == userId) {
                return (CheckInComment) item;
            }
        }
        return null;
    }

    private static int radiusOf(Pin pin) {
        if (pin instanceof CheckInPin) return ((CheckInPin) pin).getRadius();
        if (pin instanceof AudioGuidePin) return ((AudioGuidePin) pin).getRadius();
        if (pin instanceof DirectionalPin) return ((DirectionalPin) pin).getRadius();
        return 0;
    }

    private static Date parseTime(String time) {
        if (time == null || time.isEmpty()) return null;
        return TimeUtils.parseDateUtc(time, TIME_PATTERN);
    }

    // ---- missions ----

    public static boolean isInRange(MissionProxy mission) {
        float distance = getDistance(mission);
        return distance >= 0 && distance <= mission.getRange();
    }

    /**
     * Metres from the device to the mission, -1 when the device location is unknown.
     */
    public static float getDistance(MissionProxy mission) {
        return computeDistance(mission.getLatLng());
    }

    public static float distanceOf(MissionProxy mission) {
        return getDistance(mission);
    }

    // ---- distances and member fixes ----

    /**
     * Metres from the device's last known location to point, -1 when either is unknown.
     */
    public static float computeDistance(com.zenlavik.fnmapkit.model.GeoPoint point) {
        Location location = GpsManager.getInstance().getLastKnownLocation();
        if (location == null || point == null) return -1;
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                point.latitude, point.longitude, results);
        return results[0];
    }

    /**
     * The member's last fix, null when there is none.
     */
    public static <T> T getMemberLocation(Map<Long, T> locationsById, long memberId) {
        return locationsById != null ? locationsById.get(memberId) : null;
    }

    /**
     * The last fixes of the given members, in their order; members without a fix are left out.
     */
    public static <T> ArrayList<T> toLocations(Map<Long, T> locationsById, Collection<Long> memberIds) {
        ArrayList<T> result = new ArrayList<>();
        if (locationsById == null || memberIds == null) return result;
        for (Long id : memberIds) {
            T location = locationsById.get(id);
            if (location != null) result.add(location);
        }
        return result;
    }

    /**
     * The last fixes of the members of the group.
     */
    public static <T> ArrayList<T> getLastLocations(Map<Long, T> locationsById, Long groupId) {
        Group2 group = groupId != null ? Group2.findById(groupId, null) : null;
        if (group == null) return new ArrayList<>();
        return toLocations(locationsById, SessionManager.getInstance().getMemberIds(group));
    }

    /**
     * The member's speed in metres per second, 0 when unknown.
     */
    public static float speedOf(Map<Long, ?> locationsById, long memberId) {
        Object location = getMemberLocation(locationsById, memberId);
        if (!(location instanceof GeoPoint)) return 0;
        float speed = ((GeoPoint) location).getSpeed();
        return speed > 0 ? speed : 0;
    }

    public static float getSpeedForMember(Map<Long, ?> locationsById, long memberId) {
        return speedOf(locationsById, memberId);
    }

    /**
     * True when the item's user is the given user.
     */
    public static boolean isOwner(Long userId, long ownerId) {
        return userId != null && userId == ownerId;
    }

    // ---- quick error reports ----

    /**
     * Told when a report on a pin was posted, with the comment it became. A listener overrides
     * whichever name it uses.
     */
    public interface PinCommentListener {
        default void onCommentPosted(Pin pin, CommentItem comment) {
            onReported(pin, comment);
        }

        default void onReported(Pin pin, CommentItem comment) {
            onPinReported(pin, comment);
        }

        default void onPinReported(Pin pin, CommentItem comment) {
        }
    }

    public interface OnPinReportedListener extends PinCommentListener {
    }

    /**
     * Asks whether to send the report (message is the question shown) and, when confirmed, posts
     * it as a comment on the pin. A failed post shows the error.
     */
    public static void showReportDialog(final Context context, final Pin pin, final String message,
                                        final PinCommentListener listener) {
        new FNAlertDialog(context, 3)
                .setTitleText(message)
                .setConfirmText(context.getString(R.string.confirm_confirm))
                .setCancelText(context.getString(R.string.confirm_cancel))
                .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog dialog) {
                        dialog.dismissWithAnimation();
                        PointShareApi.addComment(pin, message, (error, reported, comment) -> {
                            if (error != null) {
                                DialogHelper.showResolvedDialog(context,
                                        context.getString(R.string.msg_add_group_pin_comment_failed), error);
                            } else if (listener != null) {
                                listener.onCommentPosted(reported, comment);
                            }
                        });
                    }
                })
                .show();
    }

    public static void postRadarReport(Context context, Pin pin, String message, PinCommentListener listener) {
        showReportDialog(context, pin, message, listener);
    }

    public static void reportPin(Context context, Pin pin, String message, PinCommentListener listener) {
        showReportDialog(context, pin, message, listener);
    }

    // ---- the speed-camera warning ----

    private static MapOverlay speedCamZone;
    private static MapController speedCamMap;
    private static long speedCamPinId = -1;

    /**
     * Draws the warning zone of the speed camera the user is approaching on map (the small map of
     * the speed-camera card): the sector the camera watches, or the whole circle when it watches
     * every direction, out to its warning range. One zone is drawn at a time; the zone of another
     * camera, or on another map, replaces it. distance is the user's distance to the camera in
     * metres, which the card shows; the zone itself does not depend on it.
     */
    public static void showSpeedCam(Context context, MediaItem item, MapController map, float distance) {
        Pin pin = item.pin;
        if (map == null || !(pin instanceof DirectionalPin) || pin.getLocation() == null) {
            return;
        }
        if (speedCamZone != null && speedCamMap == map && speedCamPinId == pin.getId()) {
            return;
        }
        if (speedCamZone != null) {
            speedCamZone.remove();
            speedCamZone = null;
        }
        DirectionalPin camera = (DirectionalPin) pin;
        int range = camera.getRadius();
        if (range <= 0) {
            return;
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getResources().getColor(R.color.dw_danger));
        paint.setAlpha(102);
        Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The angles count clockwise from north; canvas arcs start at 3 o'clock.
        float[] angles = DirectionalPin.getArcAngles(camera.getDirection());
        canvas.drawArc(new RectF(0, 0, 500, 500), angles[0] - 90f, angles[1], true, paint);

        ImageOverlayOptions options = new ImageOverlayOptions();
        options.anchor(0.5f, 0.5f);
        options.position(pin.getLocation(), range * 2, range * 2);
        options.image(BitmapDescriptor.fromBitmap(bitmap));
        speedCamZone = map.addImageOverlay(options);
        speedCamMap = map;
        speedCamPinId = pin.getId();
    }

    public static void updateSpeedCamera(Context context, MediaItem item, MapController map, float distance) {
        showSpeedCam(context, item, map, distance);
    }

    // ---- the screen the map views fill ----

    public DisplayMetrics getDisplaySettings() {
        return MyApplication.getContext().getResources().getDisplayMetrics();
    }

    /**
     * Screen width in pixels.
     */
    public int getWidth() {
        return getDisplaySettings().widthPixels;
    }

    /**
     * Screen height in pixels.
     */
    public int getHeight() {
        return getDisplaySettings().heightPixels;
    }

    /**
     * The metrics of the image the app's views are designed on (1080 x 1920 pixels at the screen's
     * density), which AutoScaler fits to the screen; sizes worked out from it are design pixels.
     */
    public DisplayMetrics getImageSettings() {
        DisplayMetrics image = new DisplayMetrics();
        image.setTo(getDisplaySettings());
        image.widthPixels = 1080;
        image.heightPixels = 1920;
        return image;
    }

    // ---- the signed-in account ----

    public GroupInfo getCurrentGroup() {
        return SettingsHelper.getInstance().getCurrentGroup();
    }

    public GroupInfo getCurrentGroupInfo() {
        return getCurrentGroup();
    }
}
