package aldenix.model;

/**
 * Position and size of a text run or of a link annotation fix, as plain float fields.
 */
public class Rect {
    public float x;
    public float y;
    public float width;
    public float height;

    public Rect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Width and height keep Java's default of 0 until they are set.
     */
    public Rect(float x, float y) {
        this.x = x;
        this.y = y;
    }

}
