package com.melrolin;

class ImSound
{
	private ImPlayer player;
	private ImList[] players;
	ImList[] lists;
	int[] requestHandles;
	int[] playingHandles;
	private boolean[] loopFlags;
	private static final int[] FACTORS = { 18431, 20479, 22527, 24575, 26623, 28671, 30719, 32767 };
	private static final int[] LEVELS = { 3277, 11469, 21299, 32767 };
	private int[] gainCodes = new int[4];
	private byte[] input;
	private int[] synthBuf = new int[280];
	private int[] blockBuf = new int[40];
	private int[] expo = new int[2];
	private int filterSel;
	private int[] lpc = new int[8];
	private int[] work = new int[8];
	private int[][] filterState = new int[2][8];
	private int[] gridPositions = new int[4];
	private int state;
	private int[] lags = new int[4];
	private int lastLag;
	private int[] residual = new int[160];
	private int bitPos;
	private int bytePos;
	private int[] feedback = new int[9];
	private int[] subframes = new int[160];
	private int[] scales = new int[4];
	private int[] coefs = new int[52];
	private int[] coefBuf = new int[13];

	ImSound(ImPlayer owner)
	{
		player = owner;
		lists = new ImList[2];
		int[] keys = player.makeRange(36, 36);
		for (int i = 0; i < 2; i++)
			lists[i] = new ImList(35, keys);
		playingHandles = new int[2];
		requestHandles = new int[2];
		loopFlags = new boolean[2];
		players = new ImList[2];
	}

	final boolean isPlaying(int channel)
	{
		if (players[channel] == null) return false;
		else return players[channel].isBusy();
	}

	final byte[] decodeSound(int handle)
	{
		int[] member = player.listTable[handle].ints;
		int chunk = member[10];
		int pos = member[11];
		player.fillChunk(chunk, pos + 1);
		byte[] data = player.chunks[chunk];
		byte format = data[pos++];
		int count = 0;
		do
		{
			player.fillChunk(chunk, pos + 1);
			count = count << 7 | data[pos] & 0x7f;
		}
		while (data[pos++] < 0);
		int length = count << 1;
		byte[] samples = new byte[length];
		int out = 0;
		int bitCount = 0;
		int index = 0;
		int sample = 0;
		int bits = 0;
		int zeroRun = 0;
		if (format == 8)
		{
			// one mu-law byte per sample
			player.fillChunk(chunk, pos + count);
			for (int i = 0; i < count; i++)
			{
				int code = data[pos + i];
				int inverted = ~code;
				int value = ((inverted & 15) << 3) + 132;
				value <<= ((inverted & 0x70) >>> 4);
				if ((inverted & 0x80) != 0)
				{
					value = 132 - value;
				}
				else
				{
					value -= 132;
				}
				samples[out++] = (byte)(value >> 8);
				samples[out++] = (byte)(value & 0xff);
			}
		}
		else if (format == 1)
		{
			decodeFrames(chunk, data, pos, samples, 0, count);
		}
		else
		{
			// adaptive delta coding with format bits per sample
			count = 0;
			while (out < length)
			{
				if (bitCount < format)
				{
					while (count == 0)
					{
						do
						{
							player.fillChunk(chunk, pos + 1);
							count = count << 7 | data[pos] & 0x7f;
						}
						while (data[pos++] < 0);
						zeroRun ^= 1;
						if (zeroRun == 0)
						{
							player.fillChunk(chunk, pos + count);
						}
					}
					--count;
					if (zeroRun == 0) bits = (data[pos++] & 0xff) << bitCount | bits;
					bitCount += 8;
				}
				int nibble = bits << 4 - format;
				bitCount -= format;
				bits >>= format;
				char step = "\u0007\u0008\u0009\n\u000b\u000c\r\u000e\u0010\u0011\u0013\u0015\u0017\u0019\u001c\u001f\"\u0025\u0029\u002d\u0032\u0037\u003c\u0042\u0049\u0050\u0058\u0061\u006b\u0076\u0082\u008f\u009d\u00ad\u00be\u00d1\u00e6\u00fd\u0117\u0133\u0151\u0173\u0198\u01c1\u01ee\u0220\u0256\u0292\u02d4\u031c\u036c\u03c3\u0424\u048e\u0502\u0583\u0610\u06ab\u0756\u0812\u08e0\u09c3\u0abd\u0bd0\u0cff\u0e4c\u0fba\u114c\u1307\u14ee\u1706\u1954\u1bdc\u1ea5\u21b6\u2515\u28ca\u2cdf\u315b\u364b\u3bb9\u41b2\u4844\u4f7e\u5771\u602f\u69ce\u7462\u7fff".charAt(index);
				int delta = step >> 3;
				if ((nibble & 4) != 0) delta += step;
				if ((nibble & 2) != 0) delta += step >> 1;
				if ((nibble & 1) != 0) delta += step >> 2;
				if ((nibble & 8) != 0)
				{
					sample -= delta;
					if (sample < -32768) sample = -32768;
				}
				else
				{
					sample += delta;
					if (sample > 32767) sample = 32767;
				}
				samples[out++] = (byte)(sample >> 8);
				samples[out++] = (byte)(sample & 0xff);
				int adj = (nibble & 7) - 3;
				if (adj <= 0)
				{
					if (index != 0) index--;
				}
				else
				{
					index += adj * 2;
					if (index > 88) index = 88;
				}
			}
		}
		return samples;
	}

