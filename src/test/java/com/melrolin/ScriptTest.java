/*
 * Checks the script interpreter one behaviour at a time. Each test assembles handler code with
 * Movie.Bytes and Script, runs it, and compares the text its puts printed; a put prints each value
 * followed by a space and then ends the line, as in "0 0 0 \n".
 */
package com.melrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest
{
	// plays the movie until its second frame and answers what its scripts put
	static String run(Movie m) throws Exception
	{
		// A movie with no score records gets a fixed default score; a movie with its own score is
		// played as written.
		if (m.score.size() == 0)
			m.score.u8(17, 17, 13).vi(100);
		return Stage.puts(m, (v, out) -> v.player.currentTime >= 2);
	}

	// runs code as the startMovie handler (47, four locals) of a movie script
	static String run(Movie.Bytes code) throws Exception
	{
		// Appends 44 to the caller's own code, since every handler body here ends with 44.
		return run(new Movie().member(1, 1, new Script().on(47, 0, 4, code.u8(44)).out));
	}

	static Movie.Bytes code()
	{
		return new Movie.Bytes();
	}

	@Test(timeout = 30000)
	public void pushedZeroStaysANumber() throws Exception
	{
		assertEquals("0 0 0 \n", run(code().u8(58).n(1).n(2).u8(16).n(0).b(138, 1).put(3)));
	}

	@Test(timeout = 30000)
	public void arithmeticTakesIntAndDoublePaths() throws Exception
	{
		// 7 and 2 give the integer 3, while "7.0" and 2 under the same operator give 3.5, and the
		// string "5" with 3 gives the integer 8.
		assertEquals("3 -1 3.0 -2 3.5 8 \n", run(code().n(7).n(2).u8(14).n(-7).n(2).u8(25).s("1.5").n(2).u8(26)
			.n(5).n(7).u8(45).s("7.0").n(2).u8(14).s("5").n(3).u8(1).put(6)));
	}

	@Test(timeout = 30000)
	public void comparesNumbersAndStrings() throws Exception
	{
		// abc compares equal to ABC and below ABD, so string comparison here ignores case.
		assertEquals("1 1 1 1 0 1 \n", run(code().n(2).n(10).u8(24).s("abc").s("ABD").u8(24).s("abc").s("ABC").u8(16)
			.s("10").n(9).u8(21).s("b").s("a").u8(23).n(3).n(3).u8(18).put(6)));
	}

	@Test(timeout = 30000)
	public void concatenatesAndTakesChunks() throws Exception
	{
		// Each chunk read is given equal start and end, so it returns a single item, word or line,
		// such as "c" from a,b,c or "world" from hello world.
		assertEquals("ab a c world y a,b,X 0 \n", run(code().s("a").s("b").u8(8)
			.n(1).n(1).s("a,b,c").u8(9, 11).n(3).n(3).s("a,b,c").u8(9, 11).n(2).n(2).s("hello world").u8(13, 11)
			.n(2).n(2).s("x\ny").u8(10, 11).s("X").n(3).n(3).s("a,b,c").u8(9, 12).s("").b(84, 1).put(7)));
	}

	@Test(timeout = 30000)
	public void editsLinearLists() throws Exception
	{
		Movie.Bytes c = code().n(3).n(1).n(2).u8(29).vi(3).u8(56).vi(0);
		c.u8(55).vi(0).b(71, 1).u8(55).vi(0).n(2).b(49, 2).u8(55).vi(0).n(1).b(52, 2);
		c.u8(55).vi(0).n(7).s("x").b(68, 3).u8(55).vi(0).n(2).b(59, 2);
		c.u8(55).vi(0).b(89, 1).u8(55).vi(0).n(2).b(98, 2).u8(55).vi(0).n(1).b(97, 2).u8(55).vi(0).s("x").b(100, 2);
		c.u8(55).vi(0).n(0).b(95, 1).b(100, 2).u8(55).vi(0).put(6);
		assertEquals("6 2 1 6 5 [1,2,3,1,void,\"x\"] \n", run(c));
	}

	@Test(timeout = 30000)
	public void editsPropertyLists() throws Exception
	{
		Movie.Bytes c = code().n(1).s("a").n(2).s("b").u8(30).vi(2).u8(56).vi(0);
		c.u8(55).vi(0).n(3).s("c").b(67, 3).u8(55).vi(0).n(1).s("A").b(67, 3).u8(55).vi(0).put(1);
		c.u8(55).vi(0).n(3).b(59, 2).u8(55).vi(0).n(3).b(97, 2).u8(55).vi(0).n(4).s("d").b(50, 3);
		c.u8(55).vi(0).s("b").b(99, 2).u8(55).vi(0).s("z").b(99, 2).u8(55).vi(0).put(4);
		// Setting the existing property 1 replaces its value, so the first line still has three
		// entries.
		assertEquals("[1:\"A\",2:\"b\",3:\"c\"] \nnull 2 0 [1:\"A\",2:\"b\",4:\"d\"] \n", run(c));
	}

	@Test(timeout = 30000)
	public void valueReadsWhatStringWrites() throws Exception
	{
		// An empty string reads as 0.0, and a quoted "a:b" inside a list stays a string rather
		// than becoming a property pair.
		assertEquals("[[1,2],3] [[1]] [1,\"a:b\"] [1:\"x\",2:[3]] 12 0.0 \n", run(code().s("[[1,2],3]").b(93, 1)
			.s("[[1]]").b(93, 1).s("[1,\"a:b\"]").b(137, 1).s("[1:\"x\",2:[3]]").b(93, 1).s("12").b(93, 1).s("").b(93, 1).put(6)));
	}

	@Test(timeout = 30000)
	public void objectsFollowParentScriptsAndAncestors() throws Exception
	{
		Movie m = new Movie().member(2, 10, new Script().on(141, 1, 0, code().u8(51).vi(0).n(140).u8(35).n(1).u8(1, 5)).props(140, 37));
		m.member(3, 10, new Script().on(142, 0, 0, code().u8(44)).props(37));
		Movie.Bytes c = code().n(2).u8(31, 56).vi(0).n(3).u8(31, 56).vi(1);
		c.u8(55).vi(0).n(140).n(10).u8(36).u8(55).vi(1).n(37).u8(55).vi(0).u8(36);
		c.u8(55).vi(1).n(140).u8(35).u8(55).vi(1).u8(4).vi(141, 1);
		c.u8(55).vi(0).n(140).s("s").u8(36).u8(55).vi(0).n(140).n(0).u8(36).u8(55).vi(0).n(140).u8(35).put(3);
		m.member(1, 1, new Script().on(47, 0, 4, c.u8(44)).out);
		assertEquals("10 11 null \n", run(m));
	}

	@Test(timeout = 30000)
	public void globalsSurviveUntilCleared() throws Exception
	{
		Movie m = new Movie().globals("g", "h");
		m.member(1, 1, new Script().on(47, 0, 0, code().n(5).u8(54).vi(1).u8(53).vi(1).b(53, 0).u8(53).vi(1).put(2).u8(44)).out);
		// The 5 printed first and the null printed after show the global cleared between the two
		// reads.
		assertEquals("5 null \n", run(m));
	}

	@Test(timeout = 30000)
	public void handlerTakesArgumentsAndReturnsAValue() throws Exception
	{
		Movie.Bytes callee = code().n(2).b(122, 1).b(123, 0).u8(51).vi(0).put(3).u8(51).vi(0).u8(51).vi(1).u8(26, 5);
		Movie m = new Movie().member(1, 1, new Script().on(47, 0, 0, code().n(6).n(7).u8(4).vi(139, 2).put(1).u8(44))
			.on(139, 2, 0, callee).out);
		// The callee prints 7, 2 and 6 from its two arguments, 6 and 7, and returns their product
		// 42, which the caller prints on a line of its own.
		assertEquals("7 2 6 \n42 \n", run(m));
	}

	@Test(timeout = 30000)
	public void pointAbsAndTimerBuiltins() throws Exception
	{
		String[] out = run(code().n(3).n(4).b(125, 2).put(1).n(0).b(81, 1).n(-5).b(81, 1).put(2).b(79, 0).put(1)).split("\n");
		// The point of 3 and 4 prints as a property list under properties 11 and 12.
		assertEquals("[11:3,12:4] ", out[0]);
		assertEquals("0 5 ", out[1]);
		int ticks = Integer.parseInt(out[2].trim());
		// The timer is only bounded, because its value depends on elapsed time.
		assertTrue(ticks >= 0 && ticks < 600);
	}
}
