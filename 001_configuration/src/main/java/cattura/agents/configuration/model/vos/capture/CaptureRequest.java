/*
 * Holds the settings of one capture job: title and pattern, template and media package IDs,
 * metadata, options, tags, assets, publishing flags and one callback set per session event, filled
 * through setters and read back through getters. getTitle does not return the stored title; it
 * expands the title pattern against that title, the creation time and the metadata.
 * getMediaPackageID falls back to an ID built from the creation time and that expanded title. Each
 * callback getter wraps its set in a new MultiCallback, and fail also hands the throwable to each
 * failure callback after the base class. The nested Option is a fixed placeholder whose getters
 * return constant, empty or null values.
 */
package cattura.agents.configuration.model.vos.capture;

import cattura.agents.configuration.model.vos.MultiCallback;
import cattura.agents.configuration.model.vos.Request;
import cattura.utils.string.StringUtilities;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.share.processor.data_provider.Element;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.Dimension;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import jodd.template.StringTemplateParser;
import jodd.util.StringUtil;

import org.apache.commons.codec.digest.DigestUtils;

public class CaptureRequest extends Request<MediaProcessingModule.Session>
{
  /**
   * Passed to StringUtil.shorten as the maximum length of the default media package ID, with an
   * empty suffix.
   */
  private static final int MAX_ID_LENGTH = 150;

  /**
   * Its constructor still runs the outer one, so each Option gets a random _id, a creation time
   * and the default callbacks, but its getters ignore those fields.
   */
  public static final class Option extends CaptureRequest
  {
    public static final Option INVALID = new Option();

    public Option()
    {
      super( "Invalid Capture Request", null );
    }

    public TemplateGraph getTemplate()
    {
      return null;
    }

    @Override
    public String getTitle()
    {
      return "Invalid Capture Request";
    }

    @Override
    public Object getMetadata( String key )
    {
      return null;
    }

    @Override
    public List<String> getMetadataKeys()
    {
      return Collections.EMPTY_LIST;
    }

    @Override
    public Map<String, Object> getMetadata()
    {
      return Collections.EMPTY_MAP;
    }

    @Override
    public boolean hasMetadata( String key )
    {
      return false;
    }

    public boolean isCreatingThumbnail()
    {
      return false;
    }

    @Override
    public boolean isStoringRedundantCopies()
    {
      return false;
    }

    @Override
    public boolean isCompleted()
    {
      return false;
    }

    @Override
    public Date getCreationTime()
    {
      // Epoch zero instead of the real construction time, so every Option reports the same
      // creation time.
      return new Date( 0 );
    }

    public String getScheduledEventID()
    {
      return "option";
    }

    public Dimension getPreferredThumbnailSize()
    {
      return new Dimension( 1024, 768 );
    }

    @Override
    public String getID()
    {
      // Every Option reports this same ID, yet equals below still tells two instances apart.
      return "option";
    }

    @Override
    public String toString()
    {
      return "CaptureRequest.Option";
    }

    @Override
    public boolean equals( Object other )
    {
      // Identity only: two Option instances are never equal even though all their getters return
      // the same values.
      return other == this;
    }
  }

  /**
   * Random hex ID assigned in the constructor; no setter changes it.
   */
  private String _id;

  private String _title;
  private String _mediaPackageID;
  private String _templateID;

  /**
   * Linked maps keep insertion order, so getMetadataKeys and the map views list keys in the order
   * they were first put.
   */
  private final Map<String, Object> _metadata = Maps.newLinkedHashMap();
  private final Map<String, Object> _options = Maps.newLinkedHashMap();

  private List<String> _tags = Lists.newArrayList();
  private List<Element> _assets = Lists.newArrayList();

  /**
   * Kept as epoch milliseconds; getCreationTime wraps it in a new Date on each call, so callers
   * cannot change it through the returned object.
   */
  private long _creationTime;

  private boolean _storeRedundantCopies = false;
  private boolean _completed = false;

  private boolean _publish = true;
  private boolean _publishRedundantCopies = true;
  private boolean _publishTOC = true;
  private boolean _publishSpeakerInfo = true;
  private boolean _publishSpeakerFiles = true;

