/*
 * Models a speaker's name and an ordered list of sentences. toMap writes the base fields, the
 * speaker name and each sentence's own map; populateFromMap reads them back, building each
 * sentence from its child map. Equality, hashing and toString all use the name and the sentence
 * list by content.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Object describing a Monologue
 */
public class Monologue extends Element.Default2 {
    private static final String NAME = Monologue.class.getName();

    // ============================================================================
    // Fields
    // ============================================================================

    private String _speakerName;
    /**
     * Starts as an empty mutable list; the constructor and setSentences store the caller's list
     * itself, not a copy.
     */
    private List<Sentence> _sentences = Lists.newArrayList();

    public Monologue() {
    }

    @ConstructorProperties(value = {"speakerName", "sentences"})
    public Monologue(String speakerName, List<Sentence> sentences) {
        _speakerName = speakerName;
        _sentences = sentences;
    }

    // ============================================================================
    // Sentences
    // ============================================================================

    public boolean isEmpty() {
        // A null list counts as empty, so callers need not check for null first.
        return _sentences == null || _sentences.isEmpty();
    }

    public List<Sentence> getSentences() {
        // Returns an immutable copy, so edits must go through setSentences; changing a returned
        // list throws UnsupportedOperationException.
        return ImmutableList.copyOf(_sentences);
    }

    // ============================================================================
    // Element
    // ============================================================================

    @Override
    public Map<String, ?> toMap() {
        Map<String, Object> struct = Maps.newLinkedHashMap();

        struct.put("@class", NAME);

        struct.put("id", getID());
        struct.put("name", getName());
        struct.put("tags", getTags());

        struct.put("speakerName", _speakerName);
        // Each sentence serializes itself, so the output nests one map per sentence in list order.
        struct.put("sentences", _sentences.stream().map(Sentence::toMap).collect(Collectors.toList()));

        // Each call returns a new, mutable LinkedHashMap.
        return struct;
    }

    @Override
    public boolean populateFromMap(Map<String, ?> input) {
        super.populateFromMap(input);

        Map<String, Object> map = (Map<String, Object>) input;

        // The speaker name is kept when the key is absent, but a key that is present with a null
        // value clears it.
        if (map.containsKey("speakerName")) {
            _speakerName = (String) map.get("speakerName");
        }

        // Sentences are always replaced: a missing key yields an empty list, and each child map is
        // handed, together with a fresh Sentence, to mapToChildElement.
        _sentences = ((List<Map<String, Object>>) map.getOrDefault("sentences", Collections.emptyList()))
                .stream()
                .map(child -> mapToChildElement(child, new Sentence()))
                .collect(Collectors.toList());

        return true;
    }

    // ============================================================================
    // Setter/Getter
    // ============================================================================

    public String getSpeakerName() {
        return _speakerName;
    }

    public void setSpeakerName(String speakerName) {
        _speakerName = speakerName;
    }

    public void setSentences(List<Sentence> sentences) {
        _sentences = sentences;
    }

    // ============================================================================
    // Object
    // ============================================================================

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Monologue)) {
            return false;
        }
        Monologue other = (Monologue) o;
        // canEqual is asked of the other side so that a subclass which narrows it keeps equals
        // symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        Object thisSpeakerName = getSpeakerName();
        Object otherSpeakerName = other.getSpeakerName();
        if (thisSpeakerName == null ? otherSpeakerName != null : !thisSpeakerName.equals(otherSpeakerName)) {
            return false;
        }
        // getSentences returns copies, so the two lists are compared element by element with
        // Sentence.equals.
        Object thisSentences = getSentences();
        Object otherSentences = other.getSentences();
        return thisSentences == null ? otherSentences == null : thisSentences.equals(otherSentences);
    }

    protected boolean canEqual(Object other) {
        return other instanceof Monologue;
    }

    @Override
    public int hashCode() {
        int result = 1;
        Object speakerName = getSpeakerName();
        // A null name adds 43. For instance, an unnamed monologue with no sentences hashes to (1 *
        // 59 + 43) * 59 + 1 = 6019, since an empty list hashes to 1.
        result = result * 59 + (speakerName == null ? 43 : speakerName.hashCode());
        Object sentences = getSentences();
        result = result * 59 + (sentences == null ? 43 : sentences.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "Monologue(_speakerName=" + getSpeakerName() + ", _sentences=" + getSentences() + ")";
    }
}
