/*
 * Defines the contract for data elements that can be written to and filled from JSON-typed
 * strings, plus the TYPE descriptors that label them. TYPE holds fixed named constants and builds
 * compound LIST, GROUP and per-mime-type ASSET descriptors on demand. Each of these is interned in
 * one shared static cache, so equal requests return the same instance. Default keeps id, name and
 * tags and reads them from a JSON object. Default2 routes both populate and to through a map, so
 * subclasses add their own fields by overriding populateFromMap and toMap while parsing and
 * stringifying stay here.
 */
package com.obmevan.share.processor.data_provider;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.validators.Validate;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.bean.BeanCopy;

public interface Element
{
    public static final String NAME = Element.class.getName();
    /**
     * Shared Jackson mapper that Default2.toMap uses to turn an element's readable properties into
     * a map.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper ();
    /**
     * Key in toMap output whose value is the concrete class name of the element.
     */
    public static final String CLASS_ANNOTATION_IDENTIFIER = "@class";
    public static final String TAG_FIELD_IDENTIFIER = "tags";

    public StringMimeType to(final String client_id);

    public boolean populate(
            final StringMimeType from
    );

    @JsonIgnore
    public TYPE getType();

    public String getID();
    public void setID(
            final String id
    );

    public String getName();


    public void setName(
            final String name
    );


    public List<String> getTags ();

    public void setTags (
            final List<String> tags
    );


    /**
     * Type descriptor compared by name plus its ordered component list, so two compound types with
     * the same name and the same components are equal even when built separately.
     */
    public static class TYPE
    {
        private final String _name;
        /**
         * Components of a compound type. This is empty for the named constants and for asset
         * types; getCompoundType assigns it after creating the instance.
         */
        private List<TYPE> _types = new ArrayList<>();


        public final static TYPE ANY = new TYPE ("ANY");
        public final static TYPE ASSET = new TYPE ("ASSET");
        public final static TYPE METADATA = new TYPE ("METADATA");
        public final static TYPE TIMESTAMP = new TYPE ("TIMESTAMP");
        public final static TYPE DURATION = new TYPE ("DURATION");

        public final static TYPE VIDEO_FRAME = new TYPE ("VIDEO_FRAME");
        public final static TYPE AUDIO_FORMAT = new TYPE ("AUDIO_FORMAT");
        public final static TYPE ENCODED_VIDEO_PACKET = new TYPE ("ENCODED_VIDEO_PACKET");
        public final static TYPE ENCODED_AUDIO_PACKET = new TYPE ("ENCODED_AUDIO_PACKET");

        public final static TYPE POINT = new TYPE ("POINT");
        public final static TYPE SIZE = new TYPE ("SIZE");
        public final static TYPE RECTANGLE = new TYPE ("RECTANGLE");
        public final static TYPE RANGE = new TYPE ("RANGE");
        public final static TYPE RATIO = new TYPE ("RATIO");

        public final static TYPE TEXT = new TYPE ("TEXT");
        public final static TYPE TABLE_OF_CONTENTS = new TYPE ("TABLE_OF_CONTENTS");
        public final static TYPE TABLE_OF_CONTENTS_ENTRY = new TYPE ("TABLE_OF_CONTENTS_ENTRY");
        public final static TYPE SCENE_CHANGE = new TYPE ("SCENE_CHANGE");
        public final static TYPE SCENE_CHANGE_ENTRY = new TYPE ("SCENE_CHANGE_ENTRY");
        public final static TYPE TRANSCRIPT = new TYPE("TRANSCRIPT");
        public final static TYPE MONOLOGUE = new TYPE("MONOLOGUE");
        public final static TYPE SENTENCE = new TYPE("SENTENCE");
        public final static TYPE WORD = new TYPE("WORD");

        public final static TYPE OAUTH_TOKEN = new TYPE("OAUTH_TOKEN");


