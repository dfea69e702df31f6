/*
 * Turns IPC notifications into edits and queries on capture session graph builders, each nested
 * command being a PureMVC SimpleCommand whose execute reads a JSON body, checks the keys it needs
 * and, in most cases, answers by setting a response notification on the shared IPC proxy. The
 * abstract base supplies what the commands share: input parsing, error replies, and lookups of
 * builders and running sessions by root path. Commands that change graph structure update the
 * builder, and CreateNode, Link, Unlink and Configure also apply the change to the running Session
 * for the same root when one exists. The three proxies are static and shared by all commands,
 * fetched once from the application facade when the outer class is initialized.
 */
package cattura.agents.processing.controller.commands.user_commands;

import cattura.agents.processing.Main;
import cattura.agents.processing.controller.facade.ApplicationFacade;
import cattura.agents.processing.model.proxies.CaptureSessionGraphBuilderProxy;
import cattura.agents.processing.model.proxies.CaptureSessionProxy;
import cattura.agents.processing.model.proxies.IPCProxy;
import cattura.processor.engine.components.Graph;
import cattura.processor.engine.components.Session;
import cattura.processor.engine.service.ServiceInspector;
import cattura.utils.exception.ExceptionUtils;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.validators.Validate;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.observer.Notification;

/**
 * Holder for the command classes; it has no instance members, and its static state is the three
 * proxies below plus the joiner used in error text.
 */
public final class CaptureSessionGraphBuilderCommands {

    /**
     * Joins required key names with a comma and a space, so the keys root and copyTo read as
     * "root, copyTo" in an error message.
     */
    private static final Joiner JOINER = Joiner.on(", ");
    public static final String NAME = CaptureSessionGraphBuilderCommands.class.getName();
    /**
     * Logger named after this class; checkForMalformedInput writes every request that passes
     * through it to this logger at FINEST.
     */
    public static final Logger LOGGER = Logger.getLogger(NAME);
    /**
     * Shared by every command instance; set only in the static block below and read through the
     * helper methods.
     */
    private static CaptureSessionGraphBuilderProxy _captureSessionGraphBuilderProxy;
    private static CaptureSessionProxy _captureSessionProxy;
    private static IPCProxy _ipc;

    /**
     * Runs once, when the class is first initialized, which happens the first time a nested
     * command touches these fields; the proxies must already be registered with the facade under
     * Main.NAME at that point, because the lookups are not repeated.
     */
    static
    {
        _captureSessionGraphBuilderProxy = (CaptureSessionGraphBuilderProxy) ApplicationFacade.getInstance(Main.NAME).retrieveProxy(CaptureSessionGraphBuilderProxy.NAME);
        _captureSessionProxy = (CaptureSessionProxy) ApplicationFacade.getInstance(Main.NAME).retrieveProxy(CaptureSessionProxy.NAME);
        _ipc = (IPCProxy) ApplicationFacade.getInstance(Main.NAME).retrieveProxy(IPCProxy.NAME);
    }

    /**
     * Base class for Capture Session Graph Builder commands. Contains nifty methods that are used by all command
     * classes inside this file.
     */
    public static abstract class GraphBuilderCommand
            extends SimpleCommand
    {

        /**
         * Parser and serializer for all request and reply bodies handled by the base helpers;
         * InvokeService declares its own field of the same name.
         */
        protected final JSON _json = new JSON.Default();

        /**
         * Try to get a {@link StringMimeType} instance from a given {@code INotification}. Supports notification bodies
         * that are either Strings or Maps in the form of a (correct) JSON object. Returns null otherwise.
         * @param $notification The notification to take the input from.
         * @return {@link StringMimeType} instance.
         */
        protected StringMimeType getInput(final INotification $notification) {
            // A String body is taken as already-encoded content and wrapped without parsing, so a
            // syntax error only surfaces later, when a command parses it.
            if ($notification.getBody() instanceof String) {
                return new StringMimeType((String) $notification.getBody());
            } else if ($notification.getBody() instanceof Map) {
                // A Map body is re-encoded to JSON text, so both kinds of body reach the commands
                // in the same form; getOrRethrow turns a serialization failure into an exception.
                return StringMimeType.ofJSON(_json.stringify($notification.getBody()).getOrRethrow());
            } else {
                // Any other body, including null, yields null, which the callers treat as
                // malformed input.
                return null;
            }
        }

        /**
         * Sends back a JSON String saying that the notification body was not valid input.
         * @param $notification The notification to send a response notification to.
         */
        protected void transmitMalformedInputError(final INotification $notification) {
            // The raw body is put into the message so the sender sees what could not be read.
            transmitError($notification,
                    "Could not parse input: " + $notification.getBody());
        }

        /**
         * Sends back a JSON String saying which keys were required to be in the notification body.
         * @param $notification The notification to send a response notification to.
         * @param $keys A list of keys that should've been in the notification body.
         */
        protected void transmitMissingKeysInputError(final INotification $notification, String ... $keys) {
            // Callers pass every key they require, not only the missing ones; for example, Copy
            // sends "… requires these keys: root, copyTo" even if only copyTo was absent.
            transmitError($notification, $notification.getName()+" requires these keys: "+JOINER.join($keys));
        }

        /**
         * Sends back a JSON String with "exception": an exception carrying the given "error".
         * @param $notification The notification to send a response notification to.
         * @param $error The error String with details.
         */
        protected void transmitError(final INotification $notification, final String $error)
        {
            // The text is wrapped in an IllegalArgumentException that is never thrown.
            // ExceptionUtils.convertToMap turns it into the map sent under the exception key, and
            // IPCProxy.responseFor ties the reply to the request.
            _ipc.setData(
                    IPCProxy.responseFor($notification,
                            _json.stringify(ImmutableMap.of("exception", ExceptionUtils.convertToMap(new IllegalArgumentException($error)))).getOrRethrow())
            );
        }

        /**
         * Get a {@link cattura.agents.processing.model.proxies.CaptureSessionGraphBuilderProxy.Builder}
         * for a given graph root.
         * @param $root The graph root to get the builder for.
         * @return {@link cattura.agents.processing.model.proxies.CaptureSessionGraphBuilderProxy.Builder}
         */
        protected CaptureSessionGraphBuilderProxy.Builder getBuilderFor(final String $root)
        {
            // The root string becomes a File, and the proxy resolves the builder for that path;
            // every command addresses its graph this way.
            return (_captureSessionGraphBuilderProxy.getBuilderForGraphAt(new File($root)));
        }

        /**
         * Get a large fat Optional with a
         * {@link Session}
         * that runs the Capture Session Graph at the given &#36;root path.
         * @param $root The root path to return a Session for.
         * @return Optional with a
         * {@link Session}
         * for the given graph, if one exists.
         */
        protected Optional<Session> getSessionFor(final String $root) {
            // Empty when no session runs for that root, which lets commands skip the live-session
            // half of an edit.
            return _captureSessionProxy.getSession(new File($root));
        }

        /**
         * Convenience method for finding the String in a notification body Map with a key "root".
         * @param $notification The notification to read the body of.
         * @return The root, or an empty String if it is missing or the input was malformed.
         */
        protected String findRoot(final INotification $notification) {
            // This helper parses the body itself, so a String body that is not valid JSON throws
            // from getOrRethrow instead of returning the empty string.
            final StringMimeType input = getInput($notification);
            if (input == null) {
                return "";
            }
            // A root that is present but is not a string makes the cast throw ClassCastException;
            // an absent root becomes the empty string.
            return (String) _json.parse(input.getContent(), Map.class).getOrRethrow().getOrDefault("root", "");
        }

        /**
         * Convenience method to both check if the body of a notification is valid and informing the sender if it isn't.
         * @param $notification The notification to check.
         * @return The input, or null if it was malformed.
         */
        protected StringMimeType checkForMalformedInput(final INotification $notification) {
            // Every request passing through here is logged with its name and raw body before any
            // validation.
            LOGGER.log(Level.FINEST, "{0} {1}", new Object[]{$notification.getName(),
                    $notification.getBody()});
            final StringMimeType input = getInput($notification);
            if (input == null) { // Stop
                // Only the error reply is sent here; the caller must still check for null and
                // return, as each command using this helper does.
                transmitMalformedInputError($notification);
            }
            return input;
        }

        /**
         * Maps node IDs to the nodes of the given Graph, keeping the input order. IDs with no node
         * are dropped silently: for IDs [3, 7] where only 3 exists, the result is [node 3], so an
         * unknown ID in a link list does not stop the others from being connected.
         */
        protected List<Graph.ProcessorNode> nodesFromNodeIds(final Graph $graph,
                                                             final Collection<Integer> $nodeIds) {
            return $nodeIds.
                    stream().
                    map($graph::node).
                    filter(Optional::isPresent).
                    map(Optional::get).
                    collect(Collectors.toList());
        }

        /**
         * Convenience method to transform a List of
         * {@link cattura.processor.engine.components.Graph.ProcessorNode}s
         * into its list of their associated internal ID Integers.
         * @param $nodes List of
         * {@link cattura.processor.engine.components.Graph.ProcessorNode}s.
         * @return List of nodes their ID Integers.
         */
        protected List<Integer> nodeIdsFromNodes(final Collection<Graph.ProcessorNode> $nodes) {
            // Turns nodes back into IDs for replies; the order and any duplicates of the input
            // collection are kept.
            return $nodes.
                    stream().
                    map(Graph.ProcessorNode::id).
                    collect(Collectors.toList());
        }

        /**
         * Accepts the config either as an encoded JSON string or as a JSON object and returns text
         * in both cases. For example, {"config": {"a": 1}} yields that object stringified by
         * _json, while {"config": "{\"a\":1}"} returns the string unchanged. A missing config
         * yields the empty string.
         */
        protected String getNodeConfig(final Map<String, Object> $parsedInput) {
            final Object config = $parsedInput.getOrDefault("config", "");
            if (config instanceof String) { // An already-encoded JSON String.
                return (String) config;
            } else { // A JSON Object.
                return _json.stringify(config).getOrRethrow();
            }
        }
    }

