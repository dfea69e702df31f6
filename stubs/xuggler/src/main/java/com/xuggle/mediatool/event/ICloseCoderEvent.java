/*
 * Stand-in for Xuggler's com.xuggle.mediatool.event.ICloseCoderEvent (Xuggler is not served by any registry
 * reached here): tells an IMediaListener that a stream coder was closed. The project reads nothing from it.
 */
package com.xuggle.mediatool.event;

public interface ICloseCoderEvent
{
}
