package com.melrolin;

import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.BiPredicate;

import examples.Viewer;

// Test helper: hosts a real ImPlayer as examples/Viewer does, and reads what it shows.
class Stage
{
	static File dir() throws Exception
	{
		return Files.createTempDirectory("imp").toFile();
	}

	// writes the movie as movie.imp, and the others (name, movie or bytes, ...) beside it, and plays it
	static Viewer play(Movie movie, int w, int h, Object... others) throws Exception
	{
		File dir = dir();
		for (int i = 0; i < others.length; i += 2)
			if (others[i + 1] instanceof Movie)
				((Movie) others[i + 1]).write(new File(dir, (String) others[i]));
			else
				Files.write(new File(dir, (String) others[i]).toPath(), (byte[]) others[i + 1]);
		return new Viewer(movie.write(new File(dir, "movie.imp")).getPath(), w, h);
	}

	// plays the movie until the condition holds of the player and of what its scripts put, and
	// answers what they put
	static String puts(Movie movie, BiPredicate<Viewer, String> until, Object... others) throws Exception
	{
		capture();
		Viewer v = play(movie, 100, 100, others);
		try
		{
			waitFor(() -> until.test(v, out.toString()));
		}
		finally
		{
			close(v);
			release();
		}
		return out.toString();
	}

	static ByteArrayOutputStream out;
	private static PrintStream old;

	// what the player prints goes to out until release
	static void capture()
	{
		old = System.out;
		System.setOut(new PrintStream(out = new ByteArrayOutputStream(), true));
	}

	static void release()
	{
		System.setOut(old);
	}

	static void expect(String text) throws Exception
	{
		assertTrue(text, waitFor(() -> out.toString().contains(text)));
	}

	static BufferedImage snapshot(ImPlayer player)
	{
		BufferedImage image = new BufferedImage(player.size.width, player.size.height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		player.paint(g);
		g.dispose();
		return image;
	}

	static int rgb(ImPlayer player, int x, int y)
	{
		return snapshot(player).getRGB(x, y) & 0xffffff;
	}

	// polls until the condition holds, for at most ten seconds; answers whether it did
	static boolean waitFor(Callable<Boolean> condition) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
			if (condition.call())
				return true;
		return false;
	}

	static boolean shows(ImPlayer player, int x, int y, int rgb) throws Exception
	{
		return waitFor(() -> rgb(player, x, y) == rgb);
	}

	static void close(Viewer viewer)
	{
		viewer.player.stop();
		viewer.dispose();
	}
}
