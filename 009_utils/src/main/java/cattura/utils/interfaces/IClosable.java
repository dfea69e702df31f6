package cattura.utils.interfaces;

/**
 * Simple interface for objects that should be closed.
 */
@Deprecated
public interface IClosable extends AutoCloseable {

    /**
     * Closes this object.
     */
    @Override
    void close();
}
