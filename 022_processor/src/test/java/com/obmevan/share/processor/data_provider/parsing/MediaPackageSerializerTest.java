/*
 * Writes a media package as JSON by hand and reads it with MediaPackageSerializer.Default. It
 * checks that sources, outputs and destinations are linked to each other, then writes it back and
 * checks that a second cycle gives the same text.
 */
package com.obmevan.share.processor.data_provider.parsing;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.RemoteAsset;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class MediaPackageSerializerTest {
    private final ConfigSerializer _elements = new ConfigSerializer.Default();
    private final MediaPackageSerializer _serializer = new MediaPackageSerializer.Default();

    /**
     * Parses the element's JSON into maps and lists, so it nests as an object inside the
     * hand-built structure instead of as a string.
     */
    private Object json(Element element) {
        return JSON.JSON.parse(_elements.elementToString(element).get().getContent()).getOrRethrow();
    }

    @Test
    public void aPackageIsReadAndWrittenBackTheSame(@TempDir Path root) {
        // The output names the source "gone", which no entry under "sources" defines, together
        // with the real source "cam".
        String written = (String) JSON.JSON.stringify(ImmutableMap.builder()
                .put("id", "mp1").put("title", "Lecture").put("creationDate", 1000).put("root", root.toString())
                .put("sources", ImmutableMap.of("cam", ImmutableMap.of("sourceID", "cam",
                        "videoFrame", json(new VideoFrame().setSize(640, 480).setSourceID("cam")), "metadata", json(Metadata.of("model", "X")))))
                .put("outputs", ImmutableMap.of("video", ImmutableMap.of("entry", "video.mp4", "type", "video", "file", "out/video.mp4",
                        "element", json(new Asset("video/mp4", new File(root.toFile(), "out/video.mp4"))), "sources", ImmutableList.of("cam", "gone"))))
                .put("publishing", ImmutableMap.of("site", ImmutableMap.of("consumes", ImmutableList.of("video"),
                        "outputs", ImmutableMap.of("remote", ImmutableMap.of("element", json(new RemoteAsset("video/mp4", "/v/1")))))))
                .build()).getOrRethrow();

        MediaPackage mediaPackage = _serializer.mediaPackageFromString(StringMimeType.ofJSON(written)).get();
        MediaPackage.Output output = mediaPackage.getOutputs().get("video");
        MediaPackage.Source source = mediaPackage.getSources().get("cam");

        // "file" is given relative, as "out/video.mp4", and comes back as a File under the package
        // root.
        assertEquals(new File(root.toFile(), "out/video.mp4"), output.getFile().get());
        // Only "cam" remains, so an unknown source id is left out of the output's sources.
        assertEquals(ImmutableList.of(source), output.getSources());
        // Source elements are read from per-type keys such as "videoFrame" and "metadata", and are
        // found again by their class.
        assertEquals(640, ((VideoFrame) source.getElementOfType(VideoFrame.class).get()).getWidth());
        assertEquals("X", ((Metadata) source.getElementOfType(Metadata.class).get()).get("model"));
        // Output does not override equals, so contains() proves the destination holds the very
        // same Output object, not a copy.
        assertTrue(mediaPackage.getPublishing().get("site").getConsumes().contains(output));
        // A destination's own outputs are rebuilt from their "element" entries as well.
        assertTrue(mediaPackage.getPublishing().get("site").getOutputs().get("remote").getElement() instanceof RemoteAsset);

        String again = _serializer.mediaPackageToString(mediaPackage).get().getContent();
        Map<?, ?> reread = (Map<?, ?>) JSON.JSON.parse(again, Map.class).getOrRethrow();
        // The file is written back relative to the root, exactly as it was given.
        assertEquals("out/video.mp4", ((Map<?, ?>) ((Map<?, ?>) reread.get("outputs")).get("video")).get("file"));
        // Reading and writing the written text again gives identical text, so a second cycle
        // changes nothing.
        assertEquals(again, _serializer.mediaPackageToString(_serializer.mediaPackageFromString(StringMimeType.ofJSON(again)).get()).get().getContent());
    }
}
