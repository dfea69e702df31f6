/*
 * Describes a file-backed asset: its mime type, file, display alias, description, a DISPLAY or
 * FILE_SELECTOR mode and a creation time in milliseconds. It writes these into an ordered map
 * under fixed keys and reads the same keys back. This sits on top of the id, name and tags
 * handling of Element.Default2, whose populate and to call these map methods.
 */
package com.obmevan.share.processor.data_provider.elements;

import cattura.utils.validators.Validate;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

public class Asset extends Element.Default2
{
    public static final String NAME = Asset.class.getName ();
    public final static Logger LOGGER = Logger.getLogger (Asset.NAME);

    public enum MODE
    {
        DISPLAY,
        FILE_SELECTOR
    };

    /**
     * DISPLAY is the default, and it is also the result when a map carries no usable mode.
     */
    private MODE _mode = MODE.DISPLAY;

    private String _mimeType = "";
    private File _file = null;
    private String _fileAlias = "";
    private String _description = "";
    /**
     * Milliseconds since the epoch; stays 0 until a setter or a map sets it.
     */
    private long _creationDate;


    public Asset() {}

    public Asset(
            final String mimeType,
            final File file
    )
    {
        update (mimeType, file);
    }

    public Asset(
            final String mimeType,
            final File file,
            final String file_name
    )
    {
        update (mimeType, file);
        setFileAlias (file_name);
    }


    @Override
    public Map<String, Object> toMap ()
    {
        final Map<String, Object> rootMap = Maps.<String, Object>newLinkedHashMap ();

        // Writes Asset's own class name as the @class value.
        rootMap.put (Element.CLASS_ANNOTATION_IDENTIFIER, NAME);

        rootMap.put (Element.Fields.ID, getID ());
        rootMap.put (Element.Fields.NAME, getName ());

        rootMap.put (Element.TAG_FIELD_IDENTIFIER, getTags ());
        rootMap.put ("mimeType", getMimeType ());

        // A missing file is written as an empty path, which populateFromMap reads back as new
        // File("") rather than null.
        rootMap.put ("path", _file == null ? "" : _file.getPath ());
        rootMap.put (
                "fileAlias",
                getFileAlias ());

        rootMap.put (
                "description",
                getDescription ());


        rootMap.put (
                "mode",
                getMode ().name ());

        rootMap.put (
                "creationDate",
                _creationDate);

        return Collections.unmodifiableMap (rootMap);
    }


    @Override
    public boolean populateFromMap (final Map<String, ?> map)
    {
        // The base call sets id, name and tags and copies map entries onto matching properties.
        // The lines after it then set the asset fields again, using explicit defaults for absent
        // keys.
        super.populateFromMap (map);

        final Map<String, Object> rootMap = (Map<String, Object>) map;

        _mimeType = (String) rootMap.getOrDefault ("mimeType", "");
        _file = new File ((String) rootMap.getOrDefault ("path", ""));
        _fileAlias = (String) rootMap.getOrDefault ("fileAlias", "");
        _description = (String) rootMap.getOrDefault ("description", "");

        if (rootMap.containsKey ("creationDate"))
            _creationDate = ((Number) rootMap.get ("creationDate")).longValue ();

        try
        {
            final String mode = (String) rootMap.getOrDefault ("mode", "");

            // An empty or absent mode falls back to DISPLAY. A name that is not in MODE makes
            // valueOf throw IllegalArgumentException, which propagates to the caller.
            _mode = Validate.isValid (mode) ? MODE.valueOf (mode) : MODE.DISPLAY;
        }
        catch (NullPointerException ignore)
        {
            _mode = MODE.DISPLAY;
        }

        return true;
    }

    public final MODE getMode()
    {
        return _mode;
    }

    public final Asset setMode (
            final MODE mode
    )
    {
        _mode = mode;
        return this;
    }

    public final String getMimeType()
    {
        return _mimeType;
    }

    public void setMimeType (
            final String mimeType
    )
    {
        _mimeType = mimeType;
    }

    public final String getPath ()
    {
        // Same rule as in toMap: no file means an empty path.
        return _file == null ? "" : _file.getPath ();
    }

    public void setPath (
            final String path
    )
    {
        _file = new File (path);
    }

    public final File getFile ()
    {
        return _file;
    }

    public final Asset update (
            final String mimeType,
            final File asset_file
    )
    {
        // A mime string that Validate.isValid rejects becomes empty; the file is kept as given,
        // including null.
        _mimeType = Validate.isValid (mimeType) ? mimeType : "";
        _file = asset_file;

        return this;
    }

    public final String getFileAlias ()
    {
        return _fileAlias;
    }

    public final Asset setFileAlias (
            final String file_name
    )
    {
        _fileAlias = Validate.isValid (file_name) ? file_name : "";

        return this;
    }

    public final String getDescription ()
    {
        return _description;
    }

    public final Asset setDescription (
            final String description
    )
    {
        _description = Validate.isValid (description) ? description : "";

        return this;
    }

    public final Date getCreationDate ()
    {
        // Builds a new Date from the stored milliseconds on every call, so changing the returned
        // object does not change the asset.
        return new Date (_creationDate);
    }

    public final Asset setCreationDate (
            final java.util.Date creation_date
    )
    {
        // A null argument throws NullPointerException.
        _creationDate = creation_date.getTime ();

        return this;
    }


    @Override
    public TYPE getType ()
    {
        return TYPE.ASSET;
    }
}