  /**
   * Copy-on-write sets can be read, as fail does with forEach, while callbacks are added from
   * another thread; being sets, adding the same consumer twice keeps one entry.
   */
  private final Set<Consumer<MediaProcessingModule.Session>> _startCallbacks = Sets.newCopyOnWriteArraySet();
  private final Set<Consumer<MediaProcessingModule.Session.NodeState>> _stopCallbacks = Sets.newCopyOnWriteArraySet();
  private final Set<Consumer<MediaProcessingModule.Session.NodeState>> _updateCallbacks = Sets.newCopyOnWriteArraySet();
  private final Set<Consumer<Throwable>> _failureCallbacks = Sets.newCopyOnWriteArraySet();
  private final Set<Consumer<MediaProcessingModule.Session>> _terminateCallbacks = Sets.newCopyOnWriteArraySet();

  /**
   * Stays -1 until setDuration is called; the setter does no range check.
   */
  private long _durationMillis = -1;
  private final Map<String, Map<String, Object>> _publishingOverrides = Maps.newLinkedHashMap();

  private boolean _temporary = false;
  /**
   * With the default "${title}", getTitle returns the raw title; setting the pattern to null skips
   * template parsing.
   */
  private String _titlePattern = "${title}";

  /**
   * No-op consumers added to the start and stop sets in the constructor, so those two sets start
   * with one entry and the others start empty.
   */
  private final Consumer<MediaProcessingModule.Session> DEFAULT_START_CALLBACK = session -> {};
  private final Consumer<MediaProcessingModule.Session.NodeState> DEFAULT_STOP_CALLBACK = state -> {};

  public CaptureRequest()
  {
    this( null, null );
  }

  public CaptureRequest( String title, TemplateGraph template )
  {
    super();
    // The ID is the MD5 hex digest of a random double below 99999, which always yields 32 hex
    // characters.
    _id = DigestUtils.md5Hex( String.valueOf( Math.random() * 99999.0 ) );
    // Creation time is taken now and later feeds both the date macros and the default media
    // package ID.
    _creationTime = System.currentTimeMillis();
    _startCallbacks.add( DEFAULT_START_CALLBACK );
    _stopCallbacks.add( DEFAULT_STOP_CALLBACK );

    // Only the template's ID is kept; a null template leaves it null.
    _templateID = template != null ? template.getID() : null;
    _title = title;
  }

  public void setTitle( String title )
  {
    _title = title;
  }

  public void setTemplateID( String templateID )
  {
    _templateID = templateID;
  }

  public void setMetadata( String key, Object value )
  {
    _metadata.put( key, value );
  }

  /**
   * Clears first, so a null map throws from putAll after the old metadata is already gone.
   */
  public void setMetadata( Map<String, Object> metadata )
  {
    _metadata.clear();
    _metadata.putAll( metadata );
  }

  public void setOptions( Map<String, Object> options )
  {
    _options.clear();
    _options.putAll( options );
  }

  public void setPublishingOverrides( Map<String, Map<String, Object>> overrides )
  {
    _publishingOverrides.clear();
    _publishingOverrides.putAll( overrides );
  }

  public void setMediaPackageID( String mediaPackageID )
  {
    _mediaPackageID = mediaPackageID;
  }

  public void setTitlePattern( String titlePattern )
  {
    _titlePattern = titlePattern;
  }

  public void setCompleted( boolean completed )
  {
    _completed = completed;
  }

  public void setStoringRedundantCopies( boolean storeRedundantCopies )
  {
    _storeRedundantCopies = storeRedundantCopies;
  }

  /**
   * A null date throws NullPointerException.
   */
  public void setCreationTime( Date date )
  {
    _creationTime = date.getTime();
  }

  /**
   * Copies the list, so later changes to the caller's list do not reach this request; a null list
   * throws.
   */
  public void setTags( List<String> tags )
  {
    _tags = Lists.newArrayList( tags );
  }

  public void setAssets( List<Element> assets )
  {
    _assets = Lists.newArrayList( assets );
  }

  public void setTemporary( boolean temporary )
  {
    _temporary = temporary;
  }

  public void setPublishing( boolean publish )
  {
    _publish = publish;
  }

  public void setPublishingTableOfContents( boolean publishTOC )
  {
    _publishTOC = publishTOC;
  }

  public void setPublishingSpeakerInformation( boolean publishSpeakerInfo )
  {
    _publishSpeakerInfo = publishSpeakerInfo;
  }

