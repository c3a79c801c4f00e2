package com.melrolin;

// Test helper: assembles a script member, a chain of handler records, with the property list of a
// parent script at its end when props are given.
class Script
{
	final Movie.Bytes out = new Movie.Bytes();
	private int last = -1;

	Script on(int handler, int args, int locals, Movie.Bytes code)
	{
		byte[] b = out.toByteArray();
		if (last >= 0)
		{
			int at = b.length;
			b[last + 4] = (byte) at;
			b[last + 5] = (byte) (at >> 8);
			out.reset();
			out.raw(b);
		}
		last = b.length;
		out.i32(handler, 0).u16(args, locals).raw(code.toByteArray());
		return this;
	}

	Movie.Bytes props(int... props)
	{
		return out.u16(props).u16(props.length);
	}
}
