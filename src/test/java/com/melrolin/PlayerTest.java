/*
 * Runs the player end to end. Each test builds a movie with Movie and Script, plays it in a Viewer
 * through Stage, sends mouse and key events straight to the player, and checks the result in
 * snapshots, in Robot screen reads, in player fields or in the output that Stage.capture collects.
 * Tests that capture output call Stage.release in their finally block after closing the viewer.
 */
package com.melrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Robot;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import examples.Viewer;

public class PlayerTest
{
	// a bitmap member: the left half in one colour, the right half in the other
	static Movie.Bytes image(String format, int w, int h, Color left, Color right) throws Exception
	{
		// Odd widths give the extra column to the right half: w = 31 fills columns 0 to 14 on the
		// left and 15 to 30 on the right.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(left);
		g.fillRect(0, 0, w / 2, h);
		g.setColor(right);
		g.fillRect(w / 2, 0, w - w / 2, h);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return Movie.header(w, h, format.equals("gif") ? 1 : 2, 0, 0, 0, 0).raw(out.toByteArray());
	}

	// a text member (tableType 8) with its op list
	static Movie.Bytes text(int type, int w, int h, String body, Movie.Bytes ops)
	{
		// The body goes last with no length before it, as raw bytes in the default charset, after
		// the op list and a 0.
		return Movie.header(w, h, type, 0, 0, 0, 0).u8(255, 255, 255).raw(ops.toByteArray()).vi(0).raw(body.getBytes());
	}

	// text op 2, a style run from character pos (1-based)
	static Movie.Bytes run(Movie.Bytes ops, int pos, int style, Color c)
	{
		return ops.vi(pos).u8(2, 14, style, c.getRed(), c.getGreen(), c.getBlue()).str("Dialog");
	}

	static Movie.Bytes place(Movie.Bytes score, int slot, int id, int x, int y, Color c)
	{
		return score.u8(23).vi(slot, id).sv(x, y).vi(30, 20).u8(c.getRed(), c.getGreen(), c.getBlue());
	}

	static void mouse(ImPlayer p, int id, int x, int y)
	{
		// The event is dispatched straight to the player, with no modifiers and a click count of
		// 1, so it needs no real pointer or focus.
		p.dispatchEvent(new java.awt.event.MouseEvent(p, id, System.currentTimeMillis(), 0, x, y, 1, false));
	}

	static void click(ImPlayer p, int x, int y)
	{
		mouse(p, java.awt.event.MouseEvent.MOUSE_PRESSED, x, y);
		mouse(p, java.awt.event.MouseEvent.MOUSE_RELEASED, x, y);
	}

	static void key(ImPlayer p, int id, int code, char c)
	{
		p.dispatchEvent(new java.awt.event.KeyEvent(p, id, System.currentTimeMillis(), 0, code, c));
	}

	static int screen(ImPlayer p, int x, int y) throws Exception
	{
		Point at = p.getLocationOnScreen();
		// Reads the real screen through Robot, so the window must be showing and unobscured; the
		// mask drops the alpha byte.
		return new Robot().getPixelColor(at.x + x, at.y + y).getRGB() & 0xffffff;
	}

	// the README's example movie opens, and with header length 0 the watermark shows across the
	// middle of the stage
	@Test(timeout = 30000)
	public void opensTheExampleMovieWithTheEvaluationWatermark() throws Exception
	{
		Viewer v = new Viewer("examples/sample.imp", 320, 240);
		try
		{
			assertTrue(Stage.shows(v.player, 5, 230, 0xc8c8c8));
			// The band checked here is rows 100 to 119 across all 320 columns, and more than 100
			// black pixels in it must be drawn.
			assertTrue(ink(Stage.snapshot(v.player), 0, 100, 320, 20, 0)[2] > 100);
		}
		finally
		{
			Stage.close(v);
		}
	}

