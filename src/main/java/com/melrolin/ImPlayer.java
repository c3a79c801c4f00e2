/*
 * Plays a binary timeline file inside an applet. openFile reads a header and an index of members
 * into listTable; each member records a chunk, an offset and a length inside the chunks byte
 * arrays, and fillChunk loads those arrays from the stream on demand. A read cursor (curHandle,
 * readPos, chunkBase, chunkLen) with a save stack lets enterList and popState nest reads inside
 * members. The play thread loops playFrame: runScript decodes one frame of score commands into the
 * layer lists in lists[], handlers run through ImRanto, queued mouse and key input is dispatched,
 * and refresh redraws changed layers into a double-height offscreen image. update and paint copy
 * that image to the screen, sometimes through an animated transition, and the offscreen monitor
 * and the painting flag keep the play thread and the AWT thread from overlapping.
 */
package com.melrolin;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Input arrives on the AWT thread through handleEvent, which only records it in fields; the
 * Runnable play thread reads and clears those fields inside playFrame.
 */
public class ImPlayer extends Applet implements Runnable
{
	/**
	 * Version string of the player, public and constant so other code can read it without an
	 * instance.
	 */
	public static final String m_version = "2.3.01";

	/**
	 * Set to 2 by a mouse press; playFrame runs the press handler once and moves it to 1, and a
	 * release brings it back to 0.
	 */
	int mouseState;
	/**
	 * Set by a mouse release and cleared once playFrame has hit-tested the release, or earlier
	 * when hitTest follows a layer link.
	 */
	boolean pendingRelease;
	int hitLayer;
	Color bgColor = Color.white;
	Dimension size;
	/**
	 * Script id whose handlers get the per-frame and keyboard events; score command 8 with slot 0
	 * sets it, and resetPlayback puts it back to 0.
	 */
	int defaultHandler;
	/**
	 * Major version times 100 plus minor, so "1.1.8" gives 101; it stays 0 when the property
	 * cannot be read.
	 */
	int javaVersion;
	int keyCode;
	/**
	 * Only tested for nonzero and then reset, so several presses within one polling pass collapse
	 * into one, with keyCode holding the last key.
	 */
	private int keyPressCount;
	int modifiers;
	private int keyReleaseCount;
	/**
	 * Zero turns the watermark on; any other value N makes openFile skip N + 1 further header
	 * bytes.
	 */
	int headerLength;
	Font watermarkFont;
	String watermark;
	boolean mousePending;
	/**
	 * Starting far off-stage means no layer is hit before the first real mouse event.
	 */
	int mouseX;
	int mouseY;
	int pressX;
	int pressY;
	/**
	 * Ids of members whose index type byte is 1; tryHandler searches their handlers when neither
	 * the object chain nor the given script has a match.
	 */
	ImList topLevelIds;
	/**
	 * Key arrays built by makeRange and handed to the ImList constructor for point lists;
	 * rectKeys, memberKeys and spriteKeys do the same for rectangles, members and layers.
	 */
	int[] pointKeys;
	ImRanto ranto;
	/**
	 * Scratch rectangle that receives intersections in addDirtyRect and in the redraw loop of
	 * refresh.
	 */
	ImList viewRect;
	int[] rectKeys;
	/**
	 * 0 means none; 2 waits for a key or mouse release, 3 holds the frame until gotoFrame is set,
	 * 4 polls a sound channel or video until it stops. While it is nonzero playFrame keeps polling
	 * and prefetches chunk 0.
	 */
	int pendingAction;
	/**
	 * For pendingAction 4: 0 and -1 select sound channels 0 and 1, any other value is a layer slot
	 * whose video is polled.
	 */
	int actionParam;
	int actionArg;
	int pauseState;
	boolean running;
	ImSound sound;
	/**
	 * Set by go for '&' destinations; it keeps seekTo from stopping channels that got no new
	 * request, and each seek clears it.
	 */
	boolean muteOnce;
	private Thread thread;
	private long lastFrameTime;
	private long traceTime = System.currentTimeMillis();
	int fileVersion;
	/**
	 * Milliseconds computed by runScript for the frame just decoded; playFrame copies it into
	 * frameTime once the frame is shown.
	 */
	int frameDelay;
	/**
	 * How long the current frame should stay up; zero makes playFrame leave its polling loop at
	 * once.
	 */
	int frameTime;
	/**
	 * Destination from score command 26, followed by go when the mouse is released over no layer
	 * or the space key is released.
	 */
	String linkTarget;
	int currentTime;
	/**
	 * Nonzero asks playFrame to call seekTo with this frame once the current frame is done.
	 */
	int gotoFrame;
	boolean introShown;
	int frameRate;
	/**
	 * Integer milliseconds per frame, so 15 fps gives 1000 / 15 = 66.
	 */
	int framePeriod;
	/**
	 * Offset in the score list of the command that ended the last frame, so seekTo can put the
	 * cursor back on it.
	 */
	int resumePos;
	/**
	 * Estimated bytes held by decoded images, as summed from memSize; getImage evicts while this
	 * passes 2,000,000 or imageCount passes 100.
	 */
	private int memUsed;
	private int imageCount;
	/**
	 * Handle where the next round-robin eviction scan starts, so evictOne spreads its work over
	 * the table.
	 */
	private int evictIndex;
	/**
	 * File name relative to baseUrl with forward slashes; chunk file names and relative links are
	 * built from it.
	 */
	String baseName;
	transient InputStream input;
	/**
	 * Chunk whose bytes the open stream is currently delivering; -1 after close.
	 */
	int streamIndex;
	/**
	 * One byte array per chunk; chunkSizes holds each chunk's full length and chunkFilled how many
	 * bytes have been read so far, so any read past chunkFilled must go through fillChunk first.
	 */
	byte[][] chunks;
	int[] chunkSizes;
	int[] chunkFilled;
	URL baseUrl;
	URL fileUrl;
	/**
	 * Indexed by handle, where a member's handle is its id plus 7.
	 */
	ImList[] listTable;
	int handleCount;
	int[] memberKeys;
	/**
	 * Cursor state: chunkBase is where the entered member starts in its chunk, readPos is an
	 * absolute index into that chunk, chunkLen is the member's length; getPos and setPos work
	 * relative to chunkBase.
	 */
	int chunkBase;
	int curHandle;
	int readPos;
	int curChunk;
	int chunkLen;
	int stackDepth;
	/**
	 * Holds pairs of handle and member-relative offset pushed by enterList, so 50 entries allow 25
	 * nested levels.
	 */
	int[] stack = new int[50];
	int[] spriteKeys;
	/**
	 * Layers indexed by slot; every loop starts at slot 1 and getOrCreateList grows the array on
	 * demand.
	 */
	ImList[] lists;
	/**
	 * Slot whose handler is running, reset to 0 after fireEvent and successful hitTest dispatch.
	 */
	int handlerIdx;
	/**
	 * Layer last found under the mouse, used to fire event 45 when the mouse leaves it and 44 when
	 * it enters a new one.
	 */
	int hoverSlot;
	int focusSlot;
	int caretPos;
	int listCount;
	/**
	 * Set per drawItem call; while true, layoutText keeps laying out lines past textBottom and
	 * widens width to the longest line.
	 */
	boolean scrollable;
	/**
	 * Op list of the text being laid out; its kind field serves as the read index into the list.
	 */
	ImList textOps;
	/**
	 * In hit mode (caret -2) hitX and hitY are inputs and hitIndex the result; in caret mode
	 * layoutText writes the caret's position into hitX and hitY.
	 */
	int hitIndex;
	int hitX;
	int hitY;
	int textBottom;
	int newlineGap;
	int spaceGap;
	boolean textScrollPending;
	int maxTextWidth;
	int alignMode;
	int textY;
	/**
	 * Stage width by twice the stage height; the top half holds the frame being built and the
	 * bottom half can hold the previous frame for transitions.
	 */
	private Image offscreen;
	/**
	 * Set while refresh draws and cleared by paint, update or stop; refresh waits a bounded time
	 * for it to clear before drawing again.
	 */
	boolean painting;
	ImList sizeRect;
	/**
	 * Union of stage areas that need redrawing; a zero right edge means nothing is pending.
	 */
	private ImList dirtyRect;
	/**
	 * Transition read from the score; refresh moves it into activeTransition after drawing, and
	 * update then animates it.
	 */
	private int nextTransition;
	int activeTransition;
	/**
	 * Total transition duration in milliseconds; drawTransition replaces 0 with 250.
	 */
	private int transitionMs;
	private long transitionStart;

	/**
	 * Permutation of 0 to 15 giving the order in which strips or 4 by 4 patches are revealed;
	 * originalOrder is the identity order.
	 */
	private static final int[] originalShuffle = {0, 11, 2, 6, 14, 7, 4, 9, 15, 1, 10, 5, 12, 3, 8, 13};
	private static final int[] originalOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

	/**
	 * Marks every layer that shows member id so the next refresh recomputes and redraws it.
	 */
	final void markDependentsDirty(int id)
	{
		for (int slot = 1; slot < listCount; slot++)
		{
			ImList sprite = lists[slot];
			if (sprite != null && sprite.ints[14] == id)
				markDirty(slot);
		}
	}

	/**
	 * Returns false when the member is missing or already holds equal text; otherwise stores the
	 * text, measures it and marks its layers.
	 */
	final boolean setText(int id, String text)
	{
		int handle = id + 7;
		ImList member = getList(handle);
		if (member == null)
			return false;
		Object old = member.getValue(8);
		if (old instanceof String && text.equals(old))
			return false;
		// loadString stores the op list at index 15 before calling setText, so this check keeps
		// the two from recursing into each other.
		if (member.getValue(15) == null)
			loadString(handle);
		member.setValue(8, text);
		if (offscreen == null)
		{
			// Double height matches refresh, which keeps the lower half for transitions.
			offscreen = createImage(size.width, 2 * size.height);
			if (offscreen == null)
				return false;
			invalidateAll();
		}
		// A measuring pass (drawit false): it grows the member's stored width and height, or its
		// scroll total, to fit the new text.
		drawItem(offscreen.getGraphics(), handle, 0, 0, false, -1, null);
		markDependentsDirty(id);
		return true;
	}

	/**
	 * Stops sound, forces every layer to redraw, empties the image cache and closes the stream;
	 * openFile calls it before switching to a new file.
	 */
	void close()
	{
		resetAll();
		if (sound != null)
			sound.stopAll();
		for (int i = 1; i < listCount; i++)
			if (lists[i] != null)
				lists[i].ints[25] = -1;
		while (evictOne()); // Empties the image cache
		// The cache is empty now, so the next scan can start from the beginning.
		evictIndex = 0;
		if (input != null)
		{
			try
			{
				input.close();
			}
			catch (IOException ioe)
			{
			}

			input = null;
			streamIndex = -1;
		}
	}

	// print errormessage and unwind stack
	final void error(String what)
	{
		showError(what);
		throw new Error("Error: " + what);
	}

	/**
	 * Unlike the one-argument form, this one only shows the dialog and returns.
	 */
	final void error(String what, int num)
	{
		showError(what + " " + num);
	}

	/**
	 * Appends the throwable's message, or its toString when there is none, then throws through
	 * error.
	 */
	final void error(String what, Throwable t)
	{
		what += " ";
		String s = t.getMessage();
		if (s != null)
			what += s;
		else
			what += t.toString();
		error(what);
	}

	public ImPlayer()
	{
		// Ten keys, 25 to 34, for member lists.
		memberKeys = makeRange(25, 34);
		topLevelIds = new ImList();
		mouseX = -1000;
		mouseY = -1000;
		pointKeys = makeRange(11, 12);
		rectKeys = makeRange(0, 3);
		viewRect = newRect();
		spriteKeys = makeRange(0, 23);
		// Initial layer array size; getOrCreateList grows it to slot + 10 when a higher slot is
		// used.
		listCount = 10;
		lists = new ImList[listCount];
		lastFrameTime = System.currentTimeMillis();

		try
		{
			String version = System.getProperty("java.version");
			// Reads the digits at positions 0 and 2: "1.1.8" gives 1 * 100 + 1 = 101; a missing or
			// short property lands in the empty catch and leaves 0.
			javaVersion = (version.charAt(0) - '0') * 100 + version.charAt(2) - '0';
		}
		catch (Throwable t)
		{
		}

		sizeRect = newRect();
		dirtyRect = newRect();
	}

	final int getCurrentTime()
	{
		return currentTime;
	}

	/**
	 * Replays the score without display up to the frame before the target, plays that last frame
	 * normally, then rewinds the cursor so the next playFrame advances onto the target.
	 */
	final void seekTo(int frame)
	{
		// Going back requires a replay from frame 0; layers whose member first appeared after the
		// target lose their lock flags.
		if (frame < currentTime)
		{
			for (int i = 1; i < listCount; i++)
			{
				ImList lst = lists[i];
				if (lst == null)
					continue;
				int[] arr = lst.ints;
				if (frame < arr[28])
					arr[24] = 0;
			}

			resetPlayback();
		}

		frame--;
		int lastFrame = currentTime - 1;
		boolean wasRunning = running;
		// Clearing running makes runScript skip transitions, pending actions and sound stops
		// during the silent replay.
		running = false;

		// Example: seekTo(5) from frame 0 makes frame 4; single-frame commands bring currentTime
		// to 4 here, and the block below runs one more frame to 5 with lastFrame 4.
		while (currentTime < frame && !atEnd())
		{
			lastFrame = currentTime;
			runScript();
		}

		running = wasRunning;
		// Sound requests from the skipped frames are dropped so only the target frame's requests
		// take effect.
		if (sound != null)
			sound.clearRequests();

		if (currentTime <= frame && !atEnd())
		{
			lastFrame = currentTime;
			runScript();
			// After the last frame, any channel still playing without a new request is stopped
			// unless a '&' destination asked for no muting.
			if (!muteOnce && sound != null)
				for (int i = 0; i < 2; i++)
					if (sound.requestHandles[i] == 0 && sound.isPlaying(i))
						sound.stopPlayer(i);
		}

		muteOnce = false;
		if (currentTime != 0)
		{
			// resumePos points at the command that ended the frame, so the next runScript reads
			// only that command and moves currentTime from lastFrame back to the target.
			setPos(resumePos);
			currentTime = lastFrame;
		}

		frameTime = 0;
	}