	final void requestSound(int channel, int handle, boolean loop)
	{
		if (player.getDataSize(handle) != 0)
		{
			requestHandles[channel] = handle;
			loopFlags[channel] = loop;
		}
	}

	final void clearRequests()
	{
		for (int i = 0; i < 2; i++)
		{
			requestHandles[i] = 0;
		}
	}

	final void stopPlayer(int channel)
	{
		if (players[channel] != null)
		{
			players[channel].stop();
			playingHandles[channel] = 0;
			players[channel] = null;
		}
	}

	final void stopAll()
	{
		if (players != null)
		{
			for (int i = 0; i < 2; i++)
			{
				stopPlayer(i);
				requestHandles[i] = 0;
			}
		}
	}
	
	final void startPending()
	{
		for (int channel = 0; channel < 2; channel++)
		{
			int handle = requestHandles[channel];
			if (handle == 0) continue;
			if (handle == playingHandles[channel] && !loopFlags[channel] && !isPlaying(channel))
			{
				playingHandles[channel] = 0;
			}
			if (handle != playingHandles[channel])
			{
				stopPlayer(channel);
				byte[] samples = decodeSound(handle);
				ImList soundPlayer = null;
				try
				{
					String className = "com.melrolin.ImSound";
					if (player.javaVersion <= 102) className += 1;
					else className += 2;
					soundPlayer = (ImList)Class.forName(className).newInstance();
					soundPlayer.init(samples, loopFlags[channel], player.javaVersion);
					if (player.activeTransition == 0)
					{
						for (int i = 200; i != 0 && player.painting; --i)
						{
							player.waitMs(1);
						}
					}
					soundPlayer.start();
				}
				catch (Exception ex)
				{
					System.out.println(ex);
					soundPlayer = null;
				}
				players[channel] = soundPlayer;
				playingHandles[channel] = handle;
			}
			requestHandles[channel] = 0;
		}
	}

	private static final int add(int a, int b)
	{
		int s = a + b;
		if (s < -32768) s = -32768;
		else if (s > 32767) s = 32767;
		return s;
	}

	private final void predict(int[] src, int sp, int exponent, int mantissa, int[] dst)
	{
		int factor = FACTORS[mantissa];
		int decay = subClamp(6, exponent);
		int rnd = shiftLeft(1, subClamp(decay, 1));
		int dp = 0;
		for (int i = 13; i-- > 0;)
		{
			int q = (src[sp++] << 1) - 7;
			q <<= 12;
			q = mulQ15(factor, q);
			q += rnd;
			q = clamp16(q);
			q = shiftRight(q, decay);
			dst[dp++] = q;
		}
	}

	private static final int shiftLeft(int x, int n)
	{
		if (n >= 16) return 0;
		else if (n <= -16) return x < 0 ? -1 : 0;
		else if (n < 0) return shiftRight(x, -n);
		else return x << n;
	}

	private static final int shiftRight(int x, int n)
	{
		if (n >= 16) return x < 0 ? -1 : 0;
		else if (n <= -16) return 0;
		else if (n < 0) return x << -n;
		else return x >> n;
	}
	
	private static final void mixWeighted(int[] src, int[] dst, int[] out)
	{
		for (int i = 0; i < 8; i++)
		{
			out[i] = add(src[i] >> 2, dst[i] >> 2);
			out[i] = add(out[i], src[i] >> 1);
		}
	}

