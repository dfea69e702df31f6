/*
 * Adds media details to an Asset: a media type string, a duration, and optional audio and video
 * format elements. toMap extends the Asset map with these, and each nested element is serialized
 * and parsed back into a map. populateFromMap reads them back, and it replaces audio and video
 * only when the input holds them.
 */
package com.obmevan.share.processor.data_provider.elements;

import cattura.utils.parsing.JSON;

import com.google.common.collect.Maps;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class MediaAsset extends Asset {
    public static final String NAME = MediaAsset.class.getName();
    public static final Logger LOGGER = Logger.getLogger(MediaAsset.NAME);

    // ============================================================================
    // Fields
    // ============================================================================

    private String _type = "audio_video";
    /**
     * The defaults are "audio_video" and a zero-millisecond duration, so a freshly built asset has
     * values in those two slots.
     */
    private Timestamp _duration = new Duration(0L, TimeUnit.MILLISECONDS);

    private AudioFormat _audio;
    private VideoFrame _video;

    public MediaAsset() {

    }

    public MediaAsset(String mimeType, File file) {
        update(mimeType, file);
    }

    public MediaAsset(String mimeType, File file, String fileAlias) {
        update(mimeType, file);
        setFileAlias(fileAlias);
    }

    // ============================================================================
    // Element
    // ============================================================================

    @Override
    public Map<String, Object> toMap() {
        // Starts from the Asset's map in its own order, then overwrites "@class" so the entry
        // names this subclass.
        Map<String, Object> structure = Maps.newLinkedHashMap(super.toMap());

        structure.put("@class", NAME);

        structure.put("type", _type);
        structure.put("tags", getTags());
        structure.put("duration", JSON.JSON.parse(_duration.to("").getContent(), Map.class).getOrRethrow());
        // A missing audio or video is written as an explicit null entry rather than left out.
        structure.put("audio", _audio != null ? JSON.JSON.parse(_audio.to("").getContent(), Map.class).getOrRethrow() : null);
        structure.put("video", _video != null ? JSON.JSON.parse(_video.to("").getContent(), Map.class).getOrRethrow() : null);

        // The returned map is a read-only view, and writes through it throw
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(structure);
    }

    @Override
    public boolean populateFromMap(Map<String, ?> map) {
        super.populateFromMap(map);

        // A missing "type" entry sets the media type to null rather than keeping the default.
        setMediaType((String) map.get("type"));

        // The duration is rebuilt as a plain Timestamp from the "duration" entry, so after
        // reading, getDuration no longer returns a Duration instance.
        _duration = new Timestamp();
        _duration.populateFromMap((Map<String, Object>) map.get("duration"));

        // Absent or null audio and video entries leave any values already set untouched.
        if (map.containsKey("video") && map.get("video") != null) {
            _video = new VideoFrame();
            _video.populateFromMap((Map<String, Object>) map.get("video"));
        }

        if (map.containsKey("audio") && map.get("audio") != null) {
            _audio = new AudioFormat();
            _audio.populateFromMap((Map<String, Object>) map.get("audio"));
        }

        return true;
    }

    // ============================================================================
    // Setter/Getter
    // ============================================================================

    public String getMediaType() {
        return _type;
    }

    public MediaAsset setMediaType(String type) {
        _type = type;
        return this;
    }

    public AudioFormat getAudio() {
        return _audio;
    }

    public MediaAsset setAudio(AudioFormat audio) {
        _audio = audio;
        return this;
    }

    public VideoFrame getVideo() {
        return _video;
    }

    public MediaAsset setVideo(VideoFrame video) {
        _video = video;
        return this;
    }

    public Timestamp getDuration() {
        return _duration;
    }

    public MediaAsset setDuration(Timestamp duration) {
        _duration = duration;
        return this;
    }
}
