/*
 * Stand-in for Xuggler's com.xuggle.mediatool.event.IWriteHeaderEvent (Xuggler is not served by any registry
 * reached here): tells an IMediaListener that a container's header was written. The project reads nothing from it.
 */
package com.xuggle.mediatool.event;

public interface IWriteHeaderEvent
{
}