        private TYPE (
                final String name
        )
        {
            _name = name;
        }

        /**
         * Returns the stored list itself rather than a copy.
         */
        public List<TYPE> getTypes ()
        {
            return _types;
        }

        /**
         * The varargs form wraps the arguments with Arrays.asList, a fixed-size view, and that
         * view becomes the new type's component list.
         */
        public static TYPE listOf (
                final TYPE... elements
        )
        {
            return listOf (Arrays.asList (elements));
        }

        public static TYPE listOf (
                final List<TYPE> elements
        )
        {
            return getCompoundType ("LIST", elements);
        }

        public static TYPE groupOf (
                final TYPE... elements
        )
        {
            return groupOf (Arrays.asList (elements));
        }

        public static TYPE groupOf (
                final List<TYPE> types
        )
        {
            return getCompoundType ("GROUP", types);
        }

        /**
         * Collects, by reflection, every static final field of type TYPE declared in this class.
         * That covers the named constants but no compound or asset type built later. The result is
         * read-only, its order follows getDeclaredFields, which the platform does not guarantee,
         * and an access failure is rethrown unchecked.
         */
        public static List<TYPE> values ()
        {
            final List<TYPE> types = Lists.newArrayList ();

            for (final Field field : TYPE.class.getDeclaredFields ())
            {
                if (Modifier.isStatic (field.getModifiers ()) &&
                        Modifier.isFinal (field.getModifiers ()) &&
                        field.getType () == TYPE.class) try
                {
                    types.add ((TYPE) field.get (null));
                }
                catch (final IllegalArgumentException exception)
                {
                    throw new RuntimeException (exception);
                }
                catch (final IllegalAccessException exception)
                {
                    throw new RuntimeException (exception);
                }
            }
            return Collections.unmodifiableList (types);
        }

        /**
         * Scans values() linearly, so it resolves only the named constants; a compound name such
         * as LIST or GROUP throws IllegalArgumentException.
         */
        public static TYPE valueOf (
                final String name
        )
        {
            for (final TYPE type : values ())

                if (type.name ().equals (name))

                    return type;


            throw new IllegalArgumentException ("No such value: "+ name);
        }

        /**
         * The cache key starts at mimeType.hashCode() and moves past entries held by other mime
         * types. A null mimeType throws NullPointerException.
         */
        public static TYPE assetOfType (
                final String mimeType
        )
        {
            // Creates the ASSET bucket on first use; it lives in the same cache as the LIST and
            // GROUP buckets but under its own key.
            if (!_compoundTypes.containsKey ("ASSET"))
                _compoundTypes.put ("ASSET", new HashMap<> ());

            final Map<Integer, TYPE> assetTypes = _compoundTypes.get ("ASSET");

            int key = mimeType.hashCode ();
            // Linear probing: if one mime type already sits at slot h and a different mime type
            // also hashes to h, the loop moves on and stores the second at h+1. A later lookup of
            // that second type walks the same path and finds it there. The cast holds because only
            // AssetType instances are put in this bucket.
            while (assetTypes.containsKey (key) && !((AssetType) assetTypes.get (key))._mimeType.equals (mimeType))
                key++;

            if (!assetTypes.containsKey (key))
                assetTypes.put (key, new AssetType (mimeType));

            return assetTypes.get (key);
        }

        /**
         * Cache of built types: the outer key is LIST, GROUP or ASSET, and the inner key is a
         * probed hash slot. Nothing here removes entries.
         */
        private final static Map<String, Map<Integer, TYPE>> _compoundTypes = new HashMap<> ();


