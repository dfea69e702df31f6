package com.obmevan.share.processor;

/**
 * Processors receive notifications as per these states.
 */
public interface StateNotifications {

    /**
     * A message with this label informs the data provider to reset the stream position to start point.
     */
    public static final String SETUP = "SETUP";
    /**
     * Last operator before activating the whole pipeline so the data source can begin pushing data down to the graph.
     */
    public static final String BEGIN = "BEGIN";
    /**
     * Used by the data provider to signal the end of the file
     */
    public static final String HALT = "HALT";
    /**
     * Informs the processors the pipeline is working with data again.
     */
    public static final String RESUME = "RESUME";
    /**
     * Pipeline state
     */
    public static final String STOP = "STOP"; // do not confuse with SHUTDOWN
    /**
     * label for pipeline output
     */
    public static final String OUTPUT = "OUTPUT";
    /**
     * Depending on the use case, this might be closing resources or doing graceful shutdown but if the intention was only to pause the pipeline, it would have been used REST. SHUTDOWN occurs after STOP.
     * Informs the processors to perform cleanup. Processors should prepare for shutdown by completing their non-interruptible task at this point.
     */
    public static final String SHUTDOWN = "SHUTDOWN"; // do not confuse with STOP

    /**
     * All the states handled by a plugin.
     */
    public static final String[] AS_ARRAY = {SETUP, BEGIN,
        HALT, RESUME, STOP, OUTPUT, SHUTDOWN};

} // StateNotifications