	@Test(timeout = 60000)
	public void scorePlacesMovesAndClearsSpritesThroughGotosHoldsWaitsAndTransitions() throws Exception
	{
		// Member 2 is a 40 by 30 GIF, blue on the left and yellow on the right; members 3 and 4
		// hold the handler 38 and handler 40 scripts.
		Movie m = new Movie().member(1, 9, Movie.header(30, 20, 9, 0, 0, 0, 0)).member(2, 2, image("gif", 40, 30, Color.blue, Color.yellow));
		m.member(3, 2, new Script().on(38, 0, 0, ScriptTest.code().b(96, 0).b(51, 1).u8(44)).out);
		m.member(4, 2, new Script().on(40, 0, 0, ScriptTest.code().n(12).u8(37, 19, 44)).out);
		Movie.Bytes s = m.score.u8(16).vi(320, 240).u8(18, 200, 200, 200).u8(11).vi(50);
		place(s, 1, 1, 10, 10, Color.red);
		place(s, 2, 1, 60, 10, Color.blue).u8(24).vi(3, 2).sv(100, 10).vi(40, 30, 0, 0, 2048, 1024).u8(8).vi(0, 3).u8(17);
		s.u8(7).vi(1, 1).sv(10, 150).u8(2).vi(2).u8(3).vi(4).u8(17);
		place(s, 4, 1, 200, 10, Color.green).u8(17);
		s.u8(13).vi(5).u8(21).vi(0).u8(17);
		place(s.u8(19, 9).vi(200), 5, 1, 250, 150, Color.yellow).u8(17);
		place(s.u8(25, 23).vi(0), 6, 1, 250, 190, Color.cyan).u8(8).vi(0, 4).u8(27);
		place(place(s.u8(8).vi(0, 0), 7, 1, 200, 190, Color.magenta), 1, 1, 10, 150, Color.cyan).u8(13).vi(100);
		Stage.capture();
		Viewer v = Stage.play(m, 320, 240);
		try
		{
			// Waits for a printed line whose field after a tab is 9; the end of the test splits
			// the same output into fields.
			assertTrue(Stage.waitFor(() -> Stage.out.toString().contains("\t9")));
			assertEquals(20, v.player.framePeriod);
			Thread.sleep(300);
			// After 300 ms the line for 10 must still be missing. The final check of the output
			// shows it does appear once the lone mouse release below has been sent.
			assertFalse(Stage.out.toString().contains("\t10"));
			mouse(v.player, java.awt.event.MouseEvent.MOUSE_RELEASED, 300, 230);
			assertTrue(Stage.shows(v.player, 210, 200, 0xff00ff));
			// These three points are read from the screen through Robot; the points after them
			// come from a snapshot.
			assertTrue(Stage.waitFor(() -> screen(v.player, 260, 160) == 0xffff00 && screen(v.player, 260, 200) == 0x00ffff
				&& screen(v.player, 210, 200) == 0xff00ff));
			BufferedImage shot = Stage.snapshot(v.player);
			assertEquals(0x00ffff, shot.getRGB(20, 160) & 0xffffff);
			assertEquals(0xc8c8c8, shot.getRGB(20, 20) & 0xffffff);
			assertEquals(0xc8c8c8, shot.getRGB(70, 20) & 0xffffff);
			assertEquals(0x0000ff, shot.getRGB(135, 20) & 0xffffff);
		}
		finally
		{
			Stage.close(v);
			Stage.release();
		}
		String[] lines = Stage.out.toString().split("\n");
		assertEquals("1 4 8 9 10", java.util.Arrays.stream(lines).map(l -> l.split("\t")[1]).reduce((a, b) -> a + " " + b).get());
		// Parses the text from the second character up to the first ]. The fourth line, the one
		// whose field is 9, must give at least 75, so "[80]\t9" passes.
		assertTrue(Integer.parseInt(lines[3].substring(1, lines[3].indexOf(']'))) >= 75);
	}

	static boolean near(BufferedImage img, int x, int y, int rgb)
	{
		// Searches the 3 by 3 block around (x, y), so a line that lands one pixel off still
		// matches. x and y must be at least 1 from the image edge, or getRGB throws.
		for (int i = -1; i <= 1; i++)
			for (int j = -1; j <= 1; j++)
				if ((img.getRGB(x + i, y + j) & 0xffffff) == rgb)
					return true;
		return false;
	}

