/*
 * Stand-in for Xuggler's com.xuggle.mediatool.event.IReadPacketEvent (Xuggler is not served by any registry
 * reached here): tells an IMediaListener that a packet was read. The project reads nothing from it.
 */
package com.xuggle.mediatool.event;

public interface IReadPacketEvent
{
}
