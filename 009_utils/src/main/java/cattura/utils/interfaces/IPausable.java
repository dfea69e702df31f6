package cattura.utils.interfaces;

/**
 * Interface for objects that can be paused or resumed.
 */
public interface IPausable {

    /**
     * Pauses whatever operation this object is performing.
     *
     * @return Whether the operation was paused or not
     */
    boolean pauseProcessing();

    /**
     * Resumes whatever operation this object is performing.
     *
     * @return Whether the operation was resumed or not
     */
    boolean resumeProcessing();
}