	private static final void halfSum(int[] a, int[] b, int[] dst)
	{
		for (int i = 0; i < 8; i++)
		{
			dst[i] = add(a[i] >> 1, b[i] >> 1);
		}
	}

	private static final void mixSecond(int[] a, int[] b, int[] dst)
	{
		for (int i = 0; i < 8; i++)
		{
			dst[i] = add(a[i] >> 2, b[i] >> 2);
			dst[i] = add(dst[i], b[i] >> 1);
		}
	}

	private static final void copy(int[] src, int[] dst)
	{
		for (int i = 0; i < 8; i++)
		{
			dst[i] = src[i];
		}
	}

	private static final void convertInput(int[] inp, int[] shape)
	{
		final int mul = 13107;
		int t = add(inp[0], -32);
		t <<= 10;
		t = mulQ15(mul, t);
		shape[0] = add(t, t);
		t = add(inp[1], -32);
		t <<= 10;
		t = mulQ15(mul, t);
		shape[1] = add(t, t);
		t = add(inp[2], -16);
		t <<= 10;
		t = subClamp(t, 4096);
		t = mulQ15(mul, t);
		shape[2] = add(t, t);
		t = add(inp[3], -16);
		t <<= 10;
		t = subClamp(t, -5120);
		t = mulQ15(mul, t);
		shape[3] = add(t, t);
		t = add(inp[4], -8);
		t <<= 10;
		t = subClamp(t, 188);
		t = mulQ15(19223, t);
		shape[4] = add(t, t);
		t = add(inp[5], -8);
		t <<= 10;
		t = subClamp(t, -3584);
		t = mulQ15(17476, t);
		shape[5] = add(t, t);
		t = add(inp[6], -4);
		t <<= 10;
		t = subClamp(t, -682);
		t = mulQ15(31454, t);
		shape[6] = add(t, t);
		t = add(inp[7], -4);
		t <<= 10;
		t = subClamp(t, -2288);
		t = mulQ15(29708, t);
		shape[7] = add(t, t);
	}

	private final void decodeFrames(int chunk, byte[] source, int pos, byte[] data, int off, int len)
	{
		filterSel = 0;
		lastLag = 40;
		state = 0;
		feedback = new int[9];
		synthBuf = new int[280];
		filterState = new int[2][8];
		input = source;
		bytePos = pos;
		bitPos = 8;
		while (len >= 160)
		{
			player.fillChunk(chunk, bytePos + 33);
			readBits(lpc, 0, 2, 6);
			readBits(lpc, 2, 4, 5);
			readBits(lpc, 4, 6, 4);
			readBits(lpc, 6, 8, 3);
			readBits(lags, 0, 4, 7);
			readBits(gainCodes, 0, 4, 2);
			readBits(gridPositions, 0, 4, 2);
			readBits(scales, 0, 4, 6);
			readBits(coefs, 0, 52, 3);
			int subframe = 0;
			for (int i = 0; i < 4; i++)
			{
				prepareBlock(scales[i], gridPositions[i], coefs, i * 13, blockBuf);
				synthesize(lags[i], gainCodes[i], blockBuf, synthBuf);
				for (int j = 0; j < 40; j++)
				{
					subframes[j + subframe] = synthBuf[j + 120];
				}
				subframe += 40;
			}
			runFilter(lpc, subframes);
			for (int i = 0; i < 160; i++)
			{
				int emphasis = mulQ15(state, 28180);
				state = clamp16(residual[i] + emphasis);
				int sample = state + state & 0xfffffff8;
				if (sample < -32768) sample = -32768;
				else if (sample > 32767) sample = 32767;
				data[off++] = (byte)(sample >> 8);
				data[off++] = (byte)sample;
			}
			len -= 160;
		}
	}

	private static final void compand(int[] data)
	{
		final int t1 = 11059, t2 = 20070;
		final int t3 = 26112;
		for (int i = 0; i < 8; i++)
		{
			if (data[i] < 0)
			{
				int x = data[i] == -32768 ? 32767 : -data[i];
				int p;
				if (x < t1) p = x << 1;
				else if (x < t2) p = x + t1;
				else p = add(x >> 2, t3);
				data[i] = -p;
			}
			else
			{
				int p;
				if (data[i] < t1) p = data[i] << 1;
				else if (data[i] < t2) p = data[i] + t1;
				else p = add(data[i] >> 2, t3);
				data[i] = p;
			}
		}
	}

