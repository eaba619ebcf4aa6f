/*
 * Plain mutable holder of a view frame: integer x and y position, with width and height, all
 * public.
 */
package manage.gui;

/**
 * A frame: position and size of a view.
 */
public class CGRect {
    public int x;
    public int y;
    public int width;
    public int height;

    public CGRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
