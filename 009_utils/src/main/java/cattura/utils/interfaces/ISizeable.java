package cattura.utils.interfaces;

import java.awt.Dimension;

/**
 * Interface for objects that can be sized somehow.
 */
public interface ISizeable {

    /**
     * Updates the dimensions (size) of this object.
     *
     * @param width The new width
     * @param height The new height
     *
     * @return Whether the values were updated or not
     */
    boolean updateDimensions(int width, int height);

    /**
     * Updates the width of this object.
     *
     * @param width The new width
     * @return Whether the width was updated or not
     */
    boolean setWidth(int width);

    /**
     * Updates the height of this object.
     *
     * @param height The new height
     * @return Whether the height was updated or not
     */
    boolean setHeight(int height);

    /**
     * Returns the width of this object.
     *
     * @return The width
     */
    int getWidth();

    /**
     * Returns the height of this object.
     *
     * @return The height
     */
    int getHeight();

    /**
     * Returns a {@link Dimension} representation of the size of this object.
     *
     * @return {@link Dimension} representation of the size.
     */
    Dimension getDimensions();
}
