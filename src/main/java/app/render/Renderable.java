package app.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.render.program.ShaderProgram;

/**
 * One cell's camera: a perspective sized by setSize, looking from the centre of the shape along
 * -Z and turned about the vertical axis by the cell index. The draw calls only load the matrix
 * into the program; the caller draws the shape afterwards.
 */
public class Renderable {

    private static final float FIELD_OF_VIEW = 90f;
    private static final float NEAR = 0.1f;
    private static final float FAR = 100f;
    // The two halves of a pair face opposite ways. Indexed cells turn a quarter circle each.
    private static final float PAIR_STEP = 180f;
    private static final float INDEX_STEP = 90f;

    private final boolean letterboxed;
    private final float[] projection = new float[16];
    private final float[] view = new float[16];
    private final float[] turned = new float[16];
    private final float[] mvp = new float[16];

    public Renderable(boolean letterboxed) {
        this.letterboxed = letterboxed;
        Matrix.setIdentityM(projection, 0);
        Matrix.setLookAtM(view, 0, 0f, 0f, 0f, 0f, 0f, -1f, 0f, 1f, 0f);
    }

    public boolean isLetterboxed() {
        return letterboxed;
    }

    public void setSize(int width, int height) {
        Matrix.perspectiveM(projection, 0, FIELD_OF_VIEW, (float) width / height, NEAR, FAR);
    }

    public void draw(ShaderProgram program) {
        loadMatrix(program, 0f);
    }

    public void drawPair(ShaderProgram program, int index) {
        loadMatrix(program, index * PAIR_STEP);
    }

    public void drawIndexed(ShaderProgram program, int index) {
        loadMatrix(program, index * INDEX_STEP);
    }

    private void loadMatrix(ShaderProgram program, float degrees) {
        Matrix.rotateM(turned, 0, view, 0, degrees, 0f, 1f, 0f);
        Matrix.multiplyMM(mvp, 0, projection, 0, turned, 0);
        GLES20.glUniformMatrix4fv(program.getMvpMatrixHandle(), 1, false, mvp, 0);
    }
}