	/**
	 * Looks the name up in list 3; a missing name gives 0, which playFrame treats as no jump.
	 */
	final int findIdByName(String name)
	{
		int id = findId(3, name);
		if (id == -1)
			id = 0;
		return id;
	}

	/**
	 * List 3 holds a count followed by 8-byte entries whose second int is a frame. Example with
	 * frames 1, 10, 20 and currentTime 15: the loop stops at index 2, 20 is past 15 so the index
	 * drops to 1, and delta 0 returns 10 while delta 1 returns 20.
	 */
	final int readTimelineValue(int delta)
	{
		enterList(3);
		int nKeys = readInt();
		int keyFrame = currentTime;

		int i;
		for (i = 0; i < nKeys; i++)
		{
			readInt();
			keyFrame = readInt();
			if (keyFrame >= currentTime)
				break;
		}

		// When the loop ran off the end (i == nKeys) or stopped at a later frame, i steps back to
		// the last entry at or before currentTime.
		if (keyFrame > currentTime || i == nKeys)
			i--;
		int index = delta + i;
		if (index < 0)
			index = 0;
		else if (index >= nKeys)
			index = nKeys - 1;
		// Skips the count and lands on the second int of the chosen entry.
		setPos(4 + index * 8 + 4);
		int result = readInt();
		popState();
		return result;
	}

	/**
	 * Clears lock flags and arr[16] and makes every layer visible, so that resetPlayback's
	 * clearAll removes all of their members.
	 */
	final void resetAll()
	{
		for (int i = 1; i < listCount; i++)
		{
			ImList lst = lists[i];
			if (lst == null)
				continue;
			int[] arr = lst.ints;
			arr[24] = 0;
			arr[16] = 0;
			arr[23] = 1;
		}

		resetPlayback();
	}

	final void resetPlayback()
	{
		defaultHandler = 0;
		clearAll();
		// Rewinds the score only when a list is entered.
		if (curHandle != 0)
			setPos(0);
		currentTime = 0;
		resumePos = 0;
		if (sound != null)
			sound.clearRequests();
	}

	/**
	 * Returns false once the score is exhausted. Handler 47 runs once per opened file, handler 38
	 * after the frame is decoded and handler 39 when the frame is left.
	 */
	final boolean playFrame()
	{
		if (atEnd())
			return false;
		gotoFrame = 0;
		runScript();
		if (!introShown)
		{
			introShown = true;
			runHandler(0, 47);
		}

		runHandler(defaultHandler, 38);
		// Sleeps what is left of frameTime since the last frame: 66 ms wanted and 30 elapsed gives
		// 36.
		int delay = frameTime - (int) (System.currentTimeMillis() - lastFrameTime);
		if (delay > 0)
			waitMs(delay);
		lastFrameTime = System.currentTimeMillis();
		frameTime = frameDelay;
		refresh();
		if (sound != null)
			sound.startPending();

		long playTime;
		do
		{
			// A release clears a wait of type 2.
			if (pendingAction != 0 && pendingAction == 2 && (pendingRelease || keyReleaseCount != 0))
				pendingAction = 0;
			// The press is handled once; moving to state 1 keeps a held button from repeating the
			// handler.
			if (mouseState == 2)
			{
				hitTest(pressX, pressY, 115);
				mouseState = 1;
			}

			if (pendingRelease)
			{
				hitTest(mouseX, mouseY, 43);
				pendingRelease = false;
				mouseState = 0;
			}

			if (mousePending)
			{
				mousePending = false;
				// Event 0 only locates the layer under the mouse, which drives the enter, leave
				// and move events below.
				int layer = hitTest(mouseX, mouseY, 0);
				if (hoverSlot != 0 && hoverSlot != layer)
				{
					fireEvent(hoverSlot, 45);
					hoverSlot = 0;
				}

				if (layer != -1)
				{
					if (layer != hoverSlot)
					{
						hoverSlot = layer;
						fireEvent(layer, 44);
					}

					fireEvent(layer, 46);
				}
			}

			// Edits the focused field's text. Example: "abc" with caret 3 and backspace moves the
			// caret to 2 and removes index 2, giving "ab"; delete at caret 1 removes "b" without
			// moving the caret.
			if (keyPressCount != 0)
			{
				keyPressCount = 0;
				if (focusSlot != 0)
				{
					int handle = getMemberHandle(focusSlot);
					if (handle != 0)
					{
						String text = (String) getList(handle).getValue(8);
						if (text == null)
							text = "";
						int length = text.length();
						// Backspace or left at caret 0 clears keyCode, so the editing step below
						// does nothing.
						if (keyCode != Event.BACK_SPACE && keyCode != Event.LEFT)
						{
							if (keyCode == Event.RIGHT && caretPos < length)
							{
								markDirty(focusSlot);
								caretPos++;
							}
						} else if (caretPos != 0)
						{
							caretPos--;
							markDirty(focusSlot);
						} else
							keyCode = 0;

						if (keyCode != Event.BACK_SPACE && keyCode != Event.DELETE)
						{
							// Enter inserts its character code into the text, as do codes 32 to
							// 255; arrow key codes lie outside that range and insert nothing.
							if (keyCode == Event.ENTER || keyCode >= 32 && keyCode < 256)
							{
								text = text.substring(0, caretPos) + (char) keyCode + text.substring(caretPos, length);
								caretPos++;
							}
						} else if (caretPos < length)
						{
							String left = caretPos != 0 ? text.substring(0, caretPos) : "";
							text = left + text.substring(caretPos + 1, length);
						}

						// setText takes an id, so the handle is turned back by subtracting 7.
						setText(handle - 7, text);
					}
				}

				runHandler(defaultHandler, 41);
			}

			if (keyReleaseCount != 0)
			{
				keyReleaseCount = 0;
				runHandler(defaultHandler, 42);
				// Key code 32 follows the score's link destination on release.
				if (keyCode == 32 && linkTarget != null)
					go(linkTarget);
			}

			// Scrollbar events only set a flag on the AWT thread; the fields are redrawn here on
			// the play thread.
			if (textScrollPending)
			{
				textScrollPending = false;
				textScroll();
				refresh();
			}

			runHandler(defaultHandler, 40);
			// Pending dirty areas zero frameTime, so playTime goes negative and the loop stops
			// waiting unless an action is pending.
			if (dirtyRect.ints[2] != 0)
				frameTime = 0;
			refresh();
			// A requested jump cancels waits of type 3 and 4.
			if (gotoFrame != 0)
			{
				frameTime = 0;
				if (pendingAction == 3 || pendingAction == 4)
					pendingAction = 0;
			}

			if (pendingAction == 4)
			{
				boolean playing = false;
				if (actionParam == 0)
					playing = sound.isPlaying(0);
				else if (actionParam == -1)
					playing = sound.isPlaying(1);
				else
				{
					ImVi video = getVideo(actionParam);
					if (video != null)
						playing = video.isPlaying();
				}

				if (!playing)
					pendingAction = 0;
			}

			// Milliseconds left in this frame; the loop sleeps 20 ms per pass while at least 20
			// remain or an action is pending.
			playTime = frameTime - (System.currentTimeMillis() - lastFrameTime);
			if (playTime >= 20L || pendingAction != 0)
			{
				if (pendingAction != 0)
				{
					// Uses the waiting time to read more of chunk 0, which fillChunk extends to
					// whatever bytes the stream has available.
					int ndx = chunkFilled[0];
					if (ndx < chunkSizes[0])
						fillChunk(0, ndx + 1);
				}

				waitMs(20);
			}
		}
		while (running && (pendingAction != 0 || playTime >= 20L));

		// The jump happens only after handler 39 has run for the frame being left.
		runHandler(defaultHandler, 39);
		if (gotoFrame != 0)
			seekTo(gotoFrame);
		return true;
	}

	/**
	 * Reads commands from the score list until a frame-ending command (13, 17 or 27) returns or
	 * the list ends; the other commands change layers, sound, links and timing for the frame.
	 */
	final void runScript()
	{
		// Extra milliseconds from command 21, added to the frame delay when the frame ends.
		int pause = 0;

		while (!atEnd())
		{
			int cmd = readUByte();
			switch (cmd)
			{
			// Sets or clears a layer's link string; version 514 files store the length in one
			// byte, later versions as a varint.
			case 0:
			{
				ImList sprite = getOrCreateList(readVarInt());
				int length;
				if (fileVersion == 514)
					length = readUByte();
				else
					length = readVarInt();
				if (length == 0)
					sprite.objects[31] = null;
				else
					sprite.objects[31] = readString(length);
				continue;
			}

			// 0x5800 is 0x4000 | 0x1000 | 0x800, the three lock bits tested below, so clearSlot is
			// not blocked by them.
			case 2:
			{
				int slot = readVarInt();
				clearFlags(slot, 0x5800);
				clearSlot(slot);
				continue;
			}

			case 3:
				gotoFrame = readVarInt();
				continue;

			// Places a member on a layer with a signed position; command 23 adds an explicit size
			// and a color, command 24 an explicit size and four crop values that refresh reads as
			// fractions of 1024.
			case 7:
			case 23:
			case 24:
			{
				int slot = readVarInt();
				int member = readVarInt();
				int x = readSigned();
				int y = readSigned();
				ImList layer = getOrCreateList(slot);
				int[] arr = layer.ints;
				// A color change is not among the values refresh compares, so the layer is marked
				// dirty directly.
				if (cmd == 23)
				{
					arr[22] = readVarInt();
					arr[8] = readVarInt();
					arr[20] = 1;
					layer.setValue(4, new Color(readUByte(), readUByte(), readUByte()));
					markDirty(slot);
				} else if (cmd == 24)
				{
					arr[22] = readVarInt();
					arr[8] = readVarInt();
					arr[20] = 1;
					arr[33] = readVarInt();
					arr[34] = readVarInt();
					arr[35] = readVarInt();
					arr[36] = readVarInt();
				}

				// A nonzero arr[16] freezes the layer against the score.
				if (arr[16] == 0)
				{
					int flags = arr[24];
					// Bits 0x800, 0x1000 and 0x4000 keep the layer's x, y and member from being
					// overwritten by the score.
					if ((flags & 0x800) == 0)
						arr[11] = x;
					if ((flags & 0x1000) == 0)
						arr[12] = y;
					// Records the frame after the current one when a member first lands on an
					// empty layer; seekTo uses it to unlock layers that appear after its target.
					if (arr[14] == 0 && member != 0)
						arr[28] = currentTime + 1;
					if ((flags & 0x4000) == 0)
					{
						arr[14] = member;
						member += 7;
						if (member < listTable.length)
							layer.objects[13] = listTable[member];
					}

					// Each placement clears the layer's link until a later command 0 sets it
					// again.
					layer.objects[31] = null;
				}
				continue;
			}

			// Slot 0 changes the default handler script; any other slot gets its own handler
			// script.
			case 8:
			{
				int slot = readVarInt();
				int handler = readVarInt();
				if (slot == 0)
				{
					defaultHandler = handler;
					continue;
				}
				getOrCreateList(slot).setInt(19, handler);
				continue;
			}

			case 9:
			case 10:
			{
				// The channel byte is one-based; id 0 stays 0, other ids become handles, and
				// command 10 passes true to requestSound.
				int channel = readUByte() - 1;
				int id = readVarInt();
				if (id != 0)
					id += 7;
				if (getSound() != null)
					sound.requestSound(channel, id, cmd == 10);
				continue;
			}

			case 11:
				setFrameRate(readVarInt());
				continue;

			// Waits several frames: 3 frames at 66 ms with no pause gives 198 ms.
			case 13:
			{
				resumePos = getPos() - 1;
				int frames = readVarInt();
				currentTime += frames;
				frameDelay = frames * framePeriod + pause;
				return;
			}

			case 16:
				sizeSet(readVarInt(), readVarInt());
				continue;

			// Advances exactly one frame.
			case 17:
				resumePos = getPos() - 1;
				currentTime++;
				frameDelay = framePeriod + pause;
				return;

			case 18:
				setBackground(new Color(readUByte(), readUByte(), readUByte()));
				continue;

			case 19:
				break;

			// 1 - channel turns channel 1 into actionParam 0 and channel 2 into -1, the two sound
			// channels playFrame polls.
			case 20:
			{
				int channel = readUByte();
				if (running && sound != null)
				{
					pendingAction = 4;
					actionParam = 1 - channel;
					actionArg = 255;
				}
				continue;
			}

			// A zero pause waits for a key or mouse release; otherwise the value is seconds turned
			// into milliseconds.
			case 21:
				pause = readVarInt();
				if (pause == 0)
				{
					pendingAction = 2;
					continue;
				}
				pause *= 1000;
				continue;

			// Redraws the whole stage, then reads a transition like command 19.
			case 25:
				if (running)
					invalidateAll();
				break;

			case 26:
			{
				int length;
				if (fileVersion == 514)
					length = readUByte();
				else
					length = readVarInt();
				if (length == 0)
				{
					linkTarget = null;
					continue;
				}
				linkTarget = readString(length);
				continue;
			}

			// Ends the frame with no delay; the wait of type 3 is cleared in playFrame only when
			// gotoFrame is set, or by stop.
			case 27:
				resumePos = getPos() - 1;
				currentTime++;
				frameDelay = 0;
				if (running)
					pendingAction = 3;
				return;

			// Channel 255 selects sound channel 0 and 254 selects channel 1; any other value names
			// a layer slot whose video is polled.
			case 28:
			{
				int channel = readUByte();
				actionArg = readUByte();
				if (running)
				{
					pendingAction = 4;
					if (channel == 255)
						channel = 0;
					else if (channel == 254)
						channel = -1;
					actionParam = channel;
				}
				continue;
			}

			case 29:
				if (running && sound != null)
					sound.stopAll();
				continue;

			// Unknown commands stop decoding through error, which throws.
			default:
				error("fop");
				continue;
			}
			// commands 19 and 25 are followed by a transition and its duration
			if (running)
				nextTransition = readUByte();
			else
				readUByte();
			// The transition byte is consumed in both branches so the cursor stays aligned with
			// the command stream.
			transitionMs = readVarInt();
		}
	}

