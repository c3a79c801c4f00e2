package com.melrolin;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import examples.Viewer;

public class PlayerTest
{
	static Movie.Bytes image(String format, int w, int h, Color color) throws Exception
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return Movie.header(w, h, format.equals("gif") ? 1 : 2, 0, 0, 0, 0).raw(out.toByteArray());
	}

	// stage 320x240 in grey, a red filled rectangle in slot 1 and a blue GIF in slot 2
	static Movie sample() throws Exception
	{
		Movie m = new Movie().member(1, 9, Movie.header(40, 30, 9, 0, 0, 0, 0)).member(2, 2, image("gif", 40, 30, Color.blue));
		m.score.u8(16).vi(320, 240).u8(18, 200, 200, 200);
		m.score.u8(23).vi(1, 1).sv(20, 20).vi(41, 31).u8(255, 0, 0);
		m.score.u8(7).vi(2, 2).sv(240, 180).u8(17);
		m.score.u8(17, 17, 13).vi(100);
		return m;
	}

	@Test(timeout = 30000)
	public void playsScoreAndDrawsRectangleAndBitmap() throws Exception
	{
		Viewer v = Stage.play(sample(), 320, 240);
		try
		{
			assertTrue(Stage.shows(v.player, 30, 30, 0xff0000));
			assertTrue(Stage.shows(v.player, 260, 200, 0x0000ff));
			assertTrue(Stage.shows(v.player, 5, 230, 0xc8c8c8));
		}
		finally
		{
			Stage.close(v);
		}
	}
}
