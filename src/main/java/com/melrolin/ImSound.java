package com.melrolin;

class ImSound
{
	private ImPlayer player;
	private ImList[] players;
	ImList[] lists;
	int[] requestIds;
	int[] playingIds;
	private boolean[] loopFlags;
	private static final int[] FACTORS = { 18431, 20479, 22527, 24575, 26623, 28671, 30719, 32767 };
	private static final int[] LEVELS = { 3277, 11469, 21299, 32767 };
	private int[] stepIndex = new int[4];
	private byte[] input;
	private int[] synthBuf = new int[280];
	private int[] blockBuf = new int[40];
	private int[] expo = new int[2];
	private int filterSel;
	private int[] lpc = new int[8];
	private int[] work = new int[8];
	private int[][] filterState = new int[2][8];
	private int[] tapCounts = new int[4];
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

	ImSound(ImPlayer pl)
	{
		player = pl;
		lists = new ImList[2];
		int[] res = player.makeRange(36, 36);
		for (int i = 0; i < 2; i++)
			lists[i] = new ImList(35, res);
		playingIds = new int[2];
		requestIds = new int[2];
		loopFlags = new boolean[2];
		players = new ImList[2];
	}

	final boolean isPlaying(int sl)
	{
		if (players[sl] == null) return false;
		else return players[sl].isBusy();
	}

	final byte[] decodeSound(int id)
	{
		int[] mf = player.listTable[id].ints;
		int li = mf[10];
		int po = mf[11];
		player.fillChunk(li, po + 1);
		byte[] d = player.chunks[li];
		byte bt1 = d[po++];
		int cnt = 0;
		do
		{
			player.fillChunk(li, po + 1);
			cnt = cnt << 7 | d[po] & 0x7f;
		}
		while (d[po++] < 0);
		int lt = cnt << 1;
		byte[] buf = new byte[lt];
		int op = 0;
		int pvA = 0;
		int ixA = 0;
		int stpI = 0;
		int pt = 0;
		int bt2 = 0;
		if (bt1 == 8)
		{
			// one mu-law byte per sample
			player.fillChunk(li, po + cnt);
			for (int i = 0; i < cnt; i++)
			{
				int si = d[po + i];
				int sie = ~si;
				int mnt = ((sie & 15) << 3) + 132;
				mnt <<= ((sie & 0x70) >>> 4);
				if ((sie & 0x80) != 0)
				{
					mnt = 132 - mnt;
				}
				else
				{
					mnt -= 132;
				}
				buf[op++] = (byte)(mnt >> 8);
				buf[op++] = (byte)(mnt & 0xff);
			}
		}
		else if (bt1 == 1)
		{
			decodeFrames(li, d, po, buf, 0, cnt);
		}
		else
		{
			// adaptive delta coding with bt1 bits per sample
			cnt = 0;
			while (op < lt)
			{
				if (pvA < bt1)
				{
					while (cnt == 0)
					{
						do
						{
							player.fillChunk(li, po + 1);
							cnt = cnt << 7 | d[po] & 0x7f;
						}
						while (d[po++] < 0);
						bt2 ^= 1;
						if (bt2 == 0)
						{
							player.fillChunk(li, po + cnt);
						}
					}
					--cnt;
					if (bt2 == 0) pt = (d[po++] & 0xff) << pvA | pt;
					pvA += 8;
				}
				int fl = pt << 4 - bt1;
				pvA -= bt1;
				pt >>= bt1;
				char ts = "\u0007\u0008\u0009\n\u000b\u000c\r\u000e\u0010\u0011\u0013\u0015\u0017\u0019\u001c\u001f\"\u0025\u0029\u002d\u0032\u0037\u003c\u0042\u0049\u0050\u0058\u0061\u006b\u0076\u0082\u008f\u009d\u00ad\u00be\u00d1\u00e6\u00fd\u0117\u0133\u0151\u0173\u0198\u01c1\u01ee\u0220\u0256\u0292\u02d4\u031c\u036c\u03c3\u0424\u048e\u0502\u0583\u0610\u06ab\u0756\u0812\u08e0\u09c3\u0abd\u0bd0\u0cff\u0e4c\u0fba\u114c\u1307\u14ee\u1706\u1954\u1bdc\u1ea5\u21b6\u2515\u28ca\u2cdf\u315b\u364b\u3bb9\u41b2\u4844\u4f7e\u5771\u602f\u69ce\u7462\u7fff".charAt(ixA);
				int dt = ts >> 3;
				if ((fl & 4) != 0) dt += ts;
				if ((fl & 2) != 0) dt += ts >> 1;
				if ((fl & 1) != 0) dt += ts >> 2;
				if ((fl & 8) != 0)
				{
					stpI -= dt;
					if (stpI < -32768) stpI = -32768;
				}
				else
				{
					stpI += dt;
					if (stpI > 32767) stpI = 32767;
				}
				buf[op++] = (byte)(stpI >> 8);
				buf[op++] = (byte)(stpI & 0xff);
				int adj = (fl & 7) - 3;
				if (adj <= 0)
				{
					if (ixA != 0) ixA--;
				}
				else
				{
					ixA += adj * 2;
					if (ixA > 88) ixA = 88;
				}
			}
		}
		return buf;
	}

