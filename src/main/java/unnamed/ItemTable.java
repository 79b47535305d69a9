package unnamed;

import java.awt.geom.Rectangle2D;

/**
 * Parallel arrays indexed by entry: items, four bounds doubles per entry, flags, values and
 * counts. order is a permutation of entry indices sorted by value, largest first. buckets maps a
 * hash slot to the index last found there, or -1 when the slot is empty.
 */
public final class ItemTable {
    public Object[] items;
    public double[] bounds;
    public int[] flags;
    public int[] buckets;
    public int[] values;
    public int[] order;
    public int[] counts;
    public int size;
    public boolean empty;
    private boolean needsSort;
    
    public ItemTable()
    {
        this.empty = true;
        this.needsSort = false;
        this.size = 0;
        this.items = new Object[8];
        // Bounds hold minX, minY, maxX, maxY for each entry, so the array is four times the item
        // capacity.
        this.bounds = new double[4 * this.items.length];
        this.flags = new int[this.items.length];
        // buckets stays at 1024 slots, since grow never resizes it, so a slot is a lookup cache,
        // not a full index.
        this.buckets = new int[1024];
        this.values = new int[this.items.length];
        this.order = new int[this.items.length];
        this.counts = new int[this.items.length];
        
        for (int i = 0; i < this.buckets.length; ++i)
        {
            this.buckets[i] = -1;
        }
    }
    
    // Cantor pairing of the two numbers, made non-negative.
    private static int hash(final int bounds_index, final int items_size) {
        return Math.abs(((bounds_index + items_size) * (bounds_index + items_size + 1) >> 1) + bounds_index);
    }
    
    /**
     * Doubles every per-entry array and copies only the first size entries. For example, capacity
     * 8 becomes 16 and bounds 32 becomes 64.
     */
    private void grow() {
        final Object[] items = this.items;
        final double[] bounds = this.bounds;
        final int[] flags = this.flags;
        final int[] values = this.values;
        final int[] order = this.order;
        final int[] counts = this.counts;
        this.items = new Object[items.length << 1];
        this.bounds = new double[items.length << 3];
        this.flags = new int[items.length << 1];
        this.values = new int[items.length << 1];
        this.order = new int[items.length << 1];
        this.counts = new int[items.length << 1];
        System.arraycopy(items, 0, this.items, 0, this.size);
        System.arraycopy(bounds, 0, this.bounds, 0, this.size << 2);
        System.arraycopy(flags, 0, this.flags, 0, this.size);
        System.arraycopy(values, 0, this.values, 0, this.size);
        System.arraycopy(order, 0, this.order, 0, this.size);
        System.arraycopy(counts, 0, this.counts, 0, this.size);
    }
    
    public final int put(final Object o, final int n, final int n2) {
        final int n3 = hash(o.hashCode(), n) % this.buckets.length;
        final int index;
        // An existing (item, key) pair keeps its index and only its value changes; a changed value
        // needs a sort.
        if ((index = this.findIndex(o, n, n3)) > -1) {
            this.needsSort |= (this.values[index] != n2);
            this.values[index] = n2;
            return index;
        }
        if (this.size == this.items.length) {
            this.grow();
        }
        this.items[this.size] = o;
        // Slots past size can hold stale data after removals, so every field of a new entry is
        // reset. New bounds are all zero, so getBounds takes in the origin until setBounds is
        // called.
        this.bounds[4 * this.size + 3] = 0.0;
        this.bounds[4 * this.size + 2] = 0.0;
        this.bounds[4 * this.size + 1] = 0.0;
        this.bounds[4 * this.size] = 0.0;
        this.flags[this.size] = 0;
        this.values[this.size] = n2;
        this.buckets[n3] = this.size;
        this.order[this.size] = this.size;
        this.counts[this.size] = 0;
        // setKey keeps the low 16 bits, so flags must be zeroed before it runs.
        this.setKey(this.size, n);
        // The new entry goes last in order, and a sort is needed only if its value is larger than
        // the entry before it.
        this.needsSort |= (this.size > 0 && this.values[this.order[this.size - 1]] < n2);
        return this.size++;
    }
    
