/*
 * Draws a scene into a grid of viewports on a GLSurfaceView. A Builder collects the context,
 * shader program, texture loader, grid layout and scene. On the GL thread, onSurfaceCreated
 * initialises the program and texture, onSurfaceChanged records the view size, and onDrawFrame
 * splits that size into the layout's columns and rows and draws one renderable per cell.
 * Renderables are taken down each column first, and drawing stops at the first cell with no
 * renderable left.
 */
package app.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import app.render.model.layout.GridLayout;
import app.render.model.scene.Scene;
import app.render.program.ShaderProgram;
import app.render.sensor.GlUtil;
import app.render.shape.Shape;
import app.render.texture.TextureLoader;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlRenderer implements GLSurfaceView.Renderer {

    private Context context;

    /**
     * Last surface size reported by onSurfaceChanged; onDrawFrame divides it among the grid cells.
     */
    private int viewWidth, viewHeight;
    private Scene scene;
    private ShaderProgram program;
    private TextureLoader texture;
    private GridLayout layout;

    private GlRenderer(Builder builder) {
        this.context = builder.context;
        this.program = builder.program;

        this.texture = builder.texture;
        this.layout = builder.layout;

        this.scene = builder.scene;
        setup();
    }

    /**
     * The builder starts with only the context; the program, texture, layout and scene must be set
     * before build, since onSurfaceCreated and onDrawFrame call into them without null checks.
     */
    public static Builder builder(Context context) {
        Builder builder = new Builder();
        builder.context = context;
        return builder;
    }

    private void setup() {
    }

    /**
     * Runs from onSurfaceCreated, so the program is created on the GL thread while its context is
     * current.
     */
    private void initProgram() {
        program.init(this.context);
    }

    private void initTexture() {
        texture.init();
    }

    private void initObjects() {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Colour and depth are cleared to transparent black before any early return, so a frame
        // with no shape or renderables still shows as empty.
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);


        GlUtil.checkGlError("glClear");
        Shape shape = scene.getShape();

        if (shape == null) {
            return;
        }

        List<Renderable> renderables = this.scene.getRenderables();

        if (renderables == null) {
            return;
        }

        int totalWidth = this.viewWidth;
        int totalHeight = this.viewHeight;

        // Integer division: with a 1080-wide view and 2 columns each column is 540 pixels, and any
        // remainder pixels are left uncovered. A layout with zero columns or rows makes this
        // divide by zero.
        int maxCols = layout.getColumns();
        int maxRows = layout.getRows();

        int colWidth = totalWidth / maxCols;
        int rowHeight = totalHeight / maxRows;

        for (int colIdx = 0; colIdx < maxCols; colIdx++) {

            for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                // Cells are numbered down each column first: with 2 columns and 2 rows, column 1
                // row 0 gets index 2. The same index selects the renderable and the shape's vertex
                // and texture-coordinate set.
                int zOrder = colIdx * maxRows + rowIdx;

                // Return rather than continue, since the index only grows and no later cell can
                // have a renderable either.
                if (zOrder >= renderables.size()) {
                    return;
                }

                Renderable renderable = renderables.get(zOrder);
                int posX, posY, width, height;
                width = colWidth;
                // A letterboxed cell is a band half as tall as it is wide, centred vertically in
                // its row. In row 0, with colWidth 540 and rowHeight 1920, height is 270 and posY
                // is 960 - 135 = 825.
                if (renderable.isLetterboxed()) {
                    posX = colWidth * colIdx;
                    posY = rowHeight * rowIdx + (rowHeight / 2) - (colWidth / 4);
                    height = colWidth / 2;
                } else {
                    posX = colWidth * colIdx;
                    posY = rowHeight * rowIdx;
                    height = rowHeight;
                }
                // The glViewport origin is the bottom-left corner, so row 0 is the bottom row of
                // the view.
                GLES20.glViewport(posX, posY, width, height);
                renderable.setSize(width, height);
                // The program, texture and attribute pointers are set again for every cell, before
                // the renderable's call and the shape's draw.
                program.use();
                GlUtil.checkGlError("mProgram use");
                texture.bind(program);
                // Quad and Sphere only store buffer sets under keys 0 and 1; for any other zOrder
                // these uploads do nothing and the previous cell's attribute pointers stay in
                // place.
                shape.uploadVertices(program, zOrder);
                shape.uploadTexCoords(program, zOrder);
                GlUtil.checkGlError("uploadDataToProgram");

                // A one-column, two-row grid uses drawPair; any other grid of at most two cells
                // uses draw; larger grids use drawIndexed with the cell index.
                if (maxCols == 1 && maxRows == 2) {
                    renderable.drawPair(program, zOrder);
                } else if ((maxCols * maxRows) <= 2) {
                    renderable.draw(program);
                } else {
                    renderable.drawIndexed(program, zOrder);
                }
                GlUtil.checkGlError("shot");
                // Issues the triangle draw for this cell after the renderable call.
                shape.draw();
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Only stored here; the per-cell viewports are set in onDrawFrame.
        this.viewWidth = width;
        this.viewHeight = height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Each init step is followed by checkGlError with a label naming that step.
        GlUtil.checkGlError("glEnable");
        initProgram();
        GlUtil.checkGlError("initProgram");
        initTexture();
        GlUtil.checkGlError("initTexture");
        initObjects();
        GlUtil.checkGlError("initObject3D");
    }

    /**
     * Collects the renderer's collaborators. Setters return the builder so calls chain, and the
     * private constructor means instances come only from GlRenderer.builder.
     */
    public static class Builder {
        private Context context;
        private ShaderProgram program;
        private TextureLoader texture;
        private GridLayout layout;
        private Scene scene;

        private Builder() {
        }

        public Builder setProgram(ShaderProgram program) {
            this.program = program;
            return this;
        }

        public Builder setLayout(GridLayout layout) {
            this.layout = layout;
            return this;
        }

        public Builder setScene(Scene scene) {
            this.scene = scene;
            return this;
        }

        public Builder setTexture(TextureLoader texture) {
            this.texture = texture;
            return this;
        }

        /**
         * Nothing is checked here; any unset field stays null and is passed to the renderer as is.
         */
        public GlRenderer build() {
            return new GlRenderer(this);
        }
    }
}
