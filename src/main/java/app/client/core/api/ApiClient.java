/*
 * Wraps each endpoint of a REST API in a static method. The method fills the endpoint's brace
 * placeholders with the given ids, packs any body fields into a flat key/value Object array, and
 * hands both to one of five private senders along with a bearer token. sendRequest,
 * sendMultipartRequest, sendJsonRequest and sendRequestWithProgress copy the non-null pairs into
 * an HttpTask, MultipartTask or BodyTask request. sendGetRequest instead wraps a single request in
 * a RequestBatch run by BatchTask. Each sender runs its work inside an AsyncTask2, starts the
 * network task on a new cached thread pool, and turns the listener's flag, code and text into an
 * ApiResult passed to context.complete. The public method returns whatever execute() yields. A
 * separate set of methods (pointUrl, routeUrl and the like) only formats web page links and sends
 * nothing.
 */
package app.client.core.api;

import app.sdk.core.api.data.ApiResult;
import app.sdk.core.util.AsyncTask2;
import app.client.core.common.Challenge;
import app.api.model.ApiError;
import app.client.core.net.BatchTask;
import app.client.core.net.BodyTask;
import app.client.core.net.HttpTask;
import app.client.core.net.MultipartTask;
import app.client.core.net.RequestBatch;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Executors;

/**
 * Has no fields, so every call builds its own request, task and thread pool, and calls need no
 * particular order.
 */
public class ApiClient {

    /**
     * Receives upload progress from uploadFiles. sendRequestWithProgress forwards each value from
     * the MultipartTask callback to it unchanged.
     */
    public interface ProgressListener {
        /**
         * The value is the loaded figure as MultipartTask reports it; its unit and range are set
         * by MultipartTask, not here.
         */
        void onProgress(int progress);
    }

    /**
     * Builds a web page link, not an API call: no request is sent and Challenge.resolveUrl is not
     * applied. Both ids must be non-null, because String.replace throws NullPointerException on a
     * null replacement. For example, groupId "7" and pointId "42" give a path ending in
     * /groups/7/points/42.
     */
    public static String pointUrl(String groupId, String pointId) {
        return "https://groupmap.example/groups/{group_id}/points/{point_id}".replace("{group_id}", groupId).replace("{point_id}", pointId);
    }

    /**
     * Sends a multipart request with no fields. finishAchievement targets the same path through
     * sendJsonRequest, so the sender is the only difference between the two calls.
     */
    public static ApiResult<String> startAchievement(String token, String achievementId) {
        return sendMultipartRequest("https://api.groupmap.example/v1/achievements/{achievement_id}/users".replace("{achievement_id}", achievementId),
                token,
                new Object[]{
                });
    }

    /**
     * The url argument is appended to the path as is, with no encoding, so it must carry its own
     * separator. For example, groupId "7" with "?page=2" gives .../groups/7/challenges?page=2.
     */
    public static ApiResult<String> searchGroupChallenges(String token, String groupId, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/groups/{group_id}/challenges".replace("{group_id}", groupId) + url, token);
    }

    /**
     * Sends only the filename string with the point id; the file's contents do not travel here,
     * since uploadFiles is the only method that sends File objects.
     */
    public static ApiResult<String> createAudio(String token, String pointId, String filename) {
        return sendMultipartRequest("https://api.groupmap.example/v1/audios", token,
                new Object[]{
                        "point_id", pointId,
                        "filename", filename
                }
        );
    }

    /**
     * Shares its .../users path with setGroupUserRole and removeGroupUser. The three differ only
     * in sender and fields: multipart params here, a BodyTask body there, and headers in
     * removeGroupUser.
     */
    public static ApiResult<String> addGroupUser(String token, String groupId, String userId) {
        return sendMultipartRequest("https://api.groupmap.example/v1/groups/{group_id}/users".replace("{group_id}", groupId),
                token,
                new Object[]{
                        "user_id", userId
                }
        );
    }

    /**
     * The empty array passes the even-length check and leaves the header map empty, so only the
     * auth value goes out with the request.
     */
    public static ApiResult<String> deleteDevice(String token, String deviceId) {
        return sendRequest("https://api.groupmap.example/v1/devices/{device_id}".replace("{device_id}", deviceId),
                token,
                new Object[]{
                });
    }

    /**
     * As with every GET helper, url is raw trailing text and groupless paths still need a non-null
     * userId for the replace.
     */
    public static ApiResult<String> listUserMissions(String token, String userId, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/users/{user_id}/missions".replace("{user_id}", userId) + url, token);
    }

    public static ApiResult<String> searchGroupPosts(String token, String groupId, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/groups/{group_id}/posts".replace("{group_id}", groupId) + url, token);
    }

