/*
 * Checks ConfigSerializer.Default. It verifies that every listed element type survives a
 * write-read-write cycle with identical text, how the expected type is applied, that
 * configurations keep both element and plain values, and that the Jackson module writes elements
 * through the serializer.
 */
package com.obmevan.share.processor.data_provider.parsing;

import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.*;
import com.obmevan.share.processor.data_provider.forms.ElementContainer;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.processor.data_provider.forms.TextElement;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class ConfigSerializerTest {
    /**
     * One serializer instance is shared by all tests. Default keeps only its JSON parser as state.
     */
    private final ConfigSerializer _serializer = new ConfigSerializer.Default();

    private String write(Object element) {
        // get() makes the test fail with NoSuchElementException if an element can not be written.
        return _serializer.elementToString(element).get().getContent();
    }

    @Test
    public void everyElementComesBackAsItWasWritten() {
        // Transcript is built from JSON text rather than constructors. This exercises deeply
        // nested lists and objects in populate().
        Element transcript = _serializer.elementFromString(StringMimeType.ofJSON("{\"@class\":\"" + Transcript.class.getName() + "\","
                + "\"monologues\":[{\"speakerName\":\"Ann\",\"sentences\":[{\"words\":[{\"text\":\"hi\",\"startMs\":10,\"endMs\":90}]}]}],"
                + "\"highlights\":[{\"startWordIndex\":0,\"endWordIndex\":1}],\"metadata\":{\"numWords\":1}}")).get();
        TableOfContents toc = new TableOfContents().add(new TableOfContents.Entry().setTitle("Intro")
                .setTimestamp(new Timestamp(5, TimeUnit.SECONDS)).setScreenshot(new Asset("image/png", new File("/tmp/a.png"))));
        // The device carries one video format and one audio format, so nested element lists take
        // part in the cycle.
        Device device = new Device();
        device.setID("cam");
        device.getVideoFormats().add(new VideoFrame().setSize(640, 480).setFPS(25).setSourceID("cam"));
        device.getAudioFormats().add(new AudioFormat(48000, 2, 16, false));

        // Covers plain values, assets, time types, tokens, metadata and containers that hold other
        // elements (Group, ElementContainer, ElementList).
        List<Element> elements = List.of(new Point(3, 4), new Rectangle().setX(1).setY(2).setSize(30, 40), new Range(1, 9).setValue(5),
                new Flag(true), new Primitive("text"), new Primitive(7), new Link("Site", "http://127.0.0.1/"), new Color("#ff0000"),
                new RatioElement(16, 9), new Highlight(2, 5), new Timestamp(3, TimeUnit.SECONDS),
                new TimeRange(new Timestamp(1, TimeUnit.SECONDS), new Timestamp(2, TimeUnit.SECONDS)),
                new MediaAsset("video/mp4", new File("/tmp/v.mp4"), "camera"), new RemoteAsset("video/mp4", "/remote/v.mp4"),
                new OAuthToken("google", "tok", "sec"), Metadata.of("device", "cam"), Group.of(new Point(1, 1), new Flag(false)),
                device, transcript, toc, new SceneChange(),
                new TextElement("Title", "none"), new ElementContainer("Size", new Point(5, 6)),
                new ElementList<>("Points", ElementList.MODE.SINGLE, new Point(7, 8)));

        for (Element element : elements) {
            // Giving every element the same ID and name makes those shared fields part of each
            // comparison.
            element.setID("id");
            element.setName("name");
            String json = write(element);
            // orElse(null) lets assertNotNull report the JSON that failed to read back.
            Element back = _serializer.elementFromString(StringMimeType.ofJSON(json)).orElse(null);
            assertNotNull(back, json);
            assertEquals(element.getClass(), back.getClass(), json);
            // Comparing written text rather than objects means no element needs equals(). It still
            // catches any field that populate() drops.
            assertEquals(json, write(back));
        }
    }

    @Test
    public void theExpectedTypeIsCheckedAndUsedWhenTheJSONNamesNone() {
        // The JSON names no "@class", so the type argument decides the class that is instantiated.
        StringMimeType point = StringMimeType.ofJSON("{\"x\":3,\"y\":4}");
        assertEquals(4, ((Point) _serializer.elementFromString(point, Point.class).get()).getY());
        // With no "@class" and no type, the fallback class is Element itself, and the test
        // requires that this yields empty.
        assertFalse(_serializer.elementFromString(point).isPresent());
        // "@class" names Point, which is not assignable to Rectangle, so the type check rejects it
        // before anything is instantiated.
        assertFalse(_serializer.elementFromString(StringMimeType.ofJSON(write(new Point())), Rectangle.class).isPresent());
        // The parse error is thrown by getOrRethrow, caught, and turned into empty.
        assertFalse(_serializer.elementFromString(new StringMimeType("not json")).isPresent());
    }

    @Test
    public void configurationsKeepElementsAndPlainValues() {
        // mapToString embeds the Point as a nested JSON object carrying "@class", next to the
        // plain string.
        String json = _serializer.mapToString(ImmutableMap.of("anchor", new Point(3, 4), "loglevel", "FINE")).get().getContent();
        Settings config = _serializer.mapFromString(StringMimeType.ofJSON(json)).get();

        // mapFromString sees the "@class" key in the nested map and rebuilds a Point. The string
        // value passes through unchanged.
        assertEquals(3, ((Point) config.get("anchor").get()).getX());
        assertEquals("FINE", config.getString("loglevel").get());
        // Unparseable text makes parse return nothing, so the result is empty rather than an
        // exception.
        assertFalse(_serializer.mapFromString(new StringMimeType("[1,")).isPresent());
    }

    @Test
    public void jacksonWritesElementsThroughTheSerializer() throws Exception {
        // Only the element serializer is exercised here. The graph and media package serializers
        // are defaults so the module can be built.
        ObjectMapper mapper = new ObjectMapper().registerModule(new JacksonModule(_serializer, new GraphSerializer.Default(), new MediaPackageSerializer.Default()));
        // The map is written and then read back as plain maps, so the raw text from Raw is checked
        // as a real JSON structure.
        Map<?, ?> written = mapper.readValue(mapper.writeValueAsString(ImmutableMap.of("anchor", new Point(3, 4))), Map.class);
        // "@class" in the nested object shows that the element's own JSON was written, not
        // Jackson's bean properties.
        assertEquals(Point.class.getName(), ((Map<?, ?>) written.get("anchor")).get("@class"));
    }
}
