/*
 * Keeps a growable list of slots in two parallel arrays, each slot holding an int or an object. An
 * optional keys array maps keys to slot indices so the list also works as an association list.
 * Keyed adds append a key and a value together, keeping key i with slot i, and lookups scan the
 * keys linearly, returning the first match. An int stored with a null object reads back through
 * getValue and lookup as a boxed Integer, except zero, which reads back as null.
 */
package com.melrolin;

//
// object stack - can be used as an associated list also
//
class ImList
{
    int size;
    int[] ints;
    Object[] objects;

    int[] keys;
    int kind;

    void init(byte[] samples, boolean loop, int version)
    {}

    boolean isLooping()
    {
	return false;
    }

    boolean isBusy()
    {
	return false;
    }

    void stop()
    {}

    void start()
    {}

    ImList()
    {
	this(1);
    }

    ImList(int capacity)
    {
	ints = new int[capacity];
	objects = new Object[capacity];
    }

    ImList(int kind, int[] keys)
    {
	this(kind, keys, keys == null ? 0 : keys.length);
    }

    /**
     * Size starts equal to capacity, so a keyed list has one zero, null slot per given key; the
     * keys array is kept as passed, not copied.
     */
    ImList(int kind, int[] keys, int capacity)
    {
	ints = new int[capacity];
	size = capacity;
	objects = new Object[capacity];
	this.keys = keys;
	this.kind = kind;
    }

    void addIntPair(int key, int value)
    {
	addKey(key);
	addInt(value);
    }

    void addObjectPair(int key, Object object)
    {
	addKey(key);
	addObject(object);
    }

    void addInt(int value)
    {
	int i = size;
	setSize(i+1);
	ints[i] = value;
	// Clearing the object matters because a slot past size can still hold an object left there by
	// remove.
	objects[i] = null;
    }

    void addObject(Object object)
    {
	int i = size;
	setSize(i+1);
	setValue(i, object);
    }

    void addFrom(ImList list, int index)
    {
	int i = size;
	setSize(i+1);
	ints[i] = list.ints[index];
	objects[i] = list.objects[index];
    }

    void setFrom(int target, ImList list, int source)
    {
	ints[target] = list.ints[source];
	objects[target] = list.objects[source];
    }

    void remove(int i)
    {
	if (i >= 0 && i < size)
	{
	    int count = size - i - 1;
	    if (count != 0)
	    {
		System.arraycopy(ints, i+1, ints, i, count);
		System.arraycopy(objects, i+1, objects, i, count);
	    }
	    if (keys != null)
	    {
		// The key at i goes with its value, into a new array as in addKey: lists share key arrays.
		int[] k = new int[keys.length - 1];
		System.arraycopy(keys, 0, k, 0, i);
		System.arraycopy(keys, i+1, keys = k, i, k.length - i);
	    }
	    --size;
	}
    }

    //
    // compare two lists for content equality
    //
    boolean equalsList(ImList list)
    {
	if (size != list.size)
	    return false;
	for (int i = 0; i < size; i++)
	{
	    // Objects are compared by reference, not with equals.
	    if (ints[i] != list.ints[i] || objects[i] != list.objects[i])
		return false;
	}
	return true;
    }

    //
    // inline methods
    //

    final int getInt(int i)
    {
	return ints[i];
    }

    final ImList getList(int i)
    {
	return (ImList)objects[i];
    }

    final Object getValue(int i)
    {
	// A slot holding int 7 and no object returns Integer 7, while one holding int 0 and no object
	// returns null.
	return objects[i] == null && ints[i] != 0 ? new Integer(ints[i]) : objects[i];
    }

    final int lookupInt(int key)
    {
	int i = indexOfKey(key);
	return i != -1 ? ints[i] : 0;
    }

    Object lookup(int key)
    {
	int i = indexOfKey(key);
	return i != -1 ? objects[i] == null && ints[i] != 0 ? new Integer(ints[i]) : objects[i] : null;
    }

    //
    // manage keys
    //

    void addKey(int key)
    {
	int i;
	if (keys == null)
	{
	    keys = new int[1];
	    i = 0;
	}
	else
	{
	    i = keys.length;
	    // Copying into a fresh array leaves any other list sharing the old key array unchanged.
	    System.arraycopy(keys, 0, keys = new int[i+1], 0, i);
	}
	keys[i] = key;
    }

    int indexOfKey(int key)
    {
	if (keys != null)
	{
	    int count = keys.length;
	    for (int i = 0; i < count; i++)
	    {
		if (keys[i] == key)
		    return i;
	    }
	    return -1;
	}
	else
	    return -1;
    }


    void setSize(int i)
    {
	if (i > ints.length)
	{
	    // Grows to the requested size plus 10 spare slots: the one-slot default list adding its
	    // second item goes to length 12. Only the first size entries are copied.
	    int j = i + 10;
	    System.arraycopy(ints, 0, ints = new int[j], 0, size);
	    System.arraycopy(objects, 0, objects = new Object[j], 0, size);
	}
	size = i;
    }

    void setInt(int index, int value)
    {
	ints[index] = value;
	objects[index] = null;
    }

    void setValue(int index, Object value)
    {
	// Integers are unboxed into the int slot so getValue and lookup box them again on the way out.
	if (value instanceof Integer)
	    setInt(index, ((Integer)value).intValue());
	else
	{
	    ints[index] = 0;
	    objects[index] = value;
	}
    }

    boolean updateInt(int key, int value)
    {
	int i = indexOfKey(key);
	// Returns true only when the slot changes; a slot with the same int but a non-null object
	// still changes, because the object is cleared.
	if (i >= 0 && (ints[i] != value || objects[i] != null))
	{
	    ints[i] = value;
	    objects[i] = null;
	    return true;
	}
	return false;
    }

    boolean updateValue(int key, Object value)
    {
	int i = indexOfKey(key);
	if (i >= 0 && objects[i] != value)
	{
	    objects[i] = value;
	    ints[i] = 0;
	    return true;
	}
	return false;
    }
}
