/*
 * Stand-in for Xuggler's com.xuggle.mediatool.event.IAddStreamEvent (Xuggler is not served by any registry
 * reached here): tells an IMediaListener that a stream was added to a writer's container. The project reads nothing from it.
 */
package com.xuggle.mediatool.event;

public interface IAddStreamEvent
{
}
