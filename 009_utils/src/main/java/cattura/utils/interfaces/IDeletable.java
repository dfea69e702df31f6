package cattura.utils.interfaces;

/**
 * Interface for objects that can be deleted.
 */
public interface IDeletable {

    /**
     * Each implementation decides what is removed and what a repeated call does.
     */
    void delete();
}