	private final void synthesize(int lag, int gainCode, int[] excitation, int[] buf)
	{
		if (!(lag >= 40 && lag <= 120)) lag = lastLag;
		lastLag = lag;
		int gain = LEVELS[gainCode];
		for (int i = 0; i <= 39; i++)
		{
			int n = excitation[i];
			int p = buf[120 + (i - lag)];
			int m = mulQ15(gain, p);
			p = n + m;
			p = clamp16(p);
			buf[120 + i] = p;
		}
		System.arraycopy(buf, 40, buf, 0, 120);
	}

	private static final int mulQ15(int a, int b)
	{
		if (b == -32768 && a == -32768) return 32767;
		else
		{
			int p = a * b;
			p += 16384;
			p >>= 15;
			return clamp16(p);
		}
	}

	private static final void expand(int grid, int[] src, int[] dst)
	{
		int count = 13;
		int dp = 0;
		int sp = 0;
		// leading zeros set the phase of the 1-in-3 pulse grid
		switch (grid)
		{
			case 3: dst[dp++] = 0;
			case 2: dst[dp++] = 0;
			case 1: dst[dp++] = 0;
			case 0: dst[dp++] = src[sp++]; count--; break;
			default: break;
		}
		do
		{
			dst[dp++] = 0;
			dst[dp++] = 0;
			dst[dp++] = src[sp++];
		}
		while (--count > 0);
		for (++grid; grid < 4; grid++)
		{
			dst[dp++] = 0;
		}
	}

	private final void prepareBlock(int scale, int grid, int[] src, int sp, int[] dst)
	{
		normalize(expo, scale);
		predict(src, sp, expo[0], expo[1], coefBuf);
		expand(grid, coefBuf, blockBuf);
	}
	
	private static final int clamp16(int data)
	{
		if (data < -32768) data = -32768;
		else if (data > 32767) data = 32767;
		return data;
	}

	private final void runFilter(int[] src, int[] dst)
	{
		int[] cur = filterState[filterSel];
		int[] res = filterState[filterSel ^= 1];
		convertInput(src, cur);
		final int first = 13, second = 14;
		mixWeighted(res, cur, work);
		compand(work);
		applyLattice(work, first, dst, residual, 0);
		int off = first;
		halfSum(res, cur, work);
		compand(work);
		applyLattice(work, second, dst, residual, off);
		off += second;
		mixSecond(res, cur, work);
		compand(work);
		applyLattice(work, first, dst, residual, off);
		off += first;
		copy(cur, work);
		compand(work);
		applyLattice(work, 120, dst, residual, off);
	}

	private final void applyLattice(int[] reflection, int count, int[] src, int[] dst, int off)
	{
		int op = off;
		int sp = off;
		do
		{
			int k = 8;
			int val = src[sp++];
			do
			{
				k--;
				int p = reflection[k];
				int n = feedback[k];
				int m = p == -32768 && n == -32768 ? 32767 : clamp16(p * n + 16384 >> 15);
				val -= m;
				if (val < -32768) val = -32768;
				else if (val > 32767) val = 32767;
				p = p == -32768 && val == -32768 ? 32767 : clamp16(p * val + 16384 >> 15);
				n = clamp16(feedback[k] + p);
				feedback[k + 1] = n;
			}
			while (k > 0);
			dst[op++] = val;
			feedback[0] = val;
		}
		while (--count > 0);
	}

	private static final int subClamp(int a, int b)
	{
		a -= b;
		a = clamp16(a);
		return a;
	}

	private final void readBits(int[] dst, int pos, int end, int width)
	{
		final int mask = 255 >> (8 - width);
		int bits = input[bytePos];
		int bitsLeft = bitPos;
		do
		{
			bitsLeft -= width;
			if (bitsLeft < 0)
			{
				bits = bits << 8 | input[++bytePos] & 0xff;
				bitsLeft += 8;
			}
			dst[pos] = mask & bits >> bitsLeft;
		}
		while (++pos < end);
		bitPos = bitsLeft;
	}

	private final void normalize(int[] dst, int value)
	{
		int exponent = 0;
		int mantissa = value;
		if (mantissa > 15)
		{
			exponent = (mantissa >> 3) - 1;
			mantissa -= exponent << 3;
		}
		if (mantissa != 0)
		{
			while (mantissa <= 7)
			{
				mantissa <<= 1;
				mantissa |= 1;
				exponent--;
			}
			mantissa -= 8;
		}
		else
		{
			exponent = -4;
			mantissa = 7;
		}
		dst[0] = exponent;
		dst[1] = mantissa;
	}
}