  public void setPublishingRedundantCopies( boolean publishRedundantCopies )
  {
    _publishRedundantCopies = publishRedundantCopies;
  }

  public void setPublishingSpeakerFiles( boolean publishSpeakerFiles )
  {
    _publishSpeakerFiles = publishSpeakerFiles;
  }

  public void addStartCallback( Consumer<MediaProcessingModule.Session> callback )
  {
    _startCallbacks.add( callback );
  }

  public void addUpdateCallback( Consumer<MediaProcessingModule.Session.NodeState> callback )
  {
    _updateCallbacks.add( callback );
  }

  public void addStopCallback( Consumer<MediaProcessingModule.Session.NodeState> callback )
  {
    _stopCallbacks.add( callback );
  }

  public void addTerminateCallback( Consumer<MediaProcessingModule.Session> callback )
  {
    _terminateCallbacks.add( callback );
  }

  public void addFailureCallback( Consumer<Throwable> callback )
  {
    _failureCallbacks.add( callback );
  }

  public void setDuration( long duration )
  {
    _durationMillis = duration;
  }

  public String getTemplateID()
  {
    return _templateID;
  }

  /**
   * Returns the pattern-expanded title; getUnformattedTitle gives the raw value.
   */
  public String getTitle()
  {
    return getFormattedCaptureTitle();
  }

  public Object getMetadata( String key )
  {
    return _metadata.get( key );
  }

  public String getTitlePattern()
  {
    return _titlePattern;
  }

  public String getUnformattedTitle()
  {
    return _title;
  }

  public List<String> getMetadataKeys()
  {
    // Snapshot of the keys at call time, in insertion order; later puts are not reflected.
    return Collections.unmodifiableList( new ArrayList<>( _metadata.keySet() ) );
  }

  public Map<String, Object> getMetadata()
  {
    // Read-only view over the live map, so later setMetadata calls show through it.
    return Collections.unmodifiableMap( _metadata );
  }

  public Map<String, Object> getOptions()
  {
    return Collections.unmodifiableMap( _options );
  }

  public Map<String, Map<String, Object>> getPublishingOverrides()
  {
    return Collections.unmodifiableMap( _publishingOverrides );
  }

  public boolean hasMetadata( String key )
  {
    return _metadata.containsKey( key );
  }

  public boolean isStoringRedundantCopies()
  {
    return _storeRedundantCopies;
  }

  public boolean isCompleted()
  {
    return _completed;
  }

  public Date getCreationTime()
  {
    return new Date( _creationTime );
  }

  public String getID()
  {
    return _id;
  }

  public List<String> getTags()
  {
    // ImmutableList.copyOf rejects null elements, so a null tag stored through setTags makes this
    // throw NullPointerException.
    return ImmutableList.copyOf( _tags );
  }

  public List<Element> getAssets()
  {
    return ImmutableList.copyOf( _assets );
  }

  public boolean isTemporary()
  {
    return _temporary;
  }

  public boolean isPublishing()
  {
    return _publish;
  }

  public boolean isPublishingTableOfContents()
  {
    return _publishTOC;
  }

  public boolean isPublishingSpeakerInformation()
  {
    return _publishSpeakerInfo;
  }

  public boolean isPublishingRedundantCopies()
  {
    return _publishRedundantCopies;
  }

  public boolean isPublishingSpeakerFiles()
  {
    return _publishSpeakerFiles;
  }

  public Consumer<MediaProcessingModule.Session> getStartCallback()
  {
    // Each call builds a new MultiCallback over the current set.
    return new MultiCallback<>( _startCallbacks );
  }

  public Consumer<MediaProcessingModule.Session.NodeState> getUpdateCallback()
  {
    return new MultiCallback<>( _updateCallbacks );
  }

  public Consumer<MediaProcessingModule.Session.NodeState> getStopCallback()
  {
    return new MultiCallback<>( _stopCallbacks );
  }

  public Consumer<Throwable> getFailureCallback()
  {
    return new MultiCallback<>( _failureCallbacks );
  }

  public Consumer<MediaProcessingModule.Session> getTerminateCallback()
  {
    return new MultiCallback<>( _terminateCallbacks );
  }

  public long getDuration()
  {
    return _durationMillis;
  }