    /**
     * trackingDuration is a boxed Integer, so passing null omits tracking_duration. coordinates
     * goes out as one string that is not parsed or checked here.
     */
    public static ApiResult<String> createRoute(String token, String groupId, String title, String description, Integer trackingDuration, String color, String coordinates) {
        return sendMultipartRequest("https://api.groupmap.example/v1/routes", token,
                new Object[]{
                        "group_id", groupId,
                        "title", title,
                        "description", description,
                        "tracking_duration", trackingDuration,
                        "color", color,
                        "coordinates", coordinates
                }
        );
    }

    /**
     * Carries no fields; the route is identified by the path alone.
     */
    public static ApiResult<String> deleteRoute(String token, String routeId) {
        return sendRequest("https://api.groupmap.example/v1/routes/{route_id}".replace("{route_id}", routeId),
                token,
                new Object[]{
                });
    }

    /**
     * Works as a partial update because the sender drops null values. For example,
     * updatePost(token, id, "New", null, null) sends only title, and content and cover do not
     * appear in the body.
     */
    public static ApiResult<String> updatePost(String token, String postId, String title, String content, String cover) {
        return sendJsonRequest("https://api.groupmap.example/v1/posts/{post_id}".replace("{post_id}", postId),
                token,
                new Object[]{
                        "title", title,
                        "content", content,
                        "cover", cover
                }
        );
    }

    /**
     * Same raw-suffix rule: a null url would append the text "null" through string concatenation.
     */
    public static ApiResult<String> searchGroupPoints(String token, String groupId, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/groups/{group_id}/points".replace("{group_id}", groupId) + url, token);
    }

    public static ApiResult<String> deleteAudio(String token, String audioId) {
        return sendRequest("https://api.groupmap.example/v1/audios/{audio_id}".replace("{audio_id}", audioId),
                token,
                new Object[]{
                });
    }

    public static ApiResult<String> searchUserGroups(String token, String userId, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/users/{user_id}/groups".replace("{user_id}", userId) + url, token);
    }

    /**
     * Fetches one point; url adds any query text unchanged after the id segment.
     */
    public static ApiResult<String> getPoint(String token, String pointId, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/points/{point_id}".replace("{point_id}", pointId) + url, token);
    }

    /**
     * Unlike updateGroup, creation also sends type and goes through sendMultipartRequest. Null
     * fields such as a missing avatar are left out of the params.
     */
    public static ApiResult<String> createGroup(String token, String type, String name, String shortName, String avatar, String description, String categoryId) {
        return sendMultipartRequest("https://api.groupmap.example/v1/groups", token,
                new Object[]{
                        "type", type,
                        "name", name,
                        "short_name", shortName,
                        "avatar", avatar,
                        "description", description,
                        "category_id", categoryId
                }
        );
    }

    /**
     * Carries no fields; the video is identified by the path alone.
     */
    public static ApiResult<String> deleteVideo(String token, String videoId) {
        return sendRequest("https://api.groupmap.example/v1/videos/{video_id}".replace("{video_id}", videoId),
                token,
                new Object[]{
                });
    }

    /**
     * The user id travels as a request header, because sendRequest copies its pairs into
     * request.headers rather than a body. The trailing comma inside the array initializer is legal
     * Java and still yields a length of 2.
     */
    public static ApiResult<String> removeGroupUser(String token, String groupId, String userId) {
        return sendRequest("https://api.groupmap.example/v1/groups/{group_id}/users".replace("{group_id}", groupId),
                token,
                new Object[]{
                        "user_id", userId,
                });
    }

    /**
     * Web link only: no request is made, and routeId must be non-null for the replace.
     */
    public static String routeUrl(String groupId, String routeId) {
        return "https://groupmap.example/groups/{group_id}/routes/{route_id}".replace("{group_id}", groupId).replace("{route_id}", routeId);
    }

    /**
     * The six corner values are primitive doubles, so they are always autoboxed and sent, even
     * when 0.0. Only groupId and filename can drop out as null.
     */
    public static ApiResult<String> createDrawing(String token, String groupId, String filename, double tlLat, double tlLng, double trLat, double trLng, double blLat, double blLng) {
        return sendMultipartRequest("https://api.groupmap.example/v1/drawings", token,
                new Object[]{
                        "group_id", groupId,
                        "filename", filename,
                        "tl_lat", tlLat,
                        "tl_lng", tlLng,
                        "tr_lat", trLat,
                        "tr_lng", trLng,
                        "bl_lat", blLat,
                        "bl_lng", blLng
                }
        );
    }

    /**
     * Has no path id, so url is the whole remainder after /users; for example "?q=ann" yields
     * .../users?q=ann.
     */
    public static ApiResult<String> searchUsers(String token, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/users" + url, token);
    }