	// the columns of the box that hold pixels of the colour: {first, last, count}
	static int[] ink(BufferedImage img, int x, int y, int w, int h, int rgb)
	{
		// With no match, first and last stay -1 and the count stays 0. The count goes up once per
		// matching pixel, not once per column, and first is set only once because columns are
		// scanned from left to right.
		int[] r = {-1, -1, 0};
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if ((img.getRGB(i, j) & 0xffffff) == rgb)
				{
					r[0] = r[0] < 0 ? i : r[0];
					r[1] = i;
					r[2]++;
				}
		return r;
	}

	@Test(timeout = 30000)
	public void drawsEveryMemberType() throws Exception
	{
		Movie m = new Movie().member(1, 2, image("gif", 30, 20, Color.blue, Color.blue)).member(2, 2, image("jpg", 30, 20, Color.red, Color.red));
		// Types 5 to 13 become members 3 to 11, so a member's type is its id + 2; member 4, for
		// example, is type 6.
		for (int type = 5; type <= 13; type++)
			m.member(type - 2, type, Movie.header(30, 20, type, 0, 0, 0, 0).sv(0, 0, 29, 0, 0, 19));
		Movie.Bytes square = new Movie.Bytes().sv(0, 0, 29, 0, 29, 19, 0, 19);
		m.member(12, 14, Movie.header(30, 20, 14, 0, 0, 0, 0).vi(1).u8(0, 0, 255, 0, 0).raw(square.toByteArray()));
		m.member(13, 14, Movie.header(30, 20, 14, 0, 0, 0, 0).vi(4).u8(0, 0, 255, 1, 1).raw(square.toByteArray()));
		Movie.Bytes ops = run(new Movie.Bytes(), 1, 0, Color.green).vi(1).u8(4).vi(20, 0);
		// In MMMM\rWWWW, position 6 is the first W, so the red run from 6 covers only WWWW. The
		// checks below therefore expect green to start before column 20 and red at column 30 or
		// later.
		m.member(14, 8, text(3, 140, 40, "MMMM\rWWWW", run(ops, 6, 4, Color.red)));
		m.member(15, 8, text(3, 140, 40, "MMMM", run(new Movie.Bytes(), 1, 0x21, Color.green)));
		// The wait below expects a Scrollbar to be the player's only child component once this
		// member is on the stage.
		m.member(16, 8, text(16, 100, 30, "one two three four five six seven eight nine ten", new Movie.Bytes()));
		// member 17's data is no image, and member 18 a GIF of two frames that loops: the rest of the
		// stage is drawn all the same
		m.member(17, 2, Movie.header(30, 20, 1, 0, 0, 0, 0).raw("no image".getBytes()));
		m.member(18, 2, Movie.header(30, 20, 1, 0, 0, 0, 0).raw(getClass().getResourceAsStream("/looping.gif").readAllBytes()));
		Movie.Bytes s = m.score.u8(16).vi(320, 240).u8(18, 255, 255, 255).u8(7).vi(1, 1).sv(10, 10).u8(7).vi(2, 2).sv(50, 10);
		for (int id = 3; id <= 13; id++)
			place(s, id, id, 90 + (id - 3) % 6 * 40, id < 9 ? 10 : 50, Color.black);
		s.u8(7).vi(14, 14).sv(10, 140).u8(7).vi(15, 15).sv(170, 140).u8(7).vi(16, 16).sv(10, 190).u8(7).vi(17, 17).sv(250, 190).u8(7).vi(18, 18).sv(170, 190)
			.u8(17, 13).vi(100);
		Viewer v = Stage.play(m, 320, 240);
		try
		{
			assertTrue(Stage.shows(v.player, 25, 20, 0x0000ff));
			assertTrue(Stage.waitFor(() -> v.player.getComponentCount() == 1 && v.player.getComponent(0) instanceof Scrollbar));
			BufferedImage img = Stage.snapshot(v.player);
			int red = img.getRGB(65, 20);
			// The JPEG member is checked against thresholds rather than an exact red, because JPEG
			// compression shifts colours.
			assertTrue((red >> 16 & 0xff) > 200 && (red >> 8 & 0xff) < 60 && (red & 0xff) < 60);
			assertTrue(near(img, 105, 20, 0));
			// Since type is id + 2, outline holds the sprites of types 6, 8, 10 and 12, and filled
			// those of types 7, 9, 11 and 13, paired in order.
			int[][] outline = {{130, 10}, {210, 10}, {290, 10}, {130, 50}}, filled = {{170, 10}, {250, 10}, {90, 50}, {170, 50}};
			for (int k = 0; k < 4; k++)
			{
				int x = outline[k][0], y = outline[k][1];
				// An outline needs black within a pixel of its top middle and of its left edge,
				// and white at (5, 7) inside; a filled shape needs black at that inside point.
				assertTrue(k + " outline", near(img, x + 15, y, 0) && near(img, x + 1, y + 10, 0) && (img.getRGB(x + 5, y + 7) & 0xffffff) == 0xffffff);
				assertEquals(k + " fill", 0, img.getRGB(filled[k][0] + 5, filled[k][1] + 7) & 0xffffff);
			}
			assertTrue(near(img, 225, 50, 0x0000ff) && (img.getRGB(210, 60) & 0xffffff) == 0xffffff);
			assertTrue(near(img, 251, 60, 0x0000ff) && (img.getRGB(265, 60) & 0xffffff) == 0);
			int[] green = ink(img, 10, 140, 140, 40, 0x00ff00), red2 = ink(img, 10, 140, 140, 40, 0xff0000);
			assertTrue(green[0] < 20 && red2[0] >= 30 && red2[2] > 0);
			int[] right = ink(img, 170, 140, 140, 40, 0x00ff00);
			// Member 15's green ink must reach column 305 or beyond and begin past 230, in a box
			// that spans columns 170 to 309.
			assertTrue(right[1] >= 305 && right[0] > 230);
			int underline = 0;
			for (int y = 140; y < 180; y++)
				underline = Math.max(underline, ink(img, 10, y, 140, 1, 0xff0000)[2]);
			// Some single row must hold nearly as many red pixels as red's column span, within 2,
			// which takes an unbroken red line under WWWW.
			assertTrue(underline >= red2[1] - red2[0] - 2);
		}
		finally
		{
			Stage.close(v);
		}
	}

