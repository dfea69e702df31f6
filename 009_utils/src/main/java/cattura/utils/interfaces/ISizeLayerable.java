package cattura.utils.interfaces;

/**
 * Interface for objects that have a layer index and can be sized.
 */
public interface ISizeLayerable extends ISizeable, ILayerable {

}