    /**
     * muted is a boxed Integer. Passing null drops the only pair, so the BodyTask request goes out
     * with an empty params map.
     */
    public static ApiResult<String> updateGroupSettings(String token, String groupId, Integer muted) {
        return sendJsonRequest("https://api.groupmap.example/v1/groups/{group_id}/settings".replace("{group_id}", groupId),
                token,
                new Object[]{
                        "muted", muted,
                });
    }

    /**
     * Creation takes group_id in the body, whereas updatePost puts the post id in the path and
     * uses sendJsonRequest.
     */
    public static ApiResult<String> createPost(String token, String groupId, String title, String content, String cover) {
        return sendMultipartRequest("https://api.groupmap.example/v1/posts", token,
                new Object[]{
                        "group_id", groupId,
                        "title", title,
                        "content", content,
                        "cover", cover
                }
        );
    }

    /**
     * Takes the same fields as createGroup minus type, sent through sendJsonRequest. Only the
     * non-null arguments reach the body.
     */
    public static ApiResult<String> updateGroup(String token, String groupId, String name, String shortName, String avatar, String description, String categoryId) {
        return sendJsonRequest("https://api.groupmap.example/v1/groups/{group_id}".replace("{group_id}", groupId),
                token,
                new Object[]{
                        "name", name,
                        "short_name", shortName,
                        "avatar", avatar,
                        "description", description,
                        "category_id", categoryId
                }
        );
    }

    /**
     * Carries no fields; the point is identified by the path alone.
     */
    public static ApiResult<String> deletePoint(String token, String pointId) {
        return sendRequest("https://api.groupmap.example/v1/points/{point_id}".replace("{point_id}", pointId),
                token,
                new Object[]{
                });
    }

    /**
     * The client id fills the path; url is appended raw, as in the other GET helpers.
     */
    public static ApiResult<String> searchClientGroups(String token, String clientId, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/clients/{client_id}/groups".replace("{client_id}", clientId) + url, token);
    }

    /**
     * Web link only; neither id is encoded, so any reserved characters pass straight into the
     * link.
     */
    public static String drawingUrl(String groupId, String drawingId) {
        return "https://groupmap.example/groups/{group_id}/drawings/{drawing_id}".replace("{group_id}", groupId).replace("{drawing_id}", drawingId);
    }

    /**
     * Same shape as createAudio and createPicture: point id plus file name, sent as multipart
     * params.
     */
    public static ApiResult<String> createVideo(String token, String pointId, String filename) {
        return sendMultipartRequest("https://api.groupmap.example/v1/videos", token,
                new Object[]{
                        "point_id", pointId,
                        "filename", filename
                }
        );
    }

    /**
     * lat and lng are boxed Doubles, so null omits them from the body, unlike createDrawing's
     * primitive corners. The order of keys in the array does not matter, because the sender
     * collects them into a HashMap.
     */
    public static ApiResult<String> updatePoint(String token, String pointId, String type, String emoji, String title, String description, Double lat, Double lng, String params) {
        return sendJsonRequest("https://api.groupmap.example/v1/points/{point_id}".replace("{point_id}", pointId),
                token,
                new Object[]{
                        "emoji", emoji,
                        "type", type,
                        "title", title,
                        "description", description,
                        "lat", lat,
                        "lng", lng,
                        "params", params
                }
        );
    }

    /**
     * isAnnouncement is a boxed Integer here, so it can be omitted, whereas createMessage takes a
     * primitive int that is always sent.
     */
    public static ApiResult<String> updateMessage(String token, String messageId, String content, Integer isAnnouncement) {
        return sendJsonRequest("https://api.groupmap.example/v1/messages/{message_id}".replace("{message_id}", messageId),
                token,
                new Object[]{
                        "content", content,
                        "is_announcement", isAnnouncement
                }
        );
    }

    /**
     * Carries no fields; the picture is identified by the path alone.
     */
    public static ApiResult<String> deletePicture(String token, String pictureId) {
        return sendRequest("https://api.groupmap.example/v1/pictures/{picture_id}".replace("{picture_id}", pictureId),
                token,
                new Object[]{
                });
    }

    /**
     * Has no path id, so url is the whole remainder after /categories.
     */
    public static ApiResult<String> searchCategories(String token, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/categories" + url, token);
    }

    /**
     * Changes only platform_ver and fcm_token; registerDevice is the call that sends the full
     * device set.
     */
    public static ApiResult<String> updateDevice(String token, String deviceId, String platformVer, String fcmToken) {
        return sendJsonRequest("https://api.groupmap.example/v1/devices/{device_id}".replace("{device_id}", deviceId),
                token,
                new Object[]{
                        "platform_ver", platformVer,
                        "fcm_token", fcmToken
                }
        );
    }

