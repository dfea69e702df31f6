/*
 * Wraps an AWT color as an element. It reads the color from a name or a hex string and writes it
 * back as a lowercase #rrggbb string under the color key. Decoding accepts eleven common names,
 * and for longer strings it keeps only the last six characters. Input it cannot read falls back to
 * black.
 */
package com.obmevan.share.processor.data_provider.elements;

import cattura.utils.validators.Validate;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Color extends Element.Default2
{
    public static final String NAME = Color.class.getName ();
    public static final Logger LOGGER = Logger.getLogger (Color.NAME);

    /**
     * Keys are lowercase and decode lowercases its input before the lookup, so Red and RED also
     * match.
     */
    private final static Map<String, java.awt.Color> COLOR_NAMES = new ImmutableMap.Builder<String, java.awt.Color> ()
            .put ("black", java.awt.Color.BLACK)
            .put ("white", java.awt.Color.WHITE)
            .put ("yellow", java.awt.Color.YELLOW)
            .put ("red", java.awt.Color.RED)
            .put ("blue", java.awt.Color.BLUE)
            .put ("green", java.awt.Color.GREEN)
            .put ("orange", java.awt.Color.ORANGE)
            .put ("pink", java.awt.Color.PINK)
            .put ("magenta", java.awt.Color.MAGENTA)
            .put ("cyan", java.awt.Color.CYAN)
            .put ("gray", java.awt.Color.GRAY)
            .build ();


    private java.awt.Color _color = java.awt.Color.BLACK;


    public Color ()
    {
        super ();
    }

    public Color (final String color)
    {
        // A string that cannot be decoded becomes black.
        this (decode (color, java.awt.Color.BLACK));
    }

    public Color (final java.awt.Color color)
    {
        _color = color;
    }


    @Override
    public Map<String, ?> toMap()
    {
        final Map<String, Object> rootMap = Maps.newLinkedHashMap ();

        rootMap.put (Element.CLASS_ANNOTATION_IDENTIFIER, NAME);
        rootMap.put (Element.Fields.ID, getID ());
        rootMap.put (Element.Fields.NAME, getName ());
        rootMap.put (Element.TAG_FIELD_IDENTIFIER, getTags());
        rootMap.put ("color", encode (_color));

        return Collections.unmodifiableMap (rootMap);
    }

    @Override
    public boolean populateFromMap(final Map<String, ?> map)
    {
        // Without a color key the element is left untouched, id, name and tags included, and false
        // is returned.
        if (!map.containsKey ("color"))
        {
            return false;
        }


        super.populateFromMap (map);


        _color = decode ((String) ((Map<String, Object>) map).getOrDefault ("color", "#000000"), java.awt.Color.BLACK);

        return true;
    }

    public final String getColorAsString ()
    {
        return encode (_color);
    }

    public final java.awt.Color getColor ()
    {
        return _color;
    }

    private static java.awt.Color decode (
            final String hex_color,
            final java.awt.Color defaultColor
    )
    {
        // Input that Validate.isValid rejects yields black.
        if (!Validate.isValid (hex_color))
            return Validate.isValid (hex_color) ? defaultColor : java.awt.Color.black;


        if (COLOR_NAMES.containsKey (hex_color.toLowerCase ())) return COLOR_NAMES.get (hex_color.toLowerCase ());


        // Input that is not a name and is shorter than six characters returns the default; a short
        // form such as #fff lands here.
        if (hex_color.length () < 6)
            return Validate.isValid (hex_color) ? defaultColor : java.awt.Color.black;


        // Keeps the last six characters and makes sure there is a leading #. For example, #ff8800
        // and 0xff8800 both become #ff8800, which AWT decodes to red 255, green 136, blue 0.
        final String cleanedHexString = hex_color.substring (hex_color.length () - 6);

        final String hexString = (cleanedHexString.startsWith ("#") ? "" : "#") + cleanedHexString;


        try
        {
            return java.awt.Color.decode (hexString);

        } catch (final NumberFormatException numberFormatException)
        {
            // Logs the rewritten string, not the original input, together with the color returned
            // instead.
            LOGGER.log(
                    Level.WARNING,
                    "Failed to decode color ({0}) defaulting to ({1})",
                    new Object[] { hexString, defaultColor }
            );

            return Validate.isValid (hex_color) ? defaultColor : java.awt.Color.black;
        }
    }

    private static String encode (
            final java.awt.Color color
    )
    {
        final String zeros = "00";
        final String redHexString = Integer.toHexString (color.getRed ());
        final String greenHexString = Integer.toHexString (color.getGreen ());
        final String blueHexString = Integer.toHexString (color.getBlue ());
        // Pads each channel to two hex digits with the part of "00" the digits do not fill. For
        // example, red 10 gives "a", preceded by "0", for "0a". Alpha is dropped.
        return "#" + zeros.substring (redHexString.length()) + redHexString +
                zeros.substring (greenHexString.length()) + greenHexString +
                zeros.substring (blueHexString.length()) + blueHexString;
    }

    @Override
    public TYPE getType()
    {
        return null;
    }
}