    /**
     * Creates a new (empty) Capture Session Graph Builder at a given path.
     */
    public final static class Make
            extends GraphBuilderCommand
    {
        /**
         * Body should be a JSON string with a "root" key with the path to create the new (empty) graph builder in.
         * @param $notification
         */
        @Override
        public void execute(final INotification $notification) {
            // Bodies that are neither a String nor a Map stop here; checkForMalformedInput has
            // already sent the error reply.
            final StringMimeType input = checkForMalformedInput($notification);
            if (input == null) { // Stop
                return;
            }
            final Map<String, Object> parsedInput;
            // A String body that fails to parse is not caught: getOrRethrow throws out of execute,
            // and no reply is sent.
            parsedInput = _json.parse(input.getContent(), Map.class).getOrRethrow();
            final String root = (String) parsedInput.getOrDefault("root", "");
            // Validate.isValid decides whether the root counts as given; an absent key reaches it
            // as the empty string from getOrDefault.
            if (!Validate.isValid(root)) {
                transmitMissingKeysInputError($notification,//
                                              "root");
                return;
            }

            // "Make" new graph builder by clearing it (which deletes all of its contents).
            getBuilderFor(root).clear();

            // The reply echoes the root so the sender can address the new builder in later
            // requests.
            final INotification reply = IPCProxy.responseFor($notification,
                                                             _json.stringify(ImmutableMap.of(//
                                                             "root", root)).getOrRethrow());
            _ipc.setData(reply);
        }
    }

    /**
     * Duplicates a capture session graph builder from the graph at the specified "root".
     */
    public final static class Copy
            extends GraphBuilderCommand
    {
        /**
         * Body should be a Map with at least String keys "root" & "copyTo" to duplicate the graph from / to.
         * @param $notification
         */
        @Override
        public void execute(final INotification $notification) {
            final StringMimeType input = checkForMalformedInput($notification);
            if (input == null) { // Stop
                return;
            }
            final Map<String, Object> parsedInput;
            parsedInput = _json.parse(input.getContent(), Map.class).getOrRethrow();
            final String root = (String) parsedInput.getOrDefault("root", "");
            final String copyTo = (String) parsedInput.getOrDefault("copyTo", "");
            if (!Validate.isValid(root, //
                                  copyTo)) {
                transmitMissingKeysInputError($notification,//
                                              "root", "copyTo");
                return;
            }

            // "Copy" the whole builder into a new one.
            getBuilderFor(root).copy(new File(copyTo));

            // The reply carries copyTo under the root key, so the sender's next requests go to the
            // copy rather than the source.
            final INotification reply = IPCProxy.responseFor($notification,
                                                             _json.stringify(ImmutableMap.of(//
                                                             "root", copyTo)).getOrRethrow());
            _ipc.setData(reply);
        }
    }

