/*
 * Wires the processors of a Graph into a network of dispatchers and drives the session's
 * lifecycle. setup configures every processor, parents before children. Configuring a processor
 * gives it its own dispatcher, fills its annotated fields and subscribes it to its parents'
 * dispatchers. All processors hear system events through one global dispatcher, and root
 * processors also hear events sent from the root. start sends a "setup" event carrying a future to
 * each processor that handles it, then broadcasts "start" once all of those futures complete.
 * Connections made after setup configure and start any new processors straight away, and the
 * dispatchers are closed once every non-option processor has terminated.
 */
package cattura.processor.engine.components;

import cattura.processor.engine.factory.DispatcherFactory;
import cattura.utils.io.wrappers.FileWrapper;
import cattura.utils.reflection.ReflectWrapper;
import cattura.utils.time.Clock;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Manages connecting processors to one another and delivering events.
 */

public class Session {

  /**
   * Logger for the whole session; each node's processor gets its own logger from getLoggerForNode.
   */
  private static final Logger LOGGER = Logger.getLogger(Session.class.getName());

  /**
   * Lifecycle states, changed by compare-and-set so that each transition happens at most once even
   * when callers race.
   */
  public enum STATE {IDLE, STARTING, RUNNING, PAUSED}

  private final Graph _graph;

  /**
   * Used by createDispatcher when a processor has no preset dispatcher; replacing it only affects
   * dispatchers created afterwards.
   */
  private DispatcherFactory _dispatcherFactory = new DispatcherFactory.Mycila();

  /**
   * Processors already handled by configure; checked to avoid configuring one twice and to decide
   * which neighbours buildConnections may link to.
   */
  private Set<Processor> _configuredProcessors = Sets.newHashSet();
  /**
   * Parent-to-child subscriptions made by connect, so repeating connect or disconnect for the same
   * pair does nothing and returns false.
   */
  private final Multimap<Processor, Processor> _connectedProcessors = HashMultimap.create();

  /**
   * Each configured processor's own dispatcher: its children subscribe to it, and its state and
   * status changes are sent through it.
   */
  private final Map<Processor, Dispatcher> _dispatchers = Maps.newHashMap();

  /**
   * One pausable clock shared by every processor through onRegister and injection, and paused or
   * resumed with the session state.
   */
  final Clock.Pausable _clock = new Clock.Pausable();