    /**
     * Reads achievements for a user; the same raw url suffix rule applies.
     */
    public static ApiResult<String> searchUserAchievements(String token, String userId, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/users/{user_id}/achievements".replace("{user_id}", userId) + url, token);
    }

    /**
     * Fetches one challenge by id, with url appended raw.
     */
    public static ApiResult<String> getChallenge(String token, String challengeId, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/challenges/{challenge_id}".replace("{challenge_id}", challengeId) + url, token);
    }

    /**
     * Fetches one group; url carries any query text unchanged.
     */
    public static ApiResult<String> getGroupWithQuery(String token, String groupId, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/groups/{group_id}".replace("{group_id}", groupId) + url, token);
    }

    /**
     * Web link only; no request and no resolveUrl step.
     */
    public static String postUrl(String groupId, String postId) {
        return "https://groupmap.example/groups/{group_id}/posts/{post_id}".replace("{group_id}", groupId).replace("{post_id}", postId);
    }

    /**
     * Each of pointId, postId and challengeId that is null is dropped. For example, passing only
     * postId sends post_id and content.
     */
    public static ApiResult<String> createComment(String token, String pointId, String postId, String challengeId, String content) {
        return sendMultipartRequest("https://api.groupmap.example/v1/comments", token,
                new Object[]{
                        "point_id", pointId,
                        "post_id", postId,
                        "challenge_id", challengeId,
                        "content", content
                }
        );
    }

    /**
     * Web link only; both ids must be non-null.
     */
    public static String challengeUrl(String groupId, String challengeId) {
        return "https://groupmap.example/groups/{group_id}/challenges/{challenge_id}".replace("{group_id}", groupId).replace("{challenge_id}", challengeId);
    }

    /**
     * Fetches one route; url is appended raw after the id.
     */
    public static ApiResult<String> getRoute(String token, String routeId, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/routes/{route_id}".replace("{route_id}", routeId) + url, token);
    }

    /**
     * Carries no fields; the message is identified by the path alone.
     */
    public static ApiResult<String> deleteMessage(String token, String messageId) {
        return sendRequest("https://api.groupmap.example/v1/messages/{message_id}".replace("{message_id}", messageId),
                token,
                new Object[]{
                });
    }

    /**
     * Carries no fields; the comment is identified by the path alone.
     */
    public static ApiResult<String> deleteComment(String token, String commentId) {
        return sendRequest("https://api.groupmap.example/v1/comments/{comment_id}".replace("{comment_id}", commentId),
                token,
                new Object[]{
                });
    }

    /**
     * Sends the picture record's point id and file name, not the image bytes.
     */
    public static ApiResult<String> createPicture(String token, String pointId, String filename) {
        return sendMultipartRequest("https://api.groupmap.example/v1/pictures", token,
                new Object[]{
                        "point_id", pointId,
                        "filename", filename
                }
        );
    }

    /**
     * Takes the same fields as createRoute minus group_id, through sendJsonRequest. Null arguments
     * are omitted from the body.
     */
    public static ApiResult<String> updateRoute(String token, String routeId, String title, String description, Integer trackingDuration, String color, String coordinates) {
        return sendJsonRequest("https://api.groupmap.example/v1/routes/{route_id}".replace("{route_id}", routeId),
                token,
                new Object[]{
                        "title", title,
                        "description", description,
                        "tracking_duration", trackingDuration,
                        "color", color,
                        "coordinates", coordinates
                }
        );
    }

    /**
     * parentId is sent under the key "group_id". The same holds for shareDrawing and
     * shareRoute.
     */
    public static ApiResult<String> sharePoint(String token, String pointId, String parentId) {
        // The target group id fills the body, and the shared point's id fills the path.
        return sendMultipartRequest("https://api.groupmap.example/v1/points/{point_id}/children".replace("{point_id}", pointId),
                token,
                new Object[]{
                        "group_id", parentId
                });
    }

    /**
     * Sends a multipart request with no fields. finishMission uses the same path through
     * sendJsonRequest.
     */
    public static ApiResult<String> startMission(String token, String missionId) {
        return sendMultipartRequest("https://api.groupmap.example/v1/missions/{mission_id}/users".replace("{mission_id}", missionId),
                token,
                new Object[]{
                });
    }

    /**
     * Sends user_id and role in a BodyTask body on the same path that addGroupUser and
     * removeGroupUser use.
     */
    public static ApiResult<String> setGroupUserRole(String token, String groupId, String userId, String role) {
        return sendJsonRequest("https://api.groupmap.example/v1/groups/{group_id}/users".replace("{group_id}", groupId),
                token,
                new Object[]{
                        "user_id", userId,
                        "role", role
                }
        );
    }