	static Movie.Bytes say(String text)
	{
		return ScriptTest.code().s(text).put(1).u8(44);
	}

	@Test(timeout = 60000)
	public void mouseAndKeyEventsReachTheirScripts() throws Exception
	{
		// Member 2's header gives 4 as its event id, and the click on its sprite at (110, 20) is
		// expected to print member 4's member up.
		Movie m = new Movie().member(1, 9, Movie.header(30, 20, 9, 0, 0, 0, 0)).member(2, 9, Movie.header(30, 20, 9, 0, 0, 0, 4));
		m.member(3, 2, new Script().on(43, 0, 0, say("up")).on(44, 0, 0, say("enter")).on(45, 0, 0, say("leave"))
			.on(46, 0, 0, say("within")).on(115, 0, 0, say("down")).out);
		m.member(4, 2, new Script().on(43, 0, 0, say("member up")).out);
		m.member(5, 1, new Script().on(41, 0, 0, ScriptTest.code().s("key").b(106, 0).put(2).u8(44)).on(42, 0, 0, say("keyup")).out);
		// Sprite 1 is member 1 in red at (10, 10) and sprite 2 is member 2 in blue at (100, 10).
		// The events at (20, 20) land on sprite 1, and the move to (200, 200) lands on neither.
		place(place(m.score.u8(16).vi(320, 240), 1, 1, 10, 10, Color.red).u8(8).vi(1, 3), 2, 2, 100, 10, Color.blue).u8(27);
		Stage.capture();
		Viewer v = Stage.play(m, 320, 240);
		try
		{
			assertTrue(Stage.shows(v.player, 110, 20, 0x0000ff));
			mouse(v.player, java.awt.event.MouseEvent.MOUSE_MOVED, 20, 20);
			Stage.expect("enter");
			Stage.expect("within");
			mouse(v.player, java.awt.event.MouseEvent.MOUSE_PRESSED, 20, 20);
			Stage.expect("down");
			mouse(v.player, java.awt.event.MouseEvent.MOUSE_RELEASED, 20, 20);
			Stage.expect("up");
			mouse(v.player, java.awt.event.MouseEvent.MOUSE_MOVED, 200, 200);
			Stage.expect("leave");
			click(v.player, 110, 20);
			Stage.expect("member up");
			key(v.player, java.awt.event.KeyEvent.KEY_PRESSED, java.awt.event.KeyEvent.VK_A, 'a');
			// 97 is the character code of a.
			Stage.expect("key 97");
			key(v.player, java.awt.event.KeyEvent.KEY_RELEASED, java.awt.event.KeyEvent.VK_A, 'a');
			Stage.expect("keyup");
		}
		finally
		{
			Stage.close(v);
			Stage.release();
		}
		// Every within line is dropped, however often it was printed, before the rest is compared
		// in order.
		assertEquals("enter \ndown \nup \nleave \nmember up \nkey 97 \nkeyup \n", Stage.out.toString().replace("within \n", ""));
	}

