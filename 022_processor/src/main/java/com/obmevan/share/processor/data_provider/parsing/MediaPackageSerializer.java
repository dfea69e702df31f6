/*
 * Converts media packages to and from JSON text. Reading parses the text into a plain map, then
 * builds sources first, outputs second (they look up sources by key and need the root already set)
 * and destinations last (they look up outputs by key). Writing streams id, title, creation date,
 * optional root, outputs, sources, publishing and an optional embedded graph through a Jackson
 * generator. Element payloads are encoded by a ConfigSerializer, and the graph by a
 * GraphSerializer built on that same ConfigSerializer. The private Impl classes re-expose
 * protected setters so the parsing methods can fill in the objects they create.
 */
package com.obmevan.share.processor.data_provider.parsing;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.processor.graph.Graph;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.CaseFormat;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The Media Packages are identified by an ID, and optionally they can have a root folder on the file
 * system.
 *
 * They have a set of sources, optionally a processing graph, a list of outputs and
 * filesystem links to them (if they have a file), and a set of publishing destinations.
 *
 */
public interface MediaPackageSerializer {
    /**
     * @param mp The media package
     * @return A StringMimeType representation of the media package
     */
    public Optional<StringMimeType> mediaPackageToString(MediaPackage mp);

    /**
     * @param object The string mimetype representation of the media package
     * @return A media package parsed from string
     */
    public Optional<MediaPackage> mediaPackageFromString(StringMimeType object);

    /**
     * The basic implementation is based on JSON representation
     */
    public static class Default implements MediaPackageSerializer {
        /**
         * JSON keys
         */
        private static class Keys {
            /**
             * Key names shared by the writer and the reader; changing any value changes the stored
             * format, and documents written with the old name no longer read back under that key.
             */
            public static final String ID = "id";
            public static final String ROOT = "root";
            public static final String CREATION_DATE = "creationDate";
            public static final String TITLE = "title";
            public static final String OUTPUTS = "outputs";
            public static final String PRE_PROCESSING = "preProcessing";
            public static final String POST_PROCESSING = "postProcessing";
            public static final String PUBLISHING = "publishing";
            public static final String TYPE = "type";
            public static final String ENTRY = "entry";
            public static final String FILE = "file";
            public static final String ELEMENT = "element";
            public static final String SOURCES = "sources";
            public static final String STATE = "state";
            public static final String NODE_ID = "nodeID";
            public static final String STATUS = "status";
            public static final String SOURCE_ID = "sourceID";
            /**
             * Written only when the package has a graph; the reading path never looks this key up,
             * so a parsed package keeps an empty graph.
             */
            public static final String PROCESSING = "processing";
            public static final String NODES = "nodes";
            public static final String WORKING_DIR = "workingDir";
            public static final String CONNECTED_TO = "connectedTo";
            public static final String CONFIG = "config";
            public static final String CONSUMES = "consumes";
            public static final String EXCEPTION = "exception";
            public static final String MESSAGE = "message";
            public static final String PROGRESS = "progress";
        }

        /**
         * ObjectMapper for JSON serialization
         */
        protected final ObjectMapper _mapper = new ObjectMapper();

        /**
         * JSON parsing utility
         */
        protected final JSON _json = new JSON.Default();

        /**
         * Config serializer for serializing elements
         */
        protected final ConfigSerializer _configSerializer;

        /**
         * Graph serializer for serializing the processing graph
         */
        protected final GraphSerializer _graphSerializer;

        /**
         * Creates a new default implementation of this class
         */
        public Default() {
            // Uses the default ConfigSerializer, which then also backs the graph serializer built
            // by the other constructor.
            this(new ConfigSerializer.Default());
        }

        /**
         * Creates a new default implementation of this class
         * @param serializer the subserializer
         */
        public Default(ConfigSerializer serializer) {
            // Stored so that all element payloads, inside outputs, sources, destinations and the
            // graph, go through one encoder.
            _configSerializer = serializer;
            // Built on the same config serializer, so elements inside the embedded processing
            // graph are encoded the same way as elements elsewhere in the package.
            _graphSerializer = new GraphSerializer.Default(serializer);
        }

        /**
         * @param object The string mimetype representation of the media package
         * @return A media package parsed from string
         */
        @Override
        @SuppressWarnings("unchecked")
        public Optional<MediaPackage> mediaPackageFromString(StringMimeType object) {

            // Parses the text content into a generic Map and passes it on; a parse failure is
            // unwrapped through getOrRethrow instead of becoming an empty Optional.
            return mediaPackageFromParsedMap(_json.parse(object.getContent(), Map.class).getOrRethrow());
        }