  /**
   * Only root processors subscribe here; publishPropagatingEvent sends into it. Null until setup
   * runs.
   */
  private Dispatcher _propogateFromRootDispatcher;
  /**
   * Every processor configured by setup subscribes here; null until setup, and while null
   * publishSystemEvent drops events.
   */
  private Dispatcher _globalDispatcher;
  /**
   * Dispatchers for targeted events, keyed by the set of target identity hash codes so that later
   * calls for the same targets reuse one dispatcher.
   */
  private final Cache<Collection, Dispatcher> _publishEventToProcessorsDispatchers =
        CacheBuilder.newBuilder().<Collection, Dispatcher>build();
  private final AtomicReference<STATE> _currState = new AtomicReference<>(STATE.IDLE);
  /**
   * Makes the public setup run once, and tells the connect methods whether to wire new processors
   * in straight away.
   */
  private final AtomicBoolean _isSetupCalled = new AtomicBoolean(false);
  /**
   * One ProcessorOutput per node, built on first lookup and injected into the processor; each
   * registration updates the node and rewrites output.json in the node's working directory.
   */
  private final LoadingCache<Graph.ProcessorNode, ProcessorOutput> _outputCache =
          CacheBuilder
                  .newBuilder()
                  .build(
                          new CacheLoader<Graph.ProcessorNode, ProcessorOutput>() {
                            // One serializer shared by every output this loader builds.
                            private final ConfigSerializer _serializer = new ConfigSerializer.Default();

                            @Override
                            public ProcessorOutput load(final Graph.ProcessorNode node) throws Exception {
                              return new ProcessorOutput() {
                                @Override
                                public void register(String file, Element element) {
                                  // A null key is logged and dropped, and nothing is written.
                                  if (file == null) {
                                    LOGGER.warning("Attempted to register an output with a null key...");
                                    return;
                                  }
                                  node.addOutput(file, element);
                                  // Every registration rewrites the file with all of the node's
                                  // outputs, not just the new one.
                                  save();
                                }

                                private void save() {
                                  // A linked map keeps the node's output order in the written
                                  // data.
                                  Map<String, Object> outputData = Maps.newLinkedHashMap();
                                  for (Map.Entry<String, Element> entry : node.getOutputs().entrySet()) {
                                    File f = new File(entry.getKey());
                                    // A key counts as local only if it names an existing file
                                    // strictly inside the working directory; the separator suffix
                                    // stops a sibling such as /w/node1x from matching /w/node1.
                                    boolean isLocalFile = f.exists() && f.getAbsolutePath().startsWith(node.getWorkingDir().getAbsolutePath() + File.separator);
                                    // Local files are stored relative to the working directory:
                                    // with working dir /w and key /w/out/a.txt, it cuts
                                    // "/w".length() + 1 = 3 characters to give "out/a.txt". Other
                                    // keys are kept as given.
                                    String key = isLocalFile ? f.getAbsolutePath().substring(node.getWorkingDir().getAbsolutePath().length() + 1) : entry.getKey();
                                    outputData.put(key, entry.getValue());
                                  }
                                  // If the serializer gives no content, no file is written and any
                                  // earlier output.json stays.
                                  _serializer.mapToString(outputData).ifPresent(json -> {
                                    FileWrapper outputJson = new FileWrapper(new File(node.getWorkingDir(), "output.json"));
                                    outputJson.writeAtomic(json.getContent());
                                  });

                                }

                                @Override
                                public Map<String, Element> getRegisteredOutputs() {
                                  // Delegates to the node instead of keeping a separate copy here.
                                  return node.getOutputs();
                                }
                              };
                            }
                          }
                  );
  /**
   * One exception handler per node, cached so that every subscription of that node uses the same
   * instance.
   */
  private final LoadingCache<Graph.ProcessorNode, Dispatcher.UncaughtExceptionHandler> _exceptionHandlers =
          CacheBuilder
                  .newBuilder()
                  .build(
                          new CacheLoader<Graph.ProcessorNode, Dispatcher.UncaughtExceptionHandler>() {
                            @Override
                            public Dispatcher.UncaughtExceptionHandler load(final Graph.ProcessorNode node) throws Exception {
                              // The handler is looked up when the failure happens, so it is the
                              // one getExceptionHandlerForNode returns on the delivering thread;
                              // the event argument is not used.
                              return (e, event) -> getExceptionHandlerForNode(node).uncaughtException(Thread.currentThread(), e);
                            }
                          }
                  );

  public Session(Graph graph) {
    _graph = graph;
  }

  /**
   * Publishes an event from the root node of the graph, after which the event propogates through the
   * graph, passing from child to child until reaching the leaf nodes.
   *
   * @param type - the event type
   * @param event - the event value
   */
  public void publishPropagatingEvent(String type, Object event) {
    // Before setup there is no root dispatcher, so the event is dropped silently.
    if (_propogateFromRootDispatcher != null) {
      _propogateFromRootDispatcher.send(new Event.Default(type, event));
    }
  }

  /**
   * Updates the session state for the lifecycle types (matched ignoring case) and then broadcasts
   * the event on the global dispatcher. Other types, and lifecycle types whose transition does not
   * apply, are still broadcast.
   */
  public void publishSystemEvent(String type, Object event) {
    if (_globalDispatcher == null) {
      return;
    }

    if (type.equalsIgnoreCase(START)) {
      // "start" is accepted straight from IDLE, or from STARTING as set by start(); the two
      // compare-and-sets are tried in that order.
      if (_currState.compareAndSet(STATE.IDLE, STATE.RUNNING)
          || _currState.compareAndSet(STATE.STARTING, STATE.RUNNING)) {
        // When the session begins running, the clock is reset and then read once; the value read
        // is discarded.
        _clock.invalidate();
        _clock.getElapsed(TimeUnit.NANOSECONDS);
      }
    } else if (type.equalsIgnoreCase(PAUSE)) {
      if (_currState.compareAndSet(STATE.RUNNING, STATE.PAUSED)) {
        _clock.pause();
      }
    } else if (type.equalsIgnoreCase(RESUME)) {
      if (_currState.compareAndSet(STATE.PAUSED, STATE.RUNNING)) {
        _clock.resume();
      }
    } else if (type.equalsIgnoreCase(STOP)) {
      // stop() has already set IDLE before it publishes, so no transition is made here for that
      // path.
      if (_currState.compareAndSet(STATE.RUNNING, STATE.IDLE)) {}
    }

    _globalDispatcher.send(new Event.Default(type, event));
  }

