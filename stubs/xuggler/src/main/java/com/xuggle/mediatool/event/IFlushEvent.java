/*
 * Stand-in for Xuggler's com.xuggle.mediatool.event.IFlushEvent (Xuggler is not served by any registry
 * reached here): tells an IMediaListener that a container was flushed. The project reads nothing from it.
 */
package com.xuggle.mediatool.event;

public interface IFlushEvent
{
}