        /**
         * Instantiates a Media Package from a map of already parsed values
         * @param parsed the map of values
         * @return the media package
         */
        @SuppressWarnings("unchecked")
        protected Optional<MediaPackage> mediaPackageFromParsedMap(Map<String, Object> parsed) {

            // Linked maps keep entries in the order they are read, so later iteration, including a
            // later write, follows that order.
            Map<String, MediaPackage.Source> sources = Maps.newLinkedHashMap();
            Map<String, MediaPackage.Output> outputs = Maps.newLinkedHashMap();
            Map<String, MediaPackage.Destination> destinations = Maps.newLinkedHashMap();

            // Create empty
            MediaPackageImpl mediaPackage = new MediaPackageImpl();
            // Missing id or title simply become null; these casts fail with ClassCastException if
            // the JSON holds another type.
            mediaPackage.setID((String) parsed.get(Keys.ID));
            mediaPackage.setTitle((String) parsed.get(Keys.TITLE));
            // Goes through Number because the parsed value may be any numeric type; for example
            // 1500000000000 becomes a Date at that many epoch milliseconds. A missing creationDate
            // throws NullPointerException here.
            mediaPackage.setCreationDate(new Date(((Number) parsed.get(Keys.CREATION_DATE)).longValue()));

            // Root is optional; without it the package keeps Optional.empty() and stored output
            // file paths are not restored by outputFromParsedMap.
            if(parsed.containsKey(Keys.ROOT)) {
                mediaPackage.setRoot(Optional.of(new File((String) parsed.get(Keys.ROOT))));
            }

            // Sources
            for(Map.Entry<String, Object> sourceEntry : ((Map<String, Object>) parsed.get(Keys.SOURCES)).entrySet()) {
                // Sources are keyed by their JSON object key; outputs later resolve their sources
                // list against these keys, not against each source's sourceID.
                sources.put(sourceEntry.getKey(),
                        sourceFromParsedMap((Map<String, Object>) sourceEntry.getValue()));
            }

            // Outputs
            for(Map.Entry<String, Object> outputEntry : ((Map<String, Object>) parsed.get(Keys.OUTPUTS)).entrySet()) {
                // Needs the sources map complete and the root already set on mediaPackage, because
                // relative file paths are resolved against that root. A missing outputs object
                // throws NullPointerException.
                outputs.put(outputEntry.getKey(),
                        outputFromParsedMap(mediaPackage, (Map<String, Object>) outputEntry.getValue(), sources));
            }

            // Destinations
            for(Map.Entry<String, Object> destinationEntry : ((Map<String, Object>) parsed.get(Keys.PUBLISHING)).entrySet()) {
                // Runs after all outputs are built, because each destination's consumes list is
                // resolved against the outputs map by key.
                destinations.put(destinationEntry.getKey(),
                        destinationFromParsedMap((Map<String, Object>) destinationEntry.getValue(), outputs));
            }

            // Set them
            mediaPackage.setSources(sources);
            // The maps are stored as the same references, not copied, so they stay mutable on the
            // resulting package.
            mediaPackage.setOutputs(outputs);
            mediaPackage.setPublishing(destinations);

            // Always returns a present value; bad input surfaces as exceptions from the casts or
            // the element decoding, not as an empty Optional.
            return Optional.of(mediaPackage);
        }

        /**
         * Instantiates a Source from a map of already parsed values
         * @param parsed the map of values
         * @return the source
         */
        private MediaPackage.Source sourceFromParsedMap(Map<String, Object> parsed) {
            // Reads only sourceID and the four element keys below; any other key in a source
            // object is not read.
            SourceImpl source = new SourceImpl();
            source.setSourceID((String) parsed.get(Keys.SOURCE_ID));

            // The list is built in a fixed order (video frame, audio format, asset, metadata),
            // whatever order the keys had in the JSON.
            List<Element> sourceElements = Lists.newArrayList();

            // These keys must match what writeSourcesJson produces, the element class's simple
            // name in lower camel case, so VideoFrame is stored under videoFrame.
            if(parsed.containsKey("videoFrame")) {
                // transform re-encodes the parsed map and decodes it as the target class; if
                // decoding yields an empty Optional, get() throws NoSuchElementException.
                sourceElements.add(transform(parsed.get("videoFrame"), VideoFrame.class).get());
            }

            if(parsed.containsKey("audioFormat")) {
                sourceElements.add(transform(parsed.get("audioFormat"), AudioFormat.class).get());
            }

            if(parsed.containsKey("asset")) {
                sourceElements.add(transform(parsed.get("asset"), Asset.class).get());
            }

            if(parsed.containsKey("metadata")) {
                sourceElements.add(transform(parsed.get("metadata"), Metadata.class).get());
            }

            source.setElements(sourceElements);

            return source;
        }