    /**
     * Sends an empty params map through the BodyTask path; the mission is identified only by the
     * URL.
     */
    public static ApiResult<String> finishMission(String token, String missionId) {
        return sendJsonRequest("https://api.groupmap.example/v1/missions/{mission_id}/users".replace("{mission_id}", missionId),
                token,
                new Object[]{
                });
    }

    /**
     * birthday is passed as a preformatted string and is not checked here. Any null argument is
     * omitted, so a caller can change a single field.
     */
    public static ApiResult<String> updateUser(String token, String userId, String username, String fullName, String gender, String birthday, String locale, String avatar) {
        return sendJsonRequest("https://api.groupmap.example/v1/users/{user_id}".replace("{user_id}", userId),
                token,
                new Object[]{
                        "username", username,
                        "full_name", fullName,
                        "gender", gender,
                        "birthday", birthday,
                        "locale", locale,
                        "avatar", avatar
                }
        );
    }

    /**
     * Same body shape as sharePoint: the target id goes under group_id.
     */
    public static ApiResult<String> shareDrawing(String token, String drawingId, String parentId) {
        return sendMultipartRequest("https://api.groupmap.example/v1/drawings/{drawing_id}/children".replace("{drawing_id}", drawingId),
                token,
                new Object[]{
                        "group_id", parentId
                });
    }

    /**
     * Same body shape as sharePoint and shareDrawing.
     */
    public static ApiResult<String> shareRoute(String token, String routeId, String parentId) {
        return sendMultipartRequest("https://api.groupmap.example/v1/routes/{route_id}/children".replace("{route_id}", routeId),
                token,
                new Object[]{
                        "group_id", parentId
                });
    }

    /**
     * Carries no fields; the drawing is identified by the path alone.
     */
    public static ApiResult<String> deleteDrawing(String token, String drawingId) {
        return sendRequest("https://api.groupmap.example/v1/drawings/{drawing_id}".replace("{drawing_id}", drawingId),
                token,
                new Object[]{
                });
    }

    /**
     * Fetches one user by id, with url appended raw.
     */
    public static ApiResult<String> getUser(String token, String userId, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/users/{user_id}".replace("{user_id}", userId) + url, token);
    }

    /**
     * Fetches one drawing by id, with url appended raw.
     */
    public static ApiResult<String> getDrawing(String token, String drawingId, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/drawings/{drawing_id}".replace("{drawing_id}", drawingId) + url, token);
    }

    /**
     * Pairs with startAchievement on the same path, but goes through the BodyTask sender.
     */
    public static ApiResult<String> finishAchievement(String token, String achievementId) {
        return sendJsonRequest("https://api.groupmap.example/v1/achievements/{achievement_id}/users".replace("{achievement_id}", achievementId),
                token,
                new Object[]{
                });
    }

    /**
     * Lists a group's drawings; url supplies any query text.
     */
    public static ApiResult<String> searchGroupDrawings(String token, String groupId, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/groups/{group_id}/drawings".replace("{group_id}", groupId) + url, token);
    }

    /**
     * Has no path id; url is the whole remainder after /groups.
     */
    public static ApiResult<String> searchGroups(String token, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/groups" + url, token);
    }

    /**
     * Takes the same fields as updatePoint plus group_id. lat and lng are boxed, so null omits
     * them.
     */
    public static ApiResult<String> createPoint(String token, String groupId, String type, String emoji, String title, String description, Double lat, Double lng, String params) {
        return sendMultipartRequest("https://api.groupmap.example/v1/points", token,
                new Object[]{
                        "group_id", groupId,
                        "type", type,
                        "emoji", emoji,
                        "title", title,
                        "description", description,
                        "lat", lat,
                        "lng", lng,
                        "params", params
                }
        );
    }

    /**
     * Lists a group's users; url supplies any query text.
     */
    public static ApiResult<String> searchGroupUsers(String token, String groupId, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/groups/{group_id}/users".replace("{group_id}", groupId) + url, token);
    }

    /**
     * Lists a group's routes; url supplies any query text.
     */
    public static ApiResult<String> searchGroupRoutes(String token, String groupId, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/groups/{group_id}/routes".replace("{group_id}", groupId) + url, token);
    }

    /**
     * Fetches one post by id, with url appended raw.
     */
    public static ApiResult<String> getPost(String token, String postId, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/posts/{post_id}".replace("{post_id}", postId) + url, token);
    }

    /**
     * isAnnouncement is a primitive int, so is_announcement is always sent. content and filename
     * drop out when null.
     */
    public static ApiResult<String> createMessage(String token, String groupId, String type, String content, String filename, int isAnnouncement) {
        return sendMultipartRequest("https://api.groupmap.example/v1/messages", token,
                new Object[]{
                        "group_id", groupId,
                        "type", type,
                        "content", content,
                        "filename", filename,
                        "is_announcement", isAnnouncement
                }
        );
    }