        private static TYPE getCompoundType (
                final String typeName,
                final List<TYPE> elements
        )
        {
            if (!_compoundTypes.containsKey (typeName))
                _compoundTypes.put (typeName, new HashMap<> ());

            final Map<Integer, TYPE> types = _compoundTypes.get (typeName);


            // Probes from the list's hash until it finds an empty slot or a type whose components
            // equal the wanted list. For example, two calls to listOf(TEXT) compute the same hash,
            // and the second finds and returns the LIST[TEXT] stored by the first.
            int key = elements.hashCode ();
            // A list that Validate.isValid rejects is compared as an empty list, so such requests
            // resolve to the same component-less type.
            final List<TYPE> wanted = Validate.isValid (elements) ? elements : new ArrayList<> ();
            while (types.containsKey (key) && !types.get (key)._types.equals (wanted))
                key++;
            if (!types.containsKey (key))
            {
                TYPE type = new TYPE (typeName);
                types.put (key, type);
                // Stores the caller's list itself as the component list.
                type._types = Validate.isValid (elements) ? elements : new ArrayList<> ();
            }
            return types.get (key);
        }

        public String name ()
        {
            return _name;
        }



        /**
         * to String
         *
         * @return String
         */
        @Override
        public String toString ()
        {
            // A named constant prints just its name; a LIST of TEXT and WORD prints LIST[TEXT,
            // WORD].
            return _name + (_types.isEmpty () ? "" : _types);
        }



        /**
         * Hash Code
         *
         * @return Hash Code
         */
        @Override
        public int hashCode ()
        {
            // Sums the name hash and the components hash, which agrees with equals since both
            // compare those two values.
            return _name.hashCode () + _types.hashCode ();
        }


        /**
         * Equals
         *
         * @param instance Instance to test against this instance
         * @return True if instance is the same as this instance, otherwise False
         */
        @Override
        public boolean equals (Object instance)
        {
            // Comparing getClass keeps a plain TYPE and an AssetType unequal even though both are
            // named ASSET, so TYPE.ASSET never equals a result of assetOfType.
            if (instance == null || !instance.getClass ().equals (this.getClass ()))

                return false;


            final TYPE typeInstance = (TYPE) instance;

            return _name.equals (typeInstance._name) && _types.equals (typeInstance._types);
        }



        /**
         * An ASSET descriptor tied to one mime type; only assetOfType creates it.
         */
        private static class AssetType extends TYPE
        {
            final String _mimeType;

            AssetType (
                    final String mimeType
            )
            {
                super ("ASSET");

                _mimeType = mimeType;
            }

            /**
             * to String
             *
             * @return String
             */
            @Override
            public String toString ()
            {
                return "ASSET" + "(" + _mimeType + ")";
            }


            /**
             * Hash Code
             *
             * @return Hash Code
             */
            @Override
            public int hashCode ()
            {
                return super.hashCode () + _mimeType.hashCode ();
            }


            /**
             * Equals
             *
             * @param instance Instance to test against this instance
             * @return True if instance is the same as this instance, otherwise False
             */
            @Override
            public boolean equals (Object instance)
            {
                if ((instance == null || !instance.getClass ().equals (this.getClass ())))

                    return false;


                final AssetType assetInstance = (AssetType) instance;

                // Equality rests on the mime type alone, since every instance has the name ASSET
                // and an empty component list.
                return _mimeType.equals (assetInstance._mimeType);
            }
        }
    }

    /**
     * Map keys for id and name that subclasses use in toMap; they match the keys that Default and
     * Default2 read.
     */
    static class Fields
    {
        public static final String ID = "id";
        public static final String NAME = "name";

        private Fields ()
        {
            super ();
        }
    }


    public static class Default implements Element
    {
        /**
         * One JSON helper shared by Default and all its subclasses, used by populate and to.
         */
        protected static JSON _json = new JSON.Default ();

        /**
         * Until a setter or populate runs, getTags returns this read-only empty list.
         */
        private List<String> _tags = Collections.EMPTY_LIST;
        private String _id;
        private String _name;


        public List<String> getTags ()
        {
            return _tags;
        }