        /**
         * Instantiates an Output from a map of already parsed values
         * @param mediaPackage the media package the output belongs to (could be null)
         * @param parsed the map of values
         * @param mediaPackageSources the media package sources
         * @return the output
         */
        @SuppressWarnings("unchecked")
        private MediaPackage.Output outputFromParsedMap(MediaPackage mediaPackage,
                                                        Map<String, Object> parsed,
                                                        Map<String, MediaPackage.Source> mediaPackageSources) {

            // Entry and element are read unconditionally; the element is decoded against the base
            // Element class, leaving the concrete type to the config serializer.
            OutputImpl output = new OutputImpl((String) parsed.get(Keys.ENTRY),
                    transform(parsed.get(Keys.ELEMENT), Element.class).get());

            // The sources list is optional; when it is present, ids with no matching key in the
            // package's sources map are silently dropped by the null filter.
            List<String> sourceIds = (List<String>) parsed.get(Keys.SOURCES);
            if(sourceIds != null) {
                output.setSources(sourceIds.stream()
                        .map(sourceId -> mediaPackageSources.get(sourceId))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
            }

            // A file is restored only for outputs of a package that has a root; destination
            // outputs pass null here, so they never get a file.
            if(mediaPackage != null && mediaPackage.getRoot().isPresent() && parsed.containsKey(Keys.FILE)) {
                File storedFile = new File((String) parsed.get(Keys.FILE));
                // A relative stored path is joined to the root, for example root /data/mp and file
                // out/a.mp4 give /data/mp/out/a.mp4; an absolute stored path is kept unchanged.
                output.setFile(storedFile.isAbsolute() ? storedFile : new File(mediaPackage.getRoot().get(), storedFile.getPath()));
            }

            // Type is optional and is left at the Output default when absent.
            if(parsed.containsKey(Keys.TYPE)) {
                output.setType((String) parsed.get(Keys.TYPE));
            }

            return output;
        }

        /**
         * Instantiates a Destination from a map of already parsed values
         * @param parsed the map of values
         * @param mediaPackageOutputs the media package outputs
         * @return the destination
         */
        @SuppressWarnings("unchecked")
        private MediaPackage.Destination destinationFromParsedMap(Map<String, Object> parsed,
                                                                 Map<String, MediaPackage.Output> mediaPackageOutputs) {

            // Only consumes and outputs are read for a destination; nodeID, state and status
            // written by the serializer are not restored.
            DestinationImpl destination = new DestinationImpl();

            // The consumes list must be present, otherwise stream() throws NullPointerException;
            // ids that name no package output are dropped.
            List<String> sourceOutputIds = (List<String>) parsed.get(Keys.CONSUMES);
            destination.setConsumes(sourceOutputIds.stream()
                    .map(sourceId -> mediaPackageOutputs.get(sourceId))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));

            // Destination outputs are standalone: they are built with no package and no sources,
            // so neither file resolution nor source lookup applies.
            Map<String, MediaPackage.Output> destinationOutputs = Maps.newLinkedHashMap();
            for(Map.Entry<String, Object> outputEntry : ((Map<String, Object>) parsed.get(Keys.OUTPUTS)).entrySet()) {
                // writePublishingJson stores only an element for each destination output, so the
                // entry read here is null unless the JSON was written some other way.
                destinationOutputs.put(outputEntry.getKey(),
                        outputFromParsedMap(null, (Map<String, Object>) outputEntry.getValue(), Collections.emptyMap()));
            }

            // Set them
            destination.setOutputs(destinationOutputs);

            return destination;
        }

