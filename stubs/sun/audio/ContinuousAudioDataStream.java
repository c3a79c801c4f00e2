// Stand-in for sun.audio.ContinuousAudioDataStream, which Java 17 no longer has: a stream of
// AudioData that AudioPlayer plays in a loop until it is stopped.
package sun.audio;

import java.io.ByteArrayInputStream;

public class ContinuousAudioDataStream extends ByteArrayInputStream
{
	final AudioData data;

	public ContinuousAudioDataStream(AudioData data)
	{
		super(data.buffer);
		this.data = data;
	}
}
