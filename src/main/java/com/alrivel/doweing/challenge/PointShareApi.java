package com.alrivel.doweing.challenge;

import app.api.model.Audio;
import app.api.model.Comment;
import app.api.model.Picture;
import app.api.model.Point2;
import app.api.model.Video;
import app.client.core.api.ApiClient;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.callback.CheckInCallback;
import com.alrivel.doweing.challenge.callback.ItemCallback;
import com.alrivel.doweing.challenge.callback.PairResultCallback;
import com.alrivel.doweing.challenge.callback.PinCallback;
import com.alrivel.doweing.challenge.callback.PinCommentCallback;
import com.alrivel.doweing.challenge.callback.PinCreateCallback;
import com.alrivel.doweing.challenge.callback.PinEditCallback;
import com.alrivel.doweing.challenge.callback.PinMediaCallback;
import com.alrivel.doweing.challenge.callback.PinMediaEditCallback;
import com.alrivel.doweing.challenge.callback.PinResultCallback;
import com.alrivel.doweing.challenge.callback.PinVideoCallback;
import com.alrivel.doweing.challenge.callback.PointShareCallback;
import com.alrivel.doweing.challenge.callback.VoiceMediaCallback;
import com.zenlavik.fnmapkit.model.GeoPoint;

import org.json.JSONException;

import java.text.ParseException;

/**
 * A pin on the server: read, change, delete, share to another group, its comments and check-ins,
 * and the pictures, videos and audios attached to it. What the server answers is stored; the
 * callback runs on the main thread, with the pin read again from the store when its comments or
 * media changed.
 */
public class PointShareApi extends ApiBase {

    /**
     * Reads a pin by id from the server and stores it.
     */
    public static void fetch(final long pointId, final PinResultCallback<Pin> callback) {
        request("get_point", new Call<Pin>() {
            @Override
            Pin run(String token) throws Failure, JSONException, ParseException {
                return storePoint(new Point2(data(ApiClient.getPoint(token, String.valueOf(pointId), ""))));
            }
        }, new Done<Pin>() {
            @Override
            public void onDone(ApiError error, Pin pin) {
                callback.onResult(error, pin);
            }
        });
    }

    /**
     * Reads the pin again from the server; the callback gets the stored pin.
     */
    public static void fetchPin(final Pin pin, final PinCallback<Pin> callback) {
        request("get_point", new Call<Pin>() {
            @Override
            Pin run(String token) throws Failure, JSONException, ParseException {
                return storePoint(new Point2(data(ApiClient.getPoint(token, String.valueOf(pin.getId()), ""))));
            }
        }, new Done<Pin>() {
            @Override
            public void onDone(ApiError error, Pin result) {
                // The given pin takes what was fetched, as the other calls leave their pin refreshed.
                if (error == null) pin.refresh();
                callback.onResult(error, result);
            }
        });
    }

    /**
     * Deletes the pin on the server and here.
     */
    public static void delete(final Pin pin, final PinCallback<Pin> callback) {
        request("delete_point", new Call<Pin>() {
            @Override
            Pin run(String token) throws Failure {
                data(ApiClient.deletePoint(token, String.valueOf(pin.getId())));
                pin.delete();
                return pin;
            }
        }, new Done<Pin>() {
            @Override
            public void onDone(ApiError error, Pin result) {
                callback.onResult(error, error == null ? result : pin);
            }
        });
    }

    public static void deletePin(Pin pin, PinCallback<Pin> callback) {
        delete(pin, callback);
    }

    /**
     * Changes the pin's fields (as createPin takes them) and stores the answer.
     */
    public static void updatePin(final Pin pin, final PinType type, final String title, final String description,
                                 final String emoji, final GeoPoint location, final String params,
                                 final PinEditCallback<Pin> callback) {
        request("update_point", new Call<Pin>() {
            @Override
            Pin run(String token) throws Failure, JSONException, ParseException {
                return storePoint(new Point2(data(ApiClient.updatePoint(token, String.valueOf(pin.getId()),
                        type.getValue(), emoji, title, description, location.latitude, location.longitude, params))));
            }
        }, new Done<Pin>() {
            @Override
            public void onDone(ApiError error, Pin result) {
                callback.onResult(error, error == null ? result : pin);
            }
        });
    }