  /**
   * An empty list returns before any event or dispatcher is built.
   */
  public void publishEventToProcessors(String type, Object event, List<Processor> processors) {
    if (processors.isEmpty()) {
      return;
    }
    publishEventToProcessors(new Event.Default(type, event), processors);
  }
  /**
   * Sends the event to the target processors through a dispatcher shared by calls with the same
   * set of processors.
   *
   * @param event - the event to send
   * @param processors - target processors
   */
  private void publishEventToProcessors(Event event, List<Processor> processors) {
    // Checked here too because configure calls this overload directly.
    if (processors.isEmpty()) {
      return;
    }
    Dispatcher dispatcher = getDispatcherForPublishEventToProcessors(processors);
    dispatcher.send(event);
  }

  private Dispatcher getDispatcherForPublishEventToProcessors(List<Processor> processors) {
    // Order and duplicates collapse in the set key, so [A,B] and [B,A,A] share one dispatcher,
    // subscribed with the processors from whichever call built it first.
    final Set hashCodes = processors.stream().map(p -> System.identityHashCode(p)).collect(Collectors.toSet());
    try {
      // The loader runs once per key; a failure while building comes back as ExecutionException
      // and is rethrown unchecked.
      return _publishEventToProcessorsDispatchers.get(hashCodes, () -> {
        // Passing null means the factory builds a dispatcher that belongs to no processor.
        Dispatcher dispatcher = createDispatcher(null);
        for (Processor processor : processors) {
          dispatcher.subscribe(processor);
        }
        return dispatcher;
      });
    } catch (ExecutionException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Sets up every processor in the graph, only on the first call; start calls it, so callers need
   * not.
   */
  public void setup() {
    if (!_isSetupCalled.compareAndSet(false, true)) {
      return;
    }

    LOGGER.info("Setting up session");
    setup(_graph.getProcessors());
  }

  public void connectProcessors(Processor parent, Processor... children) {
    connectProcessors(ImmutableList.of(parent), ImmutableList.copyOf(children));
  }

  /**
   * The graph is always updated, but dispatchers are only wired after setup; before that, setup
   * picks up the new edges when it configures the graph.
   */
  public void connectProcessors(List<Processor> parents, List<Processor> children) {
    LOGGER.log(Level.FINEST, "connectProcessors ({0}, {1})", new Object[]{parents, children});
    _graph.connectProcessors(parents, children);
    if (!_isSetupCalled.get()) {
      return;
    }

    // Both sides are passed so that new processors get configured; those already configured only
    // have their links rebuilt.
    setupAndStartup(Streams.concat(parents.stream(), children.stream()).collect(Collectors.toList()));
  }

  public void disconnectProcessors(Processor parent, Processor... children) {
    disconnectProcessors(ImmutableList.of(parent), ImmutableList.copyOf(children));
  }

  /**
   * After the graph is updated, each parent-child pair is unsubscribed; pairs that were never
   * connected are only logged. No setup check is needed, because disconnect consults
   * _connectedProcessors.
   */
  public void disconnectProcessors(List<Processor> parents, List<Processor> children) {
    LOGGER.log(Level.FINEST, "disconnectProcessors ({0}, {1})", new Object[]{parents, children});
    _graph.disconnectProcessors(parents, children);
    // Every parent is paired with every child: 2 parents and 3 children give 6 disconnect calls.
    parents.stream()
            .map(p -> _graph.getNodeForProcessor(p))
            .forEach(parent -> children.stream().map(p -> _graph.getNodeForProcessor(p))
            .forEach(child -> disconnect(parent, child))
    );
  }

  public void disconnectProcessor(Processor processor) {
    disconnectNode(_graph.getNodeForProcessor(processor));
  }

  public void connectNodes(Graph.ProcessorNode parent, Graph.ProcessorNode... children) {
    connectNodes(ImmutableList.of(parent), ImmutableList.copyOf(children));
  }

  /**
   * Same steps as connectProcessors, working from nodes and mapping them to their processors for
   * the live wiring.
   */
  public void connectNodes(List<Graph.ProcessorNode> parents, List<Graph.ProcessorNode> children) {
    LOGGER.log(Level.FINEST, "connectNodes ({0}, {1})", new Object[]{parents, children});
    _graph.connectNodes(parents, children);
    if (!_isSetupCalled.get()) {
      return;
    }

    setupAndStartup(Streams.concat(parents.stream(), children.stream())
            .map(p -> p.getProcessor())
            .collect(Collectors.toList()));
  }

  public void disconnectNodes(Graph.ProcessorNode parent, Graph.ProcessorNode... children) {
    disconnectNodes(ImmutableList.of(parent), ImmutableList.copyOf(children));
  }

  public void disconnectNodes(List<Graph.ProcessorNode> parents, List<Graph.ProcessorNode> children) {
    LOGGER.log(Level.FINEST, "disconnectNodes ({0}, {1})", new Object[]{parents, children});
    _graph.disconnectNodes(parents, children);
    parents.forEach(
            parent -> children.forEach(child -> disconnect(parent, child))
    );
  }

  /**
   * The parent and child lists are copied first, so they stay fixed while disconnectNodes updates
   * the graph.
   */
  public void disconnectNode(Graph.ProcessorNode node) {
    disconnectNodes(ImmutableList.copyOf(node.parents()), ImmutableList.of(node));
    disconnectNodes(ImmutableList.of(node), ImmutableList.copyOf(node.children()));
    // Also removes the processor from the root dispatcher in case it was a root; this needs setup
    // to have run, since before that the dispatcher is null.
    _propogateFromRootDispatcher.unsubscribe(node.getProcessor());
  }

  /**
   * Runs setup, moves IDLE to STARTING, then sends setup events and publishes "start" once they
   * all complete; the returned future becomes true at that point. It is false at once if the
   * session was not IDLE.
   */
  public ListenableFuture<Boolean> start() {
    setup();

    if (!_currState.compareAndSet(STATE.IDLE, STATE.STARTING)) {
      return Futures.immediateFuture(false);
    }

    final SettableFuture<Boolean> future = SettableFuture.create();
    // A fresh single-thread executor runs the listener, and it is shut down in finally so its
    // thread ends afterwards.
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    // addListener fires on any completion, so "start" is published and the future set to true even
    // if a setup future failed.
    runSetupEventOnProcessors()
            .addListener(
                    () -> {
                      try {
                        publishSystemEvent(START, "");
                        future.set(true);
                      } finally {
                        executor.shutdown();
                      }
                    },
                    executor
            );
    return future;
  }

  /**
   * Only valid while RUNNING; the state itself is changed inside publishSystemEvent.
   */
  public boolean pause() {
    if (_currState.get() != STATE.RUNNING) {
      return false;
    }

    publishSystemEvent(PAUSE, "");
    return true;
  }

  public boolean resume() {
    if (_currState.get() != STATE.PAUSED) {
      return false;
    }

    publishSystemEvent(RESUME, "");
    return true;
  }

  /**
   * getAndSet moves to IDLE straight away and returns false only if the session was already IDLE;
   * otherwise "stop" is broadcast. The clock is not paused here.
   */
  public boolean stop() {
    if (_currState.getAndSet(STATE.IDLE) == STATE.IDLE) {
      return false;
    }

    publishSystemEvent(STOP, "");
    return true;
  }

  public void setDispatcherFactory(DispatcherFactory dispatcherFactory) {
    _dispatcherFactory = dispatcherFactory;
  }

  public DispatcherFactory getDispatcherFactory() {
    return _dispatcherFactory;
  }

  public final Graph getGraph() {
    return _graph;
  }

  public final STATE state() {
    return _currState.get();
  }

  /**
   * Used when connections change after setup. It configures the processors not yet configured,
   * rebuilds links for all those given, then runs setup events for the new ones and sends them
   * "start".
   */
  private void setupAndStartup(final List<Processor> processors) {
    // Computed before setup runs, because setup adds processors to _configuredProcessors.
    List<Processor> unconfiguredProcessors = processors.stream().filter(p -> !_configuredProcessors.contains(p)).collect(Collectors.toList());

    setup(unconfiguredProcessors);

    // connect skips pairs that are already linked, so rebuilding links for existing processors
    // only adds the new edges.
    processors.stream()
            .map(p -> _graph.getNodeForProcessor(p))
            .forEach(this::buildConnections);

    final ExecutorService executor = Executors.newSingleThreadExecutor();
    runSetupEventOnProcessors(unconfiguredProcessors)
            .addListener(
                    () -> {
                      try {
                        // "start" goes only to the newly configured processors, through a targeted
                        // dispatcher, so processors already running are not started twice.
                        publishEventToProcessors(START, "", unconfiguredProcessors);
                      } finally {
                        executor.shutdown();
                      }
                    },
                    executor
            );
  }

  /**
   * Links the node to each configured parent and child; unconfigured neighbours are skipped here
   * and get linked when they are configured themselves.
   */
  private void buildConnections(Graph.ProcessorNode node) {
    List<Graph.ProcessorNode> parents = _graph.getParentsForNode(node);
    for (Graph.ProcessorNode parent : parents) {
      if (_configuredProcessors.contains(parent.getProcessor())) {
        connect(parent, node);
      }
    }

    List<Graph.ProcessorNode> children = _graph.getChildrenForNode(node);
    for (Graph.ProcessorNode child : children) {
      if (_configuredProcessors.contains(child.getProcessor())) {
        connect(node, child);
      }
    }
  }

  /**
   * Configures the given processors and subscribes them to the global dispatcher, and the root ones
   * to the dispatcher that propagates events from the root.
   */
  private void setup(List<Processor> processors) {
    // The global dispatcher is created on the first setup and reused by later incremental calls.
    _globalDispatcher = Optional.ofNullable(_globalDispatcher).orElseGet(() -> createDispatcher(null));
    // Walks the graph's nodes and filters by the list, so processors missing from the graph are
    // ignored.
    for (Graph.ProcessorNode node : _graph.getNodes()) {
      Processor processor = node.getProcessor();
      if (!processors.contains(processor)) {
        continue;
      }

      // configure returns at once for processors that are already configured.
      configure(node);
      _globalDispatcher.subscribe(processor, _exceptionHandlers.getUnchecked(node));
    }

    // Like the global dispatcher, built once and reused.
    _propogateFromRootDispatcher = Optional.ofNullable(_propogateFromRootDispatcher).orElseGet(() -> createDispatcher(null));
    for (Graph.ProcessorNode root : _graph.getRootNodes()) {
      Processor processor = root.getProcessor();
      if (!processors.contains(processor)) {
        continue;
      }
      _propogateFromRootDispatcher.subscribe(processor, _exceptionHandlers.getUnchecked(root));
    }
  }

  /**
   * Configures parents first, then the node. It stores its dispatcher, injects components, marks
   * it configured, calls onRegister, sends "register", links it into the graph, replays its
   * parents' current state, and then observes its state and status.
   */
  private void configure(Graph.ProcessorNode node) {
    Processor processor = node.getProcessor();
    if (_configuredProcessors.contains(processor)) {
      return;
    }
    Logger logger = getLoggerForNode(node);
    logger.log(Level.FINE, "Configuring: {0}", processor.getPluginID());

    List<Graph.ProcessorNode> parents = _graph.getParentsForNode(node);
    for (Graph.ProcessorNode parent : parents) {
      // Recursion makes ancestors come first: for a chain A to B to C, configuring C configures A,
      // then B, then C, so each parent's dispatcher exists before a child subscribes to it.
      configure(parent);
    }

    // Must be stored before injection, because injectComponentsIntoProcessor reads the dispatcher
    // back from _dispatchers.
    Dispatcher dispatcher = createDispatcher(processor);
    _dispatchers.put(processor, dispatcher);

    injectComponentsIntoProcessor(node);

    // Marked before onRegister and linking so that buildConnections and later recursive calls
    // treat it as configured.
    _configuredProcessors.add(processor);
    processor.onRegister(node.getWorkingDir(), _clock, _graph.getParentsForProcessor(processor));
    // Delivered only to this processor through a targeted dispatcher.
    publishEventToProcessors(REGISTER, "", ImmutableList.of(processor));

    buildConnections(node);
    // Each parent that already has a dispatcher sends its current state to the new child, tagged
    // with the parent as origin, so the child sees state it missed before it subscribed.
    for (Graph.ProcessorNode parent : parents) {
      if (parent.hasProcessor() && _dispatchers.containsKey(parent.getProcessor())) {
        publishEventToProcessors(new EventWithOrigin("state", parent.getProcessor().getState(), parent.getProcessor()), ImmutableList.of(processor));
      }
    }

    // Each state change is forwarded to children; on TERMINATED the dispatcher is closed after
    // that final send.
    processor.getState().observe(state -> {
      dispatcher.send("state", new Processor.STATE(state));
      if (state.isAtLevel(Processor.STATE.TYPE.TERMINATED)) {
        logger.log(Level.FINE, "Closing out dispatcher of {0}", processor.getPluginID());
        dispatcher.close();
      }

      // The whole session is checked after every state change of every processor.
      if (isSessionTerminated()) {
        cleanupOnSessionTermination();
      }
    });
    processor.getStatus().observe(status -> {
      dispatcher.send("status", new Processor.STATUS(status));
    });

    logger.log(Level.FINE, "Done configuring {0}", processor.getPluginID());
  }

  /**
   * Hooks up the given child processor to the parent processor's dispatch.
   *
   * @param child - processor to pipe events from the dispatcher
   * @param parent - processor to pipe events to dispatcher
   */
  private boolean connect(Graph.ProcessorNode parent, Graph.ProcessorNode child) {
    Processor parentProcessor = parent.getProcessor();
    Processor childProcessor = child.getProcessor();
    Logger logger = getLoggerForNode(parent);
    if (_connectedProcessors.containsEntry(parentProcessor, childProcessor)) {
      logger.log(Level.FINER, "{0} (#{1}) is already hooked up to dispatcher of {2} (#{3})", new Object[]{childProcessor.getPluginID(), child.getNodeID(), parentProcessor.getPluginID(), parent.getNodeID()});
      return false;
    }

    logger.log(Level.FINE, "Hooking {0} (#{1}) up to dispatcher of {2} (#{3})", new Object[]{childProcessor.getPluginID(), child.getNodeID(), parentProcessor.getPluginID(), parent.getNodeID()});
    Dispatcher parentDispatcher = _dispatchers.get(parentProcessor);
    // The child subscribes with its own cached handler, so failures while delivering to the child
    // go to the child's handler.
    parentDispatcher.subscribe(childProcessor, _exceptionHandlers.getUnchecked(child));
    _connectedProcessors.put(parentProcessor, childProcessor);

    return true;
  }

  /**
   * Removes the given child processor from the parent processor's dispatch.
   *
   * @param child - processor to be removed from the dispatcher
   * @param parent - processor to remove the child from
   */
  private boolean disconnect(Graph.ProcessorNode parent, Graph.ProcessorNode child) {
    Processor parentProcessor = parent.getProcessor();
    Processor childProcessor = child.getProcessor();
    Logger logger = getLoggerForNode(parent);
    if (!_connectedProcessors.containsEntry(parentProcessor, childProcessor)) {
      logger.log(Level.FINER, "{0} (#{1}) is not hooked up to dispatcher of {2} (#{3})", new Object[]{childProcessor.getPluginID(), child.getNodeID(), parentProcessor.getPluginID(), parent.getNodeID()});
      return false;
    }
    logger.log(Level.FINE, "Disconnecting {0} (#{1}) from dispatcher of {2} (#{3})", new Object[]{childProcessor.getPluginID(), child.getNodeID(), parentProcessor.getPluginID(), parent.getNodeID()});
    Dispatcher parentDispatcher = _dispatchers.get(parentProcessor);
    parentDispatcher.unsubscribe(childProcessor);
    _connectedProcessors.remove(parentProcessor, childProcessor);

    return true;
  }

  /**
   * If the processor, or one of its superclasses, has a field marked Inject.Dispatcher that
   * already holds a value, that dispatcher is reused; only the first such field found is checked.
   * Otherwise the factory builds one.
   */
  protected Dispatcher createDispatcher(Processor processor) {
    if (processor != null) {
      ReflectWrapper injector = ReflectWrapper.forInstance(processor).searchSuper(true);
      ReflectWrapper.Field dispatcherField = injector.fields(ReflectWrapper.Predicates.annotatedWith(Processor.Inject.Dispatcher.class)).values().stream().findFirst().orElse(null);
      if (dispatcherField != null && dispatcherField.get() != null) {
        return (Dispatcher)dispatcherField.get();
      }
    }

    return _dispatcherFactory.createDispatcher(processor);
  }


  /**
   * Returns a {@link java.util.logging.Logger} for a specified processor node, named after the
   * processor's plugin ID and the node ID.
   * @param node The node that the logger will be mapped to.
   * @return The logger for the specified node.
   */
  protected Logger getLoggerForNode(Graph.ProcessorNode node) {
    // For example, plugin ID "cap" on node 3 gives the logger "cap/3"; java.util.logging returns
    // the same logger for the same name.
    return Logger.getLogger(node.getProcessor().getPluginID() + "/" + node.getNodeID());
  }

  /**
   * Returns a {@link java.util.concurrent.ThreadFactory} for a specified processor node.
   * @param node The node that the thread factory will be mapped to.
   * @return The thread creation factory for the specified node.
   */
  protected ThreadFactory getThreadFactoryForNode(Graph.ProcessorNode node) {
    // Ignores the node and returns a new default factory on each call; subclasses can override it.
    return new ThreadFactoryBuilder().build();
  }

  protected Thread.UncaughtExceptionHandler getExceptionHandlerForNode(Graph.ProcessorNode node) {
    // Returns the handler of whichever thread calls it; through _exceptionHandlers that is the
    // thread delivering the failing event.
    return Thread.currentThread().getUncaughtExceptionHandler();
  }

  /**
   * Fills the processor's annotated fields with its node, graph, session, working data, logger,
   * clock, output and dispatcher. The dispatcher must already be in _dispatchers, and the
   * dispatcher also gets the node logger.
   */
  protected void injectComponentsIntoProcessor(Graph.ProcessorNode node) {
    final Logger logger = getLoggerForNode(node);
    node.setLogger(logger);
    final Processor processor = node.getProcessor();
    inject(processor, Processor.Inject.Node.class, node);
    inject(processor, Processor.Inject.Graph.class, getGraph());
    inject(processor, Processor.Inject.Session.class, this);

    inject(processor, Processor.Inject.NodeID.class, node.getNodeID());
    inject(processor, Processor.Inject.WorkingDirectory.class, node.getWorkingDir());
    inject(processor, Processor.Inject.ParentProcessors.class, _graph.getParentsForProcessor(processor));
    inject(processor, Processor.Inject.Logger.class, logger);
    inject(processor, Processor.Inject.ThreadFactory.class, getThreadFactoryForNode(node));
    inject(processor, Processor.Inject.ExceptionHandler.class, getExceptionHandlerForNode(node));
    // The cache gives the same Output instance every time for a node.
    inject(processor, Processor.Inject.Output.class, _outputCache.getUnchecked(node));
    inject(processor, Processor.Inject.Clock.class, _clock);

    final Dispatcher dispatcher = _dispatchers.get(processor);
    inject(processor, Processor.Inject.Dispatcher.class, dispatcher);
    inject(dispatcher, Processor.Inject.Logger.class, logger);
  }

  /**
   * Covers every processor configured so far.
   */
  private ListenableFuture<List<Processor>> runSetupEventOnProcessors() {
    return runSetupEventOnProcessors(_configuredProcessors);
  }

  /**
   * Sends a "setup" event, carrying a future to complete, to every processor that subscribes to it,
   * and returns a future that completes once all of those futures have.
   */
  private ListenableFuture<List<Processor>> runSetupEventOnProcessors(Iterable<Processor> processors) {
    // allAsList follows this set's iteration order, not the processor order.
    Set<ListenableFuture<Processor>> futures = Sets.newHashSet();
    for (Processor processor : processors) {
      // Only processors with a public "setup" subscriber get a future; for the rest nothing is
      // awaited.
      if (!doesProcessorRespondsToEvent(processor, SETUP)) {
        continue;
      }
      SettableFuture<Processor> future = SettableFuture.create();
      futures.add(future);
      // The future travels as the event body, and start waits until the processor completes it;
      // allAsList fails if any of them fails.
      publishEventToProcessors(SETUP, future, Arrays.asList(processor));
    }

    if (futures.isEmpty()) {
      // With nothing to wait for, the result completes at once with an empty list.
      return Futures.immediateFuture(Collections.<Processor>emptyList());
    }
    return Futures.allAsList(futures);
  }

  private static final String SETUP = "setup";
  /**
   * Closes the root, global, per-processor and targeted dispatchers.
   */
  private void cleanupOnSessionTermination() {
    LOGGER.log(Level.INFO, "Cleaning up after session termination");
    _propogateFromRootDispatcher.close();
    _globalDispatcher.close();
    for (Dispatcher dispatcher : _dispatchers.values()) {
      dispatcher.close();
    }
    for (Dispatcher dispatcher : _publishEventToProcessorsDispatchers.asMap().values()) {
      dispatcher.close();
    }
  }

  /**
   * Options are ignored; true only if every other configured processor is TERMINATED, and true
   * when none are configured.
   */
  private boolean isSessionTerminated() {
    for (Processor processor : _configuredProcessors) {
      if (processor instanceof Processor.Option
              || processor.getState().isAtLevel(Processor.STATE.TYPE.TERMINATED)) {
        continue;
      }
      return false;
    }

    return true;
  }

  /**
   * An event that carries the processor it came from, used in configure to replay a parent's state
   * to a new child.
   */
  private static class EventWithOrigin extends Event.Default {
    private final Processor _origin;

    EventWithOrigin(String type, Object body, Processor origin) {
      super(type, body);
      _origin = origin;
    }

    public Processor getOrigin() {
      return _origin;
    }
  }

  private static final String PAUSE = "pause";
  private static final String RESUME = "resume";
  private static final String STOP = "stop";
  private static final String REGISTER = "register";
  private static final String START = "start";

  /**
   * Specifies whether a processor has a public method subscribed to the given event.
   *
   * @param processor - target processor
   * @param event - event to look for
   *
   * @return true if there's a method annotated with {@link Processor.Subscribe} for the event, false otherwise.
   */
  private static boolean doesProcessorRespondsToEvent(Processor processor, String event) {
    // getMethods covers public methods only, including inherited ones, and the event name must
    // match exactly, case included, unlike publishSystemEvent.
    for (Method method : processor.getClass().getMethods()) {
      Processor.Subscribe annotation = method.getAnnotation(Processor.Subscribe.class);
      if (annotation != null && annotation.event().equals(event)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Walks the class and its superclasses and sets every field carrying the annotation, private
   * ones included. If a field's type does not fit the value, Field.set throws
   * IllegalArgumentException, which is not wrapped here.
   */
  private static void inject(Object target, Class<? extends Annotation> annotation, Object value) {
    for (Class clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
      for (Field field : clazz.getDeclaredFields()) {
        if (field.isAnnotationPresent(annotation)) {
          // A mutable holder so that finally can restore the flag read before setAccessible.
          AtomicBoolean wasAccessible = new AtomicBoolean(false);
          try {
            wasAccessible.set(field.isAccessible());
            field.setAccessible(true);
            field.set(target, value);
          } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex.getLocalizedMessage(), ex);
          } finally {
            // Restores the earlier accessibility flag even when setting the field failed.
            field.setAccessible(wasAccessible.get());
          }
        }
      }
    }
  }
}
