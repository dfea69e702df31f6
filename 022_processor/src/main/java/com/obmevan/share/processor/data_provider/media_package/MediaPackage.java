package com.obmevan.share.processor.data_provider.media_package;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.graph.Graph;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The result of a capture: an ID, a title, a creation date, optionally a root folder and the
 * processing graph, the sources that were captured, the outputs made from them and the publishing
 * destinations that consumed those outputs.
 */
public interface MediaPackage {

    public Optional<File> getRoot();

    public String getTitle();

    public String getID();

    public Date getCreationDate();

    public Optional<? extends Graph> getGraph();

    public Map<String, Source> getSources();

    public Map<String, Output> getOutputs();

    public Map<String, Destination> getPublishing();

    /**
     * Adds an output to the media package
     * @param key The output key
     * @param element The element that describes the output
     */
    public void attach(String key, Element element);

    /**
     * What sources, outputs and destinations share: the graph node that made them and the state
     * and status it reached.
     */
    public static abstract class MediaPackageElement {
        private Optional<Graph.Node> _node = Optional.empty();
        private Optional<Processor.STATE> _state = Optional.empty();
        private Optional<Processor.STATUS> _status = Optional.empty();

        public Optional<Graph.Node> getNode() {
            return _node;
        }

        protected void setNode(Graph.Node node) {
            _node = Optional.ofNullable(node);
        }

        public Optional<Processor.STATE> getState() {
            return _state;
        }

        protected void setState(Processor.STATE state) {
            _state = Optional.ofNullable(state);
        }

        public Optional<Processor.STATUS> getStatus() {
            return _status;
        }

        protected void setStatus(Processor.STATUS status) {
            _status = Optional.ofNullable(status);
        }
    }

    /**
     * A captured source, described by at most one element of each type.
     */
    public static class Source extends MediaPackageElement {
        private String _sourceID;
        private List<Element> _elements = Collections.emptyList();

        public String getSourceID() {
            return _sourceID;
        }

        protected void setSourceID(String sourceID) {
            _sourceID = sourceID;
        }

        protected void setElements(Iterable<Element> elements) {
            _elements = ImmutableList.copyOf(elements);
        }

        /**
         * @return the classes of the elements, in their order
         */
        public Set<Class<? extends Element>> getElementTypes() {
            return _elements.stream().map(Element::getClass).collect(Collectors.toCollection(java.util.LinkedHashSet::new));
        }

        /**
         * @param type the element class
         * @return the element of exactly that class, else the first one of a subclass
         */
        public Optional<Element> getElementOfType(Class<? extends Element> type) {
            Optional<Element> exact = _elements.stream().filter(element -> element.getClass() == type).findFirst();
            return exact.isPresent() ? exact : _elements.stream().filter(type::isInstance).findFirst();
        }
    }

    /**
     * A product of the capture: a file entry, the element describing it and the sources and nodes
     * it came through.
     */
    public static class Output extends MediaPackageElement {
        private final String _entry;
        private final Element _element;
        private String _type;
        private Optional<File> _file = Optional.empty();
        private List<Source> _sources = Collections.emptyList();
        private List<Graph.Node> _preProcessing = Collections.emptyList();
        private List<Graph.Node> _postProcessing = Collections.emptyList();

        /**
         * @param entry   The entry name of the file
         * @param element The element describing the output
         */
        public Output(String entry, Element element) {
            _entry = entry;
            _element = element;
        }

        public String getEntry() {
            return _entry;
        }

        public Element getElement() {
            return _element;
        }

        public String getType() {
            return _type;
        }

        protected void setType(String type) {
            _type = type;
        }

        public Optional<File> getFile() {
            return _file;
        }

        protected void setFile(File file) {
            _file = Optional.ofNullable(file);
        }

        public List<Source> getSources() {
            return _sources;
        }

        protected void setSources(Iterable<? extends Source> sources) {
            _sources = ImmutableList.copyOf(sources);
        }

        public List<Graph.Node> getPreProcessing() {
            return _preProcessing;
        }

        protected void setPreProcessing(Iterable<? extends Graph.Node> nodes) {
            _preProcessing = ImmutableList.copyOf(nodes);
        }

        public List<Graph.Node> getPostProcessing() {
            return _postProcessing;
        }

        protected void setPostProcessing(Iterable<? extends Graph.Node> nodes) {
            _postProcessing = ImmutableList.copyOf(nodes);
        }
    }

    /**
     * A publishing destination: the outputs it consumed and the outputs it made of them.
     */
    public static class Destination extends MediaPackageElement {
        private Set<Output> _consumes = Collections.emptySet();
        private Map<String, Output> _outputs = Collections.emptyMap();

        public Set<Output> getConsumes() {
            return _consumes;
        }

        protected void setConsumes(Iterable<? extends Output> consumes) {
            _consumes = ImmutableSet.copyOf(consumes);
        }

        public Map<String, Output> getOutputs() {
            return _outputs;
        }

        protected void setOutputs(Map<String, ? extends Output> outputs) {
            _outputs = ImmutableMap.copyOf(outputs);
        }
    }
}