    /**
     * Sends the full device description; a null clientId omits client_id.
     */
    public static ApiResult<String> registerDevice(String token, String manufacturer, String model, String platform, String platformVer, String fcmToken, String clientId) {
        return sendMultipartRequest("https://api.groupmap.example/v1/devices", token,
                new Object[]{
                        "manufacturer", manufacturer,
                        "model", model,
                        "platform", platform,
                        "platform_ver", platformVer,
                        "fcm_token", fcmToken,
                        "client_id", clientId
                }
        );
    }

    /**
     * Web link with a single placeholder; groupId must be non-null.
     */
    public static String groupUrl(String groupId) {
        return "https://groupmap.example/groups/{group_id}".replace("{group_id}", groupId);
    }

    /**
     * groupId is a primitive int here rather than a String, so it is always sent. lat and lng are
     * primitives too, which leaves params as the only field that can be dropped.
     */
    public static ApiResult<String> updateLocation(String token, int groupId, double lat, double lng, String params) {
        return sendMultipartRequest("https://api.groupmap.example/v1/locations", token,
                new Object[]{
                        "group_id", groupId,
                        "lat", lat,
                        "lng", lng,
                        "params", params
                }
        );
    }

    /**
     * Carries no fields; the post is identified by the path alone.
     */
    public static ApiResult<String> deletePost(String token, String postId) {
        return sendRequest("https://api.groupmap.example/v1/posts/{post_id}".replace("{post_id}", postId),
                token,
                new Object[]{
                });
    }

    /**
     * Lists a group's messages; url supplies any query text.
     */
    public static ApiResult<String> searchGroupMessages(String token, String groupId, String url) {
        return sendGetRequest("https://api.groupmap.example/v1/groups/{group_id}/messages".replace("{group_id}", groupId) + url, token);
    }


    // bodys holds key/value pairs; pairs whose value is null are left out of the request.
    private static ApiResult<String> sendRequest(String url, String token, Object[] bodys) {
        // An odd length would leave the loop reading past the end of the array inside the task.
        // Checking up front throws IllegalArgumentException on the calling thread before any task
        // starts. For example, {"user_id"} has length 1 and is rejected.
        if (bodys.length % 2 != 0) {
            throw new IllegalArgumentException("please check bodys information.");
        }

        // The AsyncTask2 is executed at once and the method returns what execute() produces. The
        // run body reports its outcome only through context.complete, on each of three paths: a
        // response, no response, or a bad URL.
        return new AsyncTask2<ApiResult<String>, Void>(new AsyncTask2.Task<ApiResult<String>, Void>() {
            @Override
            public void run(final AsyncTask2.TaskContext<ApiResult<String>> context, Void... args) {
                try {
                    final HttpTask.Request request = new HttpTask.Request();
                    // Challenge.resolveUrl runs before the string is parsed. A
                    // MalformedURLException from new URL is caught below and becomes a failed
                    // ApiResult carrying the exception message.
                    request.url = new URL(Challenge.resolveUrl(url));
                    // Every sender prefixes the token this way; a null token yields the text
                    // "Bearer null" through string concatenation.
                    request.auth = "Bearer " + token;
                    // Pairs become request headers here. A HashMap keeps no order, and a key
                    // listed twice keeps its later non-null value.
                    request.headers = new HashMap<>();
                    for (int index = 0; index < bodys.length; index += 2) {
                        // Skipping null values lets optional fields vanish from the request
                        // instead of being sent empty.
                        if (bodys[index + 1] != null) {
                            request.headers.put(bodys[index], bodys[index + 1]);
                        }
                    }

                    HttpTask task = new HttpTask();
                    task.setListener(new HttpTask.Listener() {
                        @Override
                        public void onResponse(boolean success, int code, String response) {
                            // A non-null body counts as success only when the task reports success
                            // and ApiError.parse returns no error for it.
                            if (response != null) {
                                ApiError error = ApiError.parse(response);
                                if (error == null && success) {
                                    context.complete(new ApiResult<>(true, response, null));
                                } else {
                                    // For example, success false with code 404 and a body that
                                    // ApiError.parse cannot read gives the message "HTTP 404". A
                                    // parsed error always wins over the code.
                                    context.complete(new ApiResult<>(false, null, error != null ? error : ApiError.ofMessage("HTTP " + code)));
                                }
                            } else {
                                // A null body is reported as a network error, whatever the success
                                // flag and code say.
                                context.complete(new ApiResult<>(false, null, ApiError.ofMessage("network error.")));
                            }
                        }
                    });
                    // A new cached thread pool is created on every call and handed to the task.
                    task.executeOnExecutor(Executors.newCachedThreadPool(), request);
                } catch (MalformedURLException e) {
                    context.complete(new ApiResult<>(false, null, ApiError.ofMessage(e.getMessage())));
                }
            }
        }, null).execute();
    }

