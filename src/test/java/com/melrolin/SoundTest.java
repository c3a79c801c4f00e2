/*
 * Plays small generated movies through a real viewer and checks the player's sound: bytes reaching
 * the device file, decoded codec samples, looping, stopping and waiting on sound. Every test
 * closes its viewer in finally. Tests that measure the device file delete it first, since its
 * length is what they wait on.
 */
package com.melrolin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import examples.Viewer;

// Sound reaches the device stand-in (stubs/alsa): the build runs the tests with HOME there, and
// what is played lands in the file that SOUND_FILE names.
public class SoundTest
{
	static final File DEVICE = new File(System.getenv("SOUND_FILE"));

	// a mu-law member (format 8) of count samples
	static Movie.Bytes mulaw(int count)
	{
		Movie.Bytes b = new Movie.Bytes().u8(8).vi(count);
		for (int i = 0; i < count; i++)
			b.u8(i * 37 % 256 | 1);
		return b;
	}

	// the G.711 mu-law value of a byte, worked out from the format's rule
	static int decode(int u)
	{
		// For u = 1, c = 0xfe has mantissa 14 and exponent 7, so m = (112 + 132 << 7) - 132 =
		// 31100, and the set top bit makes it -31100.
		int c = ~u & 0xff, m = (((c & 15) << 3) + 132 << (c >> 4 & 7)) - 132;
		return (c & 0x80) != 0 ? -m : m;
	}

	static short[] device() throws Exception
	{
		byte[] b = Files.readAllBytes(DEVICE.toPath());
		short[] s = new short[b.length / 2];
		for (int i = 0; i < s.length; i++)
			s[i] = (short) (b[2 * i] & 0xff | b[2 * i + 1] << 8);
		return s;
	}

	@Test(timeout = 30000)
	public void scoreChannelPlaysMuLawToTheDevice() throws Exception
	{
		DEVICE.delete();
		Movie m = new Movie().member(1, 2, mulaw(800));
		m.score.u8(9, 1).vi(1).u8(17, 27);
		Viewer v = Stage.play(m, 100, 100);
		try
		{
			// 1600 bytes is all 800 samples at two bytes each, and the channel must have finished.
			assertTrue(Stage.waitFor(() -> DEVICE.length() >= 1600 && !v.player.sound.isPlaying(0)));
			short[] played = device();
			for (int i = 0; i < 800; i++)
				assertEquals("sample " + i, decode(i * 37 % 256 | 1), played[i]);
		}
		finally
		{
			Stage.close(v);
		}
	}

	// fields of a frame, MSB first: width, values...; frames start at the first byte's top bit
	static byte[] bits(int[]... fields)
	{
		StringBuilder s = new StringBuilder();
		for (int[] f : fields)
			for (int i = 1; i < f.length; i++)
				for (int b = f[0] - 1; b >= 0; b--)
					s.append(f[i] >> b & 1);
		byte[] out = new byte[(s.length() + 7) / 8];
		for (int i = 0; i < s.length(); i++)
			out[i / 8] |= (s.charAt(i) - '0') << 7 - i % 8;
		return out;
	}

	@Test(timeout = 30000)
	public void frameCodecAndAdpcmDecodeToWorkedOutSamples() throws Exception
	{
		int[] pulses = new int[53];
		pulses[0] = 3;
		pulses[1] = 7;
		// The widths total 36 + 28 + 8 + 8 + 24 + 156 = 260 bits, packed into 33 bytes; pulses[0]
		// is the width and pulses[1] the first pulse.
		byte[] frame = bits(new int[] {6, 0, 0}, new int[] {5, 0, 0}, new int[] {4, 0, 0}, new int[] {3, 0, 0},
			new int[] {7, 40, 40, 40, 40}, new int[] {2, 0, 0, 0, 0}, new int[] {2, 0, 0, 0, 0}, new int[] {6, 12, 0, 0, 0}, pulses);
		// The two code bytes and ten more give 24 four-bit codes, one per sample read back.
		Movie.Bytes adpcm = new Movie.Bytes().u8(4).vi(24, 0, 12).u8(0x77, 0x0f);
		for (int i = 0; i < 10; i++)
			adpcm.u8(0x77);
		Movie m = new Movie().member(1, 2, new Movie.Bytes().u8(1).vi(160).raw(frame)).member(2, 2, adpcm, 1);
		m.score.u8(17, 27);
		Viewer v = Stage.play(m, 100, 100);
		try
		{
			// blockMax 12: exponent 0, mantissa 4, so 26623 * (7 << 12) >> 15 = 23295, (23295 + 32) >> 6 = 364,
			// and the first output sample is (2 * 364) & ~7 = 728
			byte[] gsm = v.player.getSound().decodeSound(8);
			assertEquals(320, gsm.length);
			// Decoded samples are big-endian, unlike the device file.
			assertEquals(728, gsm[0] << 8 | gsm[1] & 0xff);
			// Decoding again must give the same bytes.
			assertArrayEquals(gsm, v.player.getSound().decodeSound(8));
			// steps 7, 16, 34, 73 for codes 7, 7, 15, 0: 0+7+3+1, 2+16+8+4, -(4+34+17+8), +9
			byte[] ima = v.player.getSound().decodeSound(9);
			short[] samples = new short[24];
			for (int i = 0; i < 24; i++)
				samples[i] = (short) (ima[2 * i] << 8 | ima[2 * i + 1] & 0xff);
			// Running sums of those steps: 11, 11 + 30 = 41, 41 - 63 = -22, -22 + 9 = -13.
			assertArrayEquals(new short[] {11, 41, -22, -13}, java.util.Arrays.copyOf(samples, 4));
			assertEquals(32767, samples[23]);
		}
		finally
		{
			Stage.close(v);
		}
	}