    /**
     * Creates a new
     * {@link cattura.processor.engine.components.Graph.ProcessorNode}
     * in a given capture session graph builder, and in its session if it is running.
     */
    public final static class CreateNode
            extends GraphBuilderCommand
    {

        /**
         * Body should be a JSON string with "root" and "pluginID" keys.
         *
         * @param $notification
         */
        @Override
        public void execute(final INotification $notification) {
            final StringMimeType input = checkForMalformedInput($notification);
            if (input == null) { // Stop
                return;
            }
            final Map<String, Object> parsedInput;
            parsedInput = _json.parse(input.getContent(), Map.class).getOrRethrow();
            final String root = (String) parsedInput.getOrDefault("root", "");
            final String pluginID = (String) parsedInput.getOrDefault("pluginID", "");
            if (!Validate.isValid(root, //
                                  pluginID)) {
                transmitMissingKeysInputError($notification,//
                                              "root", "pluginID");
                return;
            }

            // FindPlugins.waitUntilFoundPlugins is called before any builder node is touched;
            // Link, Unlink, Configure, RemoveNode, GetOptions, SaveGraph and StartCapture make the
            // same call first, so new builder calls belong after it.
            FindPlugins.waitUntilFoundPlugins();

            // Perform the action.
            final String config = getNodeConfig(parsedInput);
            final List<Integer> parentIDs;
            // Raw cast: the elements are whatever the JSON parser produced for the IDs and are
            // later used as Integer node IDs; a missing key gives an empty list, which means no
            // parents.
            parentIDs = (List) parsedInput.getOrDefault("parentNodeIDs", Collections.EMPTY_LIST);
            final CaptureSessionGraphBuilderProxy.Builder.Node graphBuilderNode;
            // The builder is updated first and its node is then handed to the session step, so
            // both sides work with the ID the builder assigned.
            graphBuilderNode = createNodeWithGraphBuilder(root, pluginID, config, parentIDs);
            // Skipped when no session runs at this root; the builder alone then holds the new
            // node.
            getSessionFor(root).ifPresent(($session) -> {
                createNodeWithSession($session, graphBuilderNode, config, parentIDs);
            });

            // Transmit the new Processor Node ID to the sender.
            final INotification reply = IPCProxy.responseFor($notification,
                                                             _json.stringify(ImmutableMap.builder().
                                                                     put("root", root).
                                                                     put("pluginID", pluginID).
                                                                     put("nodeID", graphBuilderNode.id()).
                                                                     build())
                                                                     .getOrRethrow());
            // nodeID in the reply is the ID assigned by addVertex, which the sender needs for
            // later Link, Configure or RemoveNode requests.
            _ipc.setData(reply);

        }

        /**
         * Adds a vertex for the plugin to the builder, configures it only when a config was given,
         * and connects the listed parents looked up in the builder's own graph. For example,
         * plugin P with parentNodeIDs [1, 2] makes nodes 1 and 2 parents of the new vertex.
         */
        private CaptureSessionGraphBuilderProxy.Builder.Node
                createNodeWithGraphBuilder(final String $root, //
                                           final String $pluginID, //
                                           final String $config, //
                                           final List<Integer> $parentIDs) {

            final CaptureSessionGraphBuilderProxy.Builder builder = getBuilderFor($root);
            final CaptureSessionGraphBuilderProxy.Builder.Node node;
            node = builder.addVertex($pluginID);
            // The config is passed on as JSON-typed text only when Validate.isValid accepts it;
            // otherwise the vertex gets no configure call at all.
            if (Validate.isValid($config)) {
                node.configure(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, $config));
            }
            // The empty case is skipped, so no lookup or connect call is made when there is
            // nothing to connect.
            if (!$parentIDs.isEmpty()) {
                node.connectParents(node.graph().nodes($parentIDs));
            }
            return node;
        }

