/*
 * Builds a sphere mesh, or a flat grid when flatMap is set, with texture coordinates laid out as a
 * disc around the texture centre. init generates positions, texture coordinates and triangle
 * indices for 150 divisions at radius 36 and stores them under keys 0 and 1. Before each upload
 * for key 0, the texture coordinates are squeezed horizontally by the current AspectRatio, and
 * they are rebuilt only when that ratio changes.
 */
package app.render.shape;

import android.content.Context;

import app.render.AspectRatio;
import app.render.program.ShaderProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Sphere extends Shape {

    private final AspectRatio aspect;
    private float[] baseTexCoords;
    /**
     * Ratio used for the current key-0 texture coordinates; it starts at 0, so the first upload
     * rebuilds them for any non-zero ratio.
     */
    private float lastAspect;
    private final boolean flatMap;
    private final boolean clockwise;
    /**
     * Divided by 360 in buildSphere to get the covered fraction, which limits how many rows are
     * built; 180 gives 0.5.
     */
    private final float radius;

    public Sphere(AspectRatio aspect, float radius, boolean clockwise, boolean flatMap) {
        this.aspect = aspect;
        this.radius = radius;
        this.clockwise = clockwise;
        this.flatMap = flatMap;
    }

    private static void buildSphere(float sphereRadius, int precision, Sphere sphere) {

        // part of the full circle that is covered
        float coverage = sphere.radius / 360.0f;

        // Example with precision 150 and coverage 0.5: 75 half-steps, 76 rows and 151 columns of
        // vertex slots, 11476 slots in all, and 37 rows of cells actually filled.
        int halfPrecision = precision >> 1;
        int rowCount = halfPrecision + 1;
        int columnCount = precision + 1;
        int coordsCount = rowCount * columnCount;
        int usedRows = (int) (halfPrecision * coverage);

        float angleStep = 6.2831855f / precision; // 360 deg / divisions

        // Drawing layout
        float[] vertices = new float[coordsCount * 3];
        float[] texCoords = new float[coordsCount * 2];
        // Six indices per cell, for two triangles each.
        short[] indices = new short[usedRows * precision * 6];

        // On the sphere, direction multiplies X and flips the sign of Y; on the flat grid it sets
        // whether rows step toward +X or -X.
        int direction = sphere.clockwise ? 1 : -1;
        for (int row = 0; row < usedRows + 1; row++) {

            for (int column = 0; column < columnCount; column++) {
                int vertexIndex = row * columnCount + column;
                int k = vertexIndex * 3;
                float azimuth = column * angleStep;

                if (sphere.flatMap) {
                    // Rows step along X and columns along Z, centred on 0 by subtracting half of
                    // precision, all at Y 1.
                    vertices[k] = (float) (row * direction - usedRows / 2.0);
                    vertices[k + 1] = 1f;
                    vertices[k + 2] = (float) (column - precision / 2.0);
                } else {
                    // The polar angle grows with row at the same step as azimuth, so row 0 is a
                    // pole. At polar 0, X and Z are 0 and Y is -direction times the radius, since
                    // sin(polar + pi/2) equals cos(polar).
                    float polar = row * angleStep;
                    vertices[k] = (float) (direction * (Math.sin(polar) * sphereRadius * Math.sin(azimuth)));
                    vertices[k + 1] = (float) (Math.sin(polar + 1.5707964f) * sphereRadius * -direction);
                    vertices[k + 2] = (float) (sphereRadius * Math.sin(polar) * Math.cos(azimuth));
                }

                int t = vertexIndex * 2;
                // Texture coordinates ignore the flat or sphere choice: row sets the distance from
                // centre (0.5, 0.5) and azimuth sets the direction. With coverage 0.5 and rowCount
                // 76, row 38 would give 38 / 76 / 0.5 * 0.5 = 0.5, reaching the texture edge.
                texCoords[t] = (float) (Math.sin(azimuth) * row / rowCount / coverage * 0.5 + 0.5);
                texCoords[t + 1] = (float) (Math.cos(azimuth) * row / rowCount / coverage * 0.5 + 0.5);
            }
        }

        // two triangles per grid cell
        int index = 0;
        for (int row = 0; row < usedRows; row++) {
            for (int column = 0; column < precision; column++) {
                // Each cell joins vertex current, the one below, and their right-hand neighbours.
                // Column + 1 is valid at the last column because each row has precision + 1
                // vertices, repeating the seam.
                int current = row * columnCount + column;
                int below = (row + 1) * columnCount + column;
                indices[index++] = (short) current;
                indices[index++] = (short) below;
                indices[index++] = (short) (below + 1);
                indices[index++] = (short) current;
                indices[index++] = (short) (below + 1);
                indices[index++] = (short) (current + 1);
            }
        }

        // Four bytes per float and two per short, in native order so GL can read the memory
        // directly.
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer verticesBuf = vbb.asFloatBuffer();
        verticesBuf.put(vertices);
        verticesBuf.position(0);

        ByteBuffer cbb = ByteBuffer.allocateDirect(texCoords.length * 4);
        cbb.order(ByteOrder.nativeOrder());
        FloatBuffer texCoordsBuf = cbb.asFloatBuffer();
        texCoordsBuf.put(texCoords);
        texCoordsBuf.position(0);

        ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
        ibb.order(ByteOrder.nativeOrder());
        ShortBuffer indicesBuf = ibb.asShortBuffer();
        indicesBuf.put(indices);
        indicesBuf.position(0);

        sphere.setIndices(indicesBuf);
        sphere.setTexCoords(0, texCoordsBuf);
        sphere.setTexCoords(1, texCoordsBuf);
        sphere.setVertices(0, verticesBuf);
        sphere.setVertices(1, verticesBuf);
        // Indexed drawing: Shape.draw uses glDrawElements with this count, 37 * 150 * 6 = 33300 in
        // the example.
        sphere.setIndexCount(indices.length);
        // The unscaled coordinates are kept, so each aspect change rescales from the originals
        // rather than compounding.
        sphere.baseTexCoords = texCoords;
    }

    @Override
    public void init(Context context) {
        // Position radius 36 and 150 divisions; the covered fraction comes from the constructor's
        // radius field, not from this argument.
        buildSphere(36f, 150, this);
    }

    @Override
    public void uploadTexCoords(ShaderProgram shaderProgram, int index) {

        // Nothing is uploaded when no buffer exists under this key.
        if (super.getTexCoords(index) == null)
            return;

        // Only key 0 triggers a rescale, but the rebuilt buffer replaces both keys, so key 1 also
        // sees the squeezed coordinates once key 0 has been uploaded.
        if (index == 0) {
            float ratio = aspect.getRatio();

            if (ratio != lastAspect) {
                float[] baseCoords = baseTexCoords;
                float[] coords = new float[baseCoords.length];

                for (int i = 0; i < coords.length; i += 2) {
                    // The horizontal distance from centre is divided by the ratio: at 1.5, a u of
                    // 1.0 becomes 0.5 + 0.5 / 1.5, about 0.833, while v is unchanged.
                    coords[i] = 0.5f + (baseCoords[i] - 0.5f) / ratio;
                    coords[i + 1] = baseCoords[i + 1];
                }

                ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
                bb.order(ByteOrder.nativeOrder());
                FloatBuffer buffer = bb.asFloatBuffer();
                buffer.put(coords);
                buffer.position(0);


                setTexCoords(0, buffer);
                setTexCoords(1, buffer);
                lastAspect = ratio;
            }
        }
        super.uploadTexCoords(shaderProgram, index);
    }
}
