/*
 * Holds the description of one audio capture device on top of DeviceVO: mixer strings, USB bus
 * info, plugin id, volume, a controllable flag and a list of distinct audio formats. Formats go in
 * through setAudioFormat, and getAudioFormat reads them back by list position. createConfiguration
 * builds a Group from a Metadata of the device's identity fields plus one constant AudioFormat
 * element. It then lets caller elements of matching class replace the non-metadata children. The
 * mixer setters skip null, while the eight-argument constructor stores its arguments as given.
 */
package cattura.agents.configuration.model.vos.capture.legacy;

import cattura.utils.media.properties.MediaTypes;
import cattura.utils.media.vos.audio.BaseAudioFormatVO;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.obmevan.share.processor.data_provider.util.ElementParsingUtilities;

import java.util.ArrayList;

public class AudioDeviceVO extends DeviceVO
{
    /**
     * toString fills the id slot with getName() and the name slot with getPrettyName().
     */
    private static final String TOSTRING_FORMAT = "AudioDeviceVO[id=%s,name=%s,pluginId=%s,volume=%s,isUSBDevice=%s,isControllable=%s]";
    
    /**
     * Insertion order is kept, so a format's position here is the index getAudioFormat expects;
     * setAudioFormat keeps entries distinct by equals.
     */
    final ArrayList<BaseAudioFormatVO> _audioDeviceFormats = new ArrayList<BaseAudioFormatVO>();
    
    private String _mixerName = "";
    private String _mixerVendor = "";
    private String _mixerDescription = "";
    private String _mixerVersion = "";
    private String _mixerIndex = "";
    private String _usbBusInfo = "";
    private String _pluginID;
    /**
     * Starts at -1 until setVolume is called; no range is enforced anywhere here.
     */
    private int _volume = -1;
    private boolean _isControllable = false;
    
    
    public AudioDeviceVO()
    {
        super(MediaTypes.Device.AUDIO);
    }
    /**
     * The type is fixed to AUDIO; unlike the mixer setters, null arguments are stored as they
     * come, and $mixerVender fills _mixerVendor.
     */
    public AudioDeviceVO(String $name, String $prettyName, String $mixerName, String $mixerVender,
        String $mixerDescription, String $mixerVersion, String $mixerIndex, boolean $isControllable)
    {
        super($name, MediaTypes.Device.AUDIO);
        setPrettyName($prettyName);
        _mixerName = $mixerName;
        _mixerVendor = $mixerVender;
        _mixerDescription = $mixerDescription;
        _mixerVersion = $mixerVersion;
        _mixerIndex = $mixerIndex;
        _isControllable =  $isControllable;
    }

    /**
     * contains() scans the list with BaseAudioFormatVO.equals; a rejected format is only reported
     * on standard output, and the caller gets no signal.
     */
    public final void setAudioFormat(BaseAudioFormatVO $audioFormat)
    {
        //-- Formats already in the list are not added a second time.
        if(_audioDeviceFormats.contains($audioFormat))
            System.out.println("AudioDeviceVO is unable to add audio format " + $audioFormat + " because it is the same as the one it already has.");
        else
            _audioDeviceFormats.add($audioFormat);
    }
    /**
     * An empty or null value makes isUSBDevice() return false.
     */
    public final void setUSBBusInfo(String $usbBusInfo)
    {
        _usbBusInfo = $usbBusInfo;
    }
    /**
     * A null name leaves the current one unchanged. The next four mixer setters follow the same
     * rule.
     */
    public final void setMixerName(String $mixerName)
    {
        if($mixerName != null) //-- Don't set fields with null values
            _mixerName = $mixerName;
    }
    public final void setMixerDescription(String $mixerDescription)
    {
        if($mixerDescription != null) //-- Don't set fields with null values
            _mixerDescription = $mixerDescription;
    }
    public final void setMixerVender(String $mixerVendor)
    {
        if($mixerVendor != null) //-- Don't set fields with null values
            _mixerVendor = $mixerVendor;
    }
    public final void setMixerVersion(String $mixerVersion)
    {
        if($mixerVersion != null) //-- Don't set fields with null values
            _mixerVersion = $mixerVersion;
    }
    public final void setMixerIndex(String $mixerIndex)
    {
        if($mixerIndex != null) //-- Don't set fields with null values
            _mixerIndex = $mixerIndex;
    }
    /**
     * Any int is accepted, including the -1 start value.
     */
    public final void setVolume(int $volume)
    {
        _volume = $volume;
    }
    public final void setPluginID(String $pluginID)
    {
        _pluginID = $pluginID;
    }
    /**
     * Hands out the list field itself, so a caller's additions land here directly without
     * setAudioFormat's duplicate check.
     */
    public final ArrayList<BaseAudioFormatVO> getAudioDeviceInfo()
    {
        return _audioDeviceFormats;
    }
    public final String getMixerName()
    {
        return _mixerName;
    }
    public final String getMixerDescription()
    {
        return _mixerDescription;
    }
    public final String getMixerVender()
    {
        return _mixerVendor;
    }
    public final String getMixerVersion()
    {
        return _mixerVersion;
    }
    public final String getMixerIndex()
    {
        return _mixerIndex;
    }
    public final String getUSBBusInfo()
    {
        return _usbBusInfo;
    }
    public final String getPluginID()
    {
        return _pluginID;
    }
    public final int getVolume()
    {
        return _volume;
    }
    /**
     * Derived on each call rather than stored: a new object has "" bus info and so reports false,
     * and setUSBBusInfo("usb-1") makes it true.
     */
    public final boolean isUSBDevice()
    {
        return ((_usbBusInfo != null) && !_usbBusInfo.isEmpty()) ? true : false;
    }
    public final boolean isControllable()
    {
        return _isControllable;
    }
    
    
    @Override
    public String toString()
    {
        return String.format(TOSTRING_FORMAT, getName(), getPrettyName(), getPluginID(), getVolume(), isUSBDevice(), isControllable());
    }
    
    
    
    
    
