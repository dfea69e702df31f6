/*
 * Stores and reads lecture template option history rows through an ORM that exists only after a
 * database-connected event arrives; until then reads return empty results or null and writes do
 * nothing. Rows are matched by their "name" and "tstamp" columns. Inserts skip a record whose hash
 * already exists under the same key, and a platform lookup tries the platform ID first and then
 * each of its aliases.
 */
package cattura.agents.configuration.model.proxies;

import cattura.agents.configuration.model.vos.capture.LectureTemplateOptionHistoryInstance;
import cattura.agents.configuration.model.vos.events.internal.DatabaseConnectedEvent;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.share.processor.Processor;
import com.google.common.collect.ImmutableMap;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class LectureTemplateOptionHistoryProxy extends Proxy {
  /**
   * Default name for the proxy.
   */
  public static final String NAME = LectureTemplateOptionHistoryProxy.class.getSimpleName();

  /**
   * Null until the database is connected; volatile because the event handler assigns it while
   * other threads may be reading it.
   */
  private volatile ORMProxy.ORM _orm;

  public LectureTemplateOptionHistoryProxy() {
    super(NAME);
  }

  @Processor.Subscribe(type = DatabaseConnectedEvent.class)
  public void onDatabaseConnected(final DatabaseConnectedEvent event) {
    // The table class is set up before the field is assigned, so any caller that sees a non-null
    // ORM finds setup already done.
    event.getORM().setup(LectureTemplateOptionHistoryInstance.class);
    _orm = event.getORM();
  }

  /**
   * Returns history.
   *
   * @param key history item key
   * @return a history collection
   */
  public List<LectureTemplateOptionHistoryInstance> getHistory(final String key) {
    if (_orm == null) {
      return Collections.emptyList();
    }

    // Returns every row whose name column equals the key, or an empty list when none match.
    return _orm.using(LectureTemplateOptionHistoryInstance.class).queryForEq("name", key);
  }

  /**
   * Returns history.
   *
   * @return a history collection
   */
  public Map<String, List<LectureTemplateOptionHistoryInstance>> getHistory() {
    if (_orm == null) {
      return Collections.emptyMap();
    }

    // A LinkedHashMap keeps the groups in the order each key first appears in the query result;
    // the returned map cannot be changed, but the lists inside it can.
    final Map<String, List<LectureTemplateOptionHistoryInstance>> history = new LinkedHashMap<>();

    for (final LectureTemplateOptionHistoryInstance h
        : _orm.using(LectureTemplateOptionHistoryInstance.class).queryForAll()) {
      if (!history.containsKey(h.getKey())) {
        history.put(h.getKey(), new ArrayList<>());
      }

      history.get(h.getKey()).add(h);
    }

    return Collections.unmodifiableMap(history);
  }

  /**
   * Inserts a history instance.
   *
   * @param history instance to insert
   */
  public void insertHistoryInstance(final LectureTemplateOptionHistoryInstance history) {
    if (_orm == null) {
      return;
    }

    // Duplicates are judged by hash within one key, so a second record with key "x" and the same
    // hash is skipped even if its time differs.
    if (!historyAlreadyExists(history)) {
      _orm.using(LectureTemplateOptionHistoryInstance.class).create(history);
    }
  }

  public LectureTemplateOptionHistoryInstance getHistoryInstanceForPlatformAndTime(
      final MediaProcessingModule.Plugin platform,
      final long time) {
    // The platform ID is tried first and then the aliases in list order; the first hit wins, and
    // null is returned if no ID matches.
    return Stream.concat(Stream.of(platform.getID()),
        platform.getAlsoKnownAs().stream())
        .map(id -> getHistoryInstanceForKeyAndTime(id, time))
        .filter(Objects::nonNull)
        .findFirst().orElse(null);
  }

  public LectureTemplateOptionHistoryInstance getHistoryInstanceForKeyAndTime(
      final String key, final long time) {
    if (_orm == null) {
      return null;
    }

    final List<LectureTemplateOptionHistoryInstance> results =
        _orm.using(LectureTemplateOptionHistoryInstance.class)
            .queryForFieldValues(ImmutableMap.<String, Object>of("name", key, "tstamp", time));
    if (results.isEmpty()) {
      return null;
    }

    // If several rows share the same name and timestamp, only the first returned by the query is
    // used.
    return results.get(0);
  }

  public void deleteHistoryInstance(final LectureTemplateOptionHistoryInstance history) {
    if (_orm == null) {
      return;
    }

    try {
      // Removes every row with this name and timestamp, whatever its hash; an SQL error is sent as
      // a HANDLE_EXCEPTION notification instead of being thrown.
      final PreparedDelete<LectureTemplateOptionHistoryInstance>
          preparedDelete = (PreparedDelete<LectureTemplateOptionHistoryInstance>)
          _orm.using(LectureTemplateOptionHistoryInstance.class)
              .deleteBuilder()
              .where()
              .eq("name", history.getKey())
              .and()
              .eq("tstamp", history.getTime())
              .prepare();
      _orm.using(LectureTemplateOptionHistoryInstance.class).delete(preparedDelete);
    } catch (final SQLException exception) {
      sendNotification("HANDLE_EXCEPTION", exception);
    }
  }

  public boolean historyAlreadyExists(final LectureTemplateOptionHistoryInstance history) {
    // When no ORM is set, getHistory returns an empty list, so this yields false.
    return getHistory(history.getKey())
        .stream()
        .anyMatch(h -> h.getHash().equals(history.getHash()));
  }

  public void updateHistoryInstance(final LectureTemplateOptionHistoryInstance history) {
    if (_orm == null) {
      return;
    }

    try {
      final UpdateBuilder<LectureTemplateOptionHistoryInstance, ?>
          builder =
          _orm.using(LectureTemplateOptionHistoryInstance.class).updateBuilder();
      // Rewrites the data and hash of every row matching the name and timestamp, leaving those two
      // columns unchanged.
      builder.updateColumnValue("instance", history.getData());
      builder.updateColumnValue("hash", history.getHash());
      builder.where().eq("name", history.getKey()).and().eq("tstamp", history.getTime());
      _orm.using(LectureTemplateOptionHistoryInstance.class).update(builder.prepare());
    } catch (final SQLException exception) {
      sendNotification("HANDLE_EXCEPTION", exception);
    }
  }
}