        /**
         * @param mediaPackage The media package
         * @return A StringMimeType representation of the media package
         */
        @Override
        @SuppressWarnings("Duplicates")
        public Optional<StringMimeType> mediaPackageToString(MediaPackage mediaPackage) {

            // JSON Map
            try {
                // The whole document is built in memory in a StringWriter and returned as its
                // text.
                StringWriter out = new StringWriter();
                // The generator writes straight into the StringWriter; nothing is visible in the
                // writer until the flush at the end.
                JsonGenerator generator = _mapper.getJsonFactory().createJsonGenerator(out);

                generator.writeStartObject();

                // Field order here is not something the reader depends on, because it looks every
                // key up in the fully parsed map.
                generator.writeStringField(Keys.ID, mediaPackage.getID());
                generator.writeStringField(Keys.TITLE, mediaPackage.getTitle());
                // The date is stored as epoch milliseconds, which mediaPackageFromParsedMap turns
                // back into a Date through Number.longValue().
                generator.writeNumberField(Keys.CREATION_DATE, mediaPackage.getCreationDate().getTime());

                if(mediaPackage.getRoot().isPresent()) {
                    // The root is always written as an absolute path so relative output paths can
                    // be resolved against it when read.
                    generator.writeStringField(Keys.ROOT, mediaPackage.getRoot().get().getAbsolutePath());
                }

                // Each of the three blocks below writes one JSON object value directly after its
                // field name.
                generator.writeFieldName(Keys.OUTPUTS);
                writeOutputsJson(mediaPackage, generator);

                generator.writeFieldName(Keys.SOURCES);
                writeSourcesJson(mediaPackage, generator);

                generator.writeFieldName(Keys.PUBLISHING);
                writePublishingJson(mediaPackage, generator);

                // Graph definition
                if(mediaPackage.getGraph().isPresent()) {
                    // The graph is serialized separately and spliced in as a raw value, so its
                    // content must already be valid JSON; get() throws if the graph serializer
                    // returns empty.
                    generator.writeFieldName(Keys.PROCESSING);
                    StringMimeType graphString = _graphSerializer.graphToString(mediaPackage.getGraph().get()).get();
                    generator.writeRawValue(graphString.getContent());
                }

                generator.writeEndObject();
                // Flushing pushes any buffered output into the StringWriter; without it the
                // returned text could be cut short.
                generator.flush();

                // The result is tagged as JSON so that mediaPackageFromString can parse it back.
                return Optional.of(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, out.toString()));
            } catch (IOException e) {
            }

            // Reached only after an IOException from the generator; other runtime exceptions, such
            // as an empty Optional from a sub-serializer, propagate to the caller.
            return Optional.empty();
        }

        /**
         * @param mediaPackage the media package that must be serialized
         * @param generator the serializer
         * @throws IOException when writing the JSON fails
         */
        private void writeOutputsJson(MediaPackage mediaPackage, JsonGenerator generator) throws IOException {
            // Writes one object keyed by the package's output keys; these keys are what
            // destinations' consumes arrays refer to.
            generator.writeStartObject();

            for(Map.Entry<String, MediaPackage.Output> outputEntry : mediaPackage.getOutputs().entrySet()) {
                MediaPackage.Output output = outputEntry.getValue();
                generator.writeFieldName(outputEntry.getKey());
                generator.writeStartObject();
                generator.writeFieldName(Keys.ENTRY);
                generator.writeString(output.getEntry());

                generator.writeFieldName(Keys.TYPE);
                // Type is written unconditionally, even though the reader treats it as optional.
                generator.writeString(output.getType());

                if(output.getFile().isPresent()) {
                    generator.writeFieldName(Keys.FILE);
                    // Stored relative to the package root when the file lies inside it, so the
                    // reader can re-anchor it under the root.
                    generator.writeString(resolvePathForOutput(mediaPackage, output));
                }

                generator.writeFieldName(Keys.ELEMENT);
                // The element config is encoded by the config serializer and spliced in as raw
                // JSON; get() throws if encoding fails.
                generator.writeRawValue(_configSerializer.elementToString(output.getElement()).get().getContent());

                // Sources are written by sourceID, but the reader resolves them against the keys
                // of the sources object, so they link back only when a source's key equals its
                // sourceID.
                generator.writeFieldName(Keys.SOURCES);
                generator.writeStartArray();
                for(MediaPackage.Source source : output.getSources()) {
                    generator.writeString(source.getSourceID());
                }
                generator.writeEndArray();

                // Pre- and post-processing nodes are stored only as numeric node ids.
                generator.writeFieldName(Keys.PRE_PROCESSING);
                generator.writeStartArray();
                for(Graph.Node node : output.getPreProcessing()) {
                    generator.writeNumber(node.id());
                }
                generator.writeEndArray();

                generator.writeFieldName(Keys.POST_PROCESSING);
                generator.writeStartArray();
                for(Graph.Node node : output.getPostProcessing()) {
                    generator.writeNumber(node.id());
                }
                generator.writeEndArray();

                // Adds the shared nodeID, state and status fields inside this output's object.
                writeMediaPackageElementJson(output, generator);

                generator.writeEndObject();
            }

            generator.writeEndObject();
        }

