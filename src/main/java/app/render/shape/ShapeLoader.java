/*
 * Lets code outside this package run a shape's protected init with a context.
 */
package app.render.shape;

import android.content.Context;

public class ShapeLoader {

    public static void initShape(Context context, Shape shape) {
        shape.init(context);
    }
}
