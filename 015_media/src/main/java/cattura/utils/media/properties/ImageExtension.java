/*
 * Lists the image file extensions jpg, png and gif as enum constants.
 */
package cattura.utils.media.properties;

public enum ImageExtension {

    jpg,
    png,
    gif;

}