	final void requestSound(int ch, int id, boolean lp)
	{
		if (player.getDataSize(id) != 0)
		{
			requestIds[ch] = id;
			loopFlags[ch] = lp;
		}
	}

	final void clearRequests()
	{
		for (int i = 0; i < 2; i++)
		{
			requestIds[i] = 0;
		}
	}

	final void stopPlayer(int cn)
	{
		if (players[cn] != null)
		{
			players[cn].stop();
			playingIds[cn] = 0;
			players[cn] = null;
		}
	}

	final void stopAll()
	{
		if (players != null)
		{
			for (int i = 0; i < 2; i++)
			{
				stopPlayer(i);
				requestIds[i] = 0;
			}
		}
	}
	
	final void startPending()
	{
		for (int cn = 0; cn < 2; cn++)
		{
			int req = requestIds[cn];
			if (req == 0) continue;
			if (req == playingIds[cn] && !loopFlags[cn] && !isPlaying(cn))
			{
				playingIds[cn] = 0;
			}
			if (req != playingIds[cn])
			{
				stopPlayer(cn);
				byte[] snd = decodeSound(req);
				ImList pl = null;
				try
				{
					String cls = "com.melrolin.ImSound";
					if (player.javaVersion <= 102) cls += 1;
					else cls += 2;
					pl = (ImList)Class.forName(cls).newInstance();
					pl.init(snd, loopFlags[cn], player.javaVersion);
					if (player.activeTransition == 0)
					{
						for (int i = 200; i != 0 && player.painting; --i)
						{
							player.waitMs(1);
						}
					}
					pl.start();
				}
				catch (Exception ex)
				{
					System.out.println(ex);
					pl = null;
				}
				players[cn] = pl;
				playingIds[cn] = req;
			}
			requestIds[cn] = 0;
		}
	}

	private static final int add(int a, int b)
	{
		int s = a + b;
		if (s < -32768) s = -32768;
		else if (s > 32767) s = 32767;
		return s;
	}

