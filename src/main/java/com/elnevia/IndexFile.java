/*
 * Reads the spatial index header: a level count, the split-table length, an entry count, and then
 * that many 4-byte big-endian split values. The file stays open after the header, and
 * NearestSearch later seeks past the header to read each entry's three coordinates.
 */
package com.elnevia;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class IndexFile
{
	final RandomAccessFile file;

	final int levels;

	final int[] offsets;

	final int entryCount;

	public IndexFile(final RandomAccessFile file) throws IOException
	{

		this.file = file;

		levels = file.readInt();

		final ByteBuffer intBuffer = ByteBuffer.allocate(4);
		final byte[] offsets = new byte[4];
		file.read(offsets);
		int wrap = ByteBuffer.wrap(offsets).getInt();

		this.offsets = new int[wrap];
		((Buffer) intBuffer).clear();

		final byte[] entryCounts = new byte[4];
		file.read(entryCounts);

		entryCount = ByteBuffer.wrap(entryCounts).getInt();

		((Buffer) intBuffer).clear();

		final byte[] buffer2 = new byte[this.offsets.length * 4];
		file.read(buffer2);

		final ByteBuffer buffer = ByteBuffer.wrap(buffer2);

		int index = 0;

		while(index < this.offsets.length)
		{

			// index << 2 is the byte position of the index-th int in buffer2.
			this.offsets[index] = buffer.getInt(index << 2);

			index++;

		}

	}
}
