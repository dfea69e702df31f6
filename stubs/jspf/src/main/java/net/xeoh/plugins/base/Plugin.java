/*
 * Stand-in for JSPF's net.xeoh.plugins.base.Plugin (the Java Simple Plugin Framework is not served by
 * any registry reached here). The marker interface alone: plugins are found and loaded by the
 * project's own cattura.plugins.loader.PluginLoader.JSPF.
 */
package net.xeoh.plugins.base;

public interface Plugin {
}
