package cattura.utils.interfaces;

/**
 * DATA is the type both copies return. getDeepClone(true) copies no added objects.
 */
public interface IClonable<DATA> {

    /**
     * Shallow-copy this instance.
     * @return A shallow clone of this instance
     * @see #getDeepClone
     * @see Object#clone
     */
    DATA getShallowClone();

    /**
     * Deep-copy this instance.
     * @return A deep clone of this instance
     * @param asShallow If true, do not copy any added objects
     * @see #getShallowClone
     * @see Object#clone
     */
    DATA getDeepClone(boolean asShallow);
}