	/**
	 * The first character selects the action. '&' sets muteOnce and falls into '*', which drops
	 * the mode character before the label lookup; any other first character uses the whole string
	 * as a label, so "intro" and "*intro" both look up "intro".
	 */
	void go(String dest)
	{
		char mode = dest.charAt(0);
		String url = dest.substring(1);
		switch (mode)
		{
		// A numeric frame number after '#'.
		case '#':
			gotoFrame = Integer.parseInt(url);
			break;

		case '&':
			muteOnce = true;

		case '*':
			dest = url;

		default:
			gotoFrame = findIdByName(dest);
			break;

		// Slash destinations are handed to ImRanto.jump.
		case '/':
			getRanto().jump(1, null, url);
			break;

		// ':' opens a page in this window and '^' in a new one named "_blank".
		case ':':
			gotoPage(url, null);
			break;

		case '^':
			gotoPage(url, "_blank");
			break;
		}
	}

	/**
	 * Picks one of two alternatives in the link, replaces backslashes, then makes scheme-less
	 * paths absolute against the host of baseUrl or the directory of baseName.
	 */
	final String resolveUrl(String url)
	{
		String base = baseUrl.toString();
		int protocpos;
		// The separator between the two alternatives is "..." in version 514 files and character 1
		// in later ones.
		if (fileVersion == 514)
			protocpos = url.indexOf("...");
		else
			protocpos = url.indexOf(1);
		// The part after the separator is kept unless the link already starts with "http:", or has
		// no colon while the base is "http:"; in those cases the part before it is kept.
		if (protocpos != -1)
			if (!url.startsWith("http:") && (url.indexOf(':') != -1 || !base.startsWith("http:")))
			{
				if (fileVersion == 514) //skip "..."
					url = url.substring(protocpos + 3);
				else
					url = url.substring(protocpos + 1);
			} else
				url = url.substring(0, protocpos);
		url = url.replace('\\', '/');
		if (url.indexOf(':') == -1)
			if (url.startsWith("/"))
			{
				int slash = base.indexOf('/');
				if (slash != -1)
				{
					slash += 1;
					if (base.startsWith("http:"))
						slash++;
					slash = base.indexOf('/', slash);
					if (slash != -1)
						url = base.substring(0, slash) + url;
				}
			} else
			{
				// Relative paths are joined to the directory of baseName; each leading "../" moves
				// up one directory. Example: baseName "movies/a/b.imp" and "../x.gif" give
				// "movies/x.gif".
				String fn = baseName.replace('\\', '/');
				int where = fn.length() - 1;
				while (where >= 0 && fn.charAt(where) != '/')
					where--;
				if (where >= 0)
					while (url.startsWith("../"))
					{
						int where2;
						for (where2 = where - 1; where2 >= 0 && fn.charAt(where2) != '/'; where2--);
						url = url.substring(3);
						where = where2;
						if (where2 < 0)
							break;
					}

				// When baseName has no slash, or the "../" steps run past its start, the url is
				// left relative and gotoPage resolves it against baseUrl.
				if (where >= 0)
					url = fn.substring(0, where + 1) + url;
			}
		return url;
	}

	/**
	 * Failures, such as a malformed URL, are reported in the error dialog instead of thrown.
	 */
	void gotoPage(String url, String target)
	{
		String fileurl = resolveUrl(url);
		if (target == null)
			target = "_self";
		try
		{
			URL url2 = new URL(baseUrl, fileurl);
			getAppletContext().showDocument(url2, target);
		}
		catch (Exception e)
		{
			showError("gotonetpage " + fileurl);
		}
	}

	/**
	 * Runs on the AWT thread and only records events in fields for playFrame; returning false
	 * leaves normal event processing to continue, and nothing is recorded while stopped.
	 */
	public boolean handleEvent(Event ev)
	{
		if (!running)
			return false;
		switch (ev.id)
		{
		case Event.SCROLL_LINE_UP:
		case Event.SCROLL_LINE_DOWN:
		case Event.SCROLL_PAGE_UP:
		case Event.SCROLL_PAGE_DOWN:
		case Event.SCROLL_ABSOLUTE:
			textScrollPending = true;
			break;

		case Event.MOUSE_UP:
			mousePending = true;
			pendingRelease = true;
			mouseX = ev.x;
			mouseY = ev.y;
			break;

		case Event.MOUSE_MOVE:
		case Event.MOUSE_DRAG:
			mousePending = true;
			mouseX = ev.x;
			mouseY = ev.y;
			break;

		case Event.MOUSE_DOWN:
			mousePending = true;
			mouseState = 2;
			pressX = mouseX = ev.x;
			pressY = mouseY = ev.y;
			break;

		case Event.KEY_PRESS:
		case Event.KEY_ACTION:
			keyCode = ev.key;
			keyPressCount++;
			modifiers = ev.modifiers;
			break;

		case Event.KEY_RELEASE:
		case Event.KEY_ACTION_RELEASE:
			keyReleaseCount++;
			modifiers = ev.modifiers;
			break;
		}
		return false;
	}

	/**
	 * Overwrites the width and height at the start of the member's header in the loaded chunk,
	 * little-endian, so later header reads see the new size.
	 */
	final void setSize(int handle, int w, int h)
	{
		enterList(handle);
		writeShort(w);
		writeShort(h);
		popState();
	}

	/**
	 * Uses the String constructor with a high byte of 0, so each byte becomes the char with that
	 * code.
	 */
	final String readText(int handle, int offset, int num)
	{
		ensureChunk(handle);
		int[] arr = listTable[handle].ints;
		// The offset is relative to the member's start in its chunk.
		return new String(chunks[arr[10]], 0, arr[11] + offset, num);
	}

	/**
	 * Returns 0 for an unknown handle and loads the chunk up to the requested byte first.
	 */
	final int readByteAt(int handle, int offset)
	{
		if (handle >= handleCount)
			return 0;
		ImList member = listTable[handle];
		if (member == null)
			return 0;
		int[] arr = member.ints;
		int chunk = arr[10];
		int where = arr[11] + offset;
		if (where >= chunkFilled[chunk])
			fillChunk(chunk, where + 1);
		return chunks[chunk][where] & 255;
	}

	/**
	 * Little-endian: bytes 0x34 and 0x12 give 0x1234.
	 */
	final int readShortAt(int handle, int offset)
	{
		int low = readByteAt(handle, offset);
		int high = readByteAt(handle, offset + 1);
		return low | high << 8;
	}

	final int readIntAt(int handle, int offset)
	{
		int low = readShortAt(handle, offset);
		int high = readShortAt(handle, offset + 2);
		return low | high << 16;
	}

	/**
	 * Points are stored relative to the member's own size and scaled to the drawn size: stored
	 * width 100 drawn at 200 turns x 10 into 20.
	 */
	final Polygon buildPolygon(int handle, int x, int y, int wscale, int hscale)
	{
		enterList(handle);
		int w = readShort();
		int h = readShort();
		float xm = (float) wscale / w;
		float ym = (float) hscale / h;
		// Point data starts after the 12-byte member header.
		setPos(12);
		Polygon pg = new Polygon();
		while (!atEnd())
		{
			int px = readSigned();
			int py = readSigned();
			pg.addPoint(x + (int) (px * xm), y + (int) (py * ym));
		}
		popState();
		return pg;
	}

	/**
	 * Returns 0 for out-of-range handles and missing members, like getKind.
	 */
	final int getDataSize(int handle)
	{
		if (handle <= 0 || handle >= listTable.length)
			return 0;
		ImList member = listTable[handle];
		if (member != null)
			return member.ints[7];
		else
			return 0;
	}

	/**
	 * Parses a text member's op list on first use and stores its text; later calls return the
	 * stored text. Only members of kind 8 are handled, others give null.
	 */
	final String loadString(int handle)
	{
		ImList member = listTable[handle];
		if (member == null || member.ints[9] != 8)
			return null;
		if (member.getValue(8) == null)
		{
			enterList(handle);
			setPos(4);
			// Header byte 4 equal to 4 sets int 0, which refresh and hitTest read to give the
			// field keyboard focus.
			if (readUByte() == 4)
				member.setInt(0, 1);
			// Entries are added as ints and objects in one sequence, and layoutText reads them
			// back in the same order with one running index, so both sides must stay in step.
			ImList areas = new ImList();
			member.setValue(15, areas);
			setPos(15);
			for (;;)
			{
				int pos = readVarInt();
				areas.addInt(pos - 1);
				// Positions are stored plus one, so 0 ends the list and its stored -1 can never
				// match a character index.
				if (pos == 0)
					break;
				int op = readUByte();
				areas.addInt(op);
				switch (op)
				{
				// style & 3 supplies the Font style bits; the full byte is kept because layoutText
				// reads bit 2 as underline and the bits from 4 up as alignment.
				case 2: // style run: size, style, color, font name
				{
					int fontSize = readUByte();
					int style = readUByte();
					Color color = new Color(readUByte(), readUByte(), readUByte());
					String fontName = readString(readUByte());
					areas.addObject(new Font(fontName, style & 3, fontSize));
					areas.addObject(color);
					areas.addInt(style);
					break;
				}

				// Op 4 carries two gaps that layoutText uses as indents after a line break: the
				// first after a newline, the second after a wrap.
				case 4:
					areas.addInt(readVarInt());
					areas.addInt(readVarInt());
					break;

				default:
					break;
				}
			}

			// The text bytes fill the rest of the member after the op list.
			int offset = getPos();
			setText(handle - 7, new String(chunks[member.getInt(10)], 0, member.getInt(11) + offset, member.getInt(7) - offset));
			popState();
		}
		return (String) member.getValue(8);
	}

	final int getKind(int handle)
	{
		if (handle <= 0 || handle >= listTable.length)
			return 0;
		ImList member = listTable[handle];
		if (member != null)
			return member.ints[9];
		else
			return 0;
	}

	/**
	 * Second-chance eviction: an image whose recently-used flag is set has the flag cleared and
	 * survives, and the first unflagged image is released. Returns false when a full lap finds no
	 * image to evict.
	 */
	private boolean evictOne()
	{
		if (imageCount == 0)
			return false;
		int listLength = listTable.length;
		int start = evictIndex;
		int handle = start;
		boolean kept = false;
		do
		{
			if (++handle == listLength)
				handle = 0;
			// Back at the start: if flags were cleared during the lap, one more lap is made, which
			// now finds an unflagged image.
			if (handle == start)
			{
				if (!kept)
				{
					return false;
				}
				kept = false;
			}
			ImList member = listTable[handle];
			if (member != null)
			{
				Object o = member.getValue(8);
				if (o != null && o instanceof Image)
				{
					if (member.ints[12] != 0)
					{
						kept = true;
						member.ints[12] = 0;
					} else
					{
						releaseImage(handle);
						evictIndex = handle;
						return true;
					}
				}
			}
		} while (true);
	}

