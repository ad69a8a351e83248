/*
 * Finds the index entry nearest a target point within a radius by walking a tree stored in
 * IndexFile. Each inner level holds one split value, and the axis cycles x, y, z by depth. Each
 * leaf holds three 4-byte coordinates read from the file. The search runs in the constructor.
 * result keeps the closest entry number, or stays null when no entry lies strictly inside the
 * radius.
 */
package com.elnevia;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class NearestSearch
{
	private IndexFile index;

	private long[] target;

	Integer result;

	private long bestDistance;

	NearestSearch(final IndexFile index, final Point3D target, final int radius)
	{

		this.index = index;
		this.target = new long[]
{
target.x, target.y, target.z
};

		this.result = null;

		// Scales the radius into coordinate units and squares it so it compares directly with
		// squared distances; a radius of 1,000,000 gives about 42,134,000 units.
		final long rd = (long)(radius / 6371000d * 268435455.875);

		bestDistance = rd * rd;

		search(0, 0, 0);
	}

	/**
	 * level is the depth, node the first entry number in this subtree and leaf the position in the
	 * split table. The left child is searched by recursion and the right child by looping in
	 * place.
	 */
	private void search(final int level, final int node, final int leaf)
	{

		int level2 = level;
		int node2 = node;
		int leaf2 = leaf;

		while(true)
		{

			final int levels = index.levels >> level2;

			if (levels == 1)
			{
				// entryCount counts ints at three per entry, so node n is read only when 3n+3 <=
				// entryCount.
				if (node2 * 3 + 3 <= index.entryCount)
				{
					long key;
					long dx;
					long dy;
					long dz;
					ByteBuffer intBuffer;

					try
					{

						final byte[] buffer = new byte[12];

						index.file.seek((index.offsets.length + 3 + node2 * 3) * 4);


						index.file.read(buffer);

						intBuffer = ByteBuffer.allocate(buffer.length);
						intBuffer.order(ByteOrder.BIG_ENDIAN);
						intBuffer = ByteBuffer.wrap(buffer);

					}
					catch (final IOException e)
					{
						e.printStackTrace();
						return;
					}

					dx = intBuffer.getInt(0) - target[0];

					dy = intBuffer.getInt(4) - target[1];

					dz = intBuffer.getInt(8) - target[2];

					// Squared distance in long arithmetic, so differences of int coordinates
					// cannot overflow.
					key = dx * dx + dy * dy + dz * dz;

					if (key < bestDistance)
					{

						result = node2;

						bestDistance = key;
					}

				}
				return;
			}

			// Split value of this node on the axis chosen by the depth
			final long split = index.offsets[leaf2];
			final long delta = target[level2 % 3] - split;
			final long deltaSquared = delta * delta;


			// The near side is always visited, and the far side only when the splitting plane lies
			// within the best distance; for example, delta 3 with best 16 visits both sides.
			if (delta < 0 || deltaSquared <= bestDistance)
			{
				search(level2 + 1, node2, leaf2 + 1);
			}


			// Runs after the left subtree, so a closer hit found there can prune the right side.
			if (delta > 0 || deltaSquared <= bestDistance)
			{
				level2 = level2 + 1;
				node2 = node2 + (levels / 2);
				leaf2 = leaf2 + (levels / 2);
			}
			else
			{
				return;
			}

		}

	}
}
