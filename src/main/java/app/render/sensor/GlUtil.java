package app.render.sensor;

import android.opengl.GLES20;
import android.util.Log;

public class GlUtil {

    private static final String TAG = "GlUtil";

    /**
     * Returns quietly on GL_NO_ERROR. Otherwise logs every queued error and throws for the first.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error == GLES20.GL_NO_ERROR) {
            return;
        }
        String message = op + ": glError 0x" + Integer.toHexString(error);
        Log.e(TAG, message);
        int next;
        while ((next = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(next));
        }
        throw new RuntimeException(message);
    }
}