        /**
         * @param mediaPackage the media package that must be serialized
         * @param generator the serializer
         * @throws IOException when writing the JSON fails
         */
        private void writeSourcesJson(MediaPackage mediaPackage, JsonGenerator generator) throws IOException {
            // Writes one object per source, keyed by the package's source key.
            generator.writeStartObject();

            for(Map.Entry<String, MediaPackage.Source> sourceEntry : mediaPackage.getSources().entrySet()) {
                MediaPackage.Source source = sourceEntry.getValue();
                generator.writeFieldName(sourceEntry.getKey());
                generator.writeStartObject();
                generator.writeFieldName(Keys.SOURCE_ID);
                generator.writeString(source.getSourceID());

                // Each element type a source holds becomes one field, so a source has at most one
                // element per type.
                for(Class<? extends Element> typeElement : source.getElementTypes()) {
                    // Converts the class name to lower camel case, for example AudioFormat becomes
                    // audioFormat, which is the key sourceFromParsedMap looks for.
                    String typeName = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_CAMEL, typeElement.getSimpleName());
                    // Assumes every type listed by getElementTypes has an element; get() throws
                    // otherwise.
                    Element element = source.getElementOfType(typeElement).get();
                    generator.writeFieldName(typeName);
                    generator.writeRawValue(_configSerializer.elementToString(element).get().getContent());
                }

                writeMediaPackageElementJson(source, generator);

                generator.writeEndObject();
            }

