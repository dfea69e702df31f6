/*
 * Describes one video capture device. It holds a driver, plugin id, USB flag and bus info,
 * thumbnail file, and a VideoFrame holding width, height and frame rate. A configuration structure
 * is kept both as a map and as JSON text, and setConfigStructure is the only place that rebuilds
 * the text. createConfiguration parses that text into a Group and swaps in caller elements of
 * matching class, carrying the original frame's source ID onto replacement frames. The nested
 * Option class has the same constructor shapes and a shared INVALID instance. equals and hashCode
 * use the fields declared here, not those of DeviceVO.
 */
package cattura.agents.configuration.model.vos.capture.legacy;

import cattura.utils.media.properties.MediaTypes;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;

import java.awt.Dimension;
import java.io.File;
import java.util.Collections;
import java.util.Map;

public class VideoDeviceVO extends DeviceVO
{
    private File _thumbnail;
    private String _pluginID;
    /**
     * Every constructor, including those of Option, ends in the six-argument constructor, which
     * creates this frame; the size and rate accessors therefore delegate to it without a null
     * check.
     */
    private VideoFrame _videoFrame;
    private String _usbBusInfo;
    /**
     * The USB flag is set only through isUSBDevice(boolean); setting the bus info never changes
     * it.
     */
    private boolean _isUSB;
    private String _driver;
    /**
     * Starts as the immutable empty map, matching the "{}" text below; the two are updated
     * together only by setConfigStructure.
     */
    private Map<String, Object> _configStructure = Collections.EMPTY_MAP;
    
    /**
     * createConfiguration parses this text, not the map, so it decides what that method sees.
     */
    private StringMimeType _configStructureJSON = new StringMimeType( StringMimeType.FORMAT_TYPE.JSON, "{}" );
    
    //-====================================================================================================================================-
    //-----=[ STATIC CONSTS                                                                                                          ]=-----
    //-====================================================================================================================================-
    
    private static final String TOSTRING_FORMAT = "VideoDeviceVO[id=%s,name=%s,pluginId=%s,width=%s,height=%s,fps=%s,isUSBDevice=%s]";
    
    
    
    
    //-====================================================================================================================================-
    //-----=[ CONSTRUCTORS                                                                                                                ]=-----
    //-====================================================================================================================================-
    
    public VideoDeviceVO(final String $name, final String $prettyName, final String $driver)
    {
        // Width, height and frame rate default to -1 when not given.
        this($name, $prettyName, $driver, -1, -1, -1);
    }
    public VideoDeviceVO(final String $name, final String $prettyName, final String $driver, final int $width, final int $height)
    {
        this($name, $prettyName, $driver, $width, $height, -1);
    }
    public VideoDeviceVO(final String $name, final String $prettyName, final String $driver, final int $width, final int $height, final int $fps)
    {
        // The type is always VIDEO here.
        super($name, MediaTypes.Device.VIDEO);
        
        this.setPrettyName($prettyName);
        _driver = $driver;
        _videoFrame = new VideoFrame();
        // VideoFrame's setters return the frame, which allows the chained calls.
        _videoFrame.setWidth($width).setHeight($height).setFPS($fps);
    }
    
    //-====================================================================================================================================-
    //-----=[ MUTATORS                                                                                                                    ]=-----
    //-====================================================================================================================================-

    public final void updateDimensions(final Dimension $dimension)
    {
        // Unpacks the AWT Dimension into the int overload.
        updateDimensions($dimension.width, $dimension.height);
    }
    public final void updateDimensions(final int $width, final int $height)
    {
        _videoFrame.setWidth($width).setHeight($height);
    }
    public final void setWidth( final int $width )
    {
        _videoFrame.setWidth($width);
    }
    public final void setHeight( final int $height )
    {
        _videoFrame.setHeight($height);
    }
    /**
     * A float rate is passed straight to the frame; getFPS still reports an int from
     * VideoFrame.getFPS().
     */
    public final void setFPS( final float $fps )
    {
        _videoFrame.setFPS($fps);
    }
    public final void setFPS( final int $fps )
    {
        _videoFrame.setFPS($fps);
    }
    public final void setDriver( final String $driver )
    {
        _driver = $driver;
    }
    /**
     * Despite the getter-like name, this overload is the setter for the USB flag that
     * isUSBDevice() returns.
     */
    public final void isUSBDevice( final boolean $isUSB )
    {
        _isUSB = $isUSB;
    }
    public final void setUSBBusInfo( final String $usbBusInfo )
    {
        _usbBusInfo = $usbBusInfo;
    }
    public final void setThumbnail( final File $thumbnail )
    {
        _thumbnail = $thumbnail;
    }
    public final void setPluginID( final String $pluginID )
    {
        _pluginID = $pluginID;
    }
    /**
     * The JSON text is built once from the map passed in; if the caller later changes that same
     * map, the text stays stale until this setter runs again.
     */
    public final void setConfigStructure( final Map<String, Object> $configStructure )
    {
        _configStructure = $configStructure;
        _configStructureJSON = new StringMimeType( StringMimeType.FORMAT_TYPE.JSON, JSON.JSON_2.stringify(_configStructure).getVal() );
    }
    
    
    //-====================================================================================================================================-
    //-----=[ ACCESSORS                                                                                                                   ]=-----
    //-====================================================================================================================================-

