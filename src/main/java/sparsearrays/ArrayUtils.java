/*
 * Holds shared empty arrays, a rule that rounds up array capacities, and a binary search over a
 * sorted prefix of an array.
 */
package sparsearrays;

/**
 * Array helpers for SparseArray2: shared empty arrays, growth sizes and a search over a sorted
 * prefix.
 */
public final class ArrayUtils {
	public static final int[] EMPTY_INTS = new int[0];
	public static final Object[] EMPTY_OBJECTS = new Object[0];

	private ArrayUtils()
	{
	}

	/**
	 * The smallest capacity of at least need ints that fills an allocation of a power of two
	 * bytes less 12 for the array header.
	 */
	public static int idealIntArraySize( int need )
	{
		// For need 10, bytes is 40. Sizes 4 and 20 are too small, and i 6 gives 64 minus 12, which
		// is 52, so the result is 13 ints.
		int bytes = need * 4;
		for ( int i = 4; i < 32; i++ )
			if ( bytes <= ( 1 << i ) - 12 )
				return ( ( 1 << i ) - 12 ) / 4;

		return need;
	}

	/**
	 * Searches the first size slots of a sorted array. Returns the index of value, or the
	 * complement of the index where it would be inserted.
	 */
	public static int binarySearch( int[] array, int size, int value )
	{
		int lo = 0;
		int hi = size - 1;

		while ( lo <= hi )
		{
			int mid = ( lo + hi ) >>> 1;
			int midVal = array[mid];

			if ( midVal < value )
				lo = mid + 1;
			else if ( midVal > value )
				hi = mid - 1;
			else
				return mid;
		}
		// For example, searching for 5 in {1, 4, 9} ends with lo at 2 and returns ~2, which is -3;
		// applying ~ to the result gives the insertion point back.
		return ~lo;
	}
}
