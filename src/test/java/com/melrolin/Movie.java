/*
 * Builds movie files in memory: each handle number maps to a table type, its bytes and the chunk
 * it goes into. write lays these out as a header, a directory per chunk and the chunk data, with
 * numbers written little-endian or as variable-length ints.
 */
package com.melrolin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

// Test helper: writes .imp movies, always with header length 0, so the evaluation watermark shows.
class Movie
{
	static class Bytes extends ByteArrayOutputStream
	{
		Bytes u8(int... values)
		{
			for (int v : values)
				write(v);
			return this;
		}

		Bytes u16(int... values)
		{
			// Writes the low byte first, and write keeps only the low eight bits, so 515 becomes
			// 0x03 then 0x02.
			for (int v : values)
				u8(v, v >> 8);
			return this;
		}

		Bytes i32(int... values)
		{
			for (int v : values)
				u16(v, v >> 16);
			return this;
		}

		/**
		 * Writes seven bits a byte, most significant group first, with 0x80 on every byte but the
		 * last. So 300 gives 0x82 0x2C, and a negative value takes all five bytes.
		 */
		Bytes vi(int... values)
		{
			for (int v : values)
			{
				int n = 1;
				while (n < 5 && v >>> 7 * n != 0)
					n++;
				while (n-- > 0)
					write(v >>> 7 * n & 0x7f | (n > 0 ? 0x80 : 0));
			}
			return this;
		}

		Bytes sv(int... values)
		{
			// Moves the sign into the low bit: 5 becomes 10, -5 becomes 11 and 0 stays 0.
			for (int v : values)
				vi(v >= 0 ? 2 * v : -2 * v + 1);
			return this;
		}

		Bytes str(String s)
		{
			// Each character goes out as its own vi, so a character above 127 takes more than one
			// byte.
			vi(s.length());
			for (char c : s.toCharArray())
				vi(c);
			return this;
		}

		Bytes raw(byte[] b)
		{
			write(b, 0, b.length);
			return this;
		}

		// script code: an int literal, a string literal, a builtin call, a put of argc values
		Bytes n(int v)
		{
			return u8(40).vi(v);
		}

		Bytes s(String v)
		{
			return u8(38).str(v);
		}

		Bytes b(int builtin, int argc)
		{
			return u8(7).vi(builtin, argc);
		}

		Bytes put(int argc)
		{
			return b(62, argc);
		}
	}

	// the common 12-byte header of a visual member
	static Bytes header(int w, int h, int type, int opaque, int regX, int regY, int eventId)
	{
		return new Bytes().u16(w, h).u8(type, opaque).u16(regX, regY, eventId);
	}

	// a name table (handles 2, 3 and 4): name, value, name, value ...
	static Bytes table(Object... pairs)
	{
		int n = pairs.length / 2;
		Bytes b = new Bytes().i32(n);
		// Offsets count from the table's start and skip the count and the n+1 offset-value pairs;
		// the extra last pair marks where the final name ends. For example, table("b", 4) gives
		// count 1, pairs (20, 4) and (21, 0), then b.
		int off = 4 + 8 * (n + 1);
		for (int k = 0; k <= n; k++)
		{
			b.i32(off, k < n ? (Integer) pairs[2 * k + 1] : 0);
			if (k < n)
				off += ((String) pairs[2 * k]).length();
		}
		for (int k = 0; k < n; k++)
			b.raw(((String) pairs[2 * k]).getBytes());
		return b;
	}

	final Bytes score = new Bytes();
	final Map<Integer, Object[]> members = new TreeMap<Integer, Object[]>();
	int version = 515;

	Movie()
	{
		// Every movie starts with empty handles 2, 3 and 4. A later globals, labels or names call
		// replaces them, because the map keeps one entry per handle.
		globals().labels().names();
	}

	Movie globals(String... names)
	{
		Object[] pairs = new Object[names.length * 2];
		for (int i = 0; i < names.length; i++)
		{
			pairs[2 * i] = names[i];
			pairs[2 * i + 1] = 0;
		}
		return handle(2, 0, table(pairs).toByteArray(), 0);
	}

	Movie labels(Object... pairs)
	{
		return handle(3, 0, table(pairs).toByteArray(), 0);
	}

	Movie names(Object... pairs)
	{
		return handle(4, 0, table(pairs).toByteArray(), 0);
	}

	Movie member(int id, int tableType, Bytes data)
	{
		return handle(id + 7, tableType, data.toByteArray(), 0);
	}

	Movie member(int id, int tableType, Bytes data, int chunk)
	{
		return handle(id + 7, tableType, data.toByteArray(), chunk);
	}

	Movie handle(int handle, int tableType, byte[] data, int chunk)
	{
		members.put(handle, new Object[] {tableType, data, chunk});
		return this;
	}

	File write(File file) throws IOException
	{
		// The score becomes handle 1 only here, so it holds whatever was appended before write.
		handle(1, 0, score.toByteArray(), 0);
		int chunkCount = 0;
		for (Object[] m : members.values())
			chunkCount = Math.max(chunkCount, (Integer) m[2] + 1);
		Bytes[] data = new Bytes[chunkCount];
		Bytes out = new Bytes().u8('D', 'K').u16(version).u8(0).vi(chunkCount, ((TreeMap<Integer, Object[]>) members).lastKey());
		for (int c = 0; c < chunkCount; c++)
		{
			data[c] = new Bytes();
			// The directory of every chunk after the first opens with a 0 byte, and the TreeMap
			// lists each chunk's handles in ascending order.
			if (c > 0)
				out.u8(0);
			for (Map.Entry<Integer, Object[]> e : members.entrySet())
			{
				Object[] m = e.getValue();
				if ((Integer) m[2] != c)
					continue;
				out.vi(e.getKey()).u8((Integer) m[0]).vi(((byte[]) m[1]).length);
				data[c].raw((byte[]) m[1]);
			}
		}
		// Two zero bytes end the directory. Chunk 0's data follows in the same file, and chunk c
		// goes to a file with the same name plus .c.
		out.u8(0, 0).raw(data[0].toByteArray());
		try (FileOutputStream f = new FileOutputStream(file))
		{
			out.writeTo(f);
		}
		for (int c = 1; c < chunkCount; c++)
			try (FileOutputStream f = new FileOutputStream(file + "." + c))
			{
				data[c].writeTo(f);
			}
		return file;
	}
}