    //-----------------////////////////////////////////--------------------/////////////////////
    //*****************---------------|CONFIGURATION RELATED|--------------*******************/////
    //<<<<<-----------------////////////////////////////////////////--------------------->>>>>/////
    //                                     ||                                                      
    //                                     ||                                                      
    //                                     \/                                                      
    
    public Element createConfiguration(Element... $parameters)
    {
        // Builds the configuration from current getter values on each call, so later setter calls
        // change what the next call returns.
        final ConfigSerializer serializer = new ConfigSerializer.Default();

        // The Metadata snapshot takes vendor, name, pretty name, USB info and version; the
        // AudioFormat child uses constant arguments, not the stored format list.
        final Group originalGroup = Group.of(
                                                new Metadata()
                                                    .put("vendor",        getMixerVender())
                                                    .put("name",          getName())
                                                    .put("friendlyName",  getPrettyName())
                                                    .put("usbInfo",       getUSBBusInfo())
                                                    .put("version",       getMixerVersion())
                                                ,
                                                new AudioFormat( 44100, 1, 16, true )
                                            );

        // Process the components of the group.
        final Group newGroup = new Group();
        
        // Set the Group's basic properties.
        newGroup.setID(originalGroup.getID());
        // Copying id, name and tags gives the result the same identity as the group it was built
        // from.
        newGroup.setName(originalGroup.getName());
        newGroup.setTags(originalGroup.getTags());
        
        for( Element originalElement : originalGroup )
        {
            // Metadata children pass through unchanged; parameters are never matched against them.
            if( originalElement instanceof Metadata )
            {
                // There's no point in checking parameters against the Metadata, just keep it.
                newGroup.add(originalElement);
                continue;
            }
            
            // With no matching parameter, the original child is kept.
            Element newElement = originalElement;
            // A parameter matches when it is an instance of the child's runtime class; later
            // matches overwrite earlier ones, so with two AudioFormat parameters the second wins.
            for( Element parameter : $parameters )
            {
                // If the element and the parameter are of the same type, it's time to do something
                // about it.
                if(originalElement.getClass().isInstance(parameter) == false)
                {
                    continue;
                }
                
                // The replacement is rebuilt by rendering the parameter with to(""), parsing that
                // text and coercing it to an Element, instead of adding the parameter object
                // itself.
                newElement = ElementParsingUtilities.coerceToElement(serializer.elementFromString(parameter.to("")).get()).get();
            }

            // Each original child yields exactly one child here, in the original order.
            newGroup.add(newElement);
        }
        
        return newGroup;
    }

    /**
     * The index is a position in the order formats were accepted; an index outside 0..size-1 makes
     * ArrayList.get throw IndexOutOfBoundsException.
     */
    public final javax.sound.sampled.AudioFormat getAudioFormat(int $index)
    {
        return _audioDeviceFormats.get($index).getAudioFormat();
    }



}
