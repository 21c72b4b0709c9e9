/*
 * Map from int keys to objects, held in a sorted key array with a parallel values array and
 * searched by binary search. remove only marks a slot with DELETED and sets mNeedsGc. gc later
 * compacts the live entries, before any index-based access and before the arrays grow. put can
 * reuse a deleted slot directly when it sits at the key's insertion point, which avoids shifting
 * entries.
 */
package sparsearrays;

import androidx.annotation.Nullable;

public class SparseArray2<E>
		implements
		Cloneable
{
	private int[] keys;
	private Object[] values;

	/**
	 * Counts used slots, including DELETED ones until gc runs.
	 */
	private int size;

	private boolean mNeedsGc = false;

	// Marks a removed slot until the next gc()
	private static final Object DELETED = new Object();

	public SparseArray2()
	{
		this(10);
	}

	/**
	 * A capacity of 0 uses the shared empty arrays, so the first insert always grows them.
	 */
	public SparseArray2( int initialCapacity )
	{
		if ( initialCapacity == 0 )
		{
			keys = ArrayUtils.EMPTY_INTS;
			values = ArrayUtils.EMPTY_OBJECTS;
		}
		else
		{
			initialCapacity = ArrayUtils.idealIntArraySize(initialCapacity);
			keys = new int[initialCapacity];
			values = new Object[initialCapacity];
		}
	}

	/**
	 * Example: keys [1,3,5] with values [a,DELETED,c] become keys [1,5] with values [a,c] and size
	 * 2. Vacated value slots are nulled so they do not keep objects reachable.
	 */
	private void gc()
	{
		int n = size;
		int o = 0;
		int[] keys = this.keys;
		Object[] values = this.values;

		for ( int i = 0; i < n; i++ )
		{
			Object value = values[i];
			if ( value != DELETED )
			{
				if ( i != o )
				{
					keys[o] = keys[i];
					values[o] = value;
					values[i] = null;
				}

				o++;
			}
		}

		mNeedsGc = false;
		size = o;
	}

	public void append( int key, E value )
	{
		// Keys that do not sort after the current last key take the put path, which keeps the key
		// array sorted.
		if ( ( size != 0 ) && ( key <= keys[size - 1] ) )
		{
			put(key, value);
			return;
		}

		if ( ( mNeedsGc ) && ( size >= keys.length ) )
			gc();

		int pos = size;
		if ( pos >= keys.length )
		{
			int n = ArrayUtils.idealIntArraySize(pos + 1);

			int[] nkeys = new int[n];
			Object[] nvalues = new Object[n];

			System.arraycopy(keys, 0, nkeys, 0, keys.length);
			System.arraycopy(values, 0, nvalues, 0, values.length);

			keys = nkeys;
			values = nvalues;
		}

		keys[pos] = key;
		values[pos] = value;
		size = (pos + 1);
	}

	public void clear()
	{
		int n = size;
		Object[] values = this.values;

		for ( int i = 0; i < n; i++ )
			values[i] = null;

		size = 0;
		mNeedsGc = false;
	}

	/**
	 * The arrays are copied, but the stored values are shared with the original.
	 */
	@Override
	public SparseArray2<E> clone()
	{
		SparseArray2<E> res = null;
		try
		{
			res = (SparseArray2<E>) super.clone();
			res.keys = keys.clone();
			res.values = values.clone();
		}
		catch ( CloneNotSupportedException cnse )
		{
			throw new AssertionError(cnse);
		}
		return res;
	}

	@Nullable
	public E get( int key )
	{
		return getOrDefault(key, null);
	}

	public E getOrDefault( int key, E valueIfKeyNotFound )
	{
		int i = ArrayUtils.binarySearch(keys, size, key);
		// A key whose slot is marked DELETED is reported as missing.
		if ( ( i < 0 ) || ( values[i] == DELETED ) )
			return valueIfKeyNotFound;

		return (E) values[i];
	}

	/**
	 * Compares values by identity (==), not by equals.
	 */
	public int indexOfValue( E value )
	{
		if ( mNeedsGc )
			gc();

		for ( int i = 0; i < size; i++ )
			if ( values[i] == value )
				return i;

		return -1;
	}

	/**
	 * gc runs first so that an index counts only live entries.
	 */
	public int keyAt( int index )
	{
		if ( mNeedsGc )
			gc();

		return keys[index];
	}

	public void put( int key, E value )
	{
		int i = ArrayUtils.binarySearch(keys, size, key);

		if ( i >= 0 )
		{
			values[i] = value;
		}
		else
		{
			// A negative search result is the complement of the insertion point.
			i = ~i;

			// Example: keys [2,4,6] with 4 deleted, put(3): the insertion point is 1, and slot 1
			// is DELETED, so 3 replaces it and the order 2,3,6 still holds.
			if ( ( i < size ) && ( values[i] == DELETED ) )
			{
				keys[i] = key;
				values[i] = value;

				return;
			}

			if ( ( mNeedsGc ) && ( size >= keys.length ) )
			{
				gc();

				// gc shifts entries, so the insertion point is searched again.
				i = ArrayUtils.binarySearch(keys, size, key);
				i = ~i;
			}

			if ( size >= keys.length )
			{
				int n = ArrayUtils.idealIntArraySize(size + 1);

				int[] nkeys = new int[n];
				Object[] nvalues = new Object[n];

				System.arraycopy(keys, 0, nkeys, 0, keys.length);
				System.arraycopy(values, 0, nvalues, 0, values.length);

				keys = nkeys;
				values = nvalues;
			}

			if ( size - i != 0 )
			{
				// Shifts the tail right by one to open slot i.
				System.arraycopy(keys, i, keys, i + 1, size - i);
				System.arraycopy(values, i, values, i + 1, size - i);
			}

			keys[i] = key;
			values[i] = value;
			size += 1;
		}
	}

	public void remove( int key )
	{
		int i = ArrayUtils.binarySearch(keys, size, key);
		if ( ( i >= 0 ) && ( values[i] != DELETED ) )
		{
			values[i] = DELETED;
			mNeedsGc = true;
		}
	}

	public int size()
	{
		if ( mNeedsGc )
		{
			gc();
		}

		return size;
	}

	public E valueAt( int index )
	{
		if ( mNeedsGc )
			gc();

		return (E) values[index];
	}

	@Override
	public String toString()
	{
		if ( size() <= 0 )
			return "{}";

		StringBuilder buffer = new StringBuilder(size * 28);
		buffer.append('{');
		for ( int i = 0; i < size; i++ )
		{
			if ( i > 0 )
				buffer.append(", ");

			int key = keyAt(i);
			buffer.append(key);
			buffer.append('=');
			E value = valueAt(i);
			// Prints a placeholder for a value that is the array itself, which avoids infinite
			// recursion.
			if ( value != this )
				buffer.append(value);
			else
				buffer.append("(this Map)");
		}
		buffer.append('}');
		return buffer.toString();
	}
}
