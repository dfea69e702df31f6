package cattura.utils.interfaces;

/**
 * Interface for objects that can be cleared.
 */
public interface IClearable {

    /**
     * Clears the object data.
     */
    void clear();
}
