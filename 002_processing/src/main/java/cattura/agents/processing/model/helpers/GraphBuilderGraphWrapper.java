/*
 * Adapts a capture-session graph builder to the Graph type, so code written against Graph reads
 * and edits the builder's nodes. Every query reads the builder's current node set, so results
 * reflect changes made directly on the builder. The connect and disconnect methods take processors
 * or ProcessorNodes, convert them to the builder's own nodes, and apply the change from each
 * parent to the whole set of children. copy returns a new wrapper around whatever builder the
 * builder's copy returns.
 */
package cattura.agents.processing.model.helpers;

import cattura.agents.processing.model.proxies.CaptureSessionGraphBuilderProxy;
import cattura.processor.engine.components.Graph;

import com.obmevan.share.processor.Processor;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class GraphBuilderGraphWrapper extends Graph {
    /**
     * The only state the wrapper holds; every method delegates to or reads from it.
     */
    private final CaptureSessionGraphBuilderProxy.Builder _builder;

    public GraphBuilderGraphWrapper(CaptureSessionGraphBuilderProxy.Builder builder) {
        _builder = builder;
    }

    @Override
    public File getRoot() {
        return _builder.getRoot();
    }

    @Override
    public Graph.ProcessorNode add(String pluginID) {
        return _builder.addVertex(pluginID).asProcessorNode();
    }

    /**
     * Each parent is linked to every child: parents [A, B] and children [C] give A to C and B to
     * C. Processors not found among the builder's nodes are dropped without error.
     */
    public void connectProcessors(List<Processor> parents, List<Processor> children) {
        connectNodes(processorsToBuilderNodes(parents), processorsToBuilderNodes(children));
    }

    public void connectNodes(List<Graph.ProcessorNode> parents, List<Graph.ProcessorNode> children) {
        connectNodes(processorNodesToBuilderNodes(parents), processorNodesToBuilderNodes(children));
    }

    public void disconnectProcessors(List<Processor> parents, List<Processor> children) {
        disconnectNodes(processorsToBuilderNodes(parents), processorsToBuilderNodes(children));
    }

    public void disconnectNodes(List<Graph.ProcessorNode> parents, List<Graph.ProcessorNode> children) {
        disconnectNodes(processorNodesToBuilderNodes(parents), processorNodesToBuilderNodes(children));
    }

    @Override
    public Graph save() {
        // Any exception from the builder's save is rethrown wrapped in a RuntimeException. On
        // success the same wrapper is returned, so calls can be chained.
        try {
            _builder.save();
            return this;
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    @Override
    public Graph copy(File to) {
        return new GraphBuilderGraphWrapper(_builder.copy(to));
    }

    /**
     * Matches by reference rather than equals. Returns null, not an empty Optional, when no node
     * holds the processor.
     */
    public Graph.ProcessorNode getNodeForProcessor(Processor processor) {
        return _builder.nodes().stream()
                .filter((node) -> node.processor() == processor)
                .findFirst()
                .map(CaptureSessionGraphBuilderProxy.Builder.Node::asProcessorNode)
                .orElse(null);
    }

    public CaptureSessionGraphBuilderProxy.Builder getBuilder() {
        return _builder;
    }

    @Override
    public Optional<Graph.ProcessorNode> node(int nodeID) {
        return _builder.findInGraph(nodeID);
    }

    @Override
    public List<Graph.ProcessorNode> getNodes() {
        return _builder.nodes()
                .stream()
                .map(CaptureSessionGraphBuilderProxy.Builder.Node::asProcessorNode)
                .collect(Collectors.toList());
    }

    @Override
    public List<Graph.ProcessorNode> getRootNodes() {
        // A root is any node whose parent set is empty.
        return _builder.nodes()
                .stream()
                .filter((node) -> node.parents().isEmpty())
                .map(CaptureSessionGraphBuilderProxy.Builder.Node::asProcessorNode)
                .collect(Collectors.toList());
    }

    public List<Graph.ProcessorNode> getParentsForNode(Graph.ProcessorNode node) {
        // The passed node is looked up again by its node ID, so the parents come from the
        // builder's current state rather than from the node object passed in.
        return _builder.node(node.getNodeID())
                .parents()
                .stream()
                .map(CaptureSessionGraphBuilderProxy.Builder.Node::asProcessorNode)
                .collect(Collectors.toList());
    }

    public List<Graph.ProcessorNode> getChildrenForNode(Graph.ProcessorNode node) {
        return _builder.node(node.getNodeID())
                .children()
                .stream()
                .map(CaptureSessionGraphBuilderProxy.Builder.Node::asProcessorNode)
                .collect(Collectors.toList());
    }

    /**
     * Each parent receives the full children set in a single call.
     */
    private void connectNodes(Set<CaptureSessionGraphBuilderProxy.Builder.Node> parents,
            Set<CaptureSessionGraphBuilderProxy.Builder.Node> children) {
        parents.forEach((parentNode) -> parentNode.connectChildren(children));
    }

    private void disconnectNodes(Set<CaptureSessionGraphBuilderProxy.Builder.Node> parents,
            Set<CaptureSessionGraphBuilderProxy.Builder.Node> children) {
        parents.forEach((parentNode) -> parentNode.disconnectFrom(children));
    }

    /**
     * Keeps builder nodes whose id equals some given node's id. Because the result is a Set,
     * duplicates collapse, and ids with no matching builder node yield nothing. The nested scan
     * costs builder nodes times inputs.
     */
    private Set<CaptureSessionGraphBuilderProxy.Builder.Node> processorNodesToBuilderNodes(Collection<Graph.ProcessorNode> nodes) {
        return _builder.nodes()
                .stream()
                .filter((node) -> nodes.stream().anyMatch((processorNode) -> processorNode.id() == node.id()))
                .collect(Collectors.toSet());
    }

    /**
     * Same conversion as above, but matched by processor reference.
     */
    private Set<CaptureSessionGraphBuilderProxy.Builder.Node> processorsToBuilderNodes(Collection<Processor> processors) {
        return _builder.nodes()
                .stream()
                .filter((node) -> processors.stream().anyMatch((processor -> node.processor() == processor)))
                .collect(Collectors.toSet());
    }
}
