/*
 * Base for drawable meshes. In init, subclasses fill vertex and texture-coordinate buffers keyed
 * by a small integer, plus an optional index buffer and a count. Before each draw the caller
 * uploads one key's buffers to a shader program's position and texture-coordinate attributes. draw
 * then issues indexed or plain triangles using the stored count.
 */
package app.render.shape;

import android.content.Context;
import android.opengl.GLES20;
import android.util.SparseArray;

import app.render.program.ShaderProgram;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public abstract class Shape {

    /**
     * Keyed buffer sets; a missing key makes the matching upload method do nothing.
     */
    private SparseArray<FloatBuffer> vertices = new SparseArray<>(2);
    private SparseArray<FloatBuffer> texCoords = new SparseArray<>(2);
    private ShortBuffer indices;
    /**
     * Number of indices when an index buffer is set, otherwise the number of vertices; zero draws
     * nothing.
     */
    private int indexCount;

    protected abstract void init(Context context);

    public void uploadTexCoords(ShaderProgram shaderProgram, int index) {
        FloatBuffer buffer = getTexCoords(index);
        if (buffer != null) {
            // Rewinds to the start, since glVertexAttribPointer reads from the buffer's current
            // position.
            buffer.position(0);

            GLES20.glEnableVertexAttribArray(shaderProgram.getTexCoordHandle());
            // Two floats per coordinate, tightly packed with stride 0, not normalised.
            GLES20.glVertexAttribPointer(shaderProgram.getTexCoordHandle(), 2,
                    GLES20.GL_FLOAT, false, 0, buffer);
        }
    }

    public FloatBuffer getTexCoords(int index) {
        return texCoords.get(index);
    }

    public ShortBuffer getIndices() {
        return indices;
    }

    public void setTexCoords(int which, FloatBuffer texCoources) {
        this.texCoords.put(which, texCoources);
    }

    public FloatBuffer getVertices(int which) {
        return vertices.get(which);
    }

    public void draw() {
        ShortBuffer indices = getIndices();

        // With an index buffer, the count runs over unsigned-short indices, so at most 65536
        // distinct vertices can be addressed; without one, indexCount consecutive vertices are
        // drawn from the first.
        if (indices != null) {
            indices.position(0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indices);
        } else {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, indexCount);
        }
    }

    public void setIndices(ShortBuffer indices) {
        this.indices = indices;
    }

    public void setVertices(int which, FloatBuffer vertices) {
        this.vertices.put(which, vertices);
    }

    public void setIndexCount(int indexCount) {
        this.indexCount = indexCount;
    }

    public void uploadVertices(ShaderProgram shaderProgram, int which) {
        FloatBuffer buffer = getVertices(which);
        if (buffer != null) {
            buffer.position(0);

            GLES20.glEnableVertexAttribArray(shaderProgram.getPositionHandle());
            // Three floats per position, tightly packed.
            GLES20.glVertexAttribPointer(shaderProgram.getPositionHandle(), 3,
                    GLES20.GL_FLOAT, false, 0, buffer);
        }
    }
}
