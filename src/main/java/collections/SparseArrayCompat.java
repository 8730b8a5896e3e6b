/*
 * Maps int keys to objects with two parallel arrays kept sorted by key and searched with binary
 * search. Entries can be marked with the DELETED sentinel and the garbage flag; gc then compacts
 * the arrays, and every index-based accessor and size run it first so that indexes count only live
 * entries. put appends when the key is larger than all present and otherwise defers to insert,
 * which replaces a value, reuses a DELETED slot or shifts later entries right, growing the arrays
 * through ArrayUtils when full.
 */
package collections;

public class SparseArrayCompat<E> implements Cloneable {

    /**
     * A shared sentinel for a removed slot; lookups treat it as absent.
     */
    private static final Object DELETED = new Object();

    private boolean garbage = false;

    private int[] keys;
    private Object[] values;
    /**
     * The number of used slots, live and DELETED alike; slots from size onward are unused.
     */
    private int size;

    public SparseArrayCompat() {
        this(10);
    }

    public SparseArrayCompat(int initialCapacity) {
        if (initialCapacity == 0) {
            keys = ArrayUtils.EMPTY_INT_ARRAY;
            values = ArrayUtils.EMPTY_OBJECT_ARRAY;
        } else {
            initialCapacity = ArrayUtils.idealIntArraySize(initialCapacity);
            keys = new int[initialCapacity];
            values = new Object[initialCapacity];
        }
    }

    /**
     * Moves each live entry down to the next free position o, keeping key order, and nulls the
     * vacated value slots. For keys 1, 3 and 5 with 3 DELETED, the result is keys 1 and 5 with
     * size 2; keys past size are left as they were.
     */
    private void gc() {
        int n = size;
        int o = 0;
        int[] keys = this.keys;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            Object val = values[i];

            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }

                o++;
            }
        }

        garbage = false;
        size = o;
    }

    // Appends at the end when the key is larger than all others, otherwise falls back to insert.
    public void put(int key, E value) {
        // With keys 2 and 5 present, put(7, v) appends at index 2, while put(5, v) or put(3, v)
        // goes to insert.
        if (this.size != 0 && key <= this.keys[this.size - 1]) {
            this.insert(key, value);
            return;
        }

        // Compacting first may free room and avoid growing the arrays.
        if (this.garbage && this.size >= this.keys.length) {
            this.gc();
        }

        int pos = this.size;
        if (pos >= this.keys.length) {
            int newCapacity = ArrayUtils.idealIntArraySize(pos + 1);
            int[] newKeys = new int[newCapacity];
            Object[] newValues = new Object[newCapacity];
            System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
            System.arraycopy(this.values, 0, newValues, 0, this.values.length);
            this.keys = newKeys;
            this.values = newValues;
        }

        this.keys[pos] = key;
        this.values[pos] = value;
        this.size = pos + 1;
    }

    public void clear() {
        int n = size;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            // Values are nulled so they can be collected, while keys and capacity are kept.
            values[i] = null;
        }

        size = 0;
        garbage = false;
    }

    @Override
    public SparseArrayCompat<E> clone() {
        SparseArrayCompat<E> clone = null;

        try {
            clone = (SparseArrayCompat<E>) super.clone();
            clone.keys = this.keys.clone();
            // Both arrays are copied, so changes to the clone leave this map alone, but the value
            // objects themselves are shared.
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }

        return clone;
    }

    public E get(int key) {
        return getValueOrDefault(key, null);
    }

    @SuppressWarnings("unchecked")
    public E getValueOrDefault(int key, E valueIfKeyNotFound) {
        int index = ArrayUtils.binarySearch(this.keys, this.size, key);
        if (index >= 0) {
            Object value = this.values[index];
            if (value != DELETED) {
                return (E) value;
            }
        }

        return valueIfKeyNotFound;
    }

    public int indexOfValue(E value) {
        if (garbage) {
            gc();
        }

        for (int i = 0; i < size; i++) {
            // Compares by identity, not by equals.
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public int keyAt(int index) {
        if (garbage) {
            gc();
        }

        return keys[index];
    }


    public void insert(int key, E value) {
        int i = ArrayUtils.binarySearch(this.keys, this.size, key);
        if (i >= 0) {
            this.values[i] = value;
        } else {
            i = ~i;
            // A DELETED slot at the insertion point can take the key directly, since its
            // neighbours still keep the order; otherwise space must be made.
            if (i >= this.size || this.values[i] != DELETED) {
                if (this.garbage && this.size >= this.keys.length) {
                    this.gc();
                    // gc shifts entries, so the insertion point is searched again.
                    i = ~ArrayUtils.binarySearch(this.keys, this.size, key);
                }

                if (this.size >= this.keys.length) {
                    int newCapacity = ArrayUtils.idealIntArraySize(this.size + 1);
                    int[] newKeys = new int[newCapacity];
                    Object[] newValues = new Object[newCapacity];
                    System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
                    System.arraycopy(this.values, 0, newValues, 0, this.values.length);
                    this.keys = newKeys;
                    this.values = newValues;
                }

                if (this.size - i != 0) {
                    // With keys 2, 5 and 9, insert(6, v) has insertion point 2: key 9 moves to
                    // index 3 and 6 goes in at 2, giving 2, 5, 6, 9.
                    System.arraycopy(this.keys, i, this.keys, i + 1, this.size - i);
                    System.arraycopy(this.values, i, this.values, i + 1, this.size - i);
                }

                this.keys[i] = key;
                this.values[i] = value;
                ++this.size;
            } else {
                this.keys[i] = key;
                this.values[i] = value;
            }
        }
    }

    public int size() {
        if (garbage) {
            gc();
        }

        return size;
    }

    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        if (garbage) {
            gc();
        }

        return (E) values[index];
    }

    @Override
    public String toString() {
        if (size() <= 0) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i=0; i<size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);
            // Guards against endless recursion when the map holds itself as a value.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

}
