/*
 * Turns decoded 16-bit big-endian mono samples into a stream for the shared sun.audio AudioPlayer.
 * init either puts a header in front of the PCM bytes (version 102) or re-encodes each sample as
 * one mu-law byte, then wraps the result in a looping or one-shot stream. start hands that stream
 * to the player and estimates an end time, which isBusy compares with the clock for one-shot
 * sounds. ImSound.startPending creates this class when the Java version is 102 or lower.
 */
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
		// Each sample takes two bytes, so a 4000-byte buffer holds 2000 samples.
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
			int byteCount = samples.length;
			byte mulaw[] = new byte[sampleCount];
			int out = 0;
			for (int i = 0; i < byteCount; i += 2)
			{
				// The high byte is sign-extended and the low byte is masked, which gives a signed
				// 16-bit value.
				int magnitude = samples[i] << 8 | samples[i + 1] & 0xff;
				boolean nonNegative = magnitude >= 0;
				// A bias of 132 is added to the magnitude, so an input of 0 becomes 132 and
				// encodes as 255.
				if (!nonNegative) magnitude = 132 - magnitude;
				else magnitude += 132;
				int code = nonNegative ? 255 : 127;
				if (magnitude <= 4095)
				{
					if (magnitude <= 255) code ^= magnitude >> 3 & 0xf;
					else if (magnitude <= 511) code ^= 16 + (magnitude >> 4 & 0xf);
					else if (magnitude <= 1023) code ^= 32 + (magnitude >> 5 & 0xf);
					else if (magnitude <= 2047) code ^= 48 + (magnitude >> 6 & 0xf);
					else code ^= 64 + (magnitude >> 7 & 0xf);
				}
				else if (magnitude <= 8191) code ^= 80 + (magnitude >> 8 & 0xf);
				else if (magnitude <= 16383) code ^= 96 + (magnitude >> 9 & 0xf);
				else if (magnitude <= 32767) code ^= 112 + (magnitude >> 10 & 0xf);
				else code ^= 127;
				// The code starts at 255 or 127 by sign and is XORed with segment and mantissa
				// bits, so codes are stored inverted.
				mulaw[out++] = (byte)code;
			}
			samples = mulaw;
		}
		if (loop) stream = new ContinuousAudioDataStream(new AudioData(samples));
		else stream = new ByteArrayInputStream(samples);
	}

	boolean isLooping()
	{
		return stream instanceof ContinuousAudioDataStream;
	}

	boolean isBusy()
	{
		if (stream == null) return false;
		if (isLooping()) return true;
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
		// At 8000 samples per second, dividing by 8 gives milliseconds: 8000 samples last about
		// 1000 ms.
		endTime = System.currentTimeMillis() + sampleCount / 8;
	}
}
