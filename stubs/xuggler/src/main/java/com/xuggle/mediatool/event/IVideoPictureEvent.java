/*
 * Stand-in for Xuggler's com.xuggle.mediatool.event.IVideoPictureEvent (Xuggler is not served by any registry
 * reached here): tells an IMediaListener that a picture was handed to a writer. The project reads nothing from it.
 */
package com.xuggle.mediatool.event;

public interface IVideoPictureEvent
{
}
