/*
 * Stand-in for Xuggler's com.xuggle.mediatool.event.IOpenEvent (Xuggler is not served by any registry
 * reached here): tells an IMediaListener that a container was opened. The project reads nothing from it.
 */
package com.xuggle.mediatool.event;

public interface IOpenEvent
{
}