	@Test(timeout = 30000)
	public void loopingSoundPlaysUntilStopped() throws Exception
	{
		DEVICE.delete();
		Movie m = new Movie().member(1, 2, mulaw(400));
		m.score.u8(11).vi(10).u8(10, 1).vi(1).u8(13).vi(10).u8(29, 27);
		Viewer v = Stage.play(m, 100, 100);
		try
		{
			// Each 400-sample pass gives 800 bytes, so over 2400 while still playing means more
			// than three passes have played.
			assertTrue(Stage.waitFor(() -> DEVICE.length() > 3 * 800 && v.player.sound.isPlaying(0)));
			assertTrue(Stage.waitFor(() -> !v.player.sound.isPlaying(0)));
			// The first sleep lets queued bytes land; an unchanged length after 300 more ms shows
			// the loop stopped.
			Thread.sleep(200);
			long length = DEVICE.length();
			Thread.sleep(300);
			assertEquals(length, DEVICE.length());
		}
		finally
		{
			Stage.close(v);
		}
	}

	static int openLines()
	{
		int n = 0;
		for (javax.sound.sampled.Mixer.Info info : javax.sound.sampled.AudioSystem.getMixerInfo())
			n += javax.sound.sampled.AudioSystem.getMixer(info).getSourceLines().length;
		return n;
	}

	// a JVM that reports 1.3 or later plays through ImSound2, which closes its line when stopped
	@Test(timeout = 30000)
	public void loopingSoundOnALaterJvmClosesItsLineWhenStopped() throws Exception
	{
		Movie m = new Movie().member(1, 2, mulaw(400));
		m.score.u8(11).vi(10).u8(10, 1).vi(1).u8(13).vi(10).u8(29, 27);
		String version = System.getProperty("java.version");
		// Patched only around play and restored in finally, so the player sees 1.4.2 but later
		// tests see the real version.
		System.setProperty("java.version", "1.4.2");
		Viewer v;
		try
		{
			v = Stage.play(m, 100, 100);
		}
		finally
		{
			System.setProperty("java.version", version);
		}
		try
		{
			assertEquals(104, v.player.javaVersion);
			assertTrue(Stage.waitFor(() -> openLines() > 0));
			// Frame 11 with no open line shows the line was closed, not left idle.
			assertTrue(Stage.waitFor(() -> v.player.currentTime == 11 && openLines() == 0));
		}
		finally
		{
			Stage.close(v);
		}
	}

	@Test(timeout = 30000)
	public void puppetSoundStartsAndStopsAChannelThatSoundBusyReports() throws Exception
	{
		Movie m = new Movie().member(1, 2, mulaw(16000));
		m.member(2, 1, new Script().on(47, 0, 0, ScriptTest.code().n(2).n(1).b(63, 2).n(2).b(131, 1).put(1).u8(44)).out);
		m.member(3, 2, new Script().on(38, 0, 0, ScriptTest.code().n(2).n(0).b(63, 2).n(2).b(131, 1).put(1).u8(44)).out);
		m.score.u8(11).vi(10).u8(13).vi(5).u8(8).vi(0, 3).u8(27);
		Stage.capture();
		Viewer v = Stage.play(m, 100, 100);
		try
		{
			// The 1 must appear while channel 1 plays, and the 0 after it stops.
			Stage.expect("1 \n");
			assertTrue(v.player.sound.isPlaying(1));
			Stage.expect("0 \n");
			assertFalse(v.player.sound.isPlaying(1));
		}
		finally
		{
			Stage.close(v);
			Stage.release();
		}
	}

	@Test(timeout = 30000)
	public void waitForSoundHoldsTheFrameUntilItEnds() throws Exception
	{
		Movie m = new Movie().member(1, 2, mulaw(4000));
		m.score.u8(9, 1).vi(1).u8(17, 20, 1, 17, 27);
		Viewer v = Stage.play(m, 100, 100);
		try
		{
			assertTrue(Stage.waitFor(() -> v.player.currentTime == 2));
			long start = System.currentTimeMillis();
			assertTrue(Stage.waitFor(() -> v.player.currentTime == 3));
			// The frame holds at least 300 ms, and the sound has ended by then.
			assertTrue(System.currentTimeMillis() - start >= 300);
			assertFalse(v.player.sound.isPlaying(0));
		}
		finally
		{
			Stage.close(v);
		}
	}
}
