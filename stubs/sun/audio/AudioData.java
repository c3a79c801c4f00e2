// Stand-in for sun.audio.AudioData, which Java 17 no longer has: the sound bytes that
// ContinuousAudioDataStream plays in a loop.
package sun.audio;

public class AudioData
{
	final byte[] buffer;

	public AudioData(byte[] buffer)
	{
		this.buffer = buffer;
	}
}