        /**
         * Mirrors the builder edit on the running session: a processor is created only when a
         * config was supplied, and the parents found in the session graph are connected to the
         * node, with unknown parent IDs dropped by nodesFromNodeIds.
         */
        private void
                createNodeWithSession(final Session $session, //
                                      final CaptureSessionGraphBuilderProxy.Builder.Node $node, //
                                      final String $config, //
                                      final List<Integer> $parentIDs) {
            final Graph graph = $session.getGraph();
            final Graph.ProcessorNode node = $node.asProcessorNode();
            if (Validate.isValid($config)) {
                // The processor is created through the builder node, under the same config check
                // as the configure step on the builder side.
                $node.createProcessor();
            }
            if (!$parentIDs.isEmpty()) {
                // Connections are made through the session, with the parents as sources and the
                // new node as the single target.
                $session.connectNodes(nodesFromNodeIds(graph, $parentIDs),
                                      ImmutableList.of(node));
            }
        }
    }

    /**
     * Creates links between a
     * {@link cattura.processor.engine.components.Graph.ProcessorNode}
     * and zero to many other ProcesorNodes according to the static node structure of a graph, if it's running like that.
     * (has no effect on a session if the capture session graph is not running, but still updates the graph builder)
     */
    public final static class Link
            extends GraphBuilderCommand
    {
        /**
         * Body should be a JSON string with "root" and "nodeID" keys, and optionally "parentNodeIDs" and
         * "childNodeIDs" keys with a List of Integer node Ids.
         * @param $notification {@inheritDoc}
         */
        @Override
        public void execute(final INotification $notification) {
            final StringMimeType input = checkForMalformedInput($notification);
            if (input == null) { // Stop
                return;
            }

            // In Link, the plugin wait happens before the root is checked, so a request with no
            // root still waits before it receives its error.
            FindPlugins.waitUntilFoundPlugins();

            final Map<String, Object> parsedInput;
            parsedInput = _json.parse(input.getContent(), Map.class).getOrRethrow();
            final String root = (String) parsedInput.getOrDefault("root", "");
            if (!Validate.isValid(root)) {
                transmitMissingKeysInputError($notification,//
                                              "root");
                return;
            }

            // The value must be an Integer for this cast; an absent nodeID becomes -1, which is
            // handed to the builder and session lookups unchanged.
            final int nodeID = (int) parsedInput.getOrDefault("nodeID", -1);
            final List<Integer> parentIDs;
            parentIDs = (List<Integer>) parsedInput.getOrDefault("parentNodeIDs",
                                                                 Collections.EMPTY_LIST);
            final List<Integer> childIDs;
            childIDs = (List<Integer>) parsedInput.getOrDefault("childNodeIDs",
                                                                Collections.EMPTY_LIST);
            // The session is linked before the builder. If the session graph lacks nodeID,
            // linkWithSession throws, the builder is left unchanged and no reply is sent.
            getSessionFor(root).ifPresent(($session) -> {
                linkWithSession($session, nodeID, parentIDs, childIDs);
            });
            final INotification reply;
            // The reply reports the links as the builder holds them after this request.
            reply = IPCProxy.responseFor($notification,
                                         linkWithGraphBuilder(root, nodeID, parentIDs, childIDs));

            _ipc.setData(reply);
        }

        /**
         * Connects the given parents and children in the builder graph, then reports the node's
         * parent and child IDs as the builder holds them after the connect calls.
         */
        private String
                linkWithGraphBuilder(final String $root, //
                                     final int $nodeID, //
                                     final List<Integer> $parentIDs, //
                                     final List<Integer> $childIDs) {
            final CaptureSessionGraphBuilderProxy.Builder builder = getBuilderFor($root);
            final CaptureSessionGraphBuilderProxy.Builder.Node node = builder.node($nodeID);
            // Empty lists reach connectParents and connectChildren as empty node collections;
            // CreateNode guards this case with isEmpty, but Link does not.
            node.connectParents(node.graph().nodes($parentIDs));
            node.connectChildren(node.graph().nodes($childIDs));
            return _json.stringify(ImmutableMap.builder().
                    put("root", $root).
                    put("nodeID", node.id()).
                    put("parentNodeIDs", node.parentIDs()).
                    put("childNodeIDs", node.childIDs()).
                    build()
            ).getOrRethrow();
        }

        /**
         * Links in two steps: first every parent found in the session graph to this node, then
         * this node to every child found. IDs missing from the session graph are skipped.
         */
        private String linkWithSession(final Session $session, //
                                       final int $nodeID, //
                                       final List<Integer> $parentIDs, //
                                       final List<Integer> $childIDs) {
            final Graph graph = $session.getGraph();
            // Optional.get at the end throws NoSuchElementException when the session has no node
            // with this ID.
            return graph.node($nodeID).map(($node) -> {
                $session.connectNodes(nodesFromNodeIds(graph, $parentIDs),
                                      ImmutableList.of($node));
                $session.connectNodes(ImmutableList.of($node),
                                      nodesFromNodeIds(graph, $childIDs));

                // The root here is taken from the session graph's root file, not from the request
                // string.
                return _json.stringify(ImmutableMap.builder().
                        put("root", graph.getRoot().getPath()).
                        put("nodeID", $node.id()).
                        put("parentNodeIDs", nodeIdsFromNodes($node.parents())).
                        put("childNodeIDs", nodeIdsFromNodes($node.children())).
                        build()).
                        getOrRethrow();
            }).get();
        }
    }

    /**
     * Removes links between a
     * {@link cattura.processor.engine.components.Graph.ProcessorNode}
     * and other ProcessorNodes with a given set of node ids, if it's running like that.
     * (has no effect on a session if the capture session graph is not running, but still updates the graph builder)
     */
    public final static class Unlink
            extends GraphBuilderCommand
    {
        /**
         * Body should be a JSON string with "root" and "nodeID" keys, and optionally a "relativeNodeIDs" (or
         * "childNodeIDs") key with a List of Integer node Ids. Defaults to all parents and children of the node.
         * @param $notification
         */
        @Override
        public void execute(final INotification $notification) {
            final StringMimeType input = checkForMalformedInput($notification);
            if (input == null) { // Stop
                return;
            }
            final Map<String, Object> parsedInput;
            parsedInput = _json.parse(input.getContent(), Map.class).getOrRethrow();
            final String root = (String) parsedInput.getOrDefault("root", "");
            if (!Validate.isValid(root)) {
                transmitMissingKeysInputError($notification,//
                                              "root");
                return;
            }

            FindPlugins.waitUntilFoundPlugins();

            // As in Link, an absent nodeID becomes -1, and any present value must be an Integer
            // for the cast.
            final int nodeID = (int) parsedInput.getOrDefault("nodeID", -1);
            final CaptureSessionGraphBuilderProxy.Builder.Node node;
            // The node is looked up before relativeIDs because the default list is built from its
            // parents and children.
            node = getBuilderFor(root).node(nodeID);
            final List<Integer> relativeIDs;
            // The fallback order is relativeNodeIDs, then childNodeIDs, then every current
            // neighbour. The default arguments are evaluated eagerly, so the union of parentIDs
            // and childIDs is computed even when a list was sent. For example, parents {1, 2} and
            // children {2, 5} give the default [1, 2, 5]: the union lists the first set, then the
            // new members of the second.
            relativeIDs = (List<Integer>) parsedInput.getOrDefault("relativeNodeIDs",
                                                                   (List<Integer>) parsedInput.
                                                                           getOrDefault("childNodeIDs",
                                                                                        ImmutableList.
                                                                                                copyOf(Sets.
                                                                                                        union(node.
                                                                                                                parentIDs(),
                                                                                                              node.
                                                                                                                      childIDs()))));
            // The session is handled first, as in Link: a node missing from the session graph
            // throws before the builder is changed.
            getSessionFor(root).ifPresent(($session) -> {
                unlinkWithSession($session, nodeID, relativeIDs);
            });
            final INotification reply;
            reply = IPCProxy.responseFor($notification,
                                         unlinkWithGraphBuilder(root, nodeID, relativeIDs));
            _ipc.setData(reply);
        }

        /**
         * Calls disconnectFrom on the builder node with the relatives found in the builder graph,
         * then reports the parent and child IDs the node has afterwards.
         */
        private String
                unlinkWithGraphBuilder(final String $root, //
                                       final int $nodeID, //
                                       final List<Integer> $relativeIDs) {

            final CaptureSessionGraphBuilderProxy.Builder builder = getBuilderFor($root);

            final CaptureSessionGraphBuilderProxy.Builder.Node node;
            node = builder.node($nodeID);
            node.disconnectFrom(node.graph().nodes($relativeIDs));
            return _json.stringify(ImmutableMap.builder().
                    put("root", $root).
                    put("nodeID", node.id()).
                    put("parentNodeIDs", node.parentIDs()).
                    put("childNodeIDs", node.childIDs()).
                    build()
            ).getOrRethrow();
        }

        /**
         * Disconnects in both directions with the same list: the relatives as sources to the node,
         * then the node to the relatives, so a relative is detached whether it was a parent or a
         * child. IDs missing from the session graph are skipped, and a missing nodeID makes get()
         * throw.
         */
        private String unlinkWithSession(final Session $session, //
                                         final int $nodeID, //
                                         final List<Integer> $relativeIDs) {
            final Graph graph = $session.getGraph();

            return graph.node($nodeID).map(($node) -> {
                $session.disconnectNodes(nodesFromNodeIds(graph, $relativeIDs),
                                         ImmutableList.of($node));
                $session.disconnectNodes(ImmutableList.of($node),
                                         nodesFromNodeIds(graph, $relativeIDs));
                return _json.stringify(ImmutableMap.builder().
                        put("root", graph.getRoot().getPath()).
                        put("nodeID", $node.id()).
                        put("parentNodeIDs", nodeIdsFromNodes($node.parents())).
                        put("childNodeIDs", nodeIdsFromNodes($node.children())).
                        build()).
                        getOrRethrow();
            }).get();
        }
    }

    /**
     * Changes the configuration of an Processor Node.
     */
    public final static class Configure
            extends GraphBuilderCommand
    {
        /**
         * Body should be a JSON string with "root" and "nodeID" keys, and a "config" key with a Map that is simply
         * stringified.
         * @param $notification
         */
        @Override
        public void execute(final INotification $notification) {
            final StringMimeType input = checkForMalformedInput($notification);
            if (input == null) { // Stop
                return;
            }
            final Map<String, Object> parsedInput;
            parsedInput = _json.parse(input.getContent(), Map.class).getOrRethrow();
            final String root = (String) parsedInput.getOrDefault("root", "");
            final String config = getNodeConfig(parsedInput); // Could be encoded and/or invalid.
            // Both keys are checked together, so the error names root and config even if only one
            // of them was missing.
            if (!Validate.isValid(root, //
                                  config)) {
                transmitMissingKeysInputError($notification,//
                                              "root", "config");
                return;
            }

            FindPlugins.waitUntilFoundPlugins();

            // As in Link, an absent nodeID becomes -1.
            final int nodeID = (int) parsedInput.getOrDefault("nodeID", -1);

            // Configure, then create & configure the associated new
            // {@link Processor}
            // if the capture session is currently running!
            final CaptureSessionGraphBuilderProxy.Builder.Node graphBuilderNode;
            // The builder is configured first, so createProcessor, called next for a running
            // session, runs on a node that already holds the new config.
            graphBuilderNode = configureWithGraphBuilder(root, nodeID, config);
            // Only the presence of a session matters here; the processor is created through the
            // builder node, and the session's graph is not edited.
            getSessionFor(root).ifPresent(($session) -> {
                graphBuilderNode.createProcessor();
            });

            final INotification reply;
            reply = IPCProxy.responseFor($notification,
                                         _json.stringify(ImmutableMap.builder().
                                                 put("root", root).
                                                 put("nodeID", graphBuilderNode.id()).
                                                 build()).getOrRethrow());
            _ipc.setData(reply);

        }

        /**
         * Looks up the builder node and passes the JSON-typed config text to configure, returning
         * the node for the reply and the processor step.
         */
        private CaptureSessionGraphBuilderProxy.Builder.Node
                configureWithGraphBuilder(final String $root, //
                                          final int $nodeID, //
                                          final String $config) {
            final CaptureSessionGraphBuilderProxy.Builder builder = getBuilderFor($root);

            final CaptureSessionGraphBuilderProxy.Builder.Node node;
            node = builder.node($nodeID);
            node.configure(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, $config));
            return node;
        }
    }

    /**
     * Removes a node from the Capture Session Graph Builder at the given "root".
     */
    public final static class RemoveNode
            extends GraphBuilderCommand
    {
        /**
         * Body should be a JSON string with "root" and "nodeID" keys.
         * @param $notification
         */
        @Override
        public void execute(final INotification $notification) {
            final StringMimeType input = checkForMalformedInput($notification);
            if (input == null) { // Stop
                return;
            }
            final Map<String, Object> parsedInput;
            parsedInput = _json.parse(input.getContent(), Map.class).getOrRethrow();
            final String root = (String) parsedInput.getOrDefault("root", "");
            if (!Validate.isValid(root)) {
                transmitMissingKeysInputError($notification,//
                                              "root");
                return;
            }

            FindPlugins.waitUntilFoundPlugins();

            final int nodeID = (int) parsedInput.getOrDefault("nodeID", -1);
            final CaptureSessionGraphBuilderProxy.Builder.Node node;
            // Only the builder is changed; this command makes no session call, so a running
            // session for this root keeps its node.
            node = getBuilderFor(root).node(nodeID);
            node.remove();

            final INotification reply;
            // node.id() is read after remove, so the reply reports the ID of the removed node.
            reply = IPCProxy.responseFor($notification,
                                         _json.stringify(ImmutableMap.builder().//
                                                 put("root", root).//
                                                 put("nodeID", node.id()).//
                                                 build()).getOrRethrow());
            _ipc.setData(reply);
        }
    }

    /**
     * Reports the options text for a node, for a plugin at a node, or for a plugin given a set of
     * parent nodes, choosing by which of pluginID and parentNodeIDs were sent.
     */
    public final static class GetOptions
            extends GraphBuilderCommand
    {
        /**
         * Body should be a JSON string with "root" and "nodeID" keys, and optionally "pluginID" and "parentNodeIDs" keys
         * @param $notification
         */
        @Override
        public void execute(final INotification $notification) {
            final StringMimeType input = checkForMalformedInput($notification);
            if (input == null) { // Stop
                return;
            }
            final Map<String, Object> parsedInput;
            parsedInput = _json.parse(input.getContent(), Map.class).getOrRethrow();
            final String root = (String) parsedInput.getOrDefault("root", "");
            if (!Validate.isValid(root)) {
                transmitMissingKeysInputError($notification,//
                                              "root");
                return;
            }

            final CaptureSessionGraphBuilderProxy.Builder.Node node;
            FindPlugins.waitUntilFoundPlugins();
            final int nodeID = (int) parsedInput.getOrDefault("nodeID", -1);
            // The node must resolve even when the graph-level branch is taken, because that branch
            // reaches the graph through node.graph() and the reply includes node.id().
            node = getBuilderFor(root).node(nodeID);
            String options;

            final String pluginID = (String) parsedInput.getOrDefault("pluginID", "");
            final boolean isPluginIDValid = Validate.isValid(pluginID);
            final List<Integer> parentIDs;
            parentIDs = (List<Integer>) parsedInput.getOrDefault("parentNodeIDs",
                                                                 Collections.EMPTY_LIST);
            // The two halves differ only in isPluginIDValid, so this branch is taken whenever
            // parentNodeIDs is non-empty, even with an empty pluginID. For example, plugin P with
            // parents [1, 2] asks the graph for the options of P under nodes 1 and 2; P with no
            // parents uses node.options(P); neither given uses node.options().
            if ((isPluginIDValid && !parentIDs.isEmpty()) || (!isPluginIDValid && !parentIDs
                    .isEmpty())) {
                // getOptions takes the parent IDs as an Integer array, so the list is copied into
                // an array of matching size.
                final Integer[] parentsArr = new Integer[parentIDs.size()];
                parentIDs.toArray(parentsArr);
                options = node.graph().
                        getOptions(pluginID, parentsArr).
                        getContent();
            } else if (isPluginIDValid && parentIDs.isEmpty()) {
                options = node.options(pluginID).getContent();
            } else {
                options = node.options().getContent();
            }

            // options goes into the reply as a string, so its JSON content arrives encoded inside
            // the outer JSON rather than as a nested object.
            INotification reply = IPCProxy.
                    responseFor($notification,
                                _json.
                                        stringify(ImmutableMap.builder().//
                                                put("root", root).//
                                                put("nodeID", node.id()).//
                                                put("pluginID", pluginID).//
                                                put("options", options).//
                                                build()).
                                        getOrRethrow());
            _ipc.setData(reply);
        }
    }

    /**
     * Invokes a service from a configured
     * {@link cattura.processor.engine.components.Graph.ProcessorNode}.
     */
    public final static class InvokeService
            extends GraphBuilderCommand
    {
        /**
         * Hides the inherited _json within this class; the methods inherited from
         * GraphBuilderCommand keep using the base instance.
         */
        private final JSON _json = new JSON.Default();

        /**
         * Expects a body with a root path in the form of a String, the numerical Node ID, the name of the service to
         * invoke and the invocation arguments as a JSON Object.
         * @param $notification
         */
        @Override
        public void execute(final INotification $notification) {
            final StringMimeType input = checkForMalformedInput($notification);
            if (input == null) { // Stop
                return;
            }

            final Map<String, Object> parsedInput = _json.parse(input.getContent(), Map.class).getOrRethrow();

            // Read with get rather than getOrDefault, so an absent root reaches Validate.isValid
            // as null.
            final String root = (String)parsedInput.get("root");
            if (!Validate.isValid(root)) {
                transmitMissingKeysInputError($notification,//
                                              "root");
                return;
            }

            // The cast to Number accepts any numeric type the parser produced, unlike the (int)
            // casts in Link and the other node commands; an absent nodeID throws
            // NullPointerException here.
            final int nodeID = ((Number) parsedInput.get("nodeID")).intValue();
            final CaptureSessionGraphBuilderProxy.Builder.Node node = getBuilderFor(root).node(nodeID);

            // An unconfigured node is refused with an error reply before any processor is sought.
            if (!node.isConfigured()) {
                transmitError($notification, "Node is unconfigured!");
                return;
            }

            Processor processor = node.processor();
            // A missing processor, or one that is a Processor.Option, is replaced by the one
            // createProcessor returns, and services are looked up on that one.
            if (processor == null || (processor instanceof Processor.Option)) {
                processor = node.createProcessor();
            }

            // Find all services with the requested name.
            final ServiceInspector serviceInspector = ServiceInspector.fromObject(processor);
            final String serviceName = (String)parsedInput.get("service");
            // Several services can share a name; all of them are tried below, in the order
            // returned.
            final List<ServiceInspector.Service> services = serviceInspector.getServicesByName(serviceName);

            if (services.isEmpty()) {
                transmitError($notification, "No services exist!");
                return;
            }

            // The arguments value is re-encoded to JSON so it can be offered to each candidate
            // service as a StringMimeType.
            final StringMimeType arguments = StringMimeType.ofJSON(_json.stringify(parsedInput.get("arguments")).getOrRethrow());
            // Each candidate is tried first with the arguments as sent, then with callback names
            // swapped for consumers; the first accepted invocation produces the reply and ends the
            // command. For example, with two services A and B of the same name, B is invoked only
            // if A accepts neither form.
            for (ServiceInspector.Service service: services) {
                if (service.canInvoke(arguments)) { // The arguments can be passed as they are
                    final Object result = service.invoke(arguments);
                    _ipc.setData(createReplyForResult($notification, root, node, serviceName, result));
                    return;
                } else { // Replace callback names in the arguments with consumers
                    final Map<String, Object> serviceParameters = createCallbacksForService(arguments, node, service);
                    if (service.canInvoke(serviceParameters)) {
                        final Object result = service.invoke(serviceParameters);
                        _ipc.setData(createReplyForResult($notification, root, node, serviceName, result));
                        return;
                    }
                }
            }
            // Reached only when every candidate refused both forms of the arguments.
            transmitError($notification, "Could not invoke Service!");
        }

        /**
         * Builds a parameter map in which every Consumer-typed service parameter named in the
         * arguments is replaced by a consumer that reports values back over IPC. For example,
         * arguments {"onData": "cb1", "n": 2}, against a service whose onData parameter is a
         * Consumer, give {"onData": <consumer>, "n": 2}. Each value v passed to that consumer is
         * then sent as INVOKE_SERVICE_CALLBACK with callback cb1 and result v.
         */
        private Map<String, Object> createCallbacksForService(final StringMimeType $originalParameters, //
                                                              final CaptureSessionGraphBuilderProxy.Builder.Node $node, //
                                                              final ServiceInspector.Service $service) {
            Map<String, Object> parameters;
            // The arguments are decoded from the StringMimeType's toString output and copied into
            // a LinkedHashMap, so the original key order is kept and entries can be replaced.
            parameters = _json.parse($originalParameters.toString(), Map.class).getOrRethrow();
            Map<String, Object> serviceParameters = Maps.newLinkedHashMap(parameters);

            // Each Consumer parameter given by name becomes a consumer that sends its values back as callback notifications.
            for (ServiceInspector.Service.Parameter parameter: $service.getParameters()) {
                // Only parameters whose declared type is exactly Consumer match; the comparison is
                // by class identity, so a parameter declared as a subtype of Consumer keeps the
                // value as sent.
                if (serviceParameters.containsKey(parameter.getName()) && parameter.getParameterType() == Consumer.class) {
                    // The sent value, whatever its JSON type, becomes the callback name through
                    // toString.
                    final String callbackName = serviceParameters.get(parameter.getName()).toString();
                    serviceParameters.put(parameter.getName(),
                                          (Consumer<Object>) $value -> {
                                              // Each time a value arrives, the proxy is looked up
                                              // through the facade rather than through the shared
                                              // _ipc field.
                                              getFacade().
                                                      retrieveProxy(IPCProxy.NAME).
                                                      setData(createReplyForCallback($node, callbackName, $service.getName(), $value));
                                          });
                }
            }
            return serviceParameters;
        }

        /**
         * Builds the reply for a finished invocation. ImmutableMap rejects null values, so only
         * the fixed keys go through ImmutableMap.of; the result is added afterwards to a
         * LinkedHashMap, which allows a null result and keeps the order root, nodeID, service,
         * result.
         */
        private INotification createReplyForResult(final INotification $request, //
                                                   final String $root, //
                                                   final CaptureSessionGraphBuilderProxy.Builder.Node $node, //
                                                   final String $serviceName, //
                                                   final Object $result) {
            final Map<String, Object> body = Maps.newLinkedHashMap(ImmutableMap.of("root",
                                                                                   $root,
                                                                                   "nodeID",
                                                                                   $node.id(),
                                                                                   "service",
                                                                                   $serviceName));
            body.put("result", $result);
            return IPCProxy.responseFor($request, _json.stringify(body).getOrRethrow());
        }

        /**
         * Callback messages are plain notifications named INVOKE_SERVICE_CALLBACK, not responses
         * built with IPCProxy.responseFor, and they carry no root: they identify themselves only
         * by nodeID, service and callback name. The result is added last for the same null-value
         * reason as in createReplyForResult.
         */
        private INotification createReplyForCallback(final CaptureSessionGraphBuilderProxy.Builder.Node $node, //
                                                     final String $callbackName, //
                                                     final String $serviceName, //
                                                     final Object $result) {
            final Map<String, Object> body = Maps.newLinkedHashMap(ImmutableMap.of("nodeID",
                                                                                   $node.id(),
                                                                                   "callback",
                                                                                   $callbackName,
                                                                                   "service",
                                                                                   $serviceName));
            body.put("result", $result);
            return new Notification("INVOKE_SERVICE_CALLBACK",
                                    _json.stringify(body).getOrRethrow());
        }
    }

    /**
     * Returns a JSON String with a
     * {@link Session}
     * Node at "nodeID" in a Capture Session Graph at "root" its service structure.
     */
    public static class GetServices
            extends GraphBuilderCommand
    {
        /**
         * Body should be a JSON String with "root" path and a "nodeID" child with a numeric ID.
         * @param $notification
         */
        @Override
        public final void execute(final INotification $notification) {
            // Uses getInput directly, so, unlike in commands that go through
            // checkForMalformedInput, nothing is logged for this request.
            final StringMimeType input = getInput($notification);
            if (input == null) {
                transmitMalformedInputError($notification);
                return;
            }

            final Map<String, Object> parsedInput = _json.parse(input.getContent(), Map.class).getOrRethrow();

            final String root = (String)parsedInput.get("root");
            if (!Validate.isValid(root)) {
                transmitMissingKeysInputError($notification,//
                                              "root");
                return;
            }

            // As in InvokeService, any numeric type is accepted, and an absent nodeID throws
            // NullPointerException.
            final int nodeID = ((Number) parsedInput.get("nodeID")).intValue();
            final CaptureSessionGraphBuilderProxy.Builder.Node node = getBuilderFor(root).node(nodeID);

            if (!node.isConfigured()) {
                transmitError($notification, "Node is unconfigured!");
                return;
            }

            Processor processor = node.processor();
            // The processor is found or created the same way as in InvokeService, so listing
            // services can create a processor for the node.
            if (processor == null || (processor instanceof Processor.Option)) {
                processor = node.createProcessor();
            }

            // Result shape: each service name maps to {name, description, parameters}, and each
            // parameters map goes from parameter name to {name, description, type}, where type is
            // the simple class name. For example, service s with a Consumer parameter cb yields
            // {"s": {"name": "s", …, "parameters": {"cb": {"name": "cb", …, "type":
            // "Consumer"}}}}.
            final Map<String, Map<String, Object>> pluginServiceStructure = Maps.newLinkedHashMap();
            for (ServiceInspector.Service service: ServiceInspector.fromObject(processor).getServices()) {
                final Map<String, Map<String, String>> parametersInfoStructure = Maps.newLinkedHashMap();
                for (ServiceInspector.Service.Parameter parameter: service.getParameters()) {
                    // ImmutableMap.builder rejects nulls, so a parameter whose description is null
                    // makes build throw NullPointerException.
                    parametersInfoStructure.put(parameter.getName(),
                                                ImmutableMap.<String, String>builder().
                                                        put("name", parameter.getName()).
                                                        put("description", parameter.getDescription()).
                                                        put("type", parameter.getParameterType().getSimpleName()).
                                                        build());
                }
                // Services that share a name write to the same key, so only the last one's
                // structure is kept, while the LinkedHashMap keeps the position where that name
                // first appeared.
                pluginServiceStructure.put(service.getName(),
                                           ImmutableMap.<String, Object>builder().
                                                   put("name", service.getName()).
                                                   put("description", service.getDescription()).
                                                   put("parameters", parametersInfoStructure).
                                                   build());
            }

            final INotification reply = IPCProxy.
                    responseFor($notification,
                                _json.
                                        stringify(ImmutableMap.builder().
                                                put("root", root).
                                                put("nodeID", node.id()).
                                                put("services", pluginServiceStructure).
                                                build()).
                                        getOrRethrow());
            _ipc.setData(reply);
        }
    }

    /**
     * Returns a node processor's output for one element type, decoded from JSON where possible.
     */
    public static class GetOutput
            extends GraphBuilderCommand
    {
        @Override
        public final void execute(final INotification $notification) {
            final StringMimeType input = getInput($notification);
            if (input == null) {
                transmitMalformedInputError($notification);
                return;
            }

            final Map<String, Object> parsedInput = _json.parse(input.getContent(), Map.class).getOrRethrow();

            final String root = (String)parsedInput.get("root");

            if (!Validate.isValid(root)) {
                transmitMissingKeysInputError($notification,//
                                              "root");
                return;
            }

            // An absent nodeID throws NullPointerException from the Number cast; as in
            // GetServices, an unconfigured node gets an error reply.
            final int nodeID = ((Number) parsedInput.get("nodeID")).intValue();
            final CaptureSessionGraphBuilderProxy.Builder.Node node = getBuilderFor(root).node(nodeID);

            if (!node.isConfigured()) {
                transmitError($notification, "Node is unconfigured!");
                return;
            }

            Processor processor = node.processor();
            if (processor == null || (processor instanceof Processor.Option)) {
                processor = node.createProcessor();
            }

            // The type name is upper-cased before Enum.valueOf, so the request may send it in any
            // letter case; an unknown name throws IllegalArgumentException, and an absent type
            // throws NullPointerException from toUpperCase.
            final Element.TYPE type = Element.TYPE.valueOf(((String)parsedInput.get("type")).toUpperCase());
            // A null output is allowed and is reported as a null result.
            final StringMimeType result = processor.getOutput(type);

            // A LinkedHashMap is used so the result, which may be null, can be added after the
            // fixed keys that ImmutableMap.of accepts only when they are non-null.
            final Map<String, Object> replyBody = Maps.newLinkedHashMap(ImmutableMap.of("root", root,
                                                                                        "nodeID",
                                                                                        node.id(),
                                                                                        "type",
                                                                                        type.name()));
            // The output content is decoded into a JSON value so it nests in the reply; if
            // decoding fails, or(null) puts null in its place instead of throwing.
            replyBody.put("result", result != null?_json.parse(result.getContent()).or(null):null);

            final INotification reply = IPCProxy.
                    responseFor($notification,
                                _json.
                                        stringify(replyBody).
                                        getOrRethrow());
            _ipc.setData(reply);
        }
    }

    /**
     * Retrieves a
     * {@link Graph}
     * as a "graph" key in a JSON object.
     */
    public final static class GetGraph
            extends GraphBuilderCommand
    {
        /**
         * Body should be a JSON String with "root" path.
         * @param $notification
         */
        @Override
        public void execute(final INotification $notification) {
            // findRoot does not send the malformed-input reply: a body of the wrong type gives an
            // empty root, and so the sender gets the missing-root error.
            final String root = findRoot($notification);
            if (!Validate.isValid(root)) {
                transmitMissingKeysInputError($notification,//
                                              "root");
                return;
            }

            // The graph is sent as the builder's toString text under the graph key, which makes it
            // a JSON string inside the reply.
            final INotification reply = IPCProxy.
                    responseFor($notification,
                                _json.
                                        stringify(ImmutableMap.builder().
                                                put("root", root).
                                                put("graph", getBuilderFor(root).toString()).
                                                build()).
                                        getOrRethrow());
            _ipc.setData(reply);
        }
    }

    /**
     * Lists, under invalidNodes, the IDs of the nodes the builder returns from unconfiguredNodes,
     * in the order that collection streams them.
     */
    public final static class GetInvalidNodes
            extends GraphBuilderCommand
    {
        @Override
        public void execute(final INotification $notification) {
            final String root = findRoot($notification);
            if (!Validate.isValid(root)) {
                transmitMissingKeysInputError($notification,//
                                              "root");
                return;
            }

            final INotification reply = IPCProxy.
                    responseFor($notification,
                                _json.
                                        stringify(ImmutableMap.builder().
                                                put("root", root).
                                                put("invalidNodes",
                                                    getBuilderFor(root).
                                                            unconfiguredNodes().
                                                            stream().
                                                            map(CaptureSessionGraphBuilderProxy.Builder.Node::id).
                                                            collect(Collectors.toList())).
                                                build()).
                                        getOrRethrow());
            _ipc.setData(reply);
        }
    }

    /**
     * Saves the Capture Session Graph Builder at the given path.
     */
    public final static class SaveGraph
            extends GraphBuilderCommand
    {
        /**
         * Body should be a JSON String with "root" path.
         * @param $notification
         */
        @Override
        public void execute(final INotification $notification) {
            final String root = findRoot($notification);
            if (!Validate.isValid(root)) {
                transmitMissingKeysInputError($notification,//
                                              "root");
                return;
            }

            FindPlugins.waitUntilFoundPlugins();

            // The reply is built inside the try, so a failing save sends no reply. The failure is
            // rethrown wrapped in a RuntimeException, since execute declares no exceptions.
            try {
                getBuilderFor(root).
                        save();
                final INotification reply;
                reply = IPCProxy.responseFor($notification,
                                             _json.stringify(ImmutableMap.of("root",
                                                                             root)).
                                                     getOrRethrow());
                _ipc.setData(reply);
            } catch (Exception $ex) {
                throw new RuntimeException($ex);
            }
        }
    }

    /**
     * Starts a capture by handing the builder's Graph on through a START_CAPTURE_SESSION
     * notification.
     */
    public final static class StartCapture
            extends GraphBuilderCommand
    {
        @Override
        public void execute(final INotification $notification) {
            final String root = findRoot($notification);
            if (!Validate.isValid(root)) {
                transmitMissingKeysInputError($notification,//
                                              "root");
                return;
            }

            FindPlugins.waitUntilFoundPlugins();

            try {
                final Graph graph;
                graph = getBuilderFor(root).
                        getGraph();
                // No IPC reply is sent from here; the notification keeps the request's type, and
                // the handler of START_CAPTURE_SESSION receives the Graph as its body.
                sendNotification("START_CAPTURE_SESSION",
                                 graph,
                                 $notification.getType());
            } catch (Exception $ex) {
                throw new RuntimeException($ex);
            }
        }
    }

    /**
     * Transmits a system event, or a event to a specific processor (based on node id)
     */
    public final static class TransmitEvent
            extends GraphBuilderCommand
    {
        @Override
        public void execute(final INotification $notification) {
            final StringMimeType input = checkForMalformedInput($notification);
            if (input == null) { // Stop
                return;
            }

            final Map<String, Object> parsedInput = _json.parse(input.getContent(), Map.class).getOrRethrow();

            final String root = (String)parsedInput.get("root");
            if (!Validate.isValid(root)) {
                transmitMissingKeysInputError($notification, "root");
                return;
            }

            // Events go only to a running session; without one, the sender gets an error and
            // nothing is published.
            final Session session = getSessionFor(root).orElse(null);
            if (session == null) {
                transmitError($notification, "Session is not running");
                return;
            }

            // type and body are passed through as parsed without checks; body may be any JSON
            // value, and it is null when absent.
            final String eventType = (String)parsedInput.get("type");
            final Object eventBody = parsedInput.get("body");

            // nodeID is required: an absent value throws NullPointerException from the Number
            // cast.
            final int nodeID = ((Number)parsedInput.get("nodeID")).intValue();

            // For example, nodeID -1 publishes the event as a system event, while nodeID 4
            // publishes it only to the processor of session node 4, or sends an error reply if
            // node 4 is not in the session graph.
            if (nodeID == -1) {
                session.publishSystemEvent(eventType, eventBody);
            } else {
                Graph.ProcessorNode node = session.getGraph().node(nodeID).orElse(null);
                if (node == null) {
                    transmitError($notification, "Invalid node specified");
                    return;
                }

                // The target list holds only that node's processor, so no other processor receives
                // the event.
                session.publishEventToProcessors(eventType, eventBody, ImmutableList.of(node.getProcessor()));
            }

            // The reply only echoes root and type; it does not report whether any processor
            // handled the event.
            String reply = _json.stringify(ImmutableMap.of("root", root, "type", eventType)).getOrRethrow();
            _ipc.setData(IPCProxy.responseFor($notification, reply));
        }
    }
}
