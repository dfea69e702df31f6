/*
 * Stand-in for Xuggler's com.xuggle.mediatool.event.ICloseEvent (Xuggler is not served by any registry
 * reached here): tells an IMediaListener that a container was closed. The project reads nothing from it.
 */
package com.xuggle.mediatool.event;

public interface ICloseEvent
{
}
