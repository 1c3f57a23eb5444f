/*
 * Plays one sound resource through the platform media API. The constructor reads "/name.b": its
 * first byte picks the format and the remaining bytes are the sound data. prepare() builds a
 * Player from those bytes as WAV, MIDI, AMR or MPEG, realizes and prefetches it, and applies
 * Display.volume. The Player is held in one static field, so each prepare replaces the previous
 * reference, and release() acts on whichever player is current. Callers construct, then prepare,
 * then start playback with playLooped or playOnce.
 */
package app.audio;

import app.data.EntryPack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
implements PlayerListener
{
  private int format;
  private byte[] data;
  private boolean looping;
  public static Player player;

  public SoundPlayer(String resourceName)
    throws IOException
  {
    // Format 1 (MIDI) is the default kept when the resource is missing.
    this.format = 1;
    InputStream in = "".getClass().getResourceAsStream("/" + resourceName + ".b");
    // A missing file leaves no data; prepare() then fails and Display skips the sound.
    if (in == null) return;

    this.format = in.read();
    // The rest of the stream, read to its end (readAll also closes it), is the media data.
    this.data = EntryPack.readAll(in);
  }

  public final boolean prepare()
    throws IOException, MediaException
  {
    ByteArrayInputStream stream = new ByteArrayInputStream(data);
    switch (format) {
    case 0:
      player = Manager.createPlayer(stream, "audio/x-wav");
      break;
    case 1:
      player = Manager.createPlayer(stream, "audio/midi");
      break;
    case 2:
      player = Manager.createPlayer(stream, "audio/amr");
      break;
    case 3:
      player = Manager.createPlayer(stream, "audio/mpeg");
    }
    player.addPlayerListener(this);
    player.realize();
    player.prefetch();
    VolumeControl control;
    // The volume is set only where the player offers a VolumeControl; otherwise it plays at its
    // own default level.
    if ((control = (VolumeControl)player.getControl("VolumeControl")) != null) {
      control.setLevel(Display.volume);
    }

    return true;
  }

  public static void release() throws MediaException {
    if (player == null) {
      return;
    }
    player.stop();
    player.deallocate();
    player.close();
    player = null;
  }

  public final boolean playLooped()
    throws MediaException
  {
    looping = true;
    // 10000 passes stand in for endless looping; this player is not released on end of media.
    player.setLoopCount(10000);
    player.start();
    return true;
  }

  public final boolean playOnce() throws MediaException {
    looping = false;
    player.setLoopCount(1);
    player.start();
    return true;
  }

  public final void playerUpdate(Player player, String event, Object eventData) {
    // Only one-shot sounds free the player when they finish, and errors raised while releasing are
    // ignored.
    if ((event == END_OF_MEDIA) && (!looping))
      try {
        release();
      }
      catch (Exception e)
      {
      }
  }
}
