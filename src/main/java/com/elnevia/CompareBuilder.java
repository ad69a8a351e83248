/*
 * Accumulates a three-way comparison across successive append calls. compareValues acts only while
 * result is 0, so the first differing pair decides the result and later calls change nothing. A
 * null sorts before any non-null value. Arrays compare by length first and then element by
 * element, and other values use their natural ordering. getResult returns a negative, zero or
 * positive value for the chain so far.
 */
package com.elnevia;

import java.util.Comparator;

public final class CompareBuilder
{
	/**
	 * Stays zero until some pair differs and then keeps that value, so one builder serves a single
	 * comparison chain.
	 */
	private int result = 0;

	/**
	 * Identical references, including two nulls, leave result at 0. The array branches cast right
	 * to left's array type, so pairing an int[] with a non-array or another array type throws
	 * ClassCastException.
	 */
	private CompareBuilder compareValues(final Object left, final Object right, final Comparator<?> comparator)
	{
		if (result == 0)
		{
			int index;
			index = 0;
			int index1;
			index1 = 0;
			if (left != right)
			{
				if (left == null)
				{
					result = -1;
				}
				else if (right == null)
				{
					result = 1;
				}
				else if (left.getClass().isArray())
				{
					if (left instanceof long[])
					{
						final long[] left1 = (long[])left;
						final long[] right1 = (long[])right;

						if (result == 0 && left1 != right1)
						{
							if (left1 == null)
							{
								result = -1;
							}
							else if (right1 == null)
							{
								result = 1;
							}
							else if (left1.length != right1.length)
							{
								// A shorter array sorts first whatever its contents, so {9} is
								// less than {1, 1}.
								result = left1.length >= right1.length ? 1 : -1;
							}
							else
							{
								index1 = 0;

								while(index1 < left1.length && result == 0)
								{
									final long ll = left1[index1];
									final long lr = right1[index1];

									if (result == 0)
									{
										result = ll < lr ? -1 : (ll > lr ? 1 : 0);
									}

									index1++;

								}

							}

						}

					}
					else if (left instanceof int[])
					{
						final int[] left2 = (int[])left;
						final int[] right2 = (int[])right;

						if (result == 0 && left2 != right2)
						{
							if (left2 == null)
							{
								result = -1;
							}
							else if (right2 == null)
							{
								result = 1;
							}
							else if (left2.length != right2.length)
							{
								result = left2.length >= right2.length ? 1 : -1;
							}
							else
							{
								index = 0;
								while(index < left2.length && result == 0)
								{
									final int i = left2[index];
									final int i2 = right2[index];
									if (result == 0)
									{
										result = i < i2 ? -1 : i > i2 ? 1 : 0;
									}

									index++;

								}

							}

						}

					}
					else if (left instanceof short[])
					{
						final short[] left3 = (short[])left;
						final short[] right3 = (short[])right;

						if (result == 0 && left3 != right3)
						{
							if (left3 == null)
							{
								result = -1;
							}
							else if (right3 == null)
							{
								result = 1;
							}
							else if (left3.length != right3.length)
							{
								result = left3.length >= right3.length ? 1 : -1;
							}
							else
							{
								index = 0;
								while(index < left3.length && result == 0)
								{
									final short s = left3[index];
									final short s2 = right3[index];
									if (result == 0)
									{
										result = s < s2 ? -1 : s > s2 ? 1 : 0;
									}

									index++;

								}

							}

						}

					}
					else if (left instanceof char[])
					{
						final char[] left4 = (char[])left;
						final char[] right4 = (char[])right;

						if (result == 0 && left4 != right4)
						{
							if (left4 == null)
							{
								result = -1;
							}
							else if (right4 == null)
							{
								result = 1;
							}
							else if (left4.length != right4.length)
							{
								result = left4.length >= right4.length ? 1 : -1;
							}
							else
							{
								index = 0;
								while(index < left4.length && result == 0)
								{
									final char c = left4[index];
									final char c2 = right4[index];
									if (result == 0)
									{
										result = c < c2 ? -1 : (c > c2 ? 1 : 0);
									}

									index++;

								}

							}

						}

					}
					else if (left instanceof byte[])
					{
						final byte[] left5 = (byte[])left;
						final byte[] right5 = (byte[])right;

						if (result == 0 && left5 != right5)
						{
							if (left5 == null)
							{
								result = -1;
							}
							else if (right5 == null)
							{
								result = 1;
							}
							else if (left5.length != right5.length)
							{
								result = left5.length >= right5.length ? 1 : -1;
							}
							else
							{
								index = 0;
								while(index < left5.length && result == 0)
								{
									final byte b = left5[index];
									final byte b2 = right5[index];
									if (result == 0)
									{
										result = b < b2 ? -1 : (b > b2 ? 1 : 0);
									}

									index++;

								}

							}

						}

					}
					else if (left instanceof double[])
					{
						final double[] left6 = (double[])left;
						final double[] right6 = (double[])right;

						if (result == 0 && left6 != right6)
						{
							if (left6 == null)
							{
								result = -1;
							}
							else if (right6 == null)
							{
								result = 1;
							}
							else if (left6.length != right6.length)
							{
								result = left6.length >= right6.length ? 1 : -1;
							}
							else
							{
								index = 0;
								while(index < left6.length && result == 0)
								{
									final double ll = left6[index];
									final double dl = right6[index];
									if (result == 0)
									{
										// Double.compare orders -0.0 below 0.0 and places NaN
										// above every other value, unlike the < and > used for
										// integral types.
										result = Double.compare(ll, dl);
									}

									index++;

								}

							}

						}

					}
					else if (left instanceof float[])
					{
						final float[] left7 = (float[])left;
						final float[] right7 = (float[])right;

						if (result == 0 && left7 != right7)
						{
							if (left7 == null)
							{
								result = -1;
							}
							else if (right7 == null)
							{
								result = 1;
							}
							else if (left7.length != right7.length)
							{
								result = left7.length >= right7.length ? 1 : -1;
							}
							else
							{
								index = 0;
								while(index < left7.length && result == 0)
								{
									final float ll = left7[index];
									final float dl = right7[index];
									if (result == 0)
									{
										result = Float.compare(ll, dl);
									}

									index++;

								}

							}

						}

					}
					else if (left instanceof boolean[])
					{
						final boolean[] left8 = (boolean[])left;
						final boolean[] right8 = (boolean[])right;

						if (result == 0 && left8 != right8)
						{
							if (left8 == null)
							{
								result = -1;
							}
							else if (right8 == null)
							{
								result = 1;
							}
							else if (left8.length != right8.length)
							{
								result = left8.length >= right8.length ? 1 : -1;
							}
							else
							{
								index = 0;
								while(index < left8.length && result == 0)
								{
									final boolean b = left8[index];
									final boolean b2 = right8[index];
									if (result == 0 && b != b2)
									{
										// false sorts before true.
										result = b == false ? -1 : 1;
									}

									index++;

								}

							}

						}

					}
					else
					{
						// Any other array type is treated as Object[]. Each element pair goes
						// through a recursive call on this builder, so nested primitive arrays
						// reach the branches above. The loop stops as soon as result becomes
						// non-zero.
						final Object[] left9 = (Object[])left;
						final Object[] right9 = (Object[])right;

						if (result == 0 && left9 != right9)
						{
							if (left9 == null)
							{
								result = -1;
							}
							else if (right9 == null)
							{
								result = 1;
							}
							else if (left9.length != right9.length)
							{
								result = left9.length >= right9.length ? 1 : -1;
							}
							else
							{
								index = 0;
								while(index < left9.length && result == 0)
								{
									compareValues(left9[index], right9[index], comparator);

									index++;

								}

							}

						}

					}

				}
				else if (comparator == null)
				{
					// append always passes a null comparator, so non-array values must implement
					// Comparable or this cast throws ClassCastException.
					result = ((Comparable<Object>)left).compareTo(right);
				}
				else
				{
					result = ((Comparator<Object>)comparator).compare(left, right);
				}

			}
		}

		return this;
	}

	/**
	 * Returns this so calls chain, as in new CompareBuilder().append(a1, b1).append(a2,
	 * b2).getResult().
	 */
	public final CompareBuilder append(final Object left, final Object right)
	{
		return compareValues(left, right, null);
	}

	public final int getResult()
	{
		return result;
	}
}
