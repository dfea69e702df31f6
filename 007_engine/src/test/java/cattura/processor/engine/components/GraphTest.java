/*
 * Checks how a processor graph records its edges. Connecting capture to encode and encode to write
 * should give capture as the only root, along with the expected parent and child links.
 * Disconnecting the last edge should remove that child link and leave only capture and encode as
 * the graph's processors.
 */
package cattura.processor.engine.components;

import com.obmevan.share.processor.Processor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GraphTest {

    @Test
    void connectsAndDisconnectsProcessors(@TempDir File $root) {
        Processor capture = new Processor.Default<>("capture", Processor.TYPE.READ);
        Processor encode = new Processor.Default<>("encode", Processor.TYPE.ADAPT);
        Processor write = new Processor.Default<>("write", Processor.TYPE.WRITE);
        Graph graph = new Graph($root);
        graph.connectProcessors(capture, encode);
        graph.connectProcessors(encode, write);

        // Only capture has no parent, so it is the single root.
        assertEquals(List.of(capture), graph.getRootProcessors());
        assertEquals(List.of(capture), graph.getParentsForProcessor(encode));
        Graph.ProcessorNode encodeNode = graph.getNodeForProcessor(encode);
        assertEquals(List.of(graph.getNodeForProcessor(write)), graph.getChildrenForNode(encodeNode));

        graph.disconnectProcessors(List.of(encode), List.of(write));
        assertTrue(graph.getChildrenForNode(encodeNode).isEmpty());
        // Write is expected to drop out of the processor set once its only edge is removed, while
        // encode stays even though it now has no children.
        assertEquals(Set.of(capture, encode), Set.copyOf(graph.getProcessors()));
    }
}