	@Test(timeout = 60000)
	public void linksAreFollowed() throws Exception
	{
		Movie m = new Movie().member(1, 9, Movie.header(30, 20, 9, 0, 0, 0, 0)).labels("b", 4).globals("g");
		m.member(2, 1, new Script().on(47, 0, 0, ScriptTest.code().n(5).u8(54).vi(0).u8(44)).out);
		// By the expectations below, # names a frame number, * a label, : and ^ a page shown in
		// _self or _blank, and / another movie file. Sprite i + 1 is at x 10 + 50 i, so the clicks
		// at x 20, 70, 120, 170 and 220 hit the sprites in order.
		String[] links = {"#3", "*b", ":page.html", "^page.html", "/other.imp"};
		for (int i = 0; i < links.length; i++)
			place(m.score, i + 1, 1, 10 + 50 * i, 10, Color.red).u8(0).vi(i + 1).str(links[i]);
		m.score.u8(26).str("#2").u8(27, 27, 27, 27);
		Movie other = new Movie().globals("x", "g", "y", "z");
		// g is at index 1 here but index 0 in the first movie, and the expected "5 7" shows g
		// still holding the first movie's 5.
		other.member(1, 1, new Script().on(47, 0, 0, ScriptTest.code().n(7).u8(54).vi(3).u8(53).vi(1).u8(53).vi(3).put(2).u8(44)).out);
		other.score.u8(17, 27);
		Stage.capture();
		Viewer v = Stage.play(m, 320, 240, "other.imp", other);
		try
		{
			assertTrue(Stage.shows(v.player, 220, 20, 0xff0000));
			click(v.player, 20, 20);
			assertTrue(Stage.waitFor(() -> v.player.currentTime == 3));
			click(v.player, 70, 20);
			assertTrue(Stage.waitFor(() -> v.player.currentTime == 4));
			key(v.player, java.awt.event.KeyEvent.KEY_PRESSED, java.awt.event.KeyEvent.VK_SPACE, ' ');
			key(v.player, java.awt.event.KeyEvent.KEY_RELEASED, java.awt.event.KeyEvent.VK_SPACE, ' ');
			// Space leads to frame 2, the frame that the score's "#2" record names.
			assertTrue(Stage.waitFor(() -> v.player.currentTime == 2));
			click(v.player, 120, 20);
			Stage.expect("page.html _self");
			click(v.player, 170, 20);
			Stage.expect("page.html _blank");
			click(v.player, 220, 20);
			assertTrue(Stage.waitFor(() -> v.player.baseName.equals("other.imp") && v.player.currentTime == 1));
			Stage.expect("5 7 \n");
		}
		finally
		{
			Stage.close(v);
			Stage.release();
		}
	}