    public final int indexOf(final Object o, final int n) {
        return this.findIndex(o, n, hash(o.hashCode(), n) % this.buckets.length);
    }
    
    /**
     * Items match by identity, not equals. The bucket slot is tried first; on a miss a linear scan
     * runs and the slot is pointed at the hit. Keys are read back sign-extended from 16 bits, so a
     * key outside -32768..32767 never matches.
     */
    private int findIndex(final Object o, final int n, final int n2) {
        if (this.buckets[n2] > -1 && this.getItem(this.buckets[n2]) == o && this.getKey(this.buckets[n2]) == n) {
            return this.buckets[n2];
        }
        for (int i = 0; i < this.size; ++i) {
            if (this.items[i] == o && this.getKey(i) == n) {
                return this.buckets[n2] = i;
            }
        }
        return -1;
    }
    
    /**
     * Moves the entries from n onward so they start at n2; remove passes n2 = n - 1. Order and
     * bucket entries that pointed at dropped entries are removed or set to -1, and later ones
     * shift by n2 - n.
     */
    private void shift(final int n, final int n2) {
        final int n3 = this.size - n;
        System.arraycopy(this.items, n, this.items, n2, n3);
        System.arraycopy(this.bounds, 4 * n, this.bounds, 4 * n2, 4 * n3);
        System.arraycopy(this.flags, n, this.flags, n2, n3);
        System.arraycopy(this.values, n, this.values, n2, n3);
        System.arraycopy(this.counts, n, this.counts, n2, n3);
        int n4 = 0;
        for (int i = 0; i < this.size; ++i) {
            // Keeps the relative order of the surviving entries while renumbering them.
            if (this.order[i] >= n) {
                this.order[n4++] = this.order[i] + n2 - n;
            }
            else if (this.order[i] < n2) {
                this.order[n4++] = this.order[i];
            }
        }
        for (int j = 0; j < this.buckets.length; ++j) {
            if (this.buckets[j] >= Math.min(n, n2)) {
                this.buckets[j] = ((this.buckets[j] < n) ? -1 : (this.buckets[j] + n2 - n));
            }
        }
        this.size += n2 - n;
    }
    
    public final void remove(final int n) {
        this.shift(n + 1, n);
        this.empty |= (this.size == 0);
    }
    
    /**
     * The low 16 bits are flags: 1 selected, 2 hovered, 4 fixed, 8 highlighted.
     */
    private int getFlagBits(final int n) {
        return this.flags[n] & 0xFFFF;
    }
    
    private void setFlagBits(final int n, final boolean b, final int n2) {
        if (b) {
            this.flags[n] |= n2;
        }
        else {
            this.flags[n] &= ~n2;
        }
    }
    
    private boolean hasAllFlags(final int n, final int n2) {
        return (this.getFlagBits(n) & n2) == n2;
    }
    
    private boolean hasAnyFlag(final int n, final int n2) {
        return (this.getFlagBits(n) & n2) > 0;
    }
    
    public final void setHighlighted(final int n, final boolean b) {
        this.setFlagBits(n, b, 8);
    }
    
    public final void setSelected(final int n, final boolean b) {
        this.setFlagBits(n, b, 1);
    }
    
    public final void setHovered(final int n, final boolean b) {
        this.setFlagBits(n, b, 2);
    }
    
    public final void setFixed(final int n, final boolean b) {
        this.setFlagBits(n, b, 4);
    }
    
    /**
     * Clears every slot, including those beyond size.
     */
    public final void clearCounts() {
        for (int i = 0; i < this.counts.length; ++i) {
            this.counts[i] = 0;
        }
    }
    
    public final void addCount(final int n, final int n2) {
        final int[] counts = this.counts;
        final int n3 = n;
        counts[n3] += n2;
    }
    
