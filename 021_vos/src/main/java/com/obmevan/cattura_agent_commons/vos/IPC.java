/*
 * Defines fixed message identifier strings: each top-level value equals its constant name, and
 * each value in the nested GRAPH_BUILDER group is its constant name prefixed with
 * "GRAPH_BUILDER_".
 */
package com.obmevan.cattura_agent_commons.vos;

/**
 * IPC message identifiers
 */
public 
interface
IPC {
	public static final String FIND_PLUGINS="FIND_PLUGINS";
	
	public static final String GET_PLUGIN_OPTIONS="GET_PLUGIN_OPTIONS";

	public static final String VERIFY_PLUGIN_CONFIG="VERIFY_PLUGIN_CONFIG";

	public static final String START_CAPTURE_SESSION="START_CAPTURE_SESSION";

	public static final String PAUSE_CAPTURE_SESSION="PAUSE_CAPTURE_SESSION";

	public static final String RESUME_CAPTURE_SESSION="RESUME_CAPTURE_SESSION";

	public static final String STOP_CAPTURE_SESSION="STOP_CAPTURE_SESSION";

	public static final String CAPTURE_SESSION_STATUS_UPDATE="CAPTURE_SESSION_STATUS_UPDATE";

	public static final String INVOKE_SERVICE="INVOKE_SERVICE";

	/**
	 * This is a separate value from INVOKE_SERVICE, but it starts with the same text, so a prefix
	 * test on "INVOKE_SERVICE" would match both.
	 */
	public static final String INVOKE_SERVICE_CALLBACK="INVOKE_SERVICE_CALLBACK";

	public static final String CONFIGURE_LOGGING="CONFIGURE_LOGGING";

	/**
	 * Graph builder message identifiers
	 */
	public
	interface
	GRAPH_BUILDER {
		public static final String MAKE="GRAPH_BUILDER_MAKE";

		public static final String ASSOCIATE="GRAPH_BUILDER_ASSOCIATE";

		public static final String CREATE_NODE="GRAPH_BUILDER_CREATE_NODE";

		public static final String REMOVE_NODE="GRAPH_BUILDER_REMOVE_NODE";

		public static final String LINK="GRAPH_BUILDER_LINK";

		public static final String UNLINK="GRAPH_BUILDER_UNLINK";

		public static final String CONFIGURE="GRAPH_BUILDER_CONFIGURE";

		public static final String GET_OPTIONS="GRAPH_BUILDER_GET_OPTIONS";

		public static final String GET_GRAPH="GRAPH_BUILDER_GET_GRAPH";

		public static final String SAVE_GRAPH="GRAPH_BUILDER_SAVE_GRAPH";

		public static final String GET_INVALID_NODES="GRAPH_BUILDER_GET_INVALID_NODES";

		public static final String COPY="GRAPH_BUILDER_COPY";

		/**
		 * This has the same constant name as the top-level INVOKE_SERVICE, but the prefix makes
		 * the two string values differ, so code that compares values can tell them apart.
		 */
		public static final String INVOKE_SERVICE="GRAPH_BUILDER_INVOKE_SERVICE";

		public static final String START_CAPTURE="GRAPH_BUILDER_START_CAPTURE";
	}
}
