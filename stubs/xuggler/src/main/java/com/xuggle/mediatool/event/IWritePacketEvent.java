/*
 * Stand-in for Xuggler's com.xuggle.mediatool.event.IWritePacketEvent (Xuggler is not served by any registry
 * reached here): tells an IMediaListener that a packet was written. The project reads nothing from it.
 */
package com.xuggle.mediatool.event;

public interface IWritePacketEvent
{
}
