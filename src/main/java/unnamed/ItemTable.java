/*
 * Stores entries identified by an (item, key) pair in parallel arrays indexed by slot. Each slot
 * has bounds, flag bits, a sort value and a packed pair of counters. put adds a pair or updates
 * its value. findIndex treats each bucket as a one-entry cache over a linear scan. remove closes
 * the gap by shifting later slots down one. order is a permutation of slots that sortIfNeeded
 * re-sorts by value, largest first, only after put has marked it stale.
 */
package unnamed;

import java.awt.geom.Rectangle2D;

public final class ItemTable {
    /**
     * Items are matched by identity (==), not equals.
     */
    public Object[] items;
    /**
     * Four doubles per slot at 4*i: minX, minY, maxX, maxY.
     */
    public double[] bounds;
    /**
     * Low 16 bits hold the flags (1 selected, 2 hovered, 4 fixed, 8 highlighted); high 16 bits
     * hold the key.
     */
    public int[] flags;
    /**
     * 1024 entries, each -1 or the slot last found for that hash. A collision just overwrites the
     * entry, so lookups fall back to a scan.
     */
    public int[] buckets;
    public int[] values;
    /**
     * Slot indices ordered by value, largest first, once sortIfNeeded has run.
     */
    public int[] order;
    /**
     * Two counters per slot: the low 16 bits are read by getCountLow and the high bits by
     * getCountHigh.
     */
    public int[] counts;
    public int size;
    /**
     * True at construction and set again by remove when size reaches 0; put does not clear it.
     */
    public boolean empty;
    /**
     * Set by put when a new or changed value may break the descending order; cleared by
     * sortIfNeeded.
     */
    private boolean needsSort;
    
