// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no registry serves.
// The tone player is the phone's own: this plays nothing, but tells its listener that a clip
// has stopped (event 1) when it would have ended, and on stop().
package com.nokia.mid.sound;

public class Sound
{
	/** Assumed playing time of one byte of a tone clip. */
	private static final int MILLIS_PER_BYTE = 20;

	private byte[] data;
	private SoundListener listener;
	/** Counts plays and stops, so that the timer of a stopped clip tells nothing. */
	private int playId;

	public Sound(byte[] data, int format)
	{
		init(data, format);
	}

	public void init(byte[] data, int format)
	{
		this.data = data;
	}

	public void setGain(int gain)
	{
	}

	public void setSoundListener(SoundListener listener)
	{
		this.listener = listener;
	}

	public void play(final int loops)
	{
		final int id;
		synchronized (this)
		{
			id = ++playId;
		}
		final long length = (long) data.length * MILLIS_PER_BYTE * Math.max(1, loops);
		new Thread()
		{
			public void run()
			{
				try
				{
					Thread.sleep(length);
				}
				catch (InterruptedException e)
				{
				}
				stopped(id);
			}
		}.start();
	}

	public void stop()
	{
		int id;
		synchronized (this)
		{
			id = playId;
		}
		stopped(id);
	}

	private void stopped(int id)
	{
		synchronized (this)
		{
			if (id != playId)
			{
				return;
			}
			playId++;
		}
		if (listener != null)
		{
			listener.soundStateChanged(this, 1);
		}
	}
}