    /**
     * Shares the pin to another group: the server makes a copy there, which is stored.
     */
    public static <G extends Group2> void share(final Pin pin, final G group, final PointShareCallback<G> callback) {
        request("share_point", new Call<Pin>() {
            @Override
            Pin run(String token) throws Failure, JSONException, ParseException {
                Point2 point = new Point2(data(ApiClient.sharePoint(token, String.valueOf(pin.getId()),
                        String.valueOf(group.getId()))));
                return GroupApi.storePin(point, group);
            }
        }, new Done<Pin>() {
            @Override
            public void onDone(ApiError error, Pin result) {
                callback.onResult(error, group, result);
            }
        });
    }

    /**
     * Adds a comment to the pin.
     */
    public static void addComment(final Pin pin, final String text, final PinCommentCallback<Pin> callback) {
        comment("create_comment", pin, text, new Done<CommentItem>() {
            @Override
            public void onDone(ApiError error, CommentItem comment) {
                callback.onResult(error, pin, comment);
            }
        });
    }

    /**
     * Checks in at the pin: a comment whose content is the check-in key (see
     * CheckInComment.toKey).
     */
    public static void checkIn(final Pin pin, final String key, final CheckInCallback<Pin> callback) {
        comment("check_in", pin, key, new Done<CommentItem>() {
            @Override
            public void onDone(ApiError error, CommentItem comment) {
                callback.onResult(error, pin, comment);
            }
        });
    }

    public static void shareCheckIn(Pin pin, String key, CheckInCallback<Pin> callback) {
        checkIn(pin, key, callback);
    }

    /**
     * Deletes one of the pin's comments on the server and here.
     */
    public static void deleteComment(final Pin pin, final CommentItem comment,
                                     final PairResultCallback<Pin, CommentItem> callback) {
        request("delete_comment", new Call<CommentItem>() {
            @Override
            CommentItem run(String token) throws Failure {
                data(ApiClient.deleteComment(token, String.valueOf(comment.getId())));
                comment.delete();
                return comment;
            }
        }, new Done<CommentItem>() {
            @Override
            public void onDone(ApiError error, CommentItem result) {
                pin.refresh();
                callback.onResult(error, pin, comment);
            }
        });
    }

    /**
     * Attaches an uploaded picture (by the file name the upload gave it) to the pin.
     */
    public static void editPinMedia(final Pin pin, final String fileName,
                                    final PinMediaEditCallback<Pin> callback) {
        request("create_picture", new Call<Certificate>() {
            @Override
            Certificate run(String token) throws Failure, JSONException, ParseException {
                Picture picture = new Picture(data(ApiClient.createPicture(token, String.valueOf(pin.getId()),
                        fileName)));
                Certificate item = Certificate.findById(picture.id);
                if (item != null) {
                    item.updateFrom(picture, pin, null);
                    return item;
                }
                return Certificate.create(picture, pin, null);
            }
        }, new Done<Certificate>() {
            @Override
            public void onDone(ApiError error, Certificate certificate) {
                pin.refresh();
                callback.onResult(error, pin, certificate);
            }
        });
    }

    /**
     * Attaches an uploaded video (by the file name the upload gave it) to the pin.
     */
    public static void editPinVideo(final Pin pin, final String fileName, final PinVideoCallback<Pin> callback) {
        request("create_video", new Call<GroupMember>() {
            @Override
            GroupMember run(String token) throws Failure, JSONException, ParseException {
                Video video = new Video(data(ApiClient.createVideo(token, String.valueOf(pin.getId()), fileName)));
                GroupMember item = GroupMember.findById(video.id);
                if (item != null) {
                    item.updateFrom(video, pin);
                    return item;
                }
                return GroupMember.create(video, pin);
            }
        }, new Done<GroupMember>() {
            @Override
            public void onDone(ApiError error, GroupMember video) {
                pin.refresh();
                callback.onResult(error, pin, video);
            }
        });
    }

