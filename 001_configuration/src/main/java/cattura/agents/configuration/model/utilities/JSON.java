/*
 * Builds the Jackson ObjectMapper used for this module's JSON on top of a shared default mapper.
 * Mix-ins hide AWT getters that repeat other properties, and the session getters that expose
 * modules, graphs and node states. A custom module adds graph, config and media package
 * serializers, with media packages gaining a "parseErrors" list, and a second module writes Guava
 * Optionals as their value or null. The constructor hands the finished mapper to the base JSON
 * class.
 */
package cattura.agents.configuration.model.utilities;

import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.vos.PublishSession;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.obmevan.share.processor.data_provider.parsing.GraphSerializer;
import com.obmevan.share.processor.data_provider.parsing.JacksonModule;
import com.obmevan.share.processor.data_provider.parsing.MediaPackageSerializer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class JSON extends cattura.utils.parsing.JSON.Default {
  public JSON() {
    super(createObjectMapper());
  }
  
  /**
   * Each call builds a fresh mapper. Order matters where a step reads back earlier configuration,
   * as the PublishSession mix-in lookup does.
   */
  protected static ObjectMapper createObjectMapper() {
    final ObjectMapper mapper = cattura.utils.parsing.JSON.Util.createDefaultMapper();
    //If bean has no fields, don't fail. Return empty object.
    mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    
    //Ignore getters that only return derived or duplicate values in the JSON.
    mapper.addMixInAnnotations(Dimension.class, new Object() {
      // Each mix-in is an anonymous class whose getter matches the target's signature, so Jackson
      // applies its @JsonIgnore to the real getter. Here a Dimension no longer nests a "size" copy
      // of itself. The null bodies are never called.
      @JsonIgnore
      public Dimension getSize() {
        return null;
      }
    }.getClass());
    mapper.addMixInAnnotations(Point.class, new Object() {
      @JsonIgnore
      public Point getLocation() {
        return null;
      }
    }.getClass());
    mapper.addMixInAnnotations(Rectangle.class, new Object() {
      @JsonIgnore
      public Rectangle getBounds() {
        return null;
      }
    }.getClass());
    mapper.addMixInAnnotations(Rectangle2D.class, new Object() {
      @JsonIgnore
      public Rectangle2D getBounds2D() {
        return null;
      }
    }.getClass());
    mapper.addMixInAnnotations(RectangularShape.class, new Object() {
      // Rectangle and Rectangle2D inherit getFrame from RectangularShape, so hiding it here
      // removes "frame" from all of them.
      @JsonIgnore
      public Rectangle2D getFrame() {
        return null;
      }
    }.getClass());
    mapper.addMixInAnnotations(Color.class, new Object() {
      @JsonIgnore
      public ColorSpace getColorSpace() {
        return null;
      }
    }.getClass());
    // A session's JSON leaves out its module, graph and node-state map. This mix-in must be
    // registered before the PublishSession line, which looks it up and would otherwise get null.
    mapper.addMixInAnnotations(MediaProcessingModule.Session.class, new Object() {
      @JsonIgnore
      public MediaProcessingModule getCaptureModule() {
        return null;
      }
      
      @JsonIgnore
      public GraphBuilder.Graph getGraph() {
        return null;
      }
      
      @JsonIgnore
      public Map<Integer, MediaProcessingModule.Session.NodeState> getNodeStates() {
        return null;
      }
    }.getClass());
    // A publish session has the same three getters; its reply is the capture session's JSON form.
    mapper.addMixInAnnotations(PublishSession.class, mapper.findMixInClassFor(MediaProcessingModule.Session.class));
    
    //Add graph-flow specific parsers to Jackson module.
    mapper.registerModule(new JacksonModule(
        new ConfigSerializer.Default(),
        new GraphSerializer.Default(),
        new MediaPackageSerializer.Default() {
          // The base JSON is parsed to a map, gets a "parseErrors" list of {"message": ...}
          // objects, and is stringified again. Only AsMediaPackage entries carry errors; others
          // get an empty list. An empty result from super stays empty. A "parseErrors" key already
          // in the base JSON is replaced.
          @Override
          public Optional<StringMimeType> mediaPackageToString(MediaPackage mediaPackage) {
            //Append the parse errors of the media package to its JSON.
            final List<cattura.agents.configuration.model.vos.capture.MediaPackage.ParseError> parseErrors = Lists.newArrayList();
            if (mediaPackage instanceof MediaPackageProxy.IndexEntry.AsMediaPackage) {
              parseErrors.addAll(((MediaPackageProxy.IndexEntry.AsMediaPackage) mediaPackage).getParseErrors());
            }
            return super
                .mediaPackageToString(mediaPackage)
                .map(json -> cattura.utils.parsing.JSON.JSON_2.parse(json.getContent(), Map.class).getOrRethrow())
                .map(parsed -> {
                  // Copying into a LinkedHashMap keeps the base key order: a new "parseErrors" key
                  // goes last, while a replaced one keeps its place. For example, one error "bad
                  // duration" adds "parseErrors":[{"message":"bad duration"}].
                  final Map<Object, Object> merged = new LinkedHashMap<Object, Object>(parsed);
                  merged.put("parseErrors", parseErrors
                      .stream()
                      .map(error -> Collections.singletonMap("message", error.getMessage()))
                      .collect(Collectors.toList()));
                  return merged;
                })
                .map(parsed -> StringMimeType.ofJSON(cattura.utils.parsing.JSON.JSON_2.stringify(parsed).getOrRethrow()));
          }
        }
    ));
    // Covers Guava's Optional, not java.util.Optional.
    mapper.registerModule(new SimpleModule("Optionals module", new Version(1, 0, 0, "")) {
      {
        addSerializer(com.google.common.base.Optional.class, new JsonSerializer<com.google.common.base.Optional>() {
          @Override
          public void serialize(com.google.common.base.Optional optional, JsonGenerator generator, SerializerProvider provider) throws IOException, JsonProcessingException {
            // An absent Optional is written as JSON null rather than as an object, so readers see
            // the same thing as for a null field.
            if (!optional.isPresent()) {
              generator.writeNull();
              return;
            }
            // Converting through the same mapper means the mix-ins and modules above also apply to
            // the wrapped value.
            generator.writeTree(mapper.valueToTree(optional.get()));
          }
        });
      }
    });
    return mapper;
  }
}
