/*
 * Fills a caller's 4x4 matrix with device orientation from a rotation-vector sensor event. The
 * orientation is remapped according to sensorCoord and the device product code, then rotated 90
 * degrees about the X axis, and every path ends with that rotation. Product codes in the listed
 * set use a Z-based remap and all others an X-based one. A static scratch matrix holds the
 * unmapped rotation, so concurrent calls share one intermediate buffer.
 */
package app.render.sensor;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.opengl.Matrix;

public class RotationHelper {

    /**
     * Scratch buffer for the raw rotation before remapping; static, so shared by every call.
     */
    private static float[] rotationMatrix = new float[16];

    public static void computeRotation(SensorEvent sensorEvent, int sensorCoord, float[] matrix, int deviceProduct) {
        float[] values = sensorEvent.values;

        int remapAxis;
        int reverseRemapAxis;

        // device models whose sensor axes need remapping
        switch (deviceProduct) {
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
            case 209:
            case 210:
            case 211:
            case 212:
            case 216:
            case 223:
            case 227:
            case 236:
                remapAxis = SensorManager.AXIS_Z;
                reverseRemapAxis = SensorManager.AXIS_MINUS_Z;
                break;
            default:
                remapAxis = SensorManager.AXIS_MINUS_X;
                reverseRemapAxis = SensorManager.AXIS_X;
                break;
        }
        // Modes 1 and 3 remap with opposite axis pairs: mode 1 uses Y with remapAxis, and mode 3
        // uses minus Y with the reverse axis.
        switch (sensorCoord) {
            case 1:
                SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, remapAxis, matrix);
                Matrix.rotateM(matrix, 0, 90, 1.0f, 0.0f, 0.0f);
                return;
            case 3:
                SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, reverseRemapAxis, matrix);
                Matrix.rotateM(matrix, 0, 90, 1.0f, 0.0f, 0.0f);
                return;
            case 0:
            case 2:
                break;
            // For any other sensorCoord the matrix is not rebuilt from the sensor; its existing
            // contents are only rotated.
            default:
                Matrix.rotateM(matrix, 0, 90, 1.0f, 0.0f, 0.0f);
                return;
        }
        // For modes 0 and 2, the listed products still need a minus-Z and Y remap, while other
        // products take the sensor rotation straight into matrix with no remap.
        switch (deviceProduct) {
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
            case 209:
            case 210:
            case 211:
            case 212:
            case 216:
            case 223:
            case 227:
            case 236:
                SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_Y, matrix);
                break;
            default:
                SensorManager.getRotationMatrixFromVector(matrix, values);
                break;
        }
        Matrix.rotateM(matrix, 0, 90, 1.0f, 0.0f, 0.0f);
    }

    /**
     * Throws a RuntimeException carrying the given message when the object is null; otherwise it
     * has no effect.
     */
    public static void checkNotNull(Object object, String string) {

        if (object == null)
            throw new RuntimeException(string);
    }
}