        public void setTags (
                final List<String> tags
        )
        {
            // Stores an immutable copy, so later changes to the caller's list do not show here.
            // Guava's copyOf throws NullPointerException on a null list or a null entry.
            _tags = ImmutableList.copyOf (tags);
        }


        public String getID ()
        {
            return _id;
        }

        public void setID (
                final String id
        )
        {
            _id = id;
        }


        public String getName ()
        {
            return _name;
        }

        public void setName (
                final String name
        )
        {
            _name = name;
        }

        /**
         * Copies only the other element's tags and leaves id and name as they are; always returns
         * true.
         */
        public boolean populate (
                final Element element
        )
        {
            setTags (element.getTags ());

            return true;
        }

        @Override
        public TYPE getType ()
        {
            return TYPE.ANY;
        }

        @Override
        public boolean populate (
                final StringMimeType stringMimeType
        )
        {
            // getOrRethrow throws when the content does not parse as a JSON object, so this
            // overload does not return false. A non-string id or name fails the cast with
            // ClassCastException.
            final Map<String, Object> rootMap = (Map<String, Object>) _json.parse (stringMimeType.getContent (), Map.class).getOrRethrow ();

            /* Populate the essential fields common to all elements */
            _id = (String) rootMap.get ("id");
            _name = (String) rootMap.get ("name");
            // Assigns the field directly, bypassing setTags, so the parsed list is kept as given
            // rather than copied.
            _tags = (List<String>) rootMap.getOrDefault ("tags", Collections.EMPTY_LIST);

            return true;
        }

        @Override
        public StringMimeType to (final String client_id)
        {
            // The base form always serializes to an empty JSON object.
            return new StringMimeType (StringMimeType.FORMAT_TYPE.JSON, "{}");
        }
    }

    /**
     * Both populate and to are final and go through maps: populate parses into a map and hands it
     * to populateFromMap, while to stringifies toMap. Subclasses therefore customize only the two
     * map methods.
     */
    public static class Default2 extends Default
    {
        public final boolean populate (
                final StringMimeType stringMimeType
        )
        {
            // or(null) turns a parse failure into null, so bad JSON returns false here instead of
            // throwing as in Default.
            final Map<String, ?> rootMap = (Map<String, ?>) _json.parse (stringMimeType.getContent (), Map.class).or (null);

            if (rootMap == null) return false;
            else return populateFromMap (rootMap);
        }


        public final StringMimeType to (
                final String client_id
        )
        {
            return new StringMimeType (StringMimeType.FORMAT_TYPE.JSON, _json.stringify (toMap ()).getOrRethrow ());
        }

        public boolean populateFromMap (
                Map<String, ?> map
        )
        {
            // Only keys present in the map overwrite current values, so a partial map updates the
            // element in place.
            if (map.containsKey ("id")) setID ((String) map.get ("id"));
            if (map.containsKey ("name")) setName ((String) map.get ("name"));

            if (map.containsKey("tags"))
                setTags((List<String>) map.get("tags"));

            // jodd's BeanCopy then copies the map's entries onto matching properties of this
            // object.
            BeanCopy.fromMap(map).toBean (this).copy ();

            return true;
        }

        public Map<String, ?> toMap ()
        {
            // Jackson builds the map from this object's readable properties. Copying it into a
            // LinkedHashMap keeps that key order and gives a map that @class can be added to.
            final Map<String, Object> rootMap = Maps.newLinkedHashMap ((Map<String, Object>) OBJECT_MAPPER.convertValue (this, Map.class));
            rootMap.put (Element.CLASS_ANNOTATION_IDENTIFIER, this.getClass ().getName ());
            return Collections.unmodifiableMap (rootMap);
        }


        /**
         * Populates the given element from the map and returns that same instance, so a subclass
         * factory can build and fill an element in one expression.
         */
        protected static <T extends Element.Default2> T mapToChildElement (
                final Map<String, ?> map,
                final T element
        )
        {
            element.populateFromMap (map);
            return element;
        }
    }
}
