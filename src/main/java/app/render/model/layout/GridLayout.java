package app.render.model.layout;

/**
 * Number of viewport columns and rows the surface is split into.
 */
public class GridLayout {

    private final int columns;
    private final int rows;

    public GridLayout(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }
}
