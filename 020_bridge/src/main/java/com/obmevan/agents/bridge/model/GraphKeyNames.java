/*
 * Holds string constants for map key names and values, some as package-level fields and others in
 * nested holder classes.
 */
package com.obmevan.agents.bridge.model;

class GraphKeyNames {

    public static final String STATUS = "status";
    public static final String STATE = "state";
    public static final String REASON = "reason";

    public static final String OUTPUT_PATH = "output_path";

    public static final String PLUGIN_ID = "pluginID";
    public static final String NODE_ID = "nodeID";


    /**
     * The nested holders are private, so their constants are reachable only from inside
     * GraphKeyNames.
     */
    private static final class Status {
        public static final String SUCCESS = "success";
        public static final String FAILURE = "failure";
    }

    private static final class State {
        public static final String UNLOCKED = "unlocked";
        public static final String TERMINATED = "terminated";
    }

    private static final class Output {
        public static final String GRAPH_JSON = "graph.json";
    }


}
