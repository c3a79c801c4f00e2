/*
 * Plays signed 16-bit big-endian mono audio at 8000 Hz through a SourceDataLine. A background
 * thread writes the whole buffer and repeats it while looping and while the line is still set.
 * stop closes the line and clears it, which ends the repeat loop after the current write.
 */
package com.melrolin;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

class ImSound2 extends ImList implements Runnable
{
	static final AudioFormat FORMAT = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000f, 16, 1, 2, 8000f, true);
	byte[] data;
	volatile SourceDataLine line;
	boolean looping;
	static final boolean ENABLED = false;

	void init(byte[] data, boolean looping, int version)
	{
		// With empty data the line stays null, so start and stop do nothing and isBusy returns
		// false.
		if (data.length == 0) return;
		this.data = data;
		this.looping = looping;
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, FORMAT);
		try
		{
			line = (SourceDataLine)AudioSystem.getLine(info);
			// The buffer is 8000 samples of 2 bytes, about one second of audio.
			line.open(FORMAT, 8000 * 2);
		}
		catch (LineUnavailableException lux)
		{
			line = null;
		}
	}

	boolean isBusy()
	{
		return line == null ? false : line.isActive();
	}

	boolean isLooping()
	{
		return looping;
	}

	public void run()
	{
		SourceDataLine l = line;
		do
		{
			l.write(data, 0, data.length);
		}
		while (looping && (l = line) != null);
	}

	void stop()
	{
		if (line != null)
		{
			line.stop();
			line.flush();
			line.close();
			line = null;
		}
	}

	void start()
	{
		if (line != null)
		{
			line.start();
			new Thread(this).start();
			// wait until the line reports that playback has begun
			while (!isBusy()) Thread.yield();
		}
	}
}
