package cattura.utils.interfaces;

import java.awt.Point;

/**
 * Interface for objects that can be positioned somewhere.
 */
public interface IPositionable {

    /**
     * Sets the X and Y coordinates of this object.
     *
     * @param x The requested X coordinate
     * @param y The requested Y coordinate
     *
     * @return Whether the values were updated or not
     */
    boolean updatePosition(int x, int y);

    /**
     * Sets the X coordinate of this object.
     *
     * @param x The requested X coordinate
     * @return Whether the value was updated or not
     */
    boolean setX(int x);

    /**
     * Sets the Y coordinate of this object.
     *
     * @param y The requested Y coordinate
     * @return Whether the value was updated or not
     */
    boolean setY(int y);

    /**
     * Returns the X coordinate of this object.
     *
     * @return The X coordinate
     */
    int getX();

    /**
     * Returns the Y coordinate of this object.
     *
     * @return The Y coordinate
     */
    int getY();

    /**
     * Returns a {@link Point} representation of the location of this object.
     *
     * @return {@link Point} representation of the location
     */
    Point getLocation();
}
