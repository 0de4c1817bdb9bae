/*
 * Holds one MMAPI Player at a time. load releases any previous player, builds a MIDI (mode 0) or
 * WAV (mode 1) player from a class-path resource, and realizes and prefetches it so play can start
 * at once. play sets volume and loop count and starts only from PREFETCHED. isDone reports either
 * no player or one back in PREFETCHED. A failure in load clears enabled, after which play and stop
 * do nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
  private Player player;
  private boolean enabled;
  private int volume;
  private boolean volumeSet;
  public VolumeControl volumeControl;

  public SoundPlayer()
  {
    volume = 80;
    volumeSet = false;
    enabled = true;
  }

  public final void load(String name, byte mode)
  {
    if(player != null)
      release();

    try
    {
      switch(mode)
      {
        case 0:
          // Each mode has its own default volume unless volumeSet is true.
          if(!volumeSet)
            volume = 80;

          player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
          break;

        case 1:
          if(!volumeSet)
            volume = 100;

          player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/x-wav");
          break;
      }

      player.realize();
      player.prefetch();
      volumeControl = (VolumeControl)player.getControl("VolumeControl");
    }
    catch(Exception ex)
    {
      System.out.println(ex);
      enabled = false;
    }
  }

  public final boolean isDone()
  {
  	return (player == null || player.getState() == Player.PREFETCHED);
  }

  public final void play(int loopCount)
  {
    if(enabled && player != null)
    {
      try
      {
        if(volumeControl != null)
          volumeControl.setLevel(volume);

        if(player.getState() == Player.PREFETCHED)
        {
          player.setLoopCount(loopCount);
          player.start();
        }
      }
      catch(Exception ex)
      {
        System.out.println(ex);
      }
    }
  }

  public final void stop()
  {
    if(enabled && player != null && player.getState() == Player.STARTED)
    {
      try
      {
        player.stop();
      }
      catch(Exception ex) { }
    }
  }

  public final void release()
  {
    if(player != null)
    {
      stop();
      // Spins until the stop takes effect so close never runs on a started player.
      while(player.getState() == Player.STARTED)
        ;

      player.close();
      player = null;
    }
  }
}
