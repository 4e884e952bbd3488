package com.alrivel.doweing.challenge;

import app.api.model.MapImage;
import app.client.core.api.ApiClient;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.callback.ChatItem;
import com.alrivel.doweing.challenge.callback.DrawingResultCallback;
import com.alrivel.doweing.challenge.callback.ResultCallback;

import org.json.JSONException;

import java.text.ParseException;

/**
 * A drawing on the server: read, delete and share to another group. What the server answers is
 * stored; the callback runs on the main thread.
 */
public class DrawingShareApi extends ApiBase {

    /**
     * Reads a drawing by id from the server and stores it.
     */
    public static void fetchDrawing(final long drawingId, final DrawingResultCallback<Drawing> callback) {
        request("get_drawing", new Call<Drawing>() {
            @Override
            Drawing run(String token) throws Failure, JSONException, ParseException {
                MapImage image = new MapImage(data(ApiClient.getDrawing(token, String.valueOf(drawingId), "")));
                return GroupApi.storeDrawing(image, Group2.findById(image.groupId, null));
            }
        }, new Done<Drawing>() {
            @Override
            public void onDone(ApiError error, Drawing drawing) {
                callback.onResult(error, drawing);
            }
        });
    }

    /**
     * Deletes the drawing on the server and here.
     */
    public static void delete(final Drawing drawing, final ChatItem<Drawing> callback) {
        request("delete_drawing", new Call<Drawing>() {
            @Override
            Drawing run(String token) throws Failure {
                data(ApiClient.deleteDrawing(token, String.valueOf(drawing.getId())));
                drawing.delete();
                return drawing;
            }
        }, new Done<Drawing>() {
            @Override
            public void onDone(ApiError error, Drawing result) {
                callback.onResult(error, drawing);
            }
        });
    }

    /**
     * Shares the drawing to another group: the server makes a copy there, which is stored.
     */
    public static <G extends Group2> void share(final Drawing drawing, final G group,
                                               final ResultCallback<G> callback) {
        request("share_drawing", new Call<Drawing>() {
            @Override
            Drawing run(String token) throws Failure, JSONException, ParseException {
                return GroupApi.storeDrawing(new MapImage(data(ApiClient.shareDrawing(token,
                        String.valueOf(drawing.getId()), String.valueOf(group.getId())))), group);
            }
        }, new Done<Drawing>() {
            @Override
            public void onDone(ApiError error, Drawing result) {
                callback.onResult(error, group, result);
            }
        });
    }
}