	@Test(timeout = 60000)
	public void editableFieldTakesFocusAndKeysEditIt() throws Exception
	{
		Movie m = new Movie().member(1, 8, text(4, 100, 20, "abc", new Movie.Bytes()));
		m.score.u8(7).vi(1, 1).sv(10, 10).u8(27);
		Viewer v = Stage.play(m, 320, 240);
		try
		{
			int[][] shown = new int[1][];
			assertTrue(Stage.waitFor(() -> v.player.focusSlot == 1 && v.player.caretPos == 3 && (shown[0] = ink(Stage.snapshot(v.player), 10, 10, 100, 20, 0))[2] > 0));
			// Arrow keys carry KeyEvent.CHAR_UNDEFINED, 0xffff, as their character. Starting from
			// abc with the caret at 3: d gives abcd at 4, backspace gives abc at 3, two lefts put
			// the caret at 1, delete takes the b after it to leave ac, right moves to 2, and X
			// makes acX at 3.
			int[][] keys = {{'d', 'd'}, {java.awt.event.KeyEvent.VK_BACK_SPACE, 8}, {java.awt.event.KeyEvent.VK_LEFT, 0xffff},
				{java.awt.event.KeyEvent.VK_LEFT, 0xffff}, {java.awt.event.KeyEvent.VK_DELETE, 127},
				{java.awt.event.KeyEvent.VK_RIGHT, 0xffff}, {'X', 'X'}};
			String[] texts = {"abcd", "abc", "abc", "abc", "ac", "ac", "acX"};
			int[] carets = {4, 3, 2, 1, 1, 2, 3};
			for (int k = 0; k < keys.length; k++)
			{
				key(v.player, java.awt.event.KeyEvent.KEY_PRESSED, keys[k][0], (char) keys[k][1]);
				int at = k;
				assertTrue(texts[k], Stage.waitFor(() -> texts[at].equals(v.player.listTable[8].getValue(8)) && v.player.caretPos == carets[at]));
			}
			// The field's black ink must differ from the first snapshot, so the edits are drawn
			// and not only stored.
			assertTrue(Stage.waitFor(() -> !java.util.Arrays.equals(shown[0], ink(Stage.snapshot(v.player), 10, 10, 100, 20, 0))));
		}
		finally
		{
			Stage.close(v);
		}
	}

	@Test(timeout = 30000)
	public void markersAndLabelsGiveFrames() throws Exception
	{
		Movie m = new Movie().labels("a", 1, "b", 10, "c", 20);
		m.member(1, 2, new Script().on(38, 0, 0, ScriptTest.code().s("c").u8(37, 19, 44)).out);
		// The expected line pairs builtin 112's arguments -1, 0, 1 and "b" with 10, 20, 20 and 10,
		// the frames of labels b, c, c and b.
		m.member(2, 2, new Script().on(38, 0, 0, ScriptTest.code().n(-1).b(112, 1).n(0).b(112, 1).n(1).b(112, 1).s("b").b(112, 1).put(4).u8(44)).out);
		m.score.u8(8).vi(0, 1).u8(27, 8).vi(0, 0);
		for (int f = 2; f < 25; f++)
			m.score.u8(17);
		m.score.u8(8).vi(0, 2).u8(27);
		// Stops as soon as the output ends in a newline, which happens once member 2's put has
		// printed its line.
		assertEquals("10 20 20 10 \n", Stage.puts(m, (v, out) -> out.endsWith("\n")));
	}

	@Test(timeout = 30000)
	public void scriptGoToAnotherMovieKeepsGlobalsByName() throws Exception
	{
		Movie m = new Movie().globals("g");
		// g is global 0 here and global 1 in other.imp, yet other.imp prints the 5 set here. The
		// script names the movie "other", while Stage writes the file as other.imp.
		m.member(1, 1, new Script().on(47, 0, 0, ScriptTest.code().n(5).u8(54).vi(0).n(1).s("other").u8(19, 44)).out);
		m.score.u8(17, 27);
		Movie other = new Movie().globals("x", "g");
		other.member(1, 1, new Script().on(47, 0, 0, ScriptTest.code().u8(53).vi(1).s("in other at").b(96, 0).put(3).u8(44)).out);
		other.score.u8(17, 27);
		assertEquals("5 in other at 1 \n", Stage.puts(m, (v, out) -> out.endsWith("\n"), "other.imp", other));
	}

