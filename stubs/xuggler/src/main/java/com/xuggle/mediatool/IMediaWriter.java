/*
 * Stand-in for Xuggler's com.xuggle.mediatool.IMediaWriter (Xuggler is not served by any registry
 * reached here): writes a media file through its container. Streams are added with an encoder;
 * the packets the stream coders make are written with getContainer().writePacket; close() flushes
 * the encoders, writes the trailer and closes the file. Listeners hear of each step.
 */
package com.xuggle.mediatool;

import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;

public interface IMediaWriter
{
   /**
    * Opens the file at the writer's URL, its format guessed from the URL.
    */
   void open();

   boolean isOpen();

   String getUrl();

   IContainer getContainer();

   void setForceInterleave(boolean $forceInterleave);

   boolean addListener(IMediaListener $listener);

   /**
    * Adds a video stream encoded with $codecId (a YUV420P encoder coder of that size).
    *
    * @param $inputIndex the caller's index of the stream; one stream per index;
    * @param $streamId the stream's ID in the file;
    * @return the index of the new stream in the container, or a negative value on error.
    */
   int addVideoStream(int $inputIndex, int $streamId, ICodec.ID $codecId, int $width, int $height);

   /**
    * Adds an audio stream encoded with $codecId that takes signed 16-bit samples.
    *
    * @return the index of the new stream in the container, or a negative value on error.
    */
   int addAudioStream(int $inputIndex, int $streamId, ICodec.ID $codecId, int $channelCount, int $sampleRate);

   /**
    * Flushes the open encoders into the file, writes the trailer and closes the file.
    */
   void close();
}
