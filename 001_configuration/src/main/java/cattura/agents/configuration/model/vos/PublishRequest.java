/*
 * Describes one publish job: the media package to publish, the platform configurations, which
 * content to include, free-form options and four sets of callbacks. Getters return copies or
 * read-only views. Each callback getter wraps the live set in a MultiCallback, which fans one
 * event out to every registered consumer. Equality and toString come from Lombok over the fields
 * declared here.
 */
package cattura.agents.configuration.model.vos;

import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.publish.PublishPlatformConfiguration;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class PublishRequest extends Request <PublishSession> {
  
  private List<PublishPlatformConfiguration> _configs = Lists.newArrayList();
  private String _mediaPackageID;
  /**
   * All five content flags default to true.
   */
  private boolean _publishRedundantCopies = true;
  private boolean _publishTOC = true;
  private boolean _publishSpeakerInfo = true;
  private boolean _publishSpeakerFiles = true;
  private boolean _publishMediaFiles = true;
  private Map<String, Object> _options = Maps.newLinkedHashMap();
  /**
   * Copy-on-write sets drop duplicate callbacks and allow additions without disturbing an
   * iteration already in progress.
   */
  private Set<Consumer<PublishSession>> _startCallbacks = Sets.newCopyOnWriteArraySet();
  private Set<Consumer<MediaProcessingModule.Session.NodeState>> _stopCallbacks = Sets.newCopyOnWriteArraySet();
  private Set<Consumer<MediaProcessingModule.Session.NodeState>> _updateCallbacks = Sets.newCopyOnWriteArraySet();
  private Set<Consumer<PublishSession.Result>> _publishCallbacks = Sets.newCopyOnWriteArraySet();

  /**
   * No-op callbacks added by the constructor, so the start and stop sets each begin with one
   * member while the update and publish sets begin empty.
   */
  private final Consumer<PublishSession> DEFAULT_START_CALLBACK = (final PublishSession session) -> {};
  private final Consumer<MediaProcessingModule.Session.NodeState> DEFAULT_STOP_CALLBACK = (final MediaProcessingModule.Session.NodeState result) -> {};
  
  /**
   * Sentinel subtype: INVALID is built through the no-argument path, so its media package ID is
   * null, and it equals only itself.
   */
  public static final class Option extends PublishRequest {
    public static final PublishRequest.Option INVALID = new Option();
    @Override public String toString() { return "PublishRequest.Option"; }
    @Override public boolean equals(final Object other) { return other == this; }
  }
  
  public PublishRequest() {
    this(null);
  }
  
  /**
   * A null package leaves the ID null, to be set later with setMediaPackageID.
   */
  public PublishRequest(MediaPackage mediaPackage) {
    if (mediaPackage != null)
      _mediaPackageID = mediaPackage.getID();
    _startCallbacks.add(DEFAULT_START_CALLBACK);
    _stopCallbacks.add(DEFAULT_STOP_CALLBACK);
  }

  /**
   * Copies the list, so later changes to the caller's list are not seen.
   */
  public void setConfigs(List<PublishPlatformConfiguration> configs) {
    _configs = Lists.newArrayList(configs);
  }
  
  public void setMediaPackageID(String mediaPackageID) {
    _mediaPackageID = mediaPackageID;
  }
  
  public void setPublishingTableOfContents(boolean publishTOC) {
    _publishTOC = publishTOC;
  }
  
  public void setPublishingSpeakerInformation(boolean publishSpeakerInfo) {
    _publishSpeakerInfo = publishSpeakerInfo;
  }
  
  public void setPublishingRedundantCopies(boolean publishRedundantCopies) {
    _publishRedundantCopies = publishRedundantCopies;
  }
  
  public void setPublishingSpeakerFiles(boolean publishSpeakerFiles) {
    _publishSpeakerFiles = publishSpeakerFiles;
  }
  
  public void setPublishingMediaFiles(boolean publishMediaFiles) {
    _publishMediaFiles = publishMediaFiles;
  }
  
  /**
   * Clears before copying, so a null map leaves the options empty when putAll throws.
   */
  public void setOptions(Map<String, Object> options) {
    _options.clear();
    _options.putAll(options);
  }
  
  public void addStartCallback(Consumer<PublishSession> callback) {
    _startCallbacks.add(callback);
  }
  
  public void addUpdateCallback(Consumer<MediaProcessingModule.Session.NodeState> callback) {
    _updateCallbacks.add(callback);
  }
  
  public void addStopCallback(Consumer<MediaProcessingModule.Session.NodeState> callback) {
    _stopCallbacks.add(callback);
  }
  
  /**
   * Publish callbacks have no default, so getPublishCallback does nothing until one is added.
   */
  public void addPublishCallback(Consumer<PublishSession.Result> callback) {
    _publishCallbacks.add(callback);
  }
  
  public String getMediaPackageID() {
    return _mediaPackageID;
  }
  
  /**
   * Returns a fresh immutable snapshot on each call.
   */
  public List<PublishPlatformConfiguration> getConfigs() {
    return ImmutableList.copyOf(_configs);
  }
  
  /**
   * Read-only view that reflects later setOptions calls.
   */
  public Map<String, Object> getOptions() {
    return Collections.unmodifiableMap(_options);
  }
  
  public boolean isPublishingTableOfContents() {
    return _publishTOC;
  }
  
  public boolean isPublishingSpeakerInformation() {
    return _publishSpeakerInfo;
  }
  
  public boolean isPublishingRedundantCopies() {
    return _publishRedundantCopies;
  }
  
  public boolean isPublishingSpeakerFiles() {
    return _publishSpeakerFiles;
  }
  
  public boolean isPublishingMediaFiles() {
    return _publishMediaFiles;
  }
  
  /**
   * The wrapper reads the live set, so callbacks added after this call still fire.
   */
  public Consumer<PublishSession> getStartCallback() {
    return new MultiCallback<>(_startCallbacks);
  }
  
  public Consumer<MediaProcessingModule.Session.NodeState> getUpdateCallback() {
    return new MultiCallback<>(_updateCallbacks);
  }
  
  public Consumer<MediaProcessingModule.Session.NodeState> getStopCallback() {
    return new MultiCallback<>(_stopCallbacks);
  }
  
  public Consumer<PublishSession.Result> getPublishCallback() {
    return new MultiCallback<>(_publishCallbacks);
  }
  
}