    public final int getWidth()
    {
        return _videoFrame.getWidth();
    }
    public final int getHeight()
    {
        return _videoFrame.getHeight();
    }
    public final int getFPS()
    {
        return _videoFrame.getFPS();
    }
    public final String getDriver()
    {
        return _driver;
    }
    public final boolean isUSBDevice()
    {
        return _isUSB;
    }
    public final String getUSBBusInfo()
    {
        return _usbBusInfo;
    }
    public final File getThumbnail()
    {
        return _thumbnail;
    }
    public final String getPluginID()
    {
        return _pluginID;
    }
    /**
     * Returns the stored map itself, which may be the immutable empty map.
     */
    public final Map<String, Object> getConfigStructure()
    {
        return _configStructure;
    }
    
    
    /**
     * The id slot takes getName() and the name slot getPrettyName(); unset sizes print as -1.
     */
    @Override
    public final String toString()
    {
        return  String.format
                (
                    TOSTRING_FORMAT, 
                    getName(), 
                    getPrettyName(), 
                    getPluginID(), 
                    getWidth(), 
                    getHeight(), 
                    getFPS(), 
                    isUSBDevice()
                );
    }
    
    
    
    //-----------------////////////////////////////////--------------------/////////////////////
    //*****************---------------|CONFIGURATION RELATED|--------------*******************/////
    //<<<<<-----------------////////////////////////////////////////--------------------->>>>>/////
    //                                     ||                                                      
    //                                     ||                                                      
    //                                     \/                                                      
    public Element createConfiguration( final Element... $parameters )
    {
        // Our local Serializer for transmorgrification.
        final ConfigSerializer serializer = new ConfigSerializer.Default();
        
        // Parse the stored configuration structure.
        final Element element = serializer.elementFromString(_configStructureJSON).orElse(null);
        
        // We're not bothering if the original element isn't a configuration.
        if( element instanceof Group == false )
        {
            // This also covers a failed parse: orElse gives null, null fails instanceof, and null
            // is returned with all parameters ignored.
            return element;
        }
        
        // Reaching this line means the parsed element is a Group.
        final Group originalGroup = (Group)element;

        // Process the components of the group.
        final Group newGroup = new Group();

        // Set the Group's basic properties.
        newGroup.setID(originalGroup.getID());
        // Id, name and tags are copied so the new group keeps the parsed group's identity.
        newGroup.setName(originalGroup.getName());
        newGroup.setTags(originalGroup.getTags());
        
        // Children are visited in their stored order, and each yields one child in the result.
        for( Element originalElement : originalGroup )
        {
            if( originalElement instanceof Metadata )
            {
                // Metadata children pass through untouched.
                newGroup.add(originalElement);
                continue;
            }
            
            // Without a matching parameter, the parsed child is kept.
            Element newElement = originalElement;
            // A parameter matches when it is an instance of the child's runtime class; with
            // several matches the last one wins.
            for( Element parameter : $parameters )
            {
                // If the element and the parameter are of the same type, it's time to do something
                // about it.
                if(originalElement.getClass().isInstance(parameter) == false)
                {
                    continue;
                }
                
                // The replacement is re-parsed from the parameter's to("") text; unlike the audio
                // version, no coerceToElement step follows.
                newElement = serializer.elementFromString(parameter.to("")).get();
                
                // Only VideoFrame children get this extra step; other matched types are replaced
                // as parsed.
                if( originalElement instanceof VideoFrame )
                {
                    final VideoFrame originalVideo = (VideoFrame)originalElement;
                    // Casting assumes the parameter's text parses back into a VideoFrame; any
                    // other result throws ClassCastException.
                    final VideoFrame     newVideo = (VideoFrame)newElement;
                    
                    //-- Keep the source ID of the original frame.
                    newVideo.setSourceID(originalVideo.getSourceID());
                }
            }
            
            // Adds either the original child or the last matching replacement.
            newGroup.add(newElement);
        }
        
        return newGroup;
    }
    
    
    //-----------------////////////////////////////////--------------------/////////////////////
    //*****************---------------|STATIC CLASSES|--------------*******************/////////
    //<<<<<-----------------////////////////////////////////////////--------------------->>>>>/////
    //                                     ||                                                      
    //                                     ||                                                      
    //                                     \/                                                      
    public static class Option extends VideoDeviceVO
    {
        /**
         * One shared instance with empty strings and -1 size and rate; its setters are public, so
         * a change through any reference is seen by every user of INVALID.
         */
        public static final VideoDeviceVO.Option INVALID = new VideoDeviceVO.Option();
        