	/**
	 * Gives a member a new source file: image members (types 1 and 2) are loaded, measured and
	 * redrawn; for type 15 every layer showing the member reopens its video. Exceptions, such as
	 * bad URLs, are ignored.
	 */
	final void setSource(int id, String fileName)
	{
		int handle = id + 7;
		try
		{
			ImList member = getList(handle);
			if (member == null)
				return;
			String text = (String) member.getValue(1);
			if (text != null && text.equals(fileName))
				return;
			member.setValue(1, fileName);
			int type = getType(handle);
			// The image is waited for before setSize so its real width and height go into the
			// member header.
			if (type == 1 || type == 2)
			{
				URL url = new URL(baseUrl, fileName);
				Image img = Toolkit.getDefaultToolkit().getImage(url);
				member.setValue(8, img);
				loadImage(handle);
				setSize(handle, img.getWidth(null), img.getHeight(null));
				markDependentsDirty(id);
				invalidateAll();
			} else if (type == 15)
			{
				// Every layer showing this member reopens its video, which only starts again while
				// playing.
				for (int slot = 1; slot < listCount; slot++)
					if (getMemberId(slot) == id)
					{
						ImVi video = getVideo(slot);
						if (video != null)
						{
							video.stop();
							if (video.open(baseUrl, fileName) && running)
								video.start();
						}
					}

			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The memory and count totals are reduced only for an image that has finished loading or
	 * failed.
	 */
	final void releaseImage(int handle)
	{
		ImList member = listTable[handle];
		Object o = member.getValue(8);
		if (o == null || !(o instanceof Image))
			return;
		member.setValue(8, null);
		Image img = (Image) o;
		if (isLoaded(img))
		{
			memUsed -= memSize(handle);
			imageCount--;
			img.flush();
		}
	}

	/**
	 * Skips the 12-byte header and gives the remaining bytes to the toolkit decoder.
	 */
	final Image decodeImage(int handle, ImList member)
	{
		ensureChunk(handle);
		return Toolkit.getDefaultToolkit().createImage(
			chunks[member.getInt(10)], member.getInt(11) + 12, member.getInt(7) - 12);
	}

	/**
	 * Decodes and caches the member's image on first use and marks it recently used on every call.
	 */
	final Image getImage(int handle)
	{
		ImList member = listTable[handle];
		Image img = (Image) member.getValue(8);
		if (img == null)
		{
			// Java 1.1 or later decodes straight from the chunk bytes; older runtimes go through
			// the ImProd producer.
			if (javaVersion >= 101)
				img = decodeImage(handle, member);
			else
			{
				ImProd producer = new ImProd(fileUrl);
				enterList(handle);
				readShort(); // width
				readShort(); // height
				// Header byte 4 equal to 2 selects the producer's jpeg mode.
				boolean depth24 = readUByte() == 2;
				setPos(12); // image header
				producer.jpeg = depth24;
				producer.stream = currentChunkStream();
				popState();
				img = Toolkit.getDefaultToolkit().createImage(producer);
			}

			// Eviction runs before the new image is stored in the member, so evictOne cannot
			// release the image just made.
			memUsed += memSize(handle);
			imageCount++;
			while ((memUsed > 2000000 || imageCount > 100) && evictOne());
			member.setValue(8, img);
		}
		// The recently-used flag gives the image one extra lap in evictOne.
		member.setInt(12, 1);
		return img;
	}

	/**
	 * 0xf0 covers the ImageObserver ALLBITS, FRAMEBITS, ERROR and ABORT flags, so this is true
	 * once the image is finished or has failed.
	 */
	private final boolean isLoaded(Image img)
	{
		return (Toolkit.getDefaultToolkit().checkImage(img, -1, -1, null) & 0xf0) != 0;
	}

	/**
	 * Blocks the calling thread until imageUpdate reports the image finished or failed.
	 */
	Image loadImage(int handle)
	{
		Image img = getImage(handle);
		if (!isLoaded(img))
			synchronized (this)
			{
				Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, this);
				try
				{
					wait();
				}
				catch (InterruptedException ie)
				{
				}
			}

		return img;
	}

	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h)
	{
		// Wakes loadImage, and returning false stops further updates for this image.
		if ((flags & 0xf0) != 0)
		{
			synchronized (this)
			{
				notify();
			}

			return false;
		} else
		{
			return true;
		}
	}

	/**
	 * Sizes the stage from the applet bounds and opens the FILE parameter, trying the code base
	 * before the document base.
	 */
	public void init()
	{
		sizeSet(bounds().width, bounds().height);
		String file = getParameter("FILE");
		if (file != null)
		{
			try
			{
				// the document base is tried next unless it names the same file, which has just
				// shown its error
				if (open(getCodeBase(), file) || new URL(getCodeBase(), file).toString()
						.equals(new URL(getDocumentBase(), file).toString()))
					return;
			}
			catch (Throwable t)
			{
			}

			try
			{
				open(getDocumentBase(), file);
				return;
			}
			catch (Throwable t1)
			{
				error("Cannot open " + file, t1);
			}
		}
	}

	/**
	 * Empty, so components added with move and resize keep the positions refresh gives them.
	 */
	public void layout()
	{
	}

	/**
	 * Reads 7 bits per byte, most significant group first, while the high bit is set: bytes 0x81
	 * 0x00 give 128. End of stream throws.
	 */
	private final int readStreamInt()
		throws IOException
	{
		int ret = 0;
		int c;
		do
		{
			c = input.read();
			if (c == -1)
				throw new IOException("eof");
			ret = ret << 7 | c & 127;
		} while ((c & 128) != 0);
		return ret;
	}

	/**
	 * Validates the header, replaces the current file and builds the member index; returns false
	 * after showing an error.
	 */
	private final boolean openFile(URL baseurl, String name)
	{
		// The extension is added when absent.
		if (!name.endsWith(".imp"))
			name += ".imp";
		try
		{
			name = name.replace('\\', '/');
			URL url = new URL(baseurl, name);
			InputStream ins = url.openStream();
			int magic1 = ins.read();
			if (magic1 == -1)
			{
				ins.close();
				throw new IOException("not found");
			}
			int magic2 = ins.read();
			// Two bytes, little-endian.
			fileVersion = ins.read() | ins.read() << 8;
			// The first two bytes must be 68 and 75 and the version at least 514.
			if (magic1 != 68 || magic2 != 75 || fileVersion < 514)
			{
				ins.close();
				throw new IOException("wrong file type or version");
			}

			// Closing only after the header checks lets a failed open leave the current file
			// intact.
			close();
			fileUrl = url;
			input = ins;
			streamIndex = 0;
			baseUrl = baseurl;
			baseName = name;

			// Each character is shifted down by one code point to build the watermark text.
			String versionstr = "Fwbmvbujpo!pomz!xxx/jnqbujdb/dpn";
			headerLength = ins.read();
			if (headerLength == 0)
			{
				watermark = "";
				for (int i = 0; i < versionstr.length(); i++)
					watermark += (char) ((versionstr.charAt(i)) - 1);
				watermarkFont = new Font("helvetica", 1, 18);
			} else
			{
				int count = headerLength;
				// Skips headerLength + 1 bytes: a value of 3 skips 4.
				while (count >= 0)
				{
					ins.read();
					count--;
				}
			}

			// The count of chunks, then the number of handles minus one.
			int chunkCount = readStreamInt();
			if (chunkCount <= 0)
				throw new IOException("corrupt file");
			chunks = new byte[chunkCount][];
			chunkSizes = new int[chunkCount];
			chunkFilled = new int[chunkCount];
			handleCount = readStreamInt() + 1;
			if (handleCount <= 0)
				throw new IOException("corrupt file");
			listTable = new ImList[handleCount];
			topLevelIds.setSize(0);
			int where = 0;
			int chunkNum = 0;
			for (;;)
			{
				// Each index entry is a handle, a type byte and a length; a 0 handle closes the
				// current chunk, and a second 0 right after it ends the index.
				int handle = readStreamInt();
				if (handle == 0)
				{
					// The byte total so far becomes the size of the chunk just finished.
					chunkSizes[chunkNum] = where;
					handle = readStreamInt();
					if (handle == 0)
						break;
					if (chunkNum + 1 >= chunkCount)
						throw new IOException("corrupt file");
					chunkNum++;
					where = 0;
				}
				if (handle < 0 || handle >= handleCount)
					throw new IOException("corrupt file");
				ImList member = newList(handle);
				int type = input.read();
				// Type 1 members are recorded as top-level scripts for tryHandler.
				if (type == 1)
					topLevelIds.addInt(handle - 7);
				member.ints[9] = type;
				int len = readStreamInt();
				// Rejects lengths that would make the running chunk offset overflow.
				if (len < 0 || where > Integer.MAX_VALUE - len)
					throw new IOException("corrupt file");
				member.ints[7] = len;
				member.ints[10] = chunkNum;
				member.ints[11] = where;
				where += len;
			}

			// Chunk 0 data follows the index in the same stream; other chunks get their arrays in
			// fillChunk.
			chunks[0] = new byte[chunkSizes[0]];
			introShown = false;
			return true;
		}
		catch (IOException ioe)
		{
			showError("Cannot open file", ioe);
			return false;
		}
	}

	/**
	 * Reads until at least reqLen bytes of the chunk are present. The stream serves one chunk at a
	 * time, chunk 0 from the main file and chunk n from baseName + "." + n.
	 */
	final void fillChunk(int chunk, int reqLen)
	{
		while (reqLen > chunkFilled[chunk])
		{
			try
			{
				synchronized (input)
				{
					if (streamIndex != chunk)
					{
						// A forward-only stream cannot come back, so the current chunk is read to
						// its end before switching files. Example: chunk 2 of "m/a.imp" comes from
						// "m/a.imp.2".
						fillChunk(streamIndex, chunkSizes[streamIndex]);
						input.close();
						chunks[chunk] = new byte[chunkSizes[chunk]];
						URL newurl = new URL(baseUrl, baseName + "." + chunk);

						input = newurl.openStream();
						streamIndex = chunk;
					}
					int filllen = reqLen - chunkFilled[chunk];
					if (filllen >= 0)
					{
						// Takes more than asked for when the stream has it, capped at the chunk's
						// size.
						int available = input.available();
						if (available > filllen)
						{
							filllen = available;
							if (chunkFilled[chunk] + filllen > chunkSizes[chunk])
								filllen = chunkSizes[chunk] - chunkFilled[chunk];
						}
						int got = input.read(chunks[chunk], chunkFilled[chunk], filllen);
						if (got < 0)
							throw new IOException("eof");
						chunkFilled[chunk] += got;
						continue;
					}
				}
				return;
			}
			catch (IOException ioe)
			{
				// A message without "20" throws through error; with it, the main file is reopened
				// below.
				String message = ioe.getMessage();
				if (message.indexOf("20") == -1)
				{
					error(message);
					continue;
				}
				try
				{
					input.close();
					input = fileUrl.openStream();
					// Skips content length minus the unread rest of the chunk, leaving the last
					// chunkSizes - chunkFilled bytes of the file to read.
					long cnt = fileUrl.openConnection().getContentLength() - chunkSizes[chunk] + chunkFilled[chunk];
					while (cnt > 0L)
						cnt -= input.skip(cnt);
				}
				catch (IOException ioe2)
				{
					error("libStreamNeed", ioe2);
				}
			}
		}
	}

	/**
	 * Loads every byte of the member.
	 */
	final void ensureChunk(int handle)
	{
		int[] arr = listTable[handle].ints;
		fillChunk(arr[10], arr[11] + arr[7]);
	}

	/**
	 * Returns null for out-of-range handles.
	 */
	final ImList getList(int handle)
	{
		if (handle <= 0 || handle >= handleCount)
			return null;
		else
			return listTable[handle];
	}

	/**
	 * Stores the member's id (handle - 7) at int 6.
	 */
	final ImList newList(int handle)
	{
		ImList member = new ImList(13, memberKeys, 16);
		listTable[handle] = member;
		member.ints[6] = handle - 7;
		return member;
	}

	public Dimension minimumSize()
	{
		return size;
	}

	/**
	 * After the file opens, list 1 is entered with an empty save stack, so it stays the base level
	 * that runScript reads and every popState returns to.
	 */
	public boolean open(URL baseurl, String name)
	{
		if (openFile(baseurl, name))
		{
			linkTarget = null;
			resetStack();
			enterList(1);
			loadStrings();
			setFrameRate(15);
			frameDelay = frameRate;
			frameTime = 0;
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Holds the offscreen monitor so a frame being drawn by refresh is not copied halfway.
	 */
	public void paint(Graphics g)
	{
		if (offscreen != null)
			synchronized (offscreen)
			{
				g.drawImage(offscreen, 0, 0, null);
			}

		painting = false;
	}

	/**
	 * Member header fields: width at offset 0, height at 2, type at 4, opaque flag at 5 and
	 * handler id at 10.
	 */
	final int getHeight(int handle)
	{
		return readShortAt(handle, 2);
	}

	private final boolean isOpaque(int handle)
	{
		return readByteAt(handle, 5) != 0;
	}

	final int getEventId(int handle)
	{
		return readShortAt(handle, 10);
	}

	final int getWidth(int handle)
	{
		return readShortAt(handle, 0);
	}

	/**
	 * Type 2 counts 4 bytes per pixel; other types count one per pixel plus 768, so 100 by 50 is
	 * 20000 or 5768.
	 */
	private final int memSize(int handle)
	{
		int image_size = getWidth(handle) * getHeight(handle);
		if (getType(handle) == 2)
			image_size *= 4;
		else
			image_size += 768;
		return image_size;
	}

	final int getType(int handle)
	{
		return readByteAt(handle, 4);
	}

	public Dimension preferredSize()
	{
		return size;
	}

	/**
	 * Inclusive range: (0, 3) gives {0, 1, 2, 3}.
	 */
	final int[] makeRange(int low, int high)
	{
		int[] ret = new int[high - low + 1];
		for (int i = low; i <= high; i++)
			ret[i - low] = i;
		return ret;
	}

	/**
	 * Quiet lookup, so a missing handler runs nothing; a found one is executed by ImRanto from the
	 * entered position.
	 */
	final boolean runHandler(int script, int handnum)
	{
		if (tryHandler(script, handnum, 0, null, true))
		{
			getRanto().run();
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Script members chain records of a handler number and the offset of the next record, 0 ending
	 * the chain. A table from handler number to body offset is built on first use and cached at
	 * index 8.
	 */
	final boolean matchHandler(int script, int handnum)
	{
		script += 7;
		ImList member = listTable[script];
		int[] map = (int[]) member.getValue(8);
		if (map == null)
		{
			int max = 0;
			int min = Integer.MAX_VALUE;
			enterList(script);
			int size;
			// First pass finds the lowest and highest handler numbers.
			for (;;)
			{
				size = readInt();
				if (size < min)
					min = size;
				if (size > max)
					max = size;
				size = readInt();
				if (size == 0)
					break;
				setPos(size);
			}

			if (max == 0)
				min = 0;
			// Example: handlers 38 and 40 give min 38 and a table of 4, where entry 1 holds 38's
			// body, entry 3 holds 40's and entry 2 stays 0.
			map = new int[max - min + 2];
			map[0] = min;
			setPos(0);
			for (;;)
			{
				size = readInt();
				// The body starts after the next-record int.
				map[size - min + 1] = getPos() + 4;
				size = readInt();
				if (size == 0)
					break;
				setPos(size);
			}

			popState();
			member.setValue(8, map);
		}
		int low = map[0];
		if (handnum < low || handnum > low + map.length - 2)
			return false;
		int there = map[handnum - low + 1];
		if (there == 0)
			return false;
		// Leaves the script entered at the handler body for the caller to read.
		enterList(script);
		setPos(there);
		return true;
	}

	/**
	 * Searches the object chain, then the given script, then each top-level script. A found
	 * handler gets its stack frame built; otherwise, unless quiet, numbers 49 to 138 go to
	 * ImRanto's builtins.
	 */
	final boolean tryHandler(int script, int handnum, int argnum, ImList list, boolean quiet)
	{
		int found = 0;
		// Lists with a negative kind name a script; the chain continues through entry 37.
		while (list != null && list.kind < 0)
		{
			found = -list.kind;
			if (matchHandler(found, handnum))
				break;
			found = 0;
			Object next = list.lookup(37);
			if (next instanceof ImList)
			{
				list = (ImList) next;
				continue;
			}
			list = null;
		}

		if (found == 0 && script != 0 && matchHandler(script, handnum))
			found = script;
		if (found == 0)
		{
			for (int i = 0; i < topLevelIds.size; i++)
			{
				found = topLevelIds.ints[i];
				if (found != script && matchHandler(found, handnum))
					break;
				found = 0;
			}

		}
		if (found == 0)
		{
			if (!quiet && handnum >= 49 && handnum <= 138)
			{
				getRanto().invokeBuiltin(handnum, argnum);
				return true;
			}
			return false;
		}
		ImRanto theRanto = getRanto();
		theRanto.scriptId = found;
		// The body starts with the parameter count; missing arguments are padded with null, so 3
		// parameters and 1 argument push 2 nulls and then the count 3.
		int varcnt = readShort();
		while (varcnt > argnum)
		{
			theRanto.push(null);
			argnum++;
		}
		// Saving the old frameBase and pointing it at the new top links the frames.
		theRanto.pushInt(argnum);
		theRanto.pushInt(theRanto.frameBase);
		theRanto.frameBase = theRanto.stack.size;
		// The second short is the local variable count; each local starts as null.
		varcnt = readShort();
		while (varcnt-- != 0)
			theRanto.push(null);
		return true;
	}

	ImRanto getRanto()
	{
		if (ranto == null)
			ranto = new ImRanto(this);
		return ranto;
	}

	/**
	 * A stream over the rest of the entered member from the cursor.
	 */
	private final ByteArrayInputStream currentChunkStream()
	{
		return new ByteArrayInputStream(chunks[curChunk], readPos, chunkLen - (readPos - chunkBase));
	}

	/**
	 * Restores the saved member and recomputes the absolute position from its chunk offset; with
	 * an empty stack the cursor stays where it is.
	 */
	final void popState()
	{
		if (stackDepth == 0)
		{
			return;
		}
		else
		{
			readPos = stack[--stackDepth];
			curHandle = stack[--stackDepth];
			ImList member = listTable[curHandle];
			int arr[] = member.ints;
			chunkBase = arr[11];
			readPos += chunkBase;
			curChunk = arr[10];
			chunkLen = arr[7];
			return;
		}
	}

	final boolean atEnd()
	{
		return readPos >= chunkBase + chunkLen;
	}

	/**
	 * The low bit is the sign: 4 gives 2 and 5 gives -2.
	 */
	final int readSigned()
	{
		int val = readVarInt();
		int res;
		if ((val & 1) != 0)
			res = -(val >> 1);
		else
			res = val >> 1;
		return res;
	}

	/**
	 * The high byte is not masked, so bytes 0x00 0xFF give -256.
	 */
	final int readWord()
	{
		return readUByte() | chunks[curChunk][readPos++] << 8;
	}

	/**
	 * Each character is read as a varint code.
	 */
	String readString(int length)
	{
		char str[] = new char[length];
		for (int i = 0; i < length; i++)
			str[i] = (char) readVarInt();

		return new String(str);
	}

	/**
	 * A first byte from 0 to 127 is the value; otherwise 7-bit groups follow, high group first,
	 * while the byte is negative: 0x81 0x05 gives 133.
	 */
	final int readVarInt()
	{
		int val = chunks[curChunk][readPos++];
		if (val < 0)
		{
			val &= 127;
			byte b;
			do
			{
				b = chunks[curChunk][readPos++];
				val = val << 7 | b & 127;
			} while (b < 0);
		}
		return val;
	}

	final int readUByte()
	{
		return chunks[curChunk][readPos++] & 0xff;
	}

	final int readShort()
	{
		int low = readUByte();
		int high = readUByte();
		return low | high << 8;
	}

	/**
	 * Little-endian 32-bit read.
	 */
	final int readInt()
	{
		byte str[] = chunks[curChunk];
		return (str[readPos++] & 255) + ((str[readPos++] & 255) << 8)
			+ ((str[readPos++] & 255) << 16) + ((str[readPos++] & 255) << 24);
	}

	final void resetStack()
	{
		curHandle = 0;
		stackDepth = 0;
	}

	/**
	 * Saves the current member and its relative offset, then points the cursor at the new member
	 * after loading it fully.
	 */
	final void enterList(int handle)
	{
		if (curHandle != 0)
		{
			stack[stackDepth++] = curHandle;
			stack[stackDepth++] = readPos - chunkBase;
		}
		curHandle = handle;
		ImList member = listTable[handle];
		// A missing member gets length 0, so atEnd is true at once.
		if (member == null)
		{
			chunkLen = 0;
			return;
		} else
		{
			int arr[] = member.ints;
			readPos = arr[11];
			chunkBase = readPos;
			curChunk = arr[10];
			chunkLen = arr[7];
			fillChunk(curChunk, readPos + chunkLen);
			return;
		}
	}

	final int getPos()
	{
		return readPos - chunkBase;
	}

	/**
	 * Writes into the loaded chunk copy and advances the cursor like a read.
	 */
	final void writeByte(int val)
	{
		chunks[curChunk][readPos] = (byte) val;
		readPos++;
	}

	final void writeShort(int val)
	{
		writeByte(val & 255);
		writeByte(val >> 8 & 255);
	}

	final void setPos(int offset)
	{
		readPos = chunkBase + offset;
	}

	final int getLength()
	{
		return chunkLen;
	}

	final void skip(int size)
	{
		readPos += size;
	}

	// rectangles
	final boolean sameRect(ImList dsti, ImList srci)
	{
		return dsti.equalsList(srci);
	}

	/**
	 * Rectangles hold left, top, right and bottom, with right and bottom exclusive.
	 */
	final boolean contains(ImList rect, int x, int y)
	{
		int arr[] = rect.ints;
		return x >= arr[0] && x < arr[2] && y >= arr[1] && y < arr[3];
	}

	/**
	 * Writes the overlap into dst and reports whether it is non-empty; on an empty horizontal
	 * overlap dst's vertical edges are left unchanged.
	 */
	final boolean intersectRect(ImList dsti, ImList srci, ImList bitmapi)
	{
		int dst[] = dsti.ints;
		int src[] = srci.ints;
		int bitmap[] = bitmapi.ints;
		int srcx = src[0];
		int bitmapx = bitmap[0];
		dst[0] = srcx >= bitmapx ? srcx : bitmapx;
		srcx = src[2];
		bitmapx = bitmap[2];
		dst[2] = srcx < bitmapx ? srcx : bitmapx;
		if (dst[0] < dst[2])
		{
			srcx = src[1];
			bitmapx = bitmap[1];
			dst[1] = srcx >= bitmapx ? srcx : bitmapx;
			srcx = src[3];
			bitmapx = bitmap[3];
			dst[3] = srcx < bitmapx ? srcx : bitmapx;
			return dst[1] < dst[3];
		} else
		{
			return false;
		}
	}

	final ImList newRect()
	{
		return new ImList(18, rectKeys);
	}

	final void copyRect(ImList dsti, ImList srci)
	{
		System.arraycopy(srci.ints, 0, dsti.ints, 0, 4);
	}

	final void setRect(ImList rect, int x, int y, int right, int bottom)
	{
		int arr[] = rect.ints;
		arr[0] = x;
		arr[1] = y;
		arr[2] = right;
		arr[3] = bottom;
	}

	/**
	 * Bounding box of two rectangles; when one is empty the other is copied, so adding
	 * (10,10,20,20) to an empty dirty area gives (10,10,20,20).
	 */
	final void unionRect(ImList dstl, ImList srcl, ImList bitmapl)
	{
		int dst[] = dstl.ints;
		int src[] = srcl.ints;
		int bitmap[] = bitmapl.ints;
		int srcLeft = src[0];
		int bitmapLeft = bitmap[0];
		if (srcLeft < src[2] && src[1] < src[3])
			if (bitmapLeft < bitmap[2] && bitmap[1] < bitmap[3])
			{
				dst[0] = srcLeft >= bitmapLeft ? bitmapLeft : srcLeft;
				int srcRight = src[2];
				int bitmapRight = bitmap[2];
				dst[2] = srcRight < bitmapRight ? bitmapRight : srcRight;
				int srcY = src[1];
				int bitmapY = bitmap[1];
				dst[1] = srcY >= bitmapY ? bitmapY : srcY;
				srcY = src[3];
				bitmapY = bitmap[3];
				dst[3] = srcY < bitmapY ? bitmapY : srcY;
			} else
			{
				copyRect(dstl, srcl);
			}
		else
			copyRect(dstl, bitmapl);
	}

	/**
	 * Only the part on the stage is added.
	 */
	final void addDirtyRect(ImList rect)
	{
		if (intersectRect(viewRect, rect, sizeRect))
			unionRect(dirtyRect, dirtyRect, viewRect);
	}

	/**
	 * First pass updates the bounds of each changed layer and adds old and new bounds to the dirty
	 * area; second pass redraws the dirty area into the offscreen image and asks for a repaint.
	 */
	final void refresh()
	{
		if (offscreen == null)
		{
			if (size == null)
				return;
			offscreen = createImage(size.width, 2 * size.height);
			if (offscreen == null)
				return;
			invalidateAll();
		}
		for (int i = 1; i < listCount; i++)
		{
			ImList sprite = lists[i];
			if (sprite == null)
				continue;
			int[] arr = sprite.ints;
			int memberId = arr[14];

			// skip layers unchanged since the last refresh
			if (arr[25] == memberId
					&& arr[26] == arr[11]
					&& arr[27] == arr[12]
					&& arr[32] == arr[23]
					&& arr[37] == arr[22]
					&& arr[38] == arr[8])
				continue;
			// Old bounds are dirty while the layer was visible at the last refresh.
			ImList dims = sprite.getList(18);
			if (arr[32] != 0)
				addDirtyRect(dims);
			int handle = memberId + 7;
			int type;
			if (memberId == 0)
				type = 0;
			else
				type = getKind(handle);
			// A layer without a member gets zero size.
			if (type == 0)
			{
				arr[22] = 0;
				arr[8] = 0;
			} else if (memberId != arr[25] || arr[20] != 0)
			{
				if (type == 8)
				{
					loadString(handle);
					// An editable field takes the focus when no layer holds it.
					if (focusSlot == 0)
					{
						ImList member = getList(handle);
						if (member != null && member.getInt(0) != 0)
							setFocus(i);
					}
				}
				enterList(handle);
				int width = readShort();
				int height = readShort();
				type = readUByte();
				skip(1);
				// Registration offsets from the header.
				int xscale = readWord();
				int yscale = readWord();
				// embedded video
				if (type == 15)
				{
					ImList member = listTable[handle];
					String filename = (String) member.getValue(1);
					if (filename == null)
					{
						readShort();
						filename = readString(readUByte());

						// With no base URL the video name is taken relative to the directory of
						// baseName.
						if (baseUrl == null)
						{
							String prefix = baseName;
							i = prefix.lastIndexOf('/');
							prefix = prefix.substring(0, i + 1);
							filename = prefix + filename;
						}
						member.setValue(1, filename);
					}

					ImVi video = (ImVi) sprite.getValue(39);
					boolean haveVideo = running;
					if (video == null)
					{
						try
						{
							// Loaded by name so a missing video class only disables the video
							// through the catch.
							video = (ImVi) Class.forName("com.melrolin.ImVideo").newInstance();
							add(video);
							video.move(arr[11] - width / 2, arr[12] - height / 2);
							sprite.setValue(39, video);
							haveVideo &= video.open(baseUrl, filename);
						}
						catch (Exception e)
						{
							haveVideo = false;
						}
					}

					if (haveVideo)
						video.start();
				}
				popState();
				// With an explicit size the offset scales to it: stored width 100 with offset 50
				// drawn at 200 gives 100.
				if (arr[20] != 0)
				{
					if (width != 0)
						arr[29] = arr[22] * xscale / width;
					if (height != 0)
						arr[30] = arr[8] * yscale / height;
				} else
				{
					arr[22] = width;
					arr[8] = height;
					arr[29] = xscale;
					arr[30] = yscale;
				}
			}
			int x;
			int y;
			// Lines (type 5) use the layer position as their corner without the registration
			// offset.
			if (type == 5)
			{
				x = arr[11];
				y = arr[12];
			} else
			{
				x = arr[11] - arr[29];
				y = arr[12] - arr[30];
			}
			int right = x + arr[22];
			int bottom = y + arr[8];
			setRect(dims, x, y, right, bottom);
			if (arr[23] != 0)
				addDirtyRect(dims);
			arr[0] = x;
			arr[1] = y;
			arr[2] = right;
			arr[3] = bottom;
			ImList position = sprite.getList(10);
			position.ints[0] = arr[11];
			position.ints[1] = arr[12];
			arr[25] = memberId;
			arr[26] = arr[11];
			arr[27] = arr[12];
			arr[32] = arr[23];
			arr[37] = arr[22];
			arr[38] = arr[8];
		}

		// Second pass: nothing is drawn when the dirty area is empty.
		int ax = dirtyRect.ints[0];
		int ay = dirtyRect.ints[1];
		int width = dirtyRect.ints[2] - ax;
		int height = dirtyRect.ints[3] - ay;
		if (width <= 0 || height <= 0)
			return;
		// Waits up to 41 x 12 ms for the last repaint to be copied before changing the image.
		for (int wait = 41; wait != 0 && painting; wait--)
			waitMs(12);

		synchronized (offscreen)
		{
			painting = true;
			Graphics g1 = offscreen.getGraphics();
			// These transitions need the old pixels, which are saved to the lower half before
			// drawing.
			if (nextTransition == 51 || nextTransition == 23
					|| nextTransition == 25 || nextTransition == 48)
				g1.copyArea(ax, ay, width, height, 0, size.height);
			g1.clipRect(ax, ay, width, height);
			boolean backgroundPending = true;
			for (int i = 1; i < listCount; i++)
			{
				ImList layer = lists[i];
				if (layer == null)
					continue;
				int[] arr = layer.ints;
				int handle = arr[14];
				// Skips layers without a member, hidden layers and layers outside the dirty area.
				if (handle == 0 || arr[23] == 0 || !intersectRect(viewRect, dirtyRect, layer.getList(18)))
					continue;
				handle += 7;
				// The background is skipped only when the first layer drawn is opaque and the
				// dirty area equals its overlap with that layer.
				if (backgroundPending)
				{
					backgroundPending = false;
					if (!isOpaque(handle) || !sameRect(dirtyRect, viewRect))
					{
						g1.setColor(bgColor);
						g1.fillRect(ax, ay, width, height);
					}
				}
				int x = arr[0];
				int y = arr[1];
				int lwidth = arr[22];
				int lheight = arr[8];
				Object color = layer.getValue(4);
				if (color instanceof Color)
					g1.setColor((Color) color);
				switch (getType(handle))
				{
				case 1:
				case 2:
				{
					Image image = loadImage(handle);
					if (image != null && lwidth > 0 && lheight > 0)
					{
						// Crop values are fractions of 1024: width 200 with 256 and 512 gives dx =
						// x - 50 and dw = 100.
						if (arr[20] != 0)
						{
							Graphics g2 = g1.create();
							g2.clipRect(x, y, lwidth, lheight);
							int dx = x;
							int dy = y;
							int dw = lwidth;
							int dh = lheight;
							if (arr[35] != 0)
							{
								dx = x - (int) (lwidth * (arr[33] / 1024.0));
								dw = (int) (lwidth * (arr[35] / 1024.0));
							}
							if (arr[36] != 0)
							{
								dy = y - (int) (lheight * (arr[34] / 1024.0));
								dh = (int) (lheight * (arr[36] / 1024.0));
							}
							if (!g2.drawImage(image, dx, dy, dw, dh, null))
								waitMs(13);
							g2.dispose();
							continue;
						}
						// drawImage returns false until the image is complete, so drawing is
						// retried until loaded.
						while (!g1.drawImage(image, x, y, lwidth, lheight, null) && !isLoaded(image))
							waitMs(14);
					}
					continue;
				}

				case 16:
				{
					// A text field of type 16 gets a 16-pixel scrollbar to its right, created once
					// and kept in entry 39.
					Object bar = layer.objects[39];
					if (!(bar instanceof Scrollbar))
						bar = null;
					if (bar == null)
					{
						Scrollbar scroll = new Scrollbar(Scrollbar.VERTICAL, 0, 0, 0, 0);
						scroll.move(x + lwidth, y);
						scroll.resize(16, lheight);
						add(scroll);
						layer.objects[39] = scroll;
					}
				}
				// falls through to the text drawing

				case 3:
					// Types 16 and 3 drop focus from this layer; break falls through to the text
					// drawing after the switch, while continue skips it.
					if (i == focusSlot)
						focusSlot = 0;
					break;

				case 4:
					break;

				case 5:
					// Zero arr[30] draws the top-left to bottom-right diagonal, otherwise the
					// other one.
					if (arr[30] == 0)
					{
						g1.drawLine(x, y, x + lwidth - 1, y + lheight - 1);
						continue;
					}
					g1.drawLine(x, y + lheight - 1, x + lwidth - 1, y);
					continue;

				case 6:
					g1.drawOval(x, y, lwidth - 1, lheight - 1);
					continue;

				case 7:
					g1.fillOval(x, y, lwidth - 1, lheight - 1);
					continue;

				case 8:
					g1.drawRect(x, y, lwidth - 1, lheight - 1);
					continue;

				case 9:
					g1.fillRect(x, y, lwidth - 1, lheight - 1);
					continue;

				case 10:
					g1.drawRoundRect(x, y, lwidth - 1, lheight - 1, 16, 16);
					continue;

				case 11:
					g1.fillRoundRect(x, y, lwidth - 1, lheight - 1, 16, 16);
					continue;

				case 12:
					g1.drawPolygon(buildPolygon(handle, x, y, lwidth, lheight));
					continue;

				case 13:
					g1.fillPolygon(buildPolygon(handle, x, y, lwidth, lheight));
					continue;

				case 14:
					drawLineShape(g1, handle, x, y, lwidth, lheight);
					continue;

				default:
					continue;
				}
				// text items
				int caret = i == focusSlot ? caretPos : -1;
				// Only the focused layer shows a caret; -1 means none.
				drawItem(g1, handle, x, y, true, caret, (Scrollbar) layer.objects[39]);
			}

			// With no layer drawn the dirty area still gets the background.
			if (backgroundPending)
			{
				g1.setColor(bgColor);
				g1.fillRect(ax, ay, width, height);
			}
			// Do the watermark after everything else.
			if (headerLength == 0 && watermark != null)
			{
				g1.setColor(Color.black);
				// XOR drawing needs Java 1.1 or later.
				if (javaVersion > 100)
					g1.setXORMode(Color.white);
				g1.setFont(watermarkFont);
				g1.drawString(watermark, (size.width - 307) / 2, (size.height - 14) / 2);
			}
			g1.dispose();
			// update animates this transition on the next repaint.
			activeTransition = nextTransition;
			nextTransition = 0;
			repaint(ax, ay, width, height);
			// The dirty area is cleared only after the repaint request covers it.
			setRect(dirtyRect, 0, 0, 0, 0);
			return;
		}
	}

	/**
	 * A file already at its end is rewound by seeking to frame 1; the loop ends when stop replaces
	 * the thread field or the score ends.
	 */
	public void run()
	{
		if (!playFrame())
			seekTo(1);

		for (; Thread.currentThread() == thread && playFrame(););

		if (sound != null)
			sound.stopAll();
	}

	final boolean isRunning()
	{
		return running;
	}

	/**
	 * Ignores unchanged colors, avoiding a full redraw.
	 */
	public void setBackground(Color color)
	{
		if (!color.equals(bgColor))
		{
			bgColor = color;
			super.setBackground(color);
			invalidateAll();
		}
	}

	final void invalidateAll()
	{
		if (size != null)
			setRect(dirtyRect, 0, 0, size.width, size.height);
	}

	/**
	 * Zero becomes 1 so the division cannot fail.
	 */
	final void setFrameRate(int fps)
	{
		if (fps == 0)
			fps = 1;
		frameRate = fps;
		framePeriod = 1000 / fps;
	}

	/**
	 * Header like buildPolygon, then a varint line width, a line color, a closed flag and a fill
	 * flag; the fill uses the color already set on g.
	 */
	final void drawLineShape(Graphics g, int handle, int realx, int realy, int realw, int realh)
	{
		int xpts[] = new int[4];
		int ypts[] = new int[4];
		enterList(handle);
		int w = readShort();
		int h = readShort();
		float xm = (float) realw / w;
		float ym = (float) realh / h;
		setPos(12);
		int width = readVarInt();
		Color lineColor = new Color(readUByte(), readUByte(), readUByte());
		boolean cyclic = readUByte() == 1;
		boolean stroked = readUByte() == 1;
		Polygon pg = new Polygon();
		while (!atEnd())
		{
			int px = readSigned();
			int py = readSigned();
			// Compound assignment casts the float product back to int.
			px *= xm;
			py *= ym;
			pg.addPoint(realx + px, realy + py);
		}
		popState();
		if (stroked)
			g.fillPolygon(pg);

		g.setColor(lineColor);
		if (width == 1)
		{
			if (!cyclic)
			{
				for (int i = 1; i < pg.npoints; i++)
					g.drawLine(pg.xpoints[i - 1], pg.ypoints[i - 1],
						pg.xpoints[i], pg.ypoints[i]);

			} else
			{
				g.drawPolygon(pg);
			}
		} else if (width > 1)
		{
			// Wider lines draw each segment as a quad offset by half the width along its normal,
			// with a disk at each start point to round the joints. Example: (0,0) to (10,0) at
			// width 4 gives corners (0,2), (0,-2), (10,-2) and (10,2).
			for (int i = 0; i < pg.npoints; i++)
			{
				int j = i + 1;
				if (j == pg.npoints)
					if (cyclic)
						j = 0;
					else
						break;
				int oldx = pg.xpoints[i];
				int oldy = pg.ypoints[i];
				int newx = pg.xpoints[j];
				int newy = pg.ypoints[j];
				double angle = Math.atan2((double) newy - oldy, (double) newx - oldx)
					+ Math.PI / 2;
				double dx = Math.cos(angle) * width / 2D;
				double dy = Math.sin(angle) * width / 2D;
				xpts[0] = (int) Math.round(oldx + dx);
				ypts[0] = (int) Math.round(oldy + dy);
				xpts[1] = (int) Math.round(oldx - dx);
				ypts[1] = (int) Math.round(oldy - dy);
				xpts[2] = (int) Math.round(newx - dx);
				ypts[2] = (int) Math.round(newy - dy);
				xpts[3] = (int) Math.round(newx + dx);
				ypts[3] = (int) Math.round(newy + dy);
				g.fillPolygon(xpts, ypts, 4);
				if (cyclic || j < pg.npoints)
				{
					int circleX = (int) Math.round(oldx
						- width / 2D);
					int circleY = (int) Math.round(oldy
						- width / 2D);
					g.fillOval(circleX, circleY, width, width);
				}
			}

		}
	}

	ImSound getSound()
	{
		if (sound == null)
			sound = new ImSound(this);
		return sound;
	}

	/**
	 * Uses the layer's own handler script, or else the one in its member's header.
	 */
	final void fireEvent(int slot, int event)
	{
		ImList sprite = lists[slot];
		int handler = sprite.ints[19];
		if (handler == 0)
			handler = getEventId(sprite.ints[14] + 7);
		if (handler != 0)
		{
			handlerIdx = slot;
			runHandler(handler, event);
			handlerIdx = 0;
		}
	}

	/**
	 * -1 never equals a member id, so refresh treats the layer as changed.
	 */
	final void markDirty(int slot)
	{
		getOrCreateList(slot).setInt(25, -1);
	}

	final int getMemberId(int slot)
	{
		return getField(slot, 14);
	}

	/**
	 * Only unlocked layers are cleared; an attached video is stopped and removed, and a scrollbar
	 * removed.
	 */
	final void clearSlot(int slot)
	{
		if (slot >= lists.length)
			return;
		ImList layer = lists[slot];
		if (layer != null)
		{
			int[] arr = layer.ints;
			if (arr[16] == 0 && arr[24] == 0)
			{
				if (arr[14] != 0)
				{
					Object component = layer.objects[39];
					if (component != null)
					{
						if (component instanceof ImVi)
						{
							ImVi video = (ImVi) component;
							video.stop();
							remove(video);
						} else if (component instanceof Scrollbar)
						{
							Scrollbar scroll = (Scrollbar) component;
							remove(scroll);
							arr[25] = -1;
						}
						layer.objects[39] = null;
					}
					arr[14] = 0;
				}
				arr[19] = 0;
				layer.objects[13] = null;
				layer.objects[31] = null;
				arr[20] = 0;
			}
		}
	}

	final void clearAll()
	{
		for (int i = 1; i < listCount; i++)
			clearSlot(i);

	}

	final void clearFlags(int slot, int mask)
	{
		getOrCreateList(slot).ints[24] &= ~mask;
	}

	/**
	 * Places the caret at the end of the new field's text and marks both fields for redraw.
	 */
	final void setFocus(int slot)
	{
		if (focusSlot != slot)
		{
			if (focusSlot != 0)
				markDirty(focusSlot);
			focusSlot = slot;
			caretPos = loadString(getMemberHandle(slot)).length();
			if (slot != 0)
				markDirty(slot);
		}
	}

	/**
	 * Grows the array to slot + 10; a new layer starts visible, with a bounds rectangle at 18 and
	 * a position list at 10.
	 */
	final ImList getOrCreateList(int slot)
	{
		if (slot >= listCount)
		{
			int nc = slot + 10;
			ImList tmp[] = new ImList[nc];
			System.arraycopy(lists, 0, tmp, 0, listCount);
			lists = tmp;
			listCount = nc;
		}
		ImList layer = lists[slot];
		if (layer == null)
		{
			layer = new ImList(24, spriteKeys, 40);
			lists[slot] = layer;
			layer.setInt(23, 1);
			layer.setValue(18, newRect());
			layer.setValue(10, new ImList(125, pointKeys));
		}
		return layer;
	}

	/**
	 * Returns 0 for slots out of range or empty.
	 */
	final int getField(int slot, int index)
	{
		if (slot >= listCount)
			return 0;
		ImList layer = lists[slot];
		if (layer != null)
			return layer.ints[index];
		else
			return 0;
	}

	final int getMemberHandle(int slot)
	{
		int handle = getField(slot, 14);
		if (handle != 0)
			handle += 7;
		return handle;
	}

	/**
	 * Tests from the highest slot down, so the topmost layer wins. Event 0 only finds the slot;
	 * otherwise a layer handler that runs ends the search, and a release follows the layer's link.
	 */
	final int hitTest(int hitx, int hity, int eventId)
	{
		for (int slot = listCount - 1; slot > 0; slot--)
		{
			ImList sprite = lists[slot];
			if (sprite != null && sprite.ints[23] != 0 && contains(sprite.getList(18), hitx, hity))
			{
				int handler = sprite.ints[19];
				int handle = sprite.ints[14] + 7;
				if (handler == 0)
					handler = getEventId(handle);
				ImList member = getList(handle);
				if (member != null && member.getInt(0) != 0)
					setFocus(slot);
				if (eventId == 0 || !running)
					return slot;
				// A handler without a match for this event lets the search continue into lower
				// layers.
				if (handler != 0)
				{
					hitLayer = slot;
					handlerIdx = slot;
					if (runHandler(handler, eventId))
					{
						handlerIdx = 0;
						return slot;
					}
				}
				if (eventId == 43)
				{
					String url = (String) sprite.objects[31];
					if (url != null)
					{
						go(url);
						pendingRelease = false;
						return slot;
					}
				}
			}
		}

		// A press or release over no layer goes to script 0, which tryHandler treats as a search
		// of the top-level scripts.
		if (eventId == 43 || eventId == 115)
		{
			runHandler(0, eventId);
			if (eventId == 43 && linkTarget != null)
				go(linkTarget);
		}
		hitLayer = 0;
		return -1;
	}

	final ImList getRect(int slot)
	{
		ImList layer = lists[slot];
		if (layer != null)
			return layer.getList(18);
		else
			return null;
	}

	final void setField(int slot, int index, int value)
	{
		getOrCreateList(slot).ints[index] = value;
	}

	/**
	 * Starts only with a file open and no play thread.
	 */
	public void start()
	{
		if (thread == null && listTable != null)
		{
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	public void stop()
	{
		if (!running)
			return;
		running = false;
		Thread thr = thread;
		if (thr == null)
			return;
		thread = null;
		try
		{
			thr.interrupt();
		}
		catch (Throwable t)
		{
		}
		try
		{
			// painting is cleared on each wait so a refresh waiting for it cannot hold the thread
			// up.
			while (thr.isAlive())
			{
				painting = false;
				thr.join(100L);
			}
		}
		catch (InterruptedException ie)
		{
		}
		painting = false;
		pendingAction = 0;
		frameTime = 0;
		nextTransition = 0;
	}

	/**
	 * List 4 holds a count and 8-byte entries of name offset and id; each name is stored on its
	 * member at object 5.
	 */
	private final void loadStrings()
	{
		enterList(4);
		if (getLength() != 0)
		{
			int nstr = readInt();
			int j = 0;
			while (j < nstr)
			{
				setPos(4 + j * 8);
				int loc0 = readInt();
				int handle = readInt() + 7;
				// The length comes from the next entry's offset, so the table ends with one extra
				// entry.
				int len = readInt() - loc0;
				if (handle < listTable.length)
				{
					ImList member = listTable[handle];
					if (member != null)
					{
						setPos(loc0);
						member.objects[5] = readString(len);
					}
				}
				j++;
			}
		}
		popState();
	}

	/**
	 * Case-insensitive; name bytes are read as char codes.
	 */
	final boolean matchName(int where, String name)
	{
		setPos(4 + where * 8);
		int loc0 = readInt();
		skip(4);
		int len = readInt() - loc0;
		if (len == name.length())
		{
			setPos(loc0);
			int x;
			for (x = 0;
				x < len
					&& Character.toLowerCase(name.charAt(x)) == Character
						.toLowerCase((char) readUByte()); x++);
			if (x == len)
				return true;
		}
		return false;
	}

	/**
	 * Linear search of a name table; -1 when absent.
	 */
	final int findId(int handle, String string)
	{
		int ret = -1;
		enterList(handle);
		if (getLength() != 0)
		{
			int nelem = readInt();
			for (int l = 0; l < nelem; l++)
				if (matchName(l, string))
				{
					ret = getIdAt(l);
					break;
				}

		}
		popState();
		return ret;
	}

	final int getIdAt(int where)
	{
		setPos(4 + where * 8 + 4);
		return readInt();
	}

	/**
	 * Lays out a text member, either drawing it or only measuring it; caret -2 runs hit testing
	 * instead of drawing a caret.
	 */
	final void drawItem(Graphics g, int handle, int x, int y, boolean drawit, int caret, Scrollbar scroll)
	{
		enterList(handle);
		int w = readShort();
		int h = readShort();
		int kind = readUByte();
		boolean opaque = readUByte() != 0;
		// Skips offsets 6 to 11, including the handler id; the background color follows at 12.
		skip(6);
		Color background = new Color(readUByte(), readUByte(), readUByte());
		if (drawit)
		{
			if (opaque)
			{
				g.setColor(background);
				g.fillRect(x, y, w, h);
			}
			g.setColor(Color.black);
		}
		// Only type 16 fields stop at their bottom edge when drawing or hit testing.
		if (kind == 16
			&& (drawit || caret == -2))
			scrollable = false;
		else
			scrollable = true;
		textBottom = h;
		maxTextWidth = w;

		newlineGap = 0;
		spaceGap = 0;
		alignMode = 0;
		textY = y;

		ImList member = listTable[handle];
		if (member == null)
			return;
		textOps = (ImList) member.getValue(15);
		if (textOps == null)
		{
			textOps = new ImList();
			textOps.addInt(-1);
		}
		// Resets the op list's read index.
		textOps.kind = 0;
		String string = (String) member.getValue(8);
		if (string == null)
			string = "";
		int nextOp = textOps.getInt(textOps.kind++);
		int scroll_y = 0;
		// Scrolled fields draw shifted up by the scrollbar value and clipped to the field.
		if (scroll != null)
		{
			int total = member.getInt(13);
			if (total != scroll.getMaximum())
				scroll.setValues(0, h, 0, total);
			scroll_y = -scroll.getValue();
			g = g.create();
			g.clipRect(x, y, w, h);
		}
		layoutText(g, string, 0, nextOp, x, scroll_y, 0, 0, 0, w,
			0, drawit, caret, false);
		if (scroll != null)
			g.dispose();
		// Measuring grows the stored size, while type 16 records its total height for the
		// scrollbar.
		if (!drawit && scrollable)
		{
			if (kind == 16)
				member.setInt(13, textBottom);
			else
			{
				if (maxTextWidth > w)
				{
					setPos(0);
					writeShort(maxTextWidth);
				}
				if (textBottom > h)
				{
					setPos(2);
					writeShort(textBottom);
				}
			}
		}
		popState();
	}

	// Lays out (and optionally draws) one line starting at where, then recurses for the following lines.
	// Returns the ascent in the high 16 bits and the line's end x in the low 16 bits.
	private final int layoutText(Graphics g, String text, int where, int nextOp, int x,
			int y, int indent, int ascent, int descent, int width, int align,
			boolean draw, int caret, boolean underline)
	{
		int caretHeight = 0;
		int caretX = -1;
		// Ascent is the line height minus the descent, so leading counts toward ascent.
		FontMetrics fm = g.getFontMetrics();
		int textDescent = fm.getDescent();
		int textAscent = fm.getHeight() - textDescent;
		if (textAscent > ascent)
			ascent = textAscent;
		if (textDescent > descent)
			descent = textDescent;
		int lineStart = indent;
		int textX = x + indent;
		int tempX = indent;
		int lastWhiteIndex = where;
		int lastWhiteX = tempX;
		int textEnd = text.length();
		int charIndex = where;
		// Example with 10-pixel characters and width 100: "hello world" overflows at "d", breaks
		// at the space with indent 50, draws "hello" and lays "world" out as the next line.
		while (charIndex < textEnd)
		{
			// Hit mode records the character whose 8-pixel-wide cell holds the hit point.
			if (caret == -2)
			{
				if (y <= hitY && hitY < y + textAscent + descent && tempX <= hitX
					&& hitX < tempX + 8)
					hitIndex = charIndex;
			} else if (charIndex == caret)
			{
				hitX = tempX;
				hitY = y;
				caretX = tempX;
				caretHeight = textAscent;
			}
			// Reaching an op position applies the op; op 2 lays out its run recursively and ends
			// this call.
			if (charIndex == nextOp)
			{
				int op = textOps.getInt(textOps.kind++);
				switch (op)
				{
				case 2: // nested style run
				{
					Color oldColor = g.getColor();
					Font oldFont = g.getFont();
					Font font = (Font) textOps.getValue(textOps.kind++);
					if (font != null)
						g.setFont(font);
					g.setColor((Color) textOps.getValue(textOps.kind++));
					int style = textOps.getInt(textOps.kind++);
					// The run starts at the current x and returns its ascent and end x, which this
					// line keeps.
					int result = layoutText(g, text, charIndex, textOps.getInt(textOps.kind++), x, y, tempX,
						ascent, descent, width, style >>> 4, draw, caret, (style & 4) != 0);
					indent = result & 0xffff;
					ascent = result >>> 16;
					g.setColor(oldColor);
					g.setFont(oldFont);
					break;
				}

				case 4:
					newlineGap = textOps.getInt(textOps.kind++);
					spaceGap = textOps.getInt(textOps.kind++);
					tempX += newlineGap;
					break;

				case 5:
					ascent += textAscent >> 1;
					break;

				case 6:
					ascent -= textAscent >> 1;
					break;

				case 7:
					alignMode = 2;
					break;

				case 8:
					alignMode = 1;
					break;

				default:
					error("text op");
					break;
				}

				if (op == 2)
					break;
				nextOp = textOps.getInt(textOps.kind++);
			}
			char inchar = text.charAt(charIndex);
			// Whitespace and control characters are break candidates.
			if (inchar <= ' ')
			{
				lastWhiteIndex = charIndex;
				lastWhiteX = tempX;
			}
			tempX += fm.charWidth(inchar);
			// Characters keep fitting until the line is full or a line break appears.
			if (tempX <= width && inchar != '\r' && inchar != '\n')
			{
				charIndex++;
				continue;
			}
			// line is full or ends here: break at the last white space
			if (lastWhiteX == 0 && inchar > ' ')
				if (charIndex == where)
				{
					lastWhiteX = tempX;
					lastWhiteIndex = charIndex + 1;
				} else
				{
					lastWhiteX = tempX - fm.charWidth(inchar);
					lastWhiteIndex = charIndex;
				}
			// Without whitespace the line breaks mid-word; a single character wider than the line
			// goes alone.
			charIndex = lastWhiteIndex;
			if (text.charAt(charIndex) <= ' ')
				lastWhiteIndex++;
			indent = lastWhiteX;
			if (scrollable && indent > width)
				width = indent;
			// Later lines are laid out recursively before this line is drawn.
			if (lastWhiteIndex < textEnd)
			{
				int nextIndent;
				// Aligned runs start at 0; otherwise a wrap indents by spaceGap and a newline by
				// newlineGap.
				if (align != 0)
					nextIndent = 0;
				else if (inchar != '\r' && inchar != '\n')
					nextIndent = spaceGap;
				else
					nextIndent = newlineGap;
				int nextY = y + ascent + descent;
				// Unscrollable fields stop once the next line would start at or below their
				// bottom.
				if (scrollable || nextY < textBottom)
					layoutText(g, text, lastWhiteIndex, nextOp, x, nextY, nextIndent, 0, 0,
						width, align, draw, caret, underline);
			}
			break;
		}
		if (draw)
		{
			if (charIndex == textEnd)
			{
				indent = tempX;
				// The last line is laid out first, so this textY shift applies to every line drawn
				// afterwards: alignment 1 adds half the spare height, alignment 2 all of it.
				if (alignMode != 0)
				{
					int spare_height = textBottom - (y + ascent + descent);
					if (spare_height > 0)
					{
						if (alignMode == 1)
							spare_height >>= 1;
						textY += spare_height;
					}
				}
			}
			// Alignment 1 centers the line and 2 right-aligns it.
			if (align == 1)
				textX += (width - indent) / 2;
			else if (align == 2)
				textX += width - indent;
			if (where != charIndex)
			{
				int baseline = textY + y + ascent;
				// Lines scrolled fully above the field are not drawn.
				if (baseline > -descent)
				{
					g.drawString(text.substring(where, charIndex), textX, baseline);
					if (underline)
					{
						baseline += 2;
						g.drawLine(textX, baseline, textX + indent - lineStart, baseline);
					}
				}
			}
			if (where <= caret && caret <= charIndex)
			{
				int cx;
				if (caretX == -1)
				{
					caretHeight = textAscent;
					cx = textX + indent - lineStart;
				} else
				{
					cx = caretX + textX - lineStart;
				}
				// A caret at the right edge is moved in by one pixel.
				if (cx == width)
					cx--;
				g.drawLine(cx, textY + y + ascent - caretHeight, cx, textY + y
					+ ascent);
			}
		} else
		{
			if (width > maxTextWidth)
				maxTextWidth = width;
			int bottom = y + ascent + descent;
			if (bottom > textBottom)
				textBottom = bottom;
		}
		// Ascent in the high 16 bits and end x in the low 16, so the end x must fit 16 bits.
		return (ascent << 16) | indent;
	}

	/**
	 * Returns the character under the point relative to the layer's position, -2 when none is hit,
	 * or -1 without a layer, member or offscreen image.
	 */
	int hitTestText(int fieldno, int hitx, int hity)
	{
		ImList layer = null;
		int result = -1;
		if (fieldno < listCount)
			layer = lists[fieldno];
		if (layer != null && offscreen != null)
		{
			int handle = layer.ints[14];
			if (handle != 0)
			{
				handle += 7;
				hitX = hitx - layer.ints[11];
				hitY = hity - layer.ints[12];
				hitIndex = -2;
				drawItem(offscreen.getGraphics(), handle, 0, 0, false, -2, (Scrollbar) layer.objects[39]);
				result = hitIndex;
			}
		}
		return result;
	}

	/**
	 * Marks every field with a scrollbar for redraw.
	 */
	public void textScroll()
	{
		for (int i = 1; i < listCount; i++)
		{
			ImList layer = lists[i];
			if (layer != null && layer.objects[39] instanceof Scrollbar)
				layer.ints[25] = -1;
		}
	}

	/**
	 * A measuring pass with the caret at character newy records that character's y in hitY; the
	 * scrollbar moves there so it shows at the top.
	 */
	public void textScroll(int fieldno, int newy)
	{
		ImList layer = null;
		if (fieldno < listCount)
			layer = lists[fieldno];
		if (layer == null)
			return;
		Object component = layer.objects[39];
		if (component == null)
			return;
		if (!(component instanceof Scrollbar))
			return;
		Scrollbar scroll = (Scrollbar) component;
		int handle = layer.ints[14];
		handle += 7;
		if (offscreen != null && handle != 7)
		{
			Graphics g = offscreen.getGraphics();
			drawItem(g, handle, 0, 0, false, newy, null);
			scroll.setValue(hitY);
			layer.ints[25] = -1;
		}
	}

	/**
	 * Prints milliseconds since the previous trace.
	 */
	void trace(String s)
	{
		long sysTime = System.currentTimeMillis();
		System.out.println("[" + (sysTime - traceTime) + "]\t" + s);
		traceTime = sysTime;
	}

	/**
	 * Recreates the offscreen image and redraws everything when the size changes.
	 */
	public final void sizeSet(int w, int h)
	{
		if (size == null || w != size.width || h != size.height)
		{
			size = new Dimension(w, h);
			setRect(sizeRect, 0, 0, w, h);
			offscreen = null;
			invalidateAll();
			resize(w, h);
		}
	}

	ImVi getVideo(int slot)
	{
		ImVi video = null;
		if (slot > 0 && slot < listCount)
		{
			ImList layer = lists[slot];
			if (layer != null)
			{
				Object component = layer.objects[39];
				if (component != null)
				{
					if (component instanceof ImVi)
						video = (ImVi) component;
				}
			}
		}
		return video;
	}

	/**
	 * Overrides update so the background is not cleared before the image is drawn.
	 */
	public void update(Graphics g)
	{
		if (offscreen != null)
		{
			synchronized (offscreen)
			{
				if (activeTransition != 0)
					drawTransition(g);
				else
					g.drawImage(offscreen, 0, 0, null);
			}
		}
		painting = false;
	}

	public void waitMs(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException ie)
		{
		}
	}

	/**
	 * Uses the nearest Frame ancestor as the dialog owner, or a new Frame.
	 */
	final void showError(String error)
	{
		Component parent = getParent();
		for (; parent != null && !(parent instanceof Frame);
			parent = parent.getParent());
		Frame frame;
		if (parent == null)
			frame = new Frame();
		else
			frame = (Frame) parent;
		ImDialog dlg = new ImDialog(frame, "Error");
		dlg.addText(error);
		dlg.addOk();
		dlg.showCentered();
	}

	final void showError(String what, Throwable ex)
	{
		String s = ex.getMessage();
		if (s == null)
			s = ex.toString();
		showError(what + " " + s);
	}

	// transitions

	private final void drawTransition(Graphics g)
	{
		// Animates the repaint clip area in 16 steps over transitionMs, then copies the whole
		// image.
		transitionStart = System.currentTimeMillis();
		int steps = 16;
		int[] ran_order = originalOrder;
		int offscreen_height = size.height;
		// Calculate area to animate.
		Rectangle area = g.getClipRect();
		int width = area.width;
		int height = area.height;
		int x = area.x;
		int y = area.y;

		// 0 means the default of 250 ms.
		if (transitionMs == 0)
			transitionMs = 250;
		switch (activeTransition)
		{
		// Types 1 to 4 reveal the new frame in place from one side.
		case 1:
			drawWipe(g, x, y, width, height, 1, 0, true);
			break;

		case 2:
			drawWipe(g, x, y, width, height, -1, 0, true);
			break;

		case 3:
			drawWipe(g, x, y, width, height, 0, 1, true);
			break;

		case 4:
			drawWipe(g, x, y, width, height, 0, -1, true);
			break;

		// Types 5 and 6 reveal columns from the center out or edges in; 7 and 8 do the same with
		// rows.
		case 5:
		{
			int xright = width / 2;
			for (int mindex = 0; mindex <= xright; mindex++)
			{
				drawClip(g, x + xright - mindex, y, 1, height, 0, 0);
				drawClip(g, x + xright + mindex + 1, y, 1, height, 0, 0);
				sleepFrame(mindex, xright);
			}
			break;
		}

		case 6:
		{
			int xright = width / 2;
			for (int mindex = 1; mindex <= xright; mindex++)
			{
				drawClip(g, x + mindex, y, 1, height, 0, 0);
				drawClip(g, x + width - mindex, y, 1, height, 0, 0);
				sleepFrame(mindex, xright);
			}
			break;
		}

		case 7:
		{
			int ybot = height / 2;
			for (int mindex = 0; mindex <= ybot; mindex++)
			{
				drawClip(g, x, y + ybot - mindex, width, 1, 0, 0);
				drawClip(g, x, y + ybot + mindex + 1, width, 1, 0, 0);
				sleepFrame(mindex, ybot);
			}
			break;
		}

		case 8:
		{
			int ybot = height / 2;
			for (int mindex = 1; mindex <= ybot; mindex++)
			{
				drawClip(g, x, y + mindex, width, 1, 0, 0);
				drawClip(g, x, y + height - mindex, width, 1, 0, 0);
				sleepFrame(mindex, ybot);
			}
			break;
		}

		// A centered rectangle grows to full size.
		case 9:
			for (int n = 0; n < steps; n++)
			{
				int sw = width * (n + 1) / steps;
				int sh = height * (n + 1) / steps;
				drawClip(g, x + (width - sw) / 2,
						y + (height - sh) / 2, sw, sh, 0, 0);
				sleepFrame(n, steps);
			}
			break;

		// Four bars move in from the edges.
		case 10:
		{
			int space = steps * 2;
			int ws = width / space + 1;
			int hs = height / space + 1;
			for (int p = 0; p < steps; p++)
			{
				int px = width * p / space;
				int py = height * p / space;
				drawClip(g, x + px, y, ws, height, 0, 0);
				drawClip(g, x + width - px, y, ws, height, 0, 0);
				drawClip(g, x, y + py, width, hs, 0, 0);
				drawClip(g, x, y + height - py, width, hs, 0, 0);
				sleepFrame(p, steps);
			}
			break;
		}

		// 23 shortens the duration to 13 ms, then dissolves like 25 and 51.
		case 23:
			transitionMs = 13;
		case 25:
		case 51:
		{
			// reveal 4x4 patches in shuffled order via the lower half of the offscreen image
			int[] shuffle = originalShuffle;
			Graphics patches = offscreen.getGraphics();
			for (int s = 0; s < steps; s++)
			{
				int xi = s;
				for (int yj = y; yj < y + height; yj += steps)
				{
					for (int xj = x; xj < x + width; xj += steps)
					{
						int ir = shuffle[xi];
						xi = (xi + 1) % steps;
						// Copies one 4 x 4 patch per 16 x 16 block, with block k at step s taking
						// shuffle[(s + k) % 16], so every patch is copied over the 16 steps. Patch
						// 11 lies at offset (12, 8).
						patches.copyArea(xj + ir % 4 * 4, yj + (ir & 0xc), 4, 4, 0, offscreen_height);
					}
				}
				// Shows the lower half, where the new patches replace the old frame.
				g.drawImage(offscreen, 0, -offscreen_height, null);
				sleepFrame(s, steps);
			}
			patches.dispose();
			break;
		}

		// 27 reveals rows in shuffled order and 37 in plain order.
		case 27:
			ran_order = originalShuffle;
		case 37:
			for (int i = 0; i < steps; i++)
			{
				for (int iy = ran_order[i]; iy < height; iy += steps)
					drawClip(g, x, y + iy, width, 1, 0, 0);
				sleepFrame(i, steps);
			}
			break;

		// Types 29 to 35 slide the new frame in from one side.
		case 29:
			drawWipe(g, x, y, width, height, 0, 1, false);
			break;

		case 30:
			drawWipe(g, x, y, width, height, -1, 1, false);
			break;

		case 31:
			drawWipe(g, x, y, width, height, 1, 1, false);
			break;

		case 32:
			drawWipe(g, x, y, width, height, -1, 0, false);
			break;

		case 33:
			drawWipe(g, x, y, width, height, 1, 0, false);
			break;

		case 34:
			drawWipe(g, x, y, width, height, 0, -1, false);
			break;

		case 35:
			drawWipe(g, x, y, width, height, -1, -1, false);
			break;

		// Zooms the new frame in from the center; the catch falls back to the scaling drawImage
		// form.
		case 47:
			for (int s = 0; s < steps; s++)
			{
				int ti = s + 1;
				int sw = width * ti / steps;
				int sh = height * ti / steps;
				try
				{
					int dx1 = x + (width - sw) / 2;
					int dy1 = y + (height - sh) / 2;
					g.drawImage(offscreen,
							dx1, dy1, dx1 + sw, dy1 + sh,
							x, y, x + width, y + height, null);
				}
				catch (Exception e)
				{
					g.drawImage(offscreen,
							x + (width - sw) / 2, y + (height - sh) / 2,
							sw, sh, null);
				}
				sleepFrame(s, steps);
			}
			break;

		// Shrinks the old frame from the lower half toward the center.
		case 48:
			for (int s = 0; s < steps; s++)
			{
				int ti = steps - s - 1;
				int sw = width * ti / steps;
				int sh = height * ti / steps;
				try
				{
					int dx1 = x + (width - sw) / 2;
					int dy1 = y + (height - sh) / 2;
					g.drawImage(offscreen,
							dx1, dy1, dx1 + sw, dy1 + sh,
							x, y + offscreen_height,
							x + width, y + height + offscreen_height, null);
				}
				catch (Exception e)
				{
				}
				sleepFrame(s, steps);
			}
			break;

		// Unknown types fall through to 49 with shuffled columns.
		default:
			ran_order = originalShuffle;
		case 49:
			for (int i = 0; i < steps; i++)
			{
				for (int ix = ran_order[i]; ix < width; ix += steps)
					drawClip(g, x + ix, y, 1, height, 0, 0);
				sleepFrame(i, steps);
			}
			break;
		}
		// Ends with the full new frame.
		g.drawImage(offscreen, 0, 0, null);
		activeTransition = 0;
	}

	/**
	 * Reveal shows the frame in place; otherwise it draws shifted so it slides in. Example: tx 1,
	 * width 160, step 0 clips 10 pixels at the left and draws at x -150, showing the frame's
	 * rightmost columns.
	 */
	private final void drawWipe(Graphics offscreen_gc, int cx, int cy, int cwidth, int cheight, int tx, int ty, boolean reveal)
	{
		for (int i = 0; i < 16; i++)
		{
			int dx, left, xclip;
			if (tx == 0)
			{
				dx = cwidth;
				left = cx;
				xclip = 0;
			}
			else
			{
				dx = (i + 1) * cwidth / 16;
				if (tx > 0)
				{
					left = cx;
					xclip = dx - cwidth;
				}
				else
				{
					left = cx + cwidth - dx;
					xclip = cwidth - dx;
				}
			}

			int dy, top, yclip;
			if (ty == 0)
			{
				dy = cheight;
				top = cy;
				yclip = 0;
			}
			else
			{
				dy = (i + 1) * cheight / 16;
				if (ty > 0)
				{
					top = cy;
					yclip = dy - cheight;
				}
				else
				{
					top = cy + cheight - dy;
					yclip = cheight - dy;
				}
			}

			if (reveal)
			{
				xclip = 0;
				yclip = 0;
			}

			drawClip(offscreen_gc, left, top, dx, dy, xclip, yclip);
			sleepFrame(i, 16);
		}
	}

	/**
	 * Draws the new frame clipped to one rectangle, shifted by tx and ty.
	 */
	private final void drawClip(Graphics offscreen_gc, int x, int y, int width, int height, int tx, int ty)
	{
		Graphics clipped = offscreen_gc.create();
		clipped.clipRect(x, y, width, height);
		clipped.drawImage(offscreen, tx, ty, null);
		clipped.dispose();
	}

	/**
	 * Step i should end at (i + 1) / size of the duration: 250 ms and 16 steps make step 3 end at
	 * 62 ms.
	 */
	private final void sleepFrame(int i, int size)
	{
		int elapsed = (int) (System.currentTimeMillis() - transitionStart);
		int time_left = (i + 1) * transitionMs / size - elapsed;
		// Only wait if we are not late.
		if (time_left > 0)
			waitMs(time_left);
	}
}
