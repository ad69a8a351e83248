/*
 * Loads a 65,536-slot char table from one big-endian 16-bit value per slot. transform passes each
 * index 0..length-1 of a copy of the input's chars to a CharVisitor built over this table and that
 * array, then returns a string made from the array.
 */
package com.elnevia;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CharTable
{
	private final DataInputStream stream;

	private final char[] array;

	private int iterationStep;

	public CharTable(final InputStream stream) throws IOException
	{
		this.stream = new DataInputStream(stream);

		// Has one slot for every char value, so any char can index it directly.
		array = new char[65536];

		iterationStep = 0;


		while(iterationStep < 65536)
		{

			array[iterationStep] = (char)this.stream.readShort();

			iterationStep++;

		}

	}

	public final String transform(final String inputString) 
	{
		final char[] charArray = inputString.toCharArray();
		final int size = charArray.length;
		
		Ranges ranges = Ranges.INSTANCE;
		Order direction = Order.INSTANCE;
		final IntSequence range = Ranges.until(0, size);
		final Consumer2<Object, Unit> consumer = new CharVisitor(this, charArray);
		// An empty input skips the loop and returns an empty string.
		if (!range.isEmpty())
		{
			int value = range.getFirst();

			while(true)
			{
				consumer.invoke(value);
				if (value == range.getLast())
				{
					break;
				}

				value += range.getStep();
			}
		}

		return new String(charArray);
	}

	public final char[] getChars() 
	{
		return array;
	}

}