	@Test(timeout = 30000)
	public void splitMovieStreamsItsSecondChunk() throws Exception
	{
		// The last argument puts member 2 in chunk 1, which Movie.write stores in a file of its
		// own; its blue sprite at (10, 150) must still be drawn.
		Movie m = new Movie().member(1, 9, Movie.header(30, 20, 9, 0, 0, 0, 0)).member(2, 2, image("gif", 30, 20, Color.blue, Color.blue), 1);
		place(m.score, 1, 1, 10, 10, Color.red).u8(7).vi(2, 2).sv(10, 150).u8(17, 27);
		Viewer v = Stage.play(m, 320, 240);
		try
		{
			assertTrue(Stage.shows(v.player, 20, 160, 0x0000ff));
			assertTrue(Stage.shows(v.player, 20, 20, 0xff0000));
		}
		finally
		{
			Stage.close(v);
		}
	}

	@Test(timeout = 60000)
	public void openErrorsShowADialogThatOkReturnAndClosingDispose() throws Exception
	{
		java.io.File dir = Stage.dir(), bad = new java.io.File(dir, "bad.imp");
		// These bytes start with MZ rather than the DK that Movie.write puts first, and they are
		// expected to bring the wrong file type message.
		java.nio.file.Files.write(bad.toPath(), "MZ\3\2\0".getBytes());
		// the last movie isn't in the code base, an empty folder, so it opens from the document base
		java.net.URL empty = Stage.dir().toURI().toURL();
		Movie m = new Movie().member(1, 9, Movie.header(30, 20, 9, 0, 0, 0, 0));
		place(m.score, 1, 1, 10, 10, Color.red).u8(27);
		String[] files = {new java.io.File(dir, "missing.imp").getPath(), bad.getPath(), new java.io.File(dir, "gone").getPath(),
			m.write(new java.io.File(dir, "movie.imp")).getPath()};
		String[] messages = {"Cannot open file", "wrong file type or version", "Cannot open file", "Cannot open file"};
		for (int k = 0; k < 4; k++)
		{
			Viewer[] v = new Viewer[1];
			String file = files[k];
			// The Viewer is built on its own thread because its constructor blocks while the
			// dialog is modal. The Viewer for movie.imp answers the empty folder as its code base.
			Thread t = new Thread(() -> { try { v[0] = file.endsWith("movie.imp")
				? new Viewer(file, 100, 100) { public java.net.URL getCodeBase() { return empty; } } : new Viewer(file, 100, 100); }
				catch (Exception e) {} });
			t.start();
			ImDialog[] d = new ImDialog[1];
			// the dialog is closed only once its show waits in the modal loop: a dialog hidden before
			// that leaves show waiting for ever
			assertTrue(Stage.waitFor(() -> { for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof ImDialog && w.isShowing()) d[0] = (ImDialog) w;
				// WaitDispatchSupport.enter in the constructor thread's stack marks the wait
				// inside the modal show.
				return d[0] != null && java.util.Arrays.toString(t.getStackTrace()).contains("WaitDispatchSupport.enter"); }));
			String text = "";
			java.awt.Button ok = null;
			// Labels are joined with spaces to form the message, and any other component is cast
			// to the button.
			for (java.awt.Component c : d[0].getComponents())
				if (c instanceof java.awt.Label)
					text += ((java.awt.Label) c).getText() + " ";
				else
					ok = (java.awt.Button) c;
			assertTrue(text, text.contains(messages[k]));
			assertEquals("OK", ok.getLabel());
			// Each way out is tried: an action on OK, then Enter pressed on OK, then a window
			// closing event for the last two files.
			if (k == 0)
				ok.dispatchEvent(new java.awt.event.ActionEvent(ok, java.awt.event.ActionEvent.ACTION_PERFORMED, "OK"));
			else if (k == 1)
				ok.dispatchEvent(new java.awt.event.KeyEvent(ok, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, java.awt.event.KeyEvent.VK_ENTER, '\n'));
			else
				d[0].dispatchEvent(new java.awt.event.WindowEvent(d[0], java.awt.event.WindowEvent.WINDOW_CLOSING));
			assertTrue(Stage.waitFor(() -> !d[0].isDisplayable()));
			// Joining makes sure v[0] has been assigned, or left null if the constructor threw.
			t.join();
			if (k == 3)
				assertTrue(Stage.shows(v[0].player, 20, 20, 0xff0000));
			Stage.close(v[0]);
		}
	}

	@Test(timeout = 30000)
	public void scriptSetsMemberTextAndFile() throws Exception
	{
		Movie m = new Movie().member(1, 8, text(3, 100, 30, "old", new Movie.Bytes())).member(3, 8, text(3, 100, 30, "abc", new Movie.Bytes()));
		m.member(2, 2, image("gif", 30, 20, Color.blue, Color.blue));
		Movie.Bytes c = ScriptTest.code().n(1).u8(47).n(33).s("WWWW").u8(36).n(1).b(33, 1).put(1).n(2).u8(47).n(26).s("red.gif").u8(36);
		// member 1's last text holds a character above 255, which its layout measures too
		c.s("xyz").n(3).u8(41).s("Q").n(1).n(2).n(3).u8(42).n(3).b(33, 1).put(1).n(1).u8(47).n(33).s("WWWW\u0416").u8(36);
		m.member(4, 2, new Script().on(38, 0, 0, c.u8(44)).out);
		m.score.u8(16).vi(320, 240).u8(7).vi(1, 1).sv(10, 10).u8(7).vi(2, 2).sv(10, 150).u8(17, 8).vi(0, 4).u8(27);
		Stage.capture();
		// red.gif is a 60 by 20 red GIF without the 12-byte member header, because it stands alone
		// as member 2's new file.
		Viewer v = Stage.play(m, 320, 240, "red.gif", java.util.Arrays.copyOfRange(image("gif", 60, 20, Color.red, Color.red).toByteArray(), 12, 9999));
		try
		{
			Stage.expect("xQz");
			// Member 2 is at x 10, and the old 30-wide image ends at column 39, so red at (60,
			// 160) can come only from the new 60-wide file.
			assertTrue(Stage.shows(v.player, 60, 160, 0xff0000));
			// Member 1's black ink must span more than 35 columns once its last text is laid out.
			assertTrue(Stage.waitFor(() -> { int[] ink = ink(Stage.snapshot(v.player), 10, 10, 100, 30, 0); return ink[1] - ink[0] > 35; }));
		}
		finally
		{
			Stage.close(v);
			Stage.release();
		}
		assertEquals("WWWW \nxQz \n", Stage.out.toString());
	}

	@Test(timeout = 30000)
	public void caretStandsAfterItsCharacterInALaterStyleRun() throws Exception
	{
		Movie m = new Movie().member(1, 8, text(4, 200, 30, "AAAABBBB", run(run(new Movie.Bytes(), 1, 0, Color.black), 5, 0, Color.red)));
		m.score.u8(16).vi(320, 240).u8(7).vi(1, 1).sv(10, 10).u8(27);
		Viewer v = Stage.play(m, 320, 240);
		try
		{
			int width = v.player.getFontMetrics(new java.awt.Font("Dialog", 0, 14)).stringWidth("BBBB");
			assertTrue(Stage.waitFor(() -> ink(Stage.snapshot(v.player), 10, 10, 200, 30, 0xff0000)[2] > 0 && v.player.focusSlot == 1));
			int[] red = ink(Stage.snapshot(v.player), 10, 10, 200, 30, 0xff0000);
			// With the caret at 8, after the last B, the red span must stay within BBBB's width
			// plus 2.
			assertTrue(red[1] - red[0] + " " + width, red[1] - red[0] <= width + 2);
			key(v.player, java.awt.event.KeyEvent.KEY_PRESSED, java.awt.event.KeyEvent.VK_LEFT, (char) 0xffff);
			int[][] moved = new int[1][];
			assertTrue(Stage.waitFor(() -> v.player.caretPos == 7
				&& !java.util.Arrays.equals(red, moved[0] = ink(Stage.snapshot(v.player), 10, 10, 200, 30, 0xff0000))));
			// At 7 the rightmost red column must move left, which shows that at 8 the rightmost
			// red was the caret after the last B, drawn in that run's colour.
			assertTrue(moved[0][1] + " " + red[1], moved[0][1] < red[1] && moved[0][1] - moved[0][0] <= width + 2);
		}
		finally
		{
			Stage.close(v);
		}
	}
}
