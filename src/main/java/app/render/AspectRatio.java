/*
 * Keeps a width and height and caches width divided by height; the constructor starts at 3 by 2,
 * so getRatio returns 1.5 until setSize is called.
 */
package app.render;

public class AspectRatio {

    private float width;
    private float height;
    private float ratio;

    public AspectRatio() {
        this.setSize(3f, 2f);
        adjust(3f, 2f);
    }

    public float getRatio() {
        return this.ratio;
    }

    public void setSize(float w, float h) {
        this.width = w;
        this.height = h;
        this.ratio = this.width / this.height;
    }

    public void adjust(float w, float h) {
    }
}
