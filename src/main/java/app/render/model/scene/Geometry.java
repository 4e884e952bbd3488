/*
 * Immutable value: the four floats are set once in the constructor and only read back through the
 * getters, with no range checks on width or height.
 */
package app.render.model.scene;

/**
 * Position and size of a flat shape, in scene units.
 */
public class Geometry {

    private final float x;
    private final float y;
    private final float width;
    private final float height;

    public Geometry(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