    /**
     * Counts pack two 16-bit halves. For example, addCount(i, 3) then addHighCount(i, 2) gives 2 *
     * 65536 + 3 = 131075, which reads back as low 3 and high 2. A low total above 65535 carries
     * into the high half.
     */
    public final void addHighCount(final int n, final int n2) {
        final int[] counts = this.counts;
        final int n3 = n;
        counts[n3] += n2 * 65536;
    }
    
    public final boolean isSelected(final int n) {
        return this.hasAllFlags(n, 1);
    }
    
    public final boolean isHovered(final int n) {
        return this.hasAllFlags(n, 2);
    }
    
    public final boolean isFixed(final int n) {
        return this.hasAllFlags(n, 4);
    }
    
    /**
     * True if any of the four flag bits is set.
     */
    public final boolean isMarked(final int n) {
        return this.hasAnyFlag(n, 15);
    }
    
    public final int getCountLow(final int n) {
        return this.counts[n] & 0xFFFF;
    }
    
    public final int getCountHigh(final int n) {
        // Arithmetic shift, so a high half of 32768 or more reads back negative.
        return this.counts[n] >> 16;
    }
    
    // The upper 16 bits of a flags entry hold the key.
    private void setKey(final int n, final int n2) {
        this.flags[n] = ((this.flags[n] & 0xFFFF) | n2 << 16);
    }
    
    public final Object getItem(final int n) {
        return this.items[n];
    }
    
    public final int getKey(final int n) {
        return this.flags[n] >> 16;
    }
    
    /**
     * Union of all entry bounds. An empty table yields a 1x1 rectangle at the origin.
     */
    public final Rectangle2D getBounds() {
        if (this.size == 0) {
            return new Rectangle2D.Double(0.0, 0.0, 1.0, 1.0);
        }
        double n = this.bounds[0];
        double n2 = this.bounds[1];
        double n3 = this.bounds[2];
        double n4 = this.bounds[3];
        for (int i = 1; i < this.size; ++i) {
            n = Math.min(n, this.bounds[4 * i + 0]);
            n2 = Math.min(n2, this.bounds[4 * i + 1]);
            n3 = Math.max(n3, this.bounds[4 * i + 2]);
            n4 = Math.max(n4, this.bounds[4 * i + 3]);
        }
        return new Rectangle2D.Double(n, n2, n3 - n, n4 - n2);
    }
    
    public final void setBounds(final int n, final double n2, final double n3, final double n4, final double n5) {
        final int n6 = n * 4;
        this.bounds[n6 + 0] = n2;
        this.bounds[n6 + 1] = n3;
        this.bounds[n6 + 2] = n4;
        this.bounds[n6 + 3] = n5;
    }
    
    private void quickSort(final int n, final int n2) {
        if (n2 > n) {
            final int partition = this.partition(n, n2);
            this.quickSort(n, partition - 1);
            this.quickSort(partition + 1, n2);
        }
    }
    
    // Partitions order[n..n2] around the value of its last entry, larger values first.
    private int partition(final int n, final int n2) {
        final int n3 = this.values[this.order[n2]];
        int n4 = n - 1;
        int n5 = n2;
        while (true) {
            // The checks n4 != n2 and n5 != n stop the two scans at the ends of the range.
            if (n3 < this.values[this.order[++n4]] && n4 != n2) {
                continue;
            }
            while (n3 > this.values[this.order[--n5]] && n5 != n) {}
            // When the scans cross, the pivot is swapped into n4, its final place.
            if (n4 >= n5) {
                this.swap(n4, n2);
                return n4;
            }
            this.swap(n4, n5);
        }
    }
    
    private void swap(final int n, final int n2) {
        final int n3 = this.order[n];
        this.order[n] = this.order[n2];
        this.order[n2] = n3;
    }
    
    /**
     * Sorts only the order permutation; entry indices and the parallel arrays stay where they are.
     */
    public final void sortIfNeeded() {
        if (this.needsSort) {
            this.quickSort(0, this.size - 1);
            this.needsSort = false;
        }
    }
}
