package cattura.utils.interfaces;

/**
 * Interface for objects or inputstreams that should be closeable and clearable.
 * @see IClearable
 * @see IClosable
 */
@Deprecated
public interface IClearClosable extends IClearable, IClosable {

}
