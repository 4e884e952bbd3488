package app.render.model.scene;

import app.render.Renderable;
import app.render.shape.Shape;

import java.util.List;

/**
 * The shape every cell draws and the renderables, one per cell.
 */
public class Scene {

    private final Shape shape;
    private final List<Renderable> renderables;

    public Scene(Shape shape, List<Renderable> renderables) {
        this.shape = shape;
        this.renderables = renderables;
    }

    public Shape getShape() {
        return shape;
    }

    public List<Renderable> getRenderables() {
        return renderables;
    }
}
