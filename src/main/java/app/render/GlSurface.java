/*
 * Hides a GLSurfaceView behind an abstract type made by wrap, so callers configure it, attach a
 * renderer and forward pause and resume through one interface.
 */
package app.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

/**
 * Abstraction over {@link GLSurfaceView}.
 */


public abstract class GlSurface {

    public static GlSurface wrap(GLSurfaceView glSurfaceView) {
        return new GlSurfaceImpl(glSurfaceView);
    }

    public abstract View getView();

    public abstract void configure(Context context);

    public abstract void setRenderer(GLSurfaceView.Renderer renderer);

    public abstract void onPause();

    public abstract void onResume();

    private static class GlSurfaceImpl extends GlSurface {
        GLSurfaceView view;

        private GlSurfaceImpl(GLSurfaceView view) {
            this.view = view;
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public void configure(Context context) {
            // Requests an OpenGL ES 2.0 context and asks the view to keep it across pause, so
            // programs and textures created in onSurfaceCreated can survive a pause. The context
            // argument is not used.
            view.setEGLContextClientVersion(2);
            view.setPreserveEGLContextOnPause(true);
        }

        @Override
        public void setRenderer(GLSurfaceView.Renderer renderer) {
            view.setRenderer(renderer);
        }

        @Override
        public void onPause() {
            view.onPause();
        }

        @Override
        public void onResume() {
            view.onResume();
        }
    }
}