    /**
     * Attaches an uploaded audio (by the file name the upload gave it) to the pin.
     */
    public static void editPinVoice(final Pin pin, final String fileName, final ItemCallback<Pin> callback) {
        request("create_audio", new Call<AudioCache>() {
            @Override
            AudioCache run(String token) throws Failure, JSONException, ParseException {
                Audio audio = new Audio(data(ApiClient.createAudio(token, String.valueOf(pin.getId()), fileName)));
                AudioCache item = AudioCache.findById(audio.id);
                if (item != null) {
                    item.updateFrom(audio, pin);
                    return item;
                }
                return AudioCache.fromSocialAudio(audio, pin);
            }
        }, new Done<AudioCache>() {
            @Override
            public void onDone(ApiError error, AudioCache audio) {
                pin.refresh();
                callback.onResult(error, pin, audio);
            }
        });
    }

    /**
     * Takes a picture off the pin: deleted on the server and here.
     */
    public static void addPinMedia(final Pin pin, final Certificate certificate,
                                   final PinCreateCallback<Pin, Certificate> callback) {
        request("delete_picture", new Call<Certificate>() {
            @Override
            Certificate run(String token) throws Failure {
                data(ApiClient.deletePicture(token, String.valueOf(certificate.getId())));
                deleteRecord(certificate);
                return certificate;
            }
        }, new Done<Certificate>() {
            @Override
            public void onDone(ApiError error, Certificate result) {
                pin.refresh();
                callback.onResult(error, pin, certificate);
            }
        });
    }

    /**
     * Takes a video off the pin: deleted on the server and here.
     */
    public static void addPinVideo(final Pin pin, final GroupMember video,
                                   final PinMediaCallback<Pin, GroupMember> callback) {
        request("delete_video", new Call<GroupMember>() {
            @Override
            GroupMember run(String token) throws Failure {
                data(ApiClient.deleteVideo(token, String.valueOf(video.getId())));
                deleteRecord(video);
                return video;
            }
        }, new Done<GroupMember>() {
            @Override
            public void onDone(ApiError error, GroupMember result) {
                pin.refresh();
                callback.onResult(error, pin, video);
            }
        });
    }

    /**
     * Takes an audio off the pin: deleted on the server and here.
     */
    public static void addPinVoice(final Pin pin, final GroupMedia<?> audio, final VoiceMediaCallback callback) {
        request("delete_audio", new Call<AudioCache>() {
            @Override
            AudioCache run(String token) throws Failure {
                data(ApiClient.deleteAudio(token, String.valueOf(audio.getId())));
                deleteRecord(audio);
                return (AudioCache) audio;
            }
        }, new Done<AudioCache>() {
            @Override
            public void onDone(ApiError error, AudioCache result) {
                pin.refresh();
                callback.onResult(error, pin, (AudioCache) audio);
            }
        });
    }

    private static void comment(String name, final Pin pin, final String content, final Done<CommentItem> done) {
        request(name, new Call<CommentItem>() {
            @Override
            CommentItem run(String token) throws Failure, JSONException, ParseException {
                Comment comment = new Comment(data(ApiClient.createComment(token, String.valueOf(pin.getId()),
                        null, null, content)));
                CommentItem item = CommentItem.findById(comment.id);
                if (item != null) {
                    item.updateFrom(comment, pin, null);
                    return item;
                }
                return CommentItem.create(comment, pin, null);
            }
        }, new Done<CommentItem>() {
            @Override
            public void onDone(ApiError error, CommentItem comment) {
                pin.refresh();
                done.onDone(error, comment);
            }
        });
    }

    /** Stores a point in the group it belongs to (when that group is stored here). */
    static Pin storePoint(Point2 point) {
        return GroupApi.storePin(point, Group2.findById(point.groupId, null));
    }
}