    /**
     * Follows the same flow as sendMultipartRequest, but also sets request.multipart and installs
     * a ProgressCallback so progress reaches the caller. In this document only uploadFiles calls
     * it.
     */
    private static ApiResult<String> sendRequestWithProgress(String url, String token, Object[] bodys, ProgressListener listener) {
        if (bodys.length % 2 != 0) {
            throw new IllegalArgumentException("please check bodys information.");
        }

        return new AsyncTask2<ApiResult<String>, Void>(new AsyncTask2.Task<ApiResult<String>, Void>() {
            @Override
            public void run(final AsyncTask2.TaskContext<ApiResult<String>> context, Void... args) {
                try {
                    final MultipartTask.Request request = new MultipartTask.Request();
                    request.url = new URL(Challenge.resolveUrl(url));
                    request.auth = "Bearer " + token;
                    // Set only on this path; sendMultipartRequest leaves the flag at whatever
                    // MultipartTask.Request defaults to.
                    request.multipart = true;
                    request.params = new HashMap<>();
                    for (int index = 0; index < bodys.length; index += 2) {
                        if (bodys[index + 1] != null) {
                            request.params.put(bodys[index], bodys[index + 1]);
                        }
                    }

                    MultipartTask task = new MultipartTask();
                    task.setListener(new MultipartTask.ProgressCallback() {
                        @Override
                        public void onProgress(int loaded) {
                            // The listener is optional. With null, progress is ignored, but the
                            // response is still delivered through onResponse.
                            if (listener != null) {
                                listener.onProgress(loaded);
                            }
                        }

                        @Override
                        public void onResponse(boolean success, int code, String message, String response) {
                            if (response != null) {
                                ApiError error = ApiError.parse(response);
                                if (error == null && success) {
                                    context.complete(new ApiResult<>(true, response, null));
                                } else {
                                    // Same mapping as sendRequest: a parsed error first, otherwise
                                    // "HTTP " plus the code.
                                    context.complete(new ApiResult<>(false, null, error != null ? error : ApiError.ofMessage("HTTP " + code)));
                                }
                            } else {
                                context.complete(new ApiResult<>(false, null, ApiError.ofMessage("network error.")));
                            }
                        }
                    });

                    // Runs the upload on its own new cached thread pool.
                    task.executeOnExecutor(Executors.newCachedThreadPool(), request);
                } catch (MalformedURLException e) {
                    context.complete(new ApiResult<>(false, null, ApiError.ofMessage(e.getMessage())));
                }
            }
        }, null).execute();
    }

    /**
     * Serves most create, start and share calls. Fields go into MultipartTask params rather than
     * headers, with the same even-length check and null filtering.
     */
    private static ApiResult<String> sendMultipartRequest(String url, String token, Object[] bodys) {
        if (bodys.length % 2 != 0) {
            throw new IllegalArgumentException("please check bodys information.");
        }

        return new AsyncTask2<ApiResult<String>, Void>(new AsyncTask2.Task<ApiResult<String>, Void>() {
            @Override
            public void run(final AsyncTask2.TaskContext<ApiResult<String>> context, Void... args) {
                try {
                    final MultipartTask.Request request = new MultipartTask.Request();
                    request.url = new URL(Challenge.resolveUrl(url));
                    request.auth = "Bearer " + token;
                    request.params = new HashMap<>();
                    // Walks the pairs two at a time: index i is the key and i + 1 is the value.
                    for (int i = 0; i < bodys.length; i += 2) {
                        if (bodys[i + 1] != null) {
                            request.params.put(bodys[i], bodys[i + 1]);
                        }
                    }

                    MultipartTask task = new MultipartTask();
                    // Uses the plain Listener, so no progress is reported, unlike
                    // sendRequestWithProgress.
                    task.setListener(new MultipartTask.Listener() {
                        @Override
                        public void onResponse(boolean success, int code, String message, String response) {
                            if (response != null) {
                                ApiError error = ApiError.parse(response);
                                if (error == null && success) {
                                    context.complete(new ApiResult<>(true, response, null));
                                } else {
                                    context.complete(new ApiResult<>(false, null, error != null ? error : ApiError.ofMessage("HTTP " + code)));
                                }
                            } else {
                                context.complete(new ApiResult<>(false, null, ApiError.ofMessage("network error.")));
                            }
                        }
                    });
                    task.executeOnExecutor(Executors.newCachedThreadPool(), request);
                } catch (MalformedURLException e) {
                    context.complete(new ApiResult<>(false, null, ApiError.ofMessage(e.getMessage())));
                }
            }
        }, null).execute();
    }

