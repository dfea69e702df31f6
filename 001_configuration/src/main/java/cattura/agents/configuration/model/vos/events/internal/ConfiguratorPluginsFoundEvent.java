/*
 * Carries a fixed list of discovered plugins as a user-interface event and hands it out through
 * the getPlugins override of its parent.
 */
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

@Internal(userInterfaceEvent = true)
public class ConfiguratorPluginsFoundEvent extends PluginsFoundEvent {

  private List<Plugin> _plugins = Collections.emptyList();

  /**
   * @param plugins The discovered plugins
   */
  public ConfiguratorPluginsFoundEvent(List<Plugin> plugins) {
    // ImmutableList.copyOf takes a snapshot, so later changes to the caller's list don't show
    // here; a null list or null element throws.
    _plugins = ImmutableList.copyOf(plugins);
  }

  /**
   * @return The discovered plugins
   */
  @Override
  public List<Plugin> getPlugins() {
    return _plugins;
  }

}
