/*
 * Stand-in for Xuggler's com.xuggle.mediatool.IMediaListener (Xuggler is not served by any
 * registry reached here): what a media tool tells its listeners.
 */
package com.xuggle.mediatool;

import com.xuggle.mediatool.event.IAddStreamEvent;
import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.ICloseCoderEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IFlushEvent;
import com.xuggle.mediatool.event.IOpenCoderEvent;
import com.xuggle.mediatool.event.IOpenEvent;
import com.xuggle.mediatool.event.IReadPacketEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.mediatool.event.IWriteHeaderEvent;
import com.xuggle.mediatool.event.IWritePacketEvent;
import com.xuggle.mediatool.event.IWriteTrailerEvent;

/**
 * Receives one callback per media tool event; the event types here are empty interfaces, unlike
 * Xuggler's, which carry their source and data.
 */
public interface IMediaListener
{
   void onVideoPicture(IVideoPictureEvent $event);

   void onAudioSamples(IAudioSamplesEvent $event);

   void onOpen(IOpenEvent $event);

   void onClose(ICloseEvent $event);

   void onAddStream(IAddStreamEvent $event);

   void onOpenCoder(IOpenCoderEvent $event);

   void onCloseCoder(ICloseCoderEvent $event);

   void onReadPacket(IReadPacketEvent $event);

   void onWritePacket(IWritePacketEvent $event);

   void onWriteHeader(IWriteHeaderEvent $event);

   void onWriteTrailer(IWriteTrailerEvent $event);

   void onFlush(IFlushEvent $event);
}
