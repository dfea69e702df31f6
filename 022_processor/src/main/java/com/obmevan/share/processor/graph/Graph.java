package com.obmevan.share.processor.graph;

import com.obmevan.share.processor.Processor;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

public interface Graph<NODE extends Graph.Node> {

  /**
   * Copy the graph under a new working directory.
   */
  Graph make();

  NODE add(String uuid);

  Optional<NODE> node(int nodeID);

  /**
   * Save the graph
   *
   * @return 'this' object
   */
  Graph save();


  /**
   * Save graph to disk
   *
   * @param file target location
   */
  Graph copy(File file);


  interface Node<NODE extends Node> {

    /**
     * Link to parents(ancestor-descendant)
     *
     * @param nodes
     * @return 'this' node object.
     */
    NODE linkParents(Iterable<NODE> nodes);

    /**
     * Link to children(ancestor-descendant)
     *
     * @param nodes
     * @return 'this' node object.
     */
    NODE linkChildren(Iterable<NODE> nodes);


    /**
     * UnLink parents and children
     *
     * @param nodes
     * @return 'this' object for chaining
     */
    NODE unlinkFrom(Iterable<NODE> nodes);

    /**
     * Change the configuration of the node
     *
     * @param options
     * @return 'this' object for chaining
     */
    NODE configure(Map<String, ?> options);

    /**
     * @return copy of the stored options in the node
     */
    Map<String, Object> options();

    String pluginID();

    Processor.TYPE type();

    int id();

    Set<NODE> parents();

    Set<NODE> children();

    Set<NODE> ancestors();

    Set<NODE> descendants();

    /**
     * remove vertex from graph
     *
     * @return 'this' node object (removed from graph)
     */
    NODE remove();

    /**
     * @return exclusive working directory for the node
     */
    File workingDir();


    Map<String, Object> config(); // TODO must be immutable!

  }

  Set<NODE> nodes();


  File getRoot();


  /**
   * Every predicate compares by equality. An empty argument list yields a predicate that matches
   * no node.
   */
  class Predicates {

    public static Predicate<Graph.Node> filterNodesByID(final int... ids) {
      return new Predicate<Graph.Node>() {
        // Ints.asList is a view backed by the varargs array. Copying it fixes the ids when the
        // predicate is created, so later changes to the array do not alter matching.
        private List<Integer> _ids = ImmutableList.copyOf(Ints.asList(ids));

        @Override
        public boolean test(Graph.Node node) {
          return _ids.contains(node.id());
        }
      };
    }


    public static Predicate<Graph.Node> filterByNodeType(Processor.TYPE... types) {
      return new Predicate<Graph.Node>() {
        // Guava's ImmutableList rejects null elements, so a null type here throws
        // NullPointerException when the predicate is created, not when it is tested.
        private List<Processor.TYPE> _types = ImmutableList.copyOf(types);

        @Override
        public boolean test(Graph.Node node) {
          return _types.contains(node.type());
        }
      };
    }


    public static Predicate<Graph.Node> filterByPluginID(final String... pluginIDs) {
      return new Predicate<Graph.Node>() {
        // A null plugin ID argument fails here at creation. A node whose pluginID() is null simply
        // never matches.
        private List<String> _pluginIDs = ImmutableList.copyOf(pluginIDs);

        @Override
        public boolean test(Graph.Node node) {
          return _pluginIDs.contains(node.pluginID());
        }
      };
    }
  }
}