        public Option()
        {
            super("", "", "");
        }
        public Option(final String $name, final String $prettyName, final String $device, final String $driver)
        {
            // Size and frame rate start at -1.
            super($name, $prettyName, $driver, -1, -1, -1);
        }
        public Option(final String $name, final String $prettyName, final String $driver, final int $width, final int $height)
        {
            super($name, $prettyName, $driver, $width, $height, -1);
        }
        public Option(final String $name, final String $prettyName, final String $driver, final int $width, final int $height, final int $fps)
        {
            super($name, $prettyName, $driver, $width, $height, $fps);
        }
    }

    /**
     * Covers thumbnail, plugin id, frame, bus info, USB flag, driver, map and JSON text, read
     * partly through getters and partly through fields. Name, type and the other DeviceVO fields
     * are not compared. other.canEqual(this) keeps the result symmetric.
     */
    public boolean equals(final Object o)
    {
        if (o == this) return true;
        if (!(o instanceof VideoDeviceVO)) return false;
        final VideoDeviceVO other = (VideoDeviceVO) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$_thumbnail = getThumbnail();
        final Object other$_thumbnail = other.getThumbnail();
        if (this$_thumbnail == null ? other$_thumbnail != null : !this$_thumbnail.equals(other$_thumbnail)) return false;
        final Object this$_pluginID = getPluginID();
        final Object other$_pluginID = other.getPluginID();
        if (this$_pluginID == null ? other$_pluginID != null : !this$_pluginID.equals(other$_pluginID)) return false;
        final Object this$_videoFrame = this._videoFrame;
        final Object other$_videoFrame = other._videoFrame;
        if (this$_videoFrame == null ? other$_videoFrame != null : !this$_videoFrame.equals(other$_videoFrame)) return false;
        final Object this$_usbBusInfo = getUSBBusInfo();
        final Object other$_usbBusInfo = other.getUSBBusInfo();
        if (this$_usbBusInfo == null ? other$_usbBusInfo != null : !this$_usbBusInfo.equals(other$_usbBusInfo)) return false;
        if (this._isUSB != other._isUSB) return false;
        final Object this$_driver = getDriver();
        final Object other$_driver = other.getDriver();
        if (this$_driver == null ? other$_driver != null : !this$_driver.equals(other$_driver)) return false;
        final Object this$_configStructure = getConfigStructure();
        final Object other$_configStructure = other.getConfigStructure();
        if (this$_configStructure == null ? other$_configStructure != null : !this$_configStructure.equals(other$_configStructure)) return false;
        final Object this$_configStructureJSON = this._configStructureJSON;
        final Object other$_configStructureJSON = other._configStructureJSON;
        if (this$_configStructureJSON == null ? other$_configStructureJSON != null : !this$_configStructureJSON.equals(other$_configStructureJSON)) return false;
        return true;
    }

    /**
     * Option inherits this, so an Option and a VideoDeviceVO with the same fields compare equal.
     */
    protected boolean canEqual(final Object other)
    {
        return other instanceof VideoDeviceVO;
    }

    /**
     * Hashes the same eight fields as equals, with the same 59, 43, 79 and 97 constants as
     * DeviceVO.
     */
    public int hashCode()
    {
        final int PRIME = 59;
        int result = 1;
        final Object $_thumbnail = getThumbnail();
        result = (result * PRIME) + ($_thumbnail == null ? 43 : $_thumbnail.hashCode());
        final Object $_pluginID = getPluginID();
        result = (result * PRIME) + ($_pluginID == null ? 43 : $_pluginID.hashCode());
        final Object $_videoFrame = this._videoFrame;
        result = (result * PRIME) + ($_videoFrame == null ? 43 : $_videoFrame.hashCode());
        final Object $_usbBusInfo = getUSBBusInfo();
        result = (result * PRIME) + ($_usbBusInfo == null ? 43 : $_usbBusInfo.hashCode());
        result = (result * PRIME) + (this._isUSB ? 79 : 97);
        final Object $_driver = getDriver();
        result = (result * PRIME) + ($_driver == null ? 43 : $_driver.hashCode());
        final Object $_configStructure = getConfigStructure();
        result = (result * PRIME) + ($_configStructure == null ? 43 : $_configStructure.hashCode());
        final Object $_configStructureJSON = this._configStructureJSON;
        result = (result * PRIME) + ($_configStructureJSON == null ? 43 : $_configStructureJSON.hashCode());
        return result;
    }



}
