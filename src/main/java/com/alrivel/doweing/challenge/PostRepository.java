package com.alrivel.doweing.challenge;

import app.api.model.Comment;
import app.api.model.Post2;
import app.client.core.api.ApiClient;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.callback.ChallengeCallback;
import com.alrivel.doweing.challenge.callback.GroupObserver;
import com.alrivel.doweing.challenge.callback.ItemCallback;
import com.alrivel.doweing.challenge.callback.PostCallback;
import com.alrivel.doweing.challenge.callback.PostCommentCallback;
import com.alrivel.doweing.challenge.callback.PostResultCallback;
import com.alrivel.doweing.challenge.callback.ResultCallback;
import com.alrivel.doweing.challenge.callback.UpdatePostCallback;

import org.json.JSONException;

import java.text.ParseException;

/**
 * A post on the server: read, change, delete, and its comments. What the server answers is
 * stored; the callback runs on the main thread, with the post read again from the store when its
 * comments changed.
 */
public class PostRepository extends ApiBase {

    /**
     * Reads a post by id from the server and stores it.
     */
    public static void fetch(final long postId, final PostResultCallback<GroupPost> callback) {
        read(postId, new Done<GroupPost>() {
            @Override
            public void onDone(ApiError error, GroupPost post) {
                callback.onResult(error, post);
            }
        });
    }

    public static void loadPost(final long postId, final PostCallback<GroupPost> callback) {
        read(postId, new Done<GroupPost>() {
            @Override
            public void onDone(ApiError error, GroupPost post) {
                callback.onResult(error, post);
            }
        });
    }

    public static void getPost(final long postId, final ItemCallback<GroupPost> callback) {
        read(postId, new Done<GroupPost>() {
            @Override
            public void onDone(ApiError error, GroupPost post) {
                callback.onResult(error, post);
            }
        });
    }

    /**
     * Reads the post again from the server; the callback gets the stored post.
     */
    public static void refreshPost(final GroupPost post, final ResultCallback<GroupPost> callback) {
        read(post.getId(), new Done<GroupPost>() {
            @Override
            public void onDone(ApiError error, GroupPost result) {
                callback.onResult(error, error == null ? result : post);
            }
        });
    }

    /**
     * Changes the post; a null field stays as it is. cover is the URL (or file name) of an
     * uploaded picture.
     */
    public static void updatePost(final GroupPost post, final String title, final String content, final String cover,
                                  final UpdatePostCallback<GroupPost> callback) {
        request("update_post", new Call<GroupPost>() {
            @Override
            GroupPost run(String token) throws Failure, JSONException, ParseException {
                return storePost(new Post2(data(ApiClient.updatePost(token, String.valueOf(post.getId()), title,
                        content, cover))));
            }
        }, new Done<GroupPost>() {
            @Override
            public void onDone(ApiError error, GroupPost result) {
                callback.onResult(error, error == null ? result : post);
            }
        });
    }

    /**
     * Deletes the post on the server and here.
     */
    public static void delete(final GroupPost post, final ChallengeCallback<GroupPost> callback) {
        request("delete_post", new Call<GroupPost>() {
            @Override
            GroupPost run(String token) throws Failure {
                data(ApiClient.deletePost(token, String.valueOf(post.getId())));
                post.delete();
                return post;
            }
        }, new Done<GroupPost>() {
            @Override
            public void onDone(ApiError error, GroupPost result) {
                callback.onResult(error, post);
            }
        });
    }

    public static void deletePost(GroupPost post, ChallengeCallback<GroupPost> callback) {
        delete(post, callback);
    }

    /**
     * Adds a comment to the post.
     */
    public static void addComment(final GroupPost post, final String text,
                                  final PostCommentCallback<GroupPost> callback) {
        request("create_comment", new Call<CommentItem>() {
            @Override
            CommentItem run(String token) throws Failure, JSONException, ParseException {
                Comment comment = new Comment(data(ApiClient.createComment(token, null,
                        String.valueOf(post.getId()), null, text)));
                CommentItem item = CommentItem.findById(comment.id);
                if (item != null) {
                    item.updateFrom(comment, post, null);
                    return item;
                }
                return CommentItem.create(comment, post, null);
            }
        }, new Done<CommentItem>() {
            @Override
            public void onDone(ApiError error, CommentItem comment) {
                post.refresh();
                callback.onResult(error, post, comment);
            }
        });
    }

    /**
     * Deletes one of the post's comments on the server and here.
     */
    public static void deleteComment(final GroupPost post, final CommentItem comment,
                                     final GroupObserver<GroupPost, CommentItem> callback) {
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
                post.refresh();
                callback.onResult(error, post, comment);
            }
        });
    }

    private static void read(final long postId, Done<GroupPost> done) {
        request("get_post", new Call<GroupPost>() {
            @Override
            GroupPost run(String token) throws Failure, JSONException, ParseException {
                return storePost(new Post2(data(ApiClient.getPost(token, String.valueOf(postId), ""))));
            }
        }, done);
    }

    /** Stores a post in the group it belongs to (when that group is stored here). */
    static GroupPost storePost(Post2 post) {
        return GroupApi.storePost(post, Group2.findById(post.groupId, null));
    }
}