	private final void predict(int[] src, int sp, int prod, int li, int[] dst)
	{
		int p = FACTORS[li];
		int decay = subClamp(6, prod);
		int rnd = shiftLeft(1, subClamp(decay, 1));
		int dp = 0;
		for (int i = 13; i-- > 0;)
		{
			int q = (src[sp++] << 1) - 7;
			q <<= 12;
			q = mulQ15(p, q);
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

	private final void decodeFrames(int li, byte[] d, int pos, byte[] data, int off, int len)
	{
		filterSel = 0;
		lastLag = 40;
		state = 0;
		feedback = new int[9];
		synthBuf = new int[280];
		filterState = new int[2][8];
		input = d;
		bytePos = pos;
		bitPos = 8;
		while (len >= 160)
		{
			player.fillChunk(li, bytePos + 33);
			readBits(lpc, 0, 2, 6);
			readBits(lpc, 2, 4, 5);
			readBits(lpc, 4, 6, 4);
			readBits(lpc, 6, 8, 3);
			readBits(lags, 0, 4, 7);
			readBits(stepIndex, 0, 4, 2);
			readBits(tapCounts, 0, 4, 2);
			readBits(scales, 0, 4, 6);
			readBits(coefs, 0, 52, 3);
			int ok = 0;
			for (int i = 0; i < 4; i++)
			{
				prepareBlock(scales[i], tapCounts[i], coefs, i * 13, blockBuf);
				synthesize(lags[i], stepIndex[i], blockBuf, synthBuf);
				for (int j = 0; j < 40; j++)
				{
					subframes[j + ok] = synthBuf[j + 120];
				}
				ok += 40;
			}
			runFilter(lpc, subframes);
			for (int i = 0; i < 160; i++)
			{
				int tx = mulQ15(state, 28180);
				state = clamp16(residual[i] + tx);
				int pt = state + state & 0xfffffff8;
				if (pt < -32768) pt = -32768;
				else if (pt > 32767) pt = 32767;
				data[off++] = (byte)(pt >> 8);
				data[off++] = (byte)pt;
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

	private final void synthesize(int lag, int ix, int[] scale, int[] buf)
	{
		if (!(lag >= 40 && lag <= 120)) lag = lastLag;
		lastLag = lag;
		int sc = LEVELS[ix];
		for (int i = 0; i <= 39; i++)
		{
			int n = scale[i];
			int p = buf[120 + (i - lag)];
			int m = mulQ15(sc, p);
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

	private static final void expand(int en, int[] src, int[] dst)
	{
		int cy = 13;
		int dp = 0;
		int sp = 0;
		// leading zeros set the phase of the 1-in-3 pulse grid
		switch (en)
		{
			case 3: dst[dp++] = 0;
			case 2: dst[dp++] = 0;
			case 1: dst[dp++] = 0;
			case 0: dst[dp++] = src[sp++]; cy--; break;
			default: break;
		}
		do
		{
			dst[dp++] = 0;
			dst[dp++] = 0;
			dst[dp++] = src[sp++];
		}
		while (--cy > 0);
		for (++en; en < 4; en++)
		{
			dst[dp++] = 0;
		}
	}

	private final void prepareBlock(int ix, int sc, int[] src, int sp, int[] dst)
	{
		normalize(expo, ix);
		predict(src, sp, expo[0], expo[1], coefBuf);
		expand(sc, coefBuf, blockBuf);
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

	private final void applyLattice(int[] wd, int cy, int[] src, int[] dst, int off)
	{
		int op = off;
		int sp = off;
		do
		{
			int lw = 8;
			int val = src[sp++];
			do
			{
				lw--;
				int p = wd[lw];
				int n = feedback[lw];
				int m = p == -32768 && n == -32768 ? 32767 : clamp16(p * n + 16384 >> 15);
				val -= m;
				if (val < -32768) val = -32768;
				else if (val > 32767) val = 32767;
				p = p == -32768 && val == -32768 ? 32767 : clamp16(p * val + 16384 >> 15);
				n = clamp16(feedback[lw] + p);
				feedback[lw + 1] = n;
			}
			while (lw > 0);
			dst[op++] = val;
			feedback[0] = val;
		}
		while (--cy > 0);
	}

	private static final int subClamp(int a, int b)
	{
		a -= b;
		a = clamp16(a);
		return a;
	}

	private final void readBits(int[] dst, int pos, int end, int bt)
	{
		final int lw = 0;
		final int msk = 255 >> (8 - bt);
		int pb = input[bytePos];
		int lm = bitPos;
		do
		{
			lm -= bt;
			if (lm < lw)
			{
				pb = pb << 8 | input[++bytePos] & 0xff;
				lm += 8;
			}
			dst[pos] = msk & pb >> lm;
		}
		while (++pos < end);
		bitPos = lm;
	}

	private final void normalize(int[] dst, int st)
	{
		final int lw = 0;
		int p = lw;
		int e = st;
		if (e > 15)
		{
			p = (e >> 3) - 1;
			e -= p << 3;
		}
		if (e != 0)
		{
			while (e <= 7)
			{
				e <<= 1;
				e |= 1;
				p--;
			}
			e -= 8;
		}
		else
		{
			p = -4;
			e = 7;
		}
		dst[0] = p;
		dst[1] = e;
	}
}
