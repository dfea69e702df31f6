/*
 * Base value object for capture devices. It holds a media type, name, display name, description
 * and two status flags, each with a plain setter and getter. getSanitizedID derives a lowercase id
 * from the name each time it is called. equals and hashCode cover all six fields through the
 * getters. canEqual lets a subclass decline equality with a plain DeviceVO, which keeps equals
 * symmetric.
 */
package cattura.agents.configuration.model.vos.capture.legacy;

import cattura.utils.media.properties.MediaTypes;
import cattura.utils.string.StringUtilities;

import java.io.Serializable;

public abstract class DeviceVO implements Serializable
{
    private MediaTypes.Device _type;
    private String _name;
    private String _prettyName;
    private String _description;
    private boolean _isTested;
    private boolean _isUsable;
    
    
    
    /**
     * Chains through DeviceVO(String), so the name ends up "" and the type VIDEO.
     */
    public DeviceVO()
    {
        this("");
    }
    /**
     * Without an explicit type, the type defaults to VIDEO.
     */
    public DeviceVO(String $name)
    {
        this($name, MediaTypes.Device.VIDEO);
    }
    /**
     * AudioDeviceVO's no-argument constructor comes through here with AUDIO, leaving the name "".
     */
    public DeviceVO(MediaTypes.Device $type)
    {
        this("", $type);
    }
    /**
     * Every constructor ends here; pretty name and description stay null and both flags false
     * until their setters run.
     */
    public DeviceVO(String $name, MediaTypes.Device $type)
    {
        _type = $type;
        _name = $name;
    }
    
    
    
    //-----------------////////////////////////////////--------------------/////////////////////
    //*****************---------------|MUTATORS|--------------*******************///////////////
    //<<<<<-----------------////////////////////////////////////////--------------------->>>>>/////
    //                                     ||                                                      
    //                                     ||                                                      
    //                                     \/                                                      
    public final void setType(MediaTypes.Device $type)
    {
        _type = $type;
    }
    public final void setName(String $name)
    {
        _name = $name;
    }
    public final void setPrettyName(String $prettyName)
    {
        _prettyName = $prettyName;
    }
    public final void setDescription(String $description)
    {
        _description = $description;
    }
    public final void setTested(boolean $tested)
    {
        _isTested = $tested;
    }
    public final void setUsable(boolean $usable)
    {
        _isUsable = $usable;
    }
    
    
    
    //-----------------////////////////////////////////--------------------/////////////////////
    //*****************---------------|ACCESSORS|-----------------*******************///////////
    //<<<<<-----------------////////////////////////////////////////--------------------->>>>>/////
    //                                     ||                                                      
    //                                     ||                                                      
    //                                     \/                                                      
    
    public final MediaTypes.Device getType()
    {
        return _type;
    }
    public final String getName()
    {
        return _name;
    }
    public final String getPrettyName()
    {
        return _prettyName;
    }
    
    /**
     * Nothing is cached: the name passes through StringUtilities.createSafeID and is lowercased on
     * every call, so setName changes the result at once.
     */
    public final String getSanitizedID()
    {
        return StringUtilities.createSafeID(_name).toLowerCase();
    }
    
    
    
    public final String getDescription()
    {
        return _description;
    }
    public final boolean isTested()
    {
        return _isTested;
    }
    public final boolean isUsable()
    {
        return _isUsable;
    }

    /**
     * Reads every field through its getter; null fields print as "null".
     */
    public String toString()
    {
        return "DeviceVO(_type=" + getType() + ", _name=" + getName() + ", _prettyName=" + getPrettyName() + ", _description=" + getDescription() + ", _isTested=" + isTested() + ", _isUsable=" + isUsable() + ")";
    }

    /**
     * Compares fields null-aware; other.canEqual(this) keeps it symmetric:
     * DeviceVO.equals(aVideoDevice) asks VideoDeviceVO.canEqual, which rejects a plain DeviceVO.
     */
    public boolean equals(final Object o)
    {
        if (o == this) return true;
        if (!(o instanceof DeviceVO)) return false;
        final DeviceVO other = (DeviceVO) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$_type = getType();
        final Object other$_type = other.getType();
        if (this$_type == null ? other$_type != null : !this$_type.equals(other$_type)) return false;
        final Object this$_name = getName();
        final Object other$_name = other.getName();
        if (this$_name == null ? other$_name != null : !this$_name.equals(other$_name)) return false;
        final Object this$_prettyName = getPrettyName();
        final Object other$_prettyName = other.getPrettyName();
        if (this$_prettyName == null ? other$_prettyName != null : !this$_prettyName.equals(other$_prettyName)) return false;
        final Object this$_description = getDescription();
        final Object other$_description = other.getDescription();
        if (this$_description == null ? other$_description != null : !this$_description.equals(other$_description)) return false;
        if (isTested() != other.isTested()) return false;
        if (isUsable() != other.isUsable()) return false;
        return true;
    }

    /**
     * Subclasses that add state override this to narrow the accepted type; AudioDeviceVO keeps
     * this version.
     */
    protected boolean canEqual(final Object other)
    {
        return other instanceof DeviceVO;
    }

    /**
     * Uses the same fields as equals, so equal objects hash equally; with type null the first step
     * gives 1*59+43 = 102, a null name then gives 102*59+43 = 6061, and each flag adds 79 for true
     * or 97 for false.
     */
    public int hashCode()
    {
        final int PRIME = 59;
        int result = 1;
        final Object $_type = getType();
        result = (result * PRIME) + ($_type == null ? 43 : $_type.hashCode());
        final Object $_name = getName();
        result = (result * PRIME) + ($_name == null ? 43 : $_name.hashCode());
        final Object $_prettyName = getPrettyName();
        result = (result * PRIME) + ($_prettyName == null ? 43 : $_prettyName.hashCode());
        final Object $_description = getDescription();
        result = (result * PRIME) + ($_description == null ? 43 : $_description.hashCode());
        result = (result * PRIME) + (isTested() ? 79 : 97);
        result = (result * PRIME) + (isUsable() ? 79 : 97);
        return result;
    }
}
