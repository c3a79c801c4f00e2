package com.melrolin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import sun.audio.AudioData;
import sun.audio.AudioPlayer;
import sun.audio.ContinuousAudioDataStream;

class ImSound1 extends ImList
{
	private InputStream stream;
	int sampleCount;
	long endTime;

	void init(byte samples[], boolean loop, int version)
	{
		sampleCount = samples.length / 2;
		if (version == 102)
		{
			// prepend a ".snd" header: 16-bit linear PCM, 8000 Hz, mono
			byte wave[] = new byte[samples.length + 28];
			System.arraycopy(samples, 0, wave, 28, samples.length);
			putInt(wave, 0, 779316836);
			putInt(wave, 4, 28);
			putInt(wave, 8, samples.length);
			putInt(wave, 12, 3);
			putInt(wave, 16, 8000);
			putInt(wave, 20, 1);
			putInt(wave, 24, 2004246901);
			samples = wave;
		}
		else
		{
			// convert 16-bit samples to mu-law bytes
			int sc = samples.length;
			byte au[] = new byte[sampleCount];
			int op = 0;
			for (int i = 0; i < sc; i += 2)
			{
				int sm = samples[i] << 8 | samples[i + 1] & 0xff;
				boolean nn = sm >= 0;
				if (!nn) sm = 132 - sm;
				else sm += 132;
				int s = nn ? 255 : 127;
				if (sm <= 4095)
				{
					if (sm <= 255) s ^= sm >> 3 & 0xf;
					else if (sm <= 511) s ^= 16 + (sm >> 4 & 0xf);
					else if (sm <= 1023) s ^= 32 + (sm >> 5 & 0xf);
					else if (sm <= 2047) s ^= 48 + (sm >> 6 & 0xf);
					else s ^= 64 + (sm >> 7 & 0xf);
				}
				else if (sm <= 8191) s ^= 80 + (sm >> 8 & 0xf);
				else if (sm <= 16383) s ^= 96 + (sm >> 9 & 0xf);
				else if (sm <= 32767) s ^= 112 + (sm >> 10 & 0xf);
				else s ^= 127;
				au[op++] = (byte)s;
			}
			samples = au;
		}
		if (loop) stream = new ContinuousAudioDataStream(new AudioData(samples));
		else stream = new ByteArrayInputStream(samples);
	}

	boolean isReady()
	{
		return stream instanceof ContinuousAudioDataStream;
	}

	boolean isBusy()
	{
		if (stream == null) return false;
		if (isReady()) return true;
		else return System.currentTimeMillis() <= endTime;
	}
	
	private final void putInt(byte dest[], int pos, int val)
	{
		dest[pos++] = (byte)(val >>> 24);
		dest[pos++] = (byte)(val >> 16 & 0xff);
		dest[pos++] = (byte)(val >> 8 & 0xff);
		dest[pos] = (byte)(val & 0xff);
	}

	void stop()
	{
		AudioPlayer.player.stop(stream);
	}

	void start()
	{
		AudioPlayer.player.start(stream);
		endTime = System.currentTimeMillis() + sampleCount / 8;
	}
}