    public ItemTable()
    {
        this.empty = true;
        this.needsSort = false;
        this.size = 0;
        this.items = new Object[8];
        this.bounds = new double[4 * this.items.length];
        this.flags = new int[this.items.length];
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
    private static int hash(final int itemHash, final int key) {
        // Example: itemHash 2 and key 3 give (5*6 >> 1) + 2 = 17.
        return Math.abs(((itemHash + key) * (itemHash + key + 1) >> 1) + itemHash);
    }
    
    /**
     * Runs only when size equals capacity, so every per-slot array doubles. For 8 slots, items go
     * to 16 and bounds go from 32 to 64 (items.length << 3 = 4 * doubled length). buckets keeps
     * its fixed size of 1024.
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
    
    public final int put(final Object item, final int key, final int value) {
        // The bucket for each pair is hash % 1024, and indexOf derives it the same way.
        final int bucket = hash(item.hashCode(), key) % this.buckets.length;
        final int index;
        // An existing (item, key) pair keeps its index and only its value changes; a changed value
        // needs a sort.
        if ((index = this.findIndex(item, key, bucket)) > -1) {
            this.needsSort |= (this.values[index] != value);
            this.values[index] = value;
            return index;
        }
        // Capacity doubles before the new slot is written.
        if (this.size == this.items.length) {
            this.grow();
        }
        this.items[this.size] = item;
        // The slot is reset in full because remove shifts data down but leaves stale values past
        // size.
        this.bounds[4 * this.size + 3] = 0.0;
        this.bounds[4 * this.size + 2] = 0.0;
        this.bounds[4 * this.size + 1] = 0.0;
        this.bounds[4 * this.size] = 0.0;
        this.flags[this.size] = 0;
        this.values[this.size] = value;
        // The bucket now caches the new slot, replacing whatever pair it held.
        this.buckets[bucket] = this.size;
        // New slots go at the end of order.
        this.order[this.size] = this.size;
        this.counts[this.size] = 0;
        // Runs after flags was zeroed, so the slot holds the key with no flag bits set.
        this.setKey(this.size, key);
        // order is descending, so the new tail is out of place only if it beats the current last
        // entry's value. For a last value of 5, adding 7 sets needsSort and adding 3 does not.
        this.needsSort |= (this.size > 0 && this.values[this.order[this.size - 1]] < value);
        // Returns the slot just filled, then grows size.
        return this.size++;
    }
    
    /**
     * Returns the slot of the pair, or -1 if absent.
     */
    public final int indexOf(final Object item, final int key) {
        return this.findIndex(item, key, hash(item.hashCode(), key) % this.buckets.length);
    }
    
    private int findIndex(final Object item, final int key, final int bucket) {
        // Fast path when the bucket already caches this exact pair.
        if (this.buckets[bucket] > -1 && this.getItem(this.buckets[bucket]) == item && this.getKey(this.buckets[bucket]) == key) {
            return this.buckets[bucket];
        }
        // On a miss the whole table is scanned, and a hit is cached in the bucket. Keys round-trip
        // through the flags only in -32768..32767, so other keys never compare equal here.
        for (int i = 0; i < this.size; ++i) {
            if (this.items[i] == item && this.getKey(i) == key) {
                return this.buckets[bucket] = i;
            }
        }
        return -1;
    }
    
    /**
     * Moves the entries from "from" onward so they start at "to"; remove passes to = from - 1.
     * Order and bucket entries that pointed at dropped entries are removed or set to -1, and
     * later ones shift by to - from.
     */
    private void shift(final int from, final int to) {
        final int count = this.size - from;
        System.arraycopy(this.items, from, this.items, to, count);
        System.arraycopy(this.bounds, 4 * from, this.bounds, 4 * to, 4 * count);
        System.arraycopy(this.flags, from, this.flags, to, count);
        System.arraycopy(this.values, from, this.values, to, count);
        System.arraycopy(this.counts, from, this.counts, to, count);
        int kept = 0;
        // Compacts order in place. kept never passes i, so no entry is overwritten before it is
        // read. Example: size 4, remove(1) gives from 2 and to 1, and order [3,1,0,2] becomes
        // [2,0,1].
        for (int i = 0; i < this.size; ++i) {
            if (this.order[i] >= from) {
                this.order[kept++] = this.order[i] + to - from;
            }
            else if (this.order[i] < to) {
                this.order[kept++] = this.order[i];
            }
        }
        for (int j = 0; j < this.buckets.length; ++j) {
            // Same remove(1): a bucket pointing at 1 becomes -1, 2 becomes 1, 3 becomes 2, and 0
            // is untouched.
            if (this.buckets[j] >= Math.min(from, to)) {
                this.buckets[j] = ((this.buckets[j] < from) ? -1 : (this.buckets[j] + to - from));
            }
        }
        // remove shrinks size by one.
        this.size += to - from;
    }
    
    public final void remove(final int index) {
        // index must be below size. Later slots move down one, so any index held outside the table
        // past this one is now off by one.
        this.shift(index + 1, index);
        this.empty |= (this.size == 0);
    }
    
    private int getFlagBits(final int index) {
        // Masks off the key bits in the upper half.
        return this.flags[index] & 0xFFFF;
    }
    
    private void setFlagBits(final int index, final boolean on, final int mask) {
        if (on) {
            this.flags[index] |= mask;
        }
        else {
            this.flags[index] &= ~mask;
        }
    }
    
    private boolean hasAllFlags(final int index, final int mask) {
        return (this.getFlagBits(index) & mask) == mask;
    }
    
    private boolean hasAnyFlag(final int index, final int mask) {
        // True if any bit of the mask is set.
        return (this.getFlagBits(index) & mask) > 0;
    }
    
    public final void setHighlighted(final int index, final boolean on) {
        this.setFlagBits(index, on, 8);
    }
    
    public final void setSelected(final int index, final boolean on) {
        this.setFlagBits(index, on, 1);
    }
    
    public final void setHovered(final int index, final boolean on) {
        this.setFlagBits(index, on, 2);
    }
    
    public final void setFixed(final int index, final boolean on) {
        this.setFlagBits(index, on, 4);
    }
    
    /**
     * Clears the whole array, including slots past size.
     */
    public final void clearCounts() {
        for (int i = 0; i < this.counts.length; ++i) {
            this.counts[i] = 0;
        }
    }
    
    public final void addCount(final int index, final int delta) {
        this.counts[index] += delta;
    }
    
    public final void addHighCount(final int index, final int delta) {
        // Adds delta to the upper 16-bit counter. After addCount(i, 3) and addHighCount(i, 2),
        // counts[i] is 131075, with a low count of 3 and a high count of 2.
        this.counts[index] += delta * 65536;
    }
    
    public final boolean isSelected(final int index) {
        return this.hasAllFlags(index, 1);
    }
    
    public final boolean isHovered(final int index) {
        return this.hasAllFlags(index, 2);
    }
    
    public final boolean isFixed(final int index) {
        return this.hasAllFlags(index, 4);
    }
    
    public final boolean isMarked(final int index) {
        // 15 covers all four flag bits: selected, hovered, fixed and highlighted.
        return this.hasAnyFlag(index, 15);
    }
    
    public final int getCountLow(final int index) {
        return this.counts[index] & 0xFFFF;
    }
    
    public final int getCountHigh(final int index) {
        // Arithmetic shift, so a negative packed value yields a negative high count.
        return this.counts[index] >> 16;
    }
    
    // The upper 16 bits of a flags entry hold the key.
    private void setKey(final int index, final int key) {
        // The low flag bits are kept and the high half is replaced with the key.
        this.flags[index] = ((this.flags[index] & 0xFFFF) | key << 16);
    }
    
    public final Object getItem(final int index) {
        return this.items[index];
    }
    
    public final int getKey(final int index) {
        // Sign-extending shift, so stored keys read back in -32768..32767.
        return this.flags[index] >> 16;
    }
    
    public final Rectangle2D getBounds() {
        // With no entries a unit square at the origin is returned, so callers always get a
        // non-empty rectangle.
        if (this.size == 0) {
            return new Rectangle2D.Double(0.0, 0.0, 1.0, 1.0);
        }
        double minX = this.bounds[0];
        double minY = this.bounds[1];
        double maxX = this.bounds[2];
        double maxY = this.bounds[3];
        // Union of all slot bounds. Slots (0,0)-(2,2) and (1,-1)-(5,3) give x 0, y -1, width 5,
        // height 4.
        for (int i = 1; i < this.size; ++i) {
            minX = Math.min(minX, this.bounds[4 * i + 0]);
            minY = Math.min(minY, this.bounds[4 * i + 1]);
            maxX = Math.max(maxX, this.bounds[4 * i + 2]);
            maxY = Math.max(maxY, this.bounds[4 * i + 3]);
        }
        return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }
    
    /**
     * Writes the four corners of one slot at offset 4*index; getBounds reads them back in this
     * order.
     */
    public final void setBounds(final int index, final double minX, final double minY, final double maxX, final double maxY) {
        final int offset = index * 4;
        this.bounds[offset + 0] = minX;
        this.bounds[offset + 1] = minY;
        this.bounds[offset + 2] = maxX;
        this.bounds[offset + 3] = maxY;
    }
    
    /**
     * Sorts order[low..high] in place by value, largest first. The data arrays are untouched.
     */
    private void quickSort(final int low, final int high) {
        if (high > low) {
            final int partition = this.partition(low, high);
            this.quickSort(low, partition - 1);
            this.quickSort(partition + 1, high);
        }
    }
    
    // Partitions order[low..high] around the value of its last entry, larger values first.
    private int partition(final int low, final int high) {
        final int pivot = this.values[this.order[high]];
        int i = low - 1;
        int j = high;
        while (true) {
            // The checks i != high and j != low stop the two scans at the ends of the range.
            if (pivot < this.values[this.order[++i]] && i != high) {
                continue;
            }
            // The right scan stops at the first value no smaller than the pivot, so values equal
            // to the pivot stop both scans.
            while (pivot > this.values[this.order[--j]] && j != low) {}
            // When the scans cross, the pivot is swapped into i, its final place.
            if (i >= j) {
                this.swap(i, high);
                return i;
            }
            // Moves the smaller value right and the larger value left, then resumes both scans.
            this.swap(i, j);
        }
    }
    
    /**
     * Only order is permuted, so slot indices held by callers stay valid.
     */
    private void swap(final int i, final int j) {
        final int tmp = this.order[i];
        this.order[i] = this.order[j];
        this.order[j] = tmp;
    }
    
    public final void sortIfNeeded() {
        if (this.needsSort) {
            // With size 0 this is quickSort(0, -1), which returns at once.
            this.quickSort(0, this.size - 1);
            this.needsSort = false;
        }
    }
}
