/*
 * Builds a flat rectangle at depth -2 from a Geometry's width and height and hands its buffers to
 * Shape. init fills direct native-order float buffers with six vertices and six texture
 * coordinates. It stores the same pair under keys 0 and 1 and sets a count of six for non-indexed
 * drawing.
 */
package app.render.shape;

import android.content.Context;

import app.render.model.scene.Geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Quad drawn as two triangles.
 */
public class Quad extends Shape {

    private final Geometry geometry;

    public Quad(Geometry geometry) {
        this.geometry = geometry;
    }

    private void uploadBuffers(Quad shape) {

        float[] tc = defaultTexCoords();
        float[] vertices = vertexPositions();

        // Float.SIZE / Byte.SIZE is 4 bytes per float, so the 18 vertex floats need 72 bytes.
        int vBufferSize = vertices.length * (Float.SIZE / Byte.SIZE);
        // Create a buffer from float array of vertices
        ByteBuffer vbb = ByteBuffer.allocateDirect(vBufferSize);
        // Native byte order matches how GL reads the buffer memory, and the position is reset to 0
        // so reading starts at the first float.
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer verticesBuf = vbb.asFloatBuffer();
        verticesBuf.put(vertices);
        verticesBuf.position(0);

        // Create a buffer from the float array of texture coordinates
        ByteBuffer cbb = ByteBuffer.allocateDirect(tc.length * (Float.SIZE / Byte.SIZE));
        cbb.order(ByteOrder.nativeOrder());
        FloatBuffer texCoordsBuf = cbb.asFloatBuffer();
        texCoordsBuf.put(tc);
        texCoordsBuf.position(0);

        // Both keys share one buffer, so indices 0 and 1 passed by the renderer see the same quad.
        shape.setTexCoords(0, texCoordsBuf);
        shape.setTexCoords(1, texCoordsBuf);

        shape.setVertices(0, verticesBuf);
        shape.setVertices(1, verticesBuf);

        // No index buffer is set, so Shape.draw uses glDrawArrays over these six vertices.
        shape.setIndexCount(6);
    }

    /**
     * Each texture coordinate pairs with the vertex at the same position; for example, corner (w,
     * -h) maps to (1, 1).
     */
    private float[] defaultTexCoords() {
        return new float[]{
                1, 1,
                0, 0,
                0, 1,

                1, 1,
                1, 0,
                0, 0
        };
    }

    /**
     * Width and height act as half-extents: the quad spans -w to w and -h to h, so a width of 1
     * gives a quad 2 units wide.
     */
    private float[] vertexPositions() {
        float w = 0;
        float h = 0;

        geometry.getX();
        geometry.getY();
        w = geometry.getWidth();
        h = geometry.getHeight();

        return new float[]{
                // first triangle
                w, -h, -2f,
                -w, h, -2f,
                -w, -h, -2f,
                // second triangle
                w, -h, -2f,
                w, h, -2f,
                -w, h, -2f,
        };
    }

    @Override
    public void init(Context context) {
        uploadBuffers(this);
    }
}