            generator.writeEndObject();
        }

        /**
         * Writes the JSON for publishing block in media package file
         * @param mediaPackage the media package that must be serialized
         * @param generator the serializer
         * @throws IOException when writing the JSON fails
         */
        @SuppressWarnings({"Duplicates", "UseSpecificCatch"})
        private void writePublishingJson(MediaPackage mediaPackage, JsonGenerator generator) throws IOException {
            // Writes one object per destination, holding its consumes array of package output
            // keys, its own outputs and the shared node, state and status fields.
            generator.writeStartObject();

            for(Map.Entry<String, MediaPackage.Destination> destinationEntry : mediaPackage.getPublishing().entrySet()) {
                MediaPackage.Destination destination = destinationEntry.getValue();
                generator.writeFieldName(destinationEntry.getKey());
                generator.writeStartObject();

                generator.writeFieldName(Keys.CONSUMES);
                generator.writeStartArray();

                // Consumed outputs are matched back to package output keys, since the destination
                // holds Output objects and the JSON can hold only keys.
                Set<MediaPackage.Output> consumes = destination.getConsumes();
                // The outer loop follows the package's output order, so the consumes array comes
                // out in that order rather than in the order of the destination's set.
                for(Map.Entry<String, MediaPackage.Output> mpOutputEntry : mediaPackage.getOutputs().entrySet()) {
                    MediaPackage.Output mediaPackageOutput = mpOutputEntry.getValue();
                    Graph.Node mediaPackageOutputNode = mediaPackageOutput.getNode().orElse(null);
                    File mediaPackageOutputFile = mediaPackageOutput.getFile().orElse(null);
                    Element mediaPackageOutputElement = mediaPackageOutput.getElement();

                    // The first consumed output that matches stops the scan, so each package
                    // output key is written at most once, and package outputs that match nothing
                    // are left out.
                    for(MediaPackage.Output outputElement : consumes) {
                        Graph.Node outputNode = outputElement.getNode().orElse(null);
                        Element outputElementIterator = outputElement.getElement();
                        File outputElementFile = outputElement.getFile().orElse(null);

                        // OK -> same object
                        boolean sameObjects = outputElement.equals(mediaPackageOutput);
                        // An equal object is the strongest match and is checked first.
                        if(sameObjects) {
                            generator.writeString(mpOutputEntry.getKey());
                            break;
                        }

                        // OK -> same file
                        boolean sameFile = mediaPackageOutputFile != null && outputElementFile != null && mediaPackageOutputFile.equals(outputElementFile);
                        // Two outputs backed by the same file count as the same output, whatever
                        // their entry or element.
                        if(sameFile) {
                            generator.writeString(mpOutputEntry.getKey());
                            break;
                        }

                        // Entry equality alone is not enough; it must be paired with a matching
                        // node or a matching element below.
                        boolean sameEntry = outputElement.getEntry().equals(mediaPackageOutput.getEntry());

                        // OK -> same entry + same node
                        boolean sameNode =
                                (mediaPackageOutputNode == null && outputNode == null) ||
                                        (mediaPackageOutputNode != null && outputNode != null && mediaPackageOutputNode.id() == outputNode.id());

                        // OK -> same entry + same settings
                        boolean sameElement = mediaPackageOutputElement.equals(outputElementIterator) ||
                                _configSerializer.elementToString(mediaPackageOutputElement).get().getContent()
                                .equals(_configSerializer.elementToString(outputElementIterator).get().getContent());

                        // For example, a consumed output with entry video.mp4 and no node matches
                        // a package output keyed main with entry video.mp4 and no node, so main is
                        // written.
                        if((sameEntry && sameNode) || (sameEntry && sameElement)) {
                            generator.writeString(mpOutputEntry.getKey());
                            break;
                        }
                    }
                }

                generator.writeEndArray();

                // Only each destination output's element is stored, without entry, type, file or
                // sources, which is why reading these back yields outputs with a null entry.
                generator.writeFieldName(Keys.OUTPUTS);
                generator.writeStartObject();

                for(Map.Entry<String, MediaPackage.Output> outputEntry : destination.getOutputs().entrySet()) {
                    generator.writeFieldName(outputEntry.getKey());
                    generator.writeStartObject();

                    generator.writeFieldName(Keys.ELEMENT);
                    // The element is encoded by the config serializer and spliced in raw; get()
                    // throws if encoding yields empty.
                    generator.writeRawValue(_configSerializer.elementToString(outputEntry.getValue().getElement()).get().getContent());

                    generator.writeEndObject();
                }

                generator.writeEndObject();

                // Written after the consumes and outputs fields, inside the destination's own
                // object.
                writeMediaPackageElementJson(destination, generator);

                generator.writeEndObject();
            }

            generator.writeEndObject();
        }

        /**
         * Writes the JSON for an element node, state and status
         * @param element the element
         * @param generator the serializer
         * @throws IOException when writing the JSON fails
         */
        private void writeMediaPackageElementJson(MediaPackage.MediaPackageElement element, JsonGenerator generator) throws IOException {
            // Appends optional fields to the object the caller has already opened; the caller is
            // responsible for closing it.
            if(element.getNode().isPresent()) {
                generator.writeFieldName(Keys.NODE_ID);
                // Only the node's numeric id is stored, not the node itself.
                generator.writeNumber(element.getNode().get().id());
            }

            if(element.getState().isPresent()) {
                Processor.STATE state = element.getState().get();
                generator.writeFieldName(Keys.STATE);
                generator.writeStartObject();
                generator.writeFieldName(Keys.TYPE);
                // State is written as its type's enum name, its numeric progress and an optional
                // message.
                generator.writeString(state.getType().name());
                generator.writeFieldName(Keys.PROGRESS);
                generator.writeNumber(state.getProgress());

                // The message field is left out when null rather than written as a JSON null.
                if(state.getMessage() != null) {
                    generator.writeFieldName(Keys.MESSAGE);
                    generator.writeString(state.getMessage());
                }

                generator.writeEndObject();
            }

            if(element.getStatus().isPresent()) {
                Processor.STATUS status = element.getStatus().get();
                generator.writeFieldName(Keys.STATUS);
                generator.writeStartObject();
                generator.writeFieldName(Keys.TYPE);
                // Status is written as its type's enum name, plus a nested exception object
                // holding only the message when an exception is attached.
                generator.writeString(status.getType().name());

                if(status.hasException()) {
                    generator.writeFieldName(Keys.EXCEPTION);
                    generator.writeStartObject();

                    generator.writeFieldName(Keys.MESSAGE);
                    generator.writeString(status.getException().getMessage());

                    generator.writeEndObject();
                }

                generator.writeEndObject();
            }
        }

        /**
         * @param mediaPackage the package that contains the output
         * @param output the output of the package
         * @return the local path relative to the mediapackage root or the absolute one
         */
        protected String resolvePathForOutput(MediaPackage mediaPackage,
                                              MediaPackage.Output output) {
            // Precondition: the output has a file, otherwise get() throws; writeOutputsJson calls
            // this only after checking that.
            File outputFile = output.getFile().get();
            // Without a root nothing can be made relative, so the path falls through to being
            // written as is.
            File mediaPackageRoot = mediaPackage.getRoot().orElse(null);

            // if we have to save outputFile as absolute path
            // we check if the path is inside the packageRoot directory
            if(mediaPackageRoot != null &&
                    outputFile.isAbsolute() &&
                    outputFile.getAbsolutePath().startsWith(mediaPackageRoot.getAbsolutePath() + File.separator)) {
                // The separator suffix in the check keeps a sibling directory from matching: with
                // root /data/mp, /data/mp/out/a.mp4 becomes out/a.mp4, but /data/mp2/a.mp4 is left
                // as it is.
                return outputFile.getAbsolutePath().
                        substring(mediaPackageRoot.getAbsolutePath().length() + 1);
            }

            // otherwise we can serialize directly the entire path
            return outputFile.getPath();
        }

        /**
         * An Element transformer
         * @param parsed The parsed object
         * @param target the target element
         * @return the element of the target type, if it could be parsed
         */
        private Optional<Element> transform(Object parsed, Class<?> target) {
            // Round-trips a generic parsed value through text: it is encoded by the config
            // serializer and then decoded as the target class. An empty result from
            // elementToString throws here; a decoding failure comes back as an empty Optional.
            return _configSerializer.elementFromString(_configSerializer.elementToString(parsed).get(), target);
        }

        /**
         * Implementation for MediaPackage
         */
        private class MediaPackageImpl implements MediaPackage {
            /**
             * Root and graph start as empty Optionals, so getRoot() and getGraph() return an
             * Optional even when never set.
             */
            private Optional<File> _root = Optional.empty();
            private String _title;
            private String _ID;
            private Date _creationDate;
            private Optional<Graph> _graph = Optional.empty();
            /**
             * The initial empty maps cannot be modified, so attach on a package whose outputs were
             * never set throws UnsupportedOperationException; after parsing they are replaced with
             * linked maps.
             */
            private Map<String, MediaPackage.Source> _sources = Collections.emptyMap();
            private Map<String, MediaPackage.Output> _outputs = Collections.emptyMap();
            private Map<String, MediaPackage.Destination> _publishing = Collections.emptyMap();

            /**
             * Adds an output to the media package
             * @param key The output key
             * @param element The element for describe the output
             */
            @Override
            public void attach(String key, Element element) {
                // The key is used both as the map key and as the output's entry name.
                _outputs.put(key, new MediaPackage.Output(key, element));
            }

            public MediaPackageImpl() {}

            public Optional<File> getRoot() {
                return _root;
            }

            public String getTitle() {
                return _title;
            }

            public String getID() {
                return _ID;
            }

            public Date getCreationDate() {
                return _creationDate;
            }

            public Optional<Graph> getGraph() {
                return _graph;
            }

            public Map<String, MediaPackage.Source> getSources() {
                return _sources;
            }

            public Map<String, MediaPackage.Output> getOutputs() {
                return _outputs;
            }

            public Map<String, MediaPackage.Destination> getPublishing() {
                return _publishing;
            }

            public void setRoot(Optional<File> _root) {
                this._root = _root;
            }

            public void setTitle(String _title) {
                this._title = _title;
            }

            public void setID(String _ID) {
                this._ID = _ID;
            }

            public void setCreationDate(Date _creationDate) {
                this._creationDate = _creationDate;
            }

            public void setGraph(Optional<Graph> _graph) {
                this._graph = _graph;
            }

            public void setSources(Map<String, MediaPackage.Source> _sources) {
                this._sources = _sources;
            }

            public void setOutputs(Map<String, MediaPackage.Output> _outputs) {
                this._outputs = _outputs;
            }

            public void setPublishing(Map<String, MediaPackage.Destination> _publishing) {
                this._publishing = _publishing;
            }

            /**
             * Value equality over all eight fields, including the three maps compared by content;
             * canEqual keeps the check symmetric with any subclass.
             */
            public boolean equals(Object o) {
                if (o == this) return true;
                if (!(o instanceof MediaPackageImpl)) return false;
                final MediaPackageImpl other = (MediaPackageImpl) o;
                if (!other.canEqual((Object) this)) return false;
                final Object this$_root = this.getRoot();
                final Object other$_root = other.getRoot();
                if (this$_root == null ? other$_root != null : !this$_root.equals(other$_root))
                    return false;
                final Object this$title = this.getTitle();
                final Object other$title = other.getTitle();
                if (this$title == null ? other$title != null : !this$title.equals(other$title))
                    return false;
                final Object this$ID = this.getID();
                final Object other$ID = other.getID();
                if (this$ID == null ? other$ID != null : !this$ID.equals(other$ID))
                    return false;
                final Object this$creationDate = this.getCreationDate();
                final Object other$creationDate = other.getCreationDate();
                if (this$creationDate == null ? other$creationDate != null : !this$creationDate.equals(other$creationDate))
                    return false;
                final Object this$graph = this.getGraph();
                final Object other$graph = other.getGraph();
                if (this$graph == null ? other$graph != null : !this$graph.equals(other$graph))
                    return false;
                final Object this$sources = this.getSources();
                final Object other$sources = other.getSources();
                if (this$sources == null ? other$sources != null : !this$sources.equals(other$sources))
                    return false;
                final Object this$outputs = this.getOutputs();
                final Object other$outputs = other.getOutputs();
                if (this$outputs == null ? other$outputs != null : !this$outputs.equals(other$outputs))
                    return false;
                final Object this$publishing = this.getPublishing();
                final Object other$publishing = other.getPublishing();
                if (this$publishing == null ? other$publishing != null : !this$publishing.equals(other$publishing))
                    return false;
                return true;
            }

            protected boolean canEqual(Object other) {
                return other instanceof MediaPackageImpl;
            }

            public int hashCode() {
                // Combines the same eight fields with multiplier 59, using 43 for null, so objects
                // that equals() treats as equal get the same hash.
                final int PRIME = 59;
                int result = 1;
                final Object $_root = this.getRoot();
                result = result * PRIME + ($_root == null ? 43 : $_root.hashCode());
                final Object $title = this.getTitle();
                result = result * PRIME + ($title == null ? 43 : $title.hashCode());
                final Object $ID = this.getID();
                result = result * PRIME + ($ID == null ? 43 : $ID.hashCode());
                final Object $creationDate = this.getCreationDate();
                result = result * PRIME + ($creationDate == null ? 43 : $creationDate.hashCode());
                final Object $graph = this.getGraph();
                result = result * PRIME + ($graph == null ? 43 : $graph.hashCode());
                final Object $sources = this.getSources();
                result = result * PRIME + ($sources == null ? 43 : $sources.hashCode());
                final Object $outputs = this.getOutputs();
                result = result * PRIME + ($outputs == null ? 43 : $outputs.hashCode());
                final Object $publishing = this.getPublishing();
                result = result * PRIME + ($publishing == null ? 43 : $publishing.hashCode());
                return result;
            }

            /**
             * Includes every field, so printing a large package prints all its sources, outputs
             * and destinations.
             */
            public String toString() {
                return "MediaPackageSerializer.Default.MediaPackageImpl(" +
                        "_root=" + this.getRoot() +
                        ", _title=" + this.getTitle() +
                        ", _ID=" + this.getID() +
                        ", _creationDate=" + this.getCreationDate() +
                        ", _graph=" + this.getGraph() +
                        ", _sources=" + this.getSources() +
                        ", _outputs=" + this.getOutputs() +
                        ", _publishing=" + this.getPublishing() +
                        ")";
            }
        }

        /**
         * Redeclaring the protected setters in this package lets sourceFromParsedMap call them,
         * since the serializer sits outside MediaPackage's package.
         */
        private class SourceImpl extends MediaPackage.Source {
            @Override
            protected void setSourceID(String sourceID) {
                super.setSourceID(sourceID);
            }

            @Override
            protected void setElements(Iterable<Element> elements) {
                super.setElements(elements);
            }
        }

        /**
         * Redeclares the constructor and setters so outputFromParsedMap can set sources, file and
         * type on outputs it builds.
         */
        private class OutputImpl extends MediaPackage.Output {
            /**
             *
             * @param entry       The entry name of the file
             * @param element The outputConfig element
             */
            OutputImpl(String entry, Element element) {
                super(entry, element);
            }

            @Override
            protected void setSources(Iterable<? extends MediaPackage.Source> sources) {
                super.setSources(sources);
            }

            @Override
            protected void setFile(File file) {
                super.setFile(file);
            }

            @Override
            protected void setType(String type) {
                super.setType(type);
            }
        }


        /**
         * Redeclares the setters so destinationFromParsedMap can fill in consumed outputs and a
         * destination's own outputs.
         */
        private class DestinationImpl extends MediaPackage.Destination {
            @Override
            protected void setConsumes(Iterable<? extends MediaPackage.Output> consumes) {
                super.setConsumes(consumes);
            }

            @Override
            protected void setOutputs(Map<String, ? extends MediaPackage.Output> outputs) {
                super.setOutputs(outputs);
            }
        }
    }
}
