// Stand-in for sun.audio.AudioPlayer, which Java 17 no longer has. It hands the stream on to
// javax.sound.sampled: a stream that starts with a ".snd" header plays as the sound that header
// describes, any other as 8-bit mu-law, 8000 Hz, mono. A ContinuousAudioDataStream plays in a loop
// until stop is called with it. Without a line the stream is not played and nothing is thrown.
package sun.audio;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer
{
	public static final AudioPlayer player = new AudioPlayer();
	private static final AudioFormat MULAW
		= new AudioFormat(AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, false);
	private final Hashtable<InputStream, SourceDataLine> lines
		= new Hashtable<InputStream, SourceDataLine>();

	public void start(final InputStream in)
	{
		final byte[] bytes;
		AudioInputStream sound;
		SourceDataLine line;
		try
		{
			bytes = in instanceof ContinuousAudioDataStream ? ((ContinuousAudioDataStream) in).data.buffer
				: in.readAllBytes();
			sound = decode(bytes);
			line = AudioSystem.getSourceDataLine(sound.getFormat());
			line.open(sound.getFormat());
			line.start();
		}
		catch (Exception e)
		{
			return;
		}
		lines.put(in, line);
		final AudioInputStream first = sound;
		final SourceDataLine out = line;
		new Thread()
		{
			public void run()
			{
				try
				{
					byte[] buf = new byte[1024];
					for (AudioInputStream s = first;; s = decode(bytes))
					{
						for (int n; lines.get(in) == out && (n = s.read(buf)) > 0;)
							out.write(buf, 0, n);
						if (!(in instanceof ContinuousAudioDataStream) || lines.get(in) != out)
							break;
					}
					out.drain();
				}
				catch (Exception e)
				{
				}
				lines.remove(in, out);
				out.close();
			}
		}.start();
	}

	public void stop(InputStream in)
	{
		SourceDataLine line = in == null ? null : lines.remove(in);
		if (line != null)
		{
			line.stop();
			line.flush();
		}
	}

	static AudioInputStream decode(byte[] bytes) throws Exception
	{
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		AudioInputStream sound;
		if (bytes.length >= 4 && (bytes[0] << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8
				| bytes[3] & 0xff) == 0x2e736e64)
			sound = AudioSystem.getAudioInputStream(in);
		else
			sound = new AudioInputStream(in, MULAW, bytes.length);
		if (sound.getFormat().getEncoding() != AudioFormat.Encoding.PCM_SIGNED)
			sound = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, sound);
		return sound;
	}
}