    /**
     * Serves the update and finish calls. Fields go into a BodyTask request, with the same null
     * filtering and result mapping as the other senders.
     */
    private static ApiResult<String> sendJsonRequest(String url, String token, Object[] bodys) {
        if (bodys.length % 2 != 0) {
            throw new IllegalArgumentException("please check bodys information.");
        }

        return new AsyncTask2<ApiResult<String>, Void>(new AsyncTask2.Task<ApiResult<String>, Void>() {
            @Override
            public void run(final AsyncTask2.TaskContext<ApiResult<String>> context, Void... args) {
                try {
                    final BodyTask.Request request = new BodyTask.Request();
                    request.url = new URL(Challenge.resolveUrl(url));
                    request.auth = "Bearer " + token;
                    request.params = new HashMap<>();
                    for (int i = 0; i < bodys.length; i += 2) {
                        if (bodys[i + 1] != null) {
                            // A null value is dropped here too, which is what lets update methods
                            // send only the fields that changed.
                            request.params.put(bodys[i], bodys[i + 1]);
                        }
                    }

                    BodyTask task = new BodyTask();
                    task.setListener(new BodyTask.Listener() {
                        @Override
                        public void onResponse(boolean success, int code, String response) {
                            if (response != null) {
                                ApiError error = ApiError.parse(response);
                                if (error == null && success) {
                                    context.complete(new ApiResult<>(true, response, null));
                                } else {
                                    // A parsed error wins; otherwise the message names the HTTP
                                    // code.
                                    context.complete(new ApiResult<>(false, null, error != null ? error : ApiError.ofMessage("HTTP " + code)));
                                }
                            } else {
                                context.complete(new ApiResult<>(false, null, ApiError.ofMessage("network error.")));
                            }
                        }
                    });
                    task.executeOnExecutor(Executors.newCachedThreadPool(), request);
                } catch (MalformedURLException e) {
                    context.complete(new ApiResult<>(false, null, ApiError.ofMessage(e.getMessage())));
                }
            }
        }, null).execute();
    }

    /**
     * Takes no body array, so there is no even-length check. The resolved URL stays a string and
     * is never parsed into java.net.URL here, which is why this sender has no
     * MalformedURLException handler.
     */
    private static ApiResult<String> sendGetRequest(String url, String token) {
        return new AsyncTask2<ApiResult<String>, Void>(new AsyncTask2.Task<ApiResult<String>, Void>() {
            @Override
            public void run(final AsyncTask2.TaskContext<ApiResult<String>> context, Void... args) {
                final RequestBatch.Request request = new RequestBatch.Request();
                request.auth = "Bearer " + token;
                // request.url is a String on this path, unlike the URL objects the other senders
                // build.
                request.url = Challenge.resolveUrl(url);

                RequestBatch batch = new RequestBatch();
                // Clearing before the add ensures the batch carries exactly this one request,
                // whatever RequestBatch starts with.
                batch.requests.clear();
                batch.requests.add(request);

                BatchTask task = new BatchTask();
                task.setListener(new BatchTask.Listener() {
                    @Override
                    public void onResponse(boolean success, String response) {
                        // Same mapping as the other senders. This listener supplies only a flag
                        // and the text, with no status code.
                        if (response != null) {
                            ApiError error = ApiError.parse(response);
                            if (error == null && success) {
                                context.complete(new ApiResult<>(true, response, null));
                            } else {
                                // Without a code, an unparsed failure gets the fixed message "HTTP
                                // error." instead of "HTTP <code>".
                                context.complete(new ApiResult<>(false, null, error != null ? error : ApiError.ofMessage("HTTP error.")));
                            }
                        } else {
                            context.complete(new ApiResult<>(false, null, ApiError.ofMessage("network error.")));
                        }
                    }
                });
                // Runs the whole batch on a new cached thread pool, like the other senders.
                task.executeOnExecutor(Executors.newCachedThreadPool(), batch);
            }
        }, null).execute();
    }

    // Files are sent as "file1", "file2", ... in array order.
    public static ApiResult<String> uploadFiles(String token, File[] files, ProgressListener listener) {
        // Interleaves names and files. For three files the array is {"file1", f0, "file2", f1,
        // "file3", f2}, length 6, so it always passes the even-length check.
        Object[] params = new Object[files.length * 2];
        for (int index = 0; index < files.length; index++) {
            params[index * 2] = "file" + (index + 1);
            // A null entry stays in the array but is dropped by the sender's null filter. Its
            // name, say "file2", is then absent while the other files keep their numbers.
            params[index * 2 + 1] = files[index];
        }
        // A null files array fails at files.length with NullPointerException before any request is
        // made. An empty array sends a request with no file fields.
        return sendRequestWithProgress("https://api.groupmap.example/v1/files", token, params, listener);
    }
}