  public String getMediaPackageID()
  {
    // createDefaultMediaPackageID is evaluated as an argument, so it runs, and expands the title,
    // even when an explicit ID was set.
    return MoreObjects.firstNonNull( _mediaPackageID, createDefaultMediaPackageID() );
  }

  /**
   * The base class is told first; an exception thrown by one failure callback stops the remaining
   * ones.
   */
  public @Override void fail( Throwable throwable )
  {
    super.fail( throwable );
    _failureCallbacks.forEach( callback -> callback.accept( throwable ) );
  }

  private String createDefaultMediaPackageID()
  {
    // Uses the expanded title, not the raw one, so metadata in the pattern changes this ID; with
    // _creationTime 1000 and a null title the result is "1000-untitled".
    return StringUtil.shorten( _creationTime + "-" + ( _title != null ? StringUtilities.createSafeID( getTitle() ) : "untitled" ), MAX_ID_LENGTH, "" );
  }

  // Resolves the macros title, time, date, time:<format>, date:<format> and metadata keys in the title pattern
  private String getFormattedCaptureTitle()
  {
    // A null pattern bypasses the parser and returns the raw title.
    if ( _titlePattern == null )
      return _title;

    StringTemplateParser parser = new StringTemplateParser();
    return parser.parse( _titlePattern, macro -> {
      // Macro names title, time and date match case-insensitively, so a metadata key spelled like
      // them can never be reached through the pattern.
      if ( macro.equalsIgnoreCase( "title" ) )
        return _title;
      if ( macro.equalsIgnoreCase( "time" ) || macro.equalsIgnoreCase( "date" ) )
        return getCreationTime().toString();
      if ( macro.toLowerCase().startsWith( "time:" ) || macro.toLowerCase().startsWith( "date:" ) )
      {
        // Everything after the first colon becomes the SimpleDateFormat pattern: "TIME:HH:mm"
        // gives "HH:mm"; an invalid pattern makes the constructor throw IllegalArgumentException.
        DateFormat format = new SimpleDateFormat( macro.substring( macro.indexOf( ":" ) + 1 ) );
        return format.format( getCreationTime() );
      }
      else
        return Objects.toString( _metadata.get( macro ), "" );
    } );
  }

  @Override
  public String toString()
  {
    // Goes through getTitle and getMediaPackageID, so printing a request runs the title expansion.
    return "CaptureRequest(_id=" + getID() + ", _title=" + getTitle() + ", _mediaPackageID=" + getMediaPackageID()
        + ", _templateID=" + getTemplateID() + ", _metadata=" + getMetadata() + ", _options=" + getOptions()
        + ", _tags=" + getTags() + ", _assets=" + getAssets() + ", _creationTime=" + getCreationTime()
        + ", _storeRedundantCopies=" + _storeRedundantCopies + ", _completed=" + isCompleted() + ", _publish="
        + _publish + ", _publishRedundantCopies=" + _publishRedundantCopies + ", _publishTOC=" + _publishTOC
        + ", _publishSpeakerInfo=" + _publishSpeakerInfo + ", _publishSpeakerFiles=" + _publishSpeakerFiles
        + ", _startCallbacks=" + _startCallbacks + ", _stopCallbacks=" + _stopCallbacks + ", _updateCallbacks="
        + _updateCallbacks + ", _failureCallbacks=" + _failureCallbacks + ", _terminateCallbacks="
        + _terminateCallbacks + ", _durationMillis=" + _durationMillis + ", _publishingOverrides="
        + getPublishingOverrides() + ", _temporary=" + isTemporary() + ", _titlePattern=" + getTitlePattern()
        + ", DEFAULT_START_CALLBACK=" + DEFAULT_START_CALLBACK + ", DEFAULT_STOP_CALLBACK="
        + DEFAULT_STOP_CALLBACK + ")";
  }

