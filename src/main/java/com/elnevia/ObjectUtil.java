/*
 * equal treats two nulls as equal and a single null as unequal; otherwise it returns
 * left.equals(right).
 */
package com.elnevia;

public final class ObjectUtil
{
	static
	{
		new Defaults();
	}

	public static boolean equal(final Object left, final Object right)
	{
		return left == right ? true : left != null && right != null ? left.equals(right) : false;
	}
}
