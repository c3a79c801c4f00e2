/*
 * Plays a movie whose member names tiny.avi, which Stage.play writes beside it. The test checks
 * that video 1 starts and draws green at (50, 50). It also checks that the score holds until the
 * video ends: frame 3 comes no sooner than 600 ms after the video is seen playing, and by then the
 * video has stopped.
 */
package com.melrolin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import examples.Viewer;

public class VideoTest
{
	@Test(timeout = 30000)
	public void embeddedVideoPlaysAndCmd28HoldsUntilItEnds() throws Exception
	{
		Movie m = new Movie().member(1, 2, Movie.header(16, 16, 15, 0, 0, 0, 0).str("tiny.avi"));
		m.score.u8(16).vi(200, 100).u8(7).vi(1, 1).sv(50, 50).u8(17, 28, 1, 0, 17, 27);
		byte[] avi = getClass().getResourceAsStream("/tiny.avi").readAllBytes();
		Viewer v = Stage.play(m, 200, 100, "tiny.avi", avi);
		try
		{
			assertTrue(Stage.waitFor(() -> v.player.getVideo(1) != null && v.player.getVideo(1).isPlaying()));
			long start = System.currentTimeMillis();
			assertTrue(Stage.waitFor(() -> PlayerTest.screen(v.player, 50, 50) == 0x00ff00));
			assertTrue(Stage.waitFor(() -> v.player.currentTime == 3));
			assertTrue(System.currentTimeMillis() - start >= 600);
			assertFalse(v.player.getVideo(1).isPlaying());
		}
		finally
		{
			Stage.close(v);
		}
	}
}
