/*
 * Holds variable-length byte entries read as a count, a total byte length, count+1 start offsets
 * and then the packed bytes. Entry i is the slice from offsets[i] to offsets[i+1].
 */
package com.elnevia;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class ByteTable
{
	private int count;

	final int[] offsets;

	private byte[] data;

	public ByteTable(final DataInputStream stream) throws IOException
	{

		count = stream.readInt();

		final int total = stream.readInt();

		// Has one more offset than there are entries, so the last entry has an end bound.
		offsets = new int[count + 1];

		int iterationStep = 0;


		while(iterationStep < count + 1)
		{

			offsets[iterationStep] = stream.readInt();

			iterationStep++;

		}

		data = new byte[total];
		stream.readFully(data, 0, total);
	}

	public final int size() 
	{
		return offsets.length - 1;
	}

	public final byte[] getEntry(final int index)
	{
		// Returns a fresh copy, so callers may change it; for offsets [0, 3, 7], entry 1 is bytes
		// 3 to 6.
		return Arrays.copyOfRange(data, offsets[index], offsets[index + 1]);
	}

	@Override
	public final boolean equals(final Object obj)
	{
		boolean flag;
		boolean result;
		if (this == obj)
		{
			flag = true;
		}
		else if (obj == null || (getClass() != obj.getClass()))
		{
			flag = false;
		}
		else
		{
			final ByteTable other = (ByteTable)obj;

			if (count == other.count)
			{

				if (Arrays.equals(this.offsets, other.offsets))
				{

					result = Arrays.equals(this.data, other.data);

				}
				else
				{

					result = false;

				}

			}
			else
			{

				result = false;

			}

			flag = result;
		}

		return flag;
	}

	@Override
	public final int hashCode() 
	{
		return (31 * ((31 * count) + Arrays.hashCode(offsets))) + Arrays.hashCode(data);
	}
	
	
}