  @Override
  public boolean equals( Object o )
  {
    if ( o == this )
      return true;
    if ( !( o instanceof CaptureRequest ) )
      return false;
    CaptureRequest other = (CaptureRequest) o;
    // Asking the other side's canEqual keeps equality symmetric when a subclass overrides canEqual
    // to refuse plain CaptureRequests.
    if ( !other.canEqual( this ) )
      return false;
    // Compares derived values through getters plus the callback sets and per-instance default
    // callbacks; since _id is random with no setter, two separately built requests differ in
    // practice.
    return Objects.equals( getID(), other.getID() )
        && Objects.equals( getTitle(), other.getTitle() )
        && Objects.equals( getMediaPackageID(), other.getMediaPackageID() )
        && Objects.equals( getTemplateID(), other.getTemplateID() )
        && Objects.equals( getMetadata(), other.getMetadata() )
        && Objects.equals( getOptions(), other.getOptions() )
        && Objects.equals( getTags(), other.getTags() )
        && Objects.equals( getAssets(), other.getAssets() )
        && Objects.equals( getCreationTime(), other.getCreationTime() )
        && _storeRedundantCopies == other._storeRedundantCopies
        && isCompleted() == other.isCompleted()
        && _publish == other._publish
        && _publishRedundantCopies == other._publishRedundantCopies
        && _publishTOC == other._publishTOC
        && _publishSpeakerInfo == other._publishSpeakerInfo
        && _publishSpeakerFiles == other._publishSpeakerFiles
        && Objects.equals( _startCallbacks, other._startCallbacks )
        && Objects.equals( _stopCallbacks, other._stopCallbacks )
        && Objects.equals( _updateCallbacks, other._updateCallbacks )
        && Objects.equals( _failureCallbacks, other._failureCallbacks )
        && Objects.equals( _terminateCallbacks, other._terminateCallbacks )
        && _durationMillis == other._durationMillis
        && Objects.equals( getPublishingOverrides(), other.getPublishingOverrides() )
        && isTemporary() == other.isTemporary()
        && Objects.equals( getTitlePattern(), other.getTitlePattern() )
        && Objects.equals( DEFAULT_START_CALLBACK, other.DEFAULT_START_CALLBACK )
        && Objects.equals( DEFAULT_STOP_CALLBACK, other.DEFAULT_STOP_CALLBACK );
  }

  protected boolean canEqual( Object other )
  {
    return other instanceof CaptureRequest;
  }

  @Override
  public int hashCode()
  {
    // Combines the same values equals compares, in the same order, so equal requests get equal
    // hashes; booleans contribute 79 or 97.
    final int PRIME = 59;
    int result = 1;
    result = result * PRIME + hash( getID() );
    result = result * PRIME + hash( getTitle() );
    result = result * PRIME + hash( getMediaPackageID() );
    result = result * PRIME + hash( getTemplateID() );
    result = result * PRIME + hash( getMetadata() );
    result = result * PRIME + hash( getOptions() );
    result = result * PRIME + hash( getTags() );
    result = result * PRIME + hash( getAssets() );
    result = result * PRIME + hash( getCreationTime() );
    result = result * PRIME + ( _storeRedundantCopies ? 79 : 97 );
    result = result * PRIME + ( isCompleted() ? 79 : 97 );
    result = result * PRIME + ( _publish ? 79 : 97 );
    result = result * PRIME + ( _publishRedundantCopies ? 79 : 97 );
    result = result * PRIME + ( _publishTOC ? 79 : 97 );
    result = result * PRIME + ( _publishSpeakerInfo ? 79 : 97 );
    result = result * PRIME + ( _publishSpeakerFiles ? 79 : 97 );
    result = result * PRIME + hash( _startCallbacks );
    result = result * PRIME + hash( _stopCallbacks );
    result = result * PRIME + hash( _updateCallbacks );
    result = result * PRIME + hash( _failureCallbacks );
    result = result * PRIME + hash( _terminateCallbacks );
    // Folds the 64-bit duration into 32 bits by XORing its high half into its low half; the
    // default -1 gives 0xFFFFFFFF00000000, which casts to 0.
    result = result * PRIME + (int) ( _durationMillis >>> 32 ^ _durationMillis );
    result = result * PRIME + hash( getPublishingOverrides() );
    result = result * PRIME + ( isTemporary() ? 79 : 97 );
    result = result * PRIME + hash( getTitlePattern() );
    result = result * PRIME + hash( DEFAULT_START_CALLBACK );
    result = result * PRIME + hash( DEFAULT_STOP_CALLBACK );
    return result;
  }

  private static int hash( Object value )
  {
    // Null contributes a fixed 43.
    return value == null ? 43 : value.hashCode();
  }
}
