/*
 * Keeps dictionary entries in a hash table indexed by the first character of each word. Each slot
 * holds a chain of Bucket objects, one per character, and each Bucket is an array of entries
 * sorted with greater words first. This order turns prefix, range and wildcard lookups into binary
 * searches or ordered scans inside one bucket. Writers take m_Lock and insert either in place or
 * by copying the array, while get and match take no lock of their own. The Persistent subclass
 * attaches itself to each bucket it creates, so that entries are loaded from storage on first use,
 * saved on put and deleted on remove, and loaded or inserted entries are counted through incSize.
 */
package com.norsato.tern.search.quick;

import com.norsato.tern.search.IndexKeywords;
import com.norsato.tern.search.Searcher;
import com.norsato.tern.util.Array;
import com.norsato.tern.util.ComparatorExt;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 简易的字典，支持前缀、范围及通配符查询。
 */
public class QuickDict<E extends QuickDictEntry> {
    /**
     * Slots are picked by indexFor on the first char; a slot heads a chain of buckets linked
     * through next, with the newest bucket first.
     */
    protected final Bucket<E>[] m_Buckets;
    /**
     * Incremented by addBucket; checkHash divides it by the slot count to get an average chain
     * depth.
     */
    protected volatile int m_BucketSize; // 桶的个数
    /**
     * Entry count, changed by the put and remove methods or, when a bucket has a persister, by
     * incSize on each insert.
     */
    protected volatile int m_Size; // 记录数
    /**
     * Reentrant, and the same object persistent buckets lock through persister.m_Lock, so a put
     * that holds it can reach load or incSize without blocking itself.
     */
    protected final Lock m_Lock;

    static final int PUT_FAST = 1; //不copy-on-write，直接在原数组中插入
    /**
     * With this flag an entry equal to a stored one takes its place; without it the stored entry
     * is kept and returned.
     */
    static final int PUT_REPLACE = 2;

    /**
     * All entries whose word starts with the char in word, kept so that greater words come first,
     * for example "abc" before "ab" before "a", which puts every word that extends a prefix just
     * in front of that prefix.
     */
    public static class Bucket<E extends QuickDictEntry> extends Array<E> {
        public final char word;
        public final Bucket<E> next;
        public final Persistent<E> persister;
        /**
         * Holds FLAG_LOADED once loadBucket has run; volatile so the unlocked check in load sees a
         * load finished by another thread.
         */
        volatile int flags;
        
        public static final int FLAG_LOADED = (1<<28);

        Bucket(char ch, Bucket<E> nextBucket, Persistent<E> persister) {
            word = ch;
            next = nextBucket;
            this.persister = persister;
        }
        
        /**
         * Returns false only when there is no persister; otherwise the bucket is filled at most
         * once and true is returned.
         */
        public boolean load(){
        	if(null==persister){
        		return false;
        	}
        	if(FLAG_LOADED==(flags&FLAG_LOADED)){
        		return true;
        	}
        	persister.m_Lock.lock();
        	try{
        		// Checked again under the lock because another thread may have loaded the bucket
        		// between the first check and lock().
        		if(FLAG_LOADED==(flags&FLAG_LOADED)){
        			return true;
        		}
        		persister.loadBucket(this);
        		// Set only after loadBucket returns, so if it throws the flag stays clear and the
        		// next call tries again.
        		flags |= FLAG_LOADED;
        	}finally{
        		persister.m_Lock.unlock();
        	}
        	return true;
        }

        public void expand(int size) {
            ensureCapacity(size);
        }

        /** 计算包含当前链表元素的总数 */
        public int total() {
            int total = size();
            // Counts this bucket and those after it in the chain, not those before it; called on a
            // slot head, as cleanupAtGC does, it covers the whole slot.
            for (Bucket<E> e = next; null != e; e = e.next) total += e.size();
            return total;
        }

        @SuppressWarnings("unchecked")
        public E get(String words) {
            // A miss in an unloaded persistent bucket asks storage for just that word and caches a
            // hit with putFast, which also counts it through incSize; once the bucket is loaded, a
            // miss means the word is absent.
            int idx = binarySearch(COMPARATOR_STRING, words);
            if (idx >= 0) return get(idx);
            if (null != persister && FLAG_LOADED != (flags & FLAG_LOADED)) {
            	persister.m_Lock.lock();
            	try{
            		E e = persister.loadEntry(this, words);
            		if (null != e) putFast(e);
            		return e;
            	}finally{
            		persister.m_Lock.unlock();
            	}
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        public E remove(String words) {
            int idx = binarySearch(COMPARATOR_STRING, words);
            if (idx < 0) return null;
            E old = get(idx);
            // Copy-on-write: the array is rebuilt without the entry and passed to transfer instead
            // of being shifted in place.
            Array<E> newArray = copyAndRemove(idx, 1);
            transfer(newArray);
            return old;
        }

        public final void putFast(E entry) {
            put(entry, PUT_FAST);
        }

        /**
         * 插入一个新的元素
         * @return 如果已存在一个相同的元素，则返回已存在的元素
         */
        @SuppressWarnings("unchecked")
        public E put(E entry, int flags) {
            // A negative result other than Integer.MIN_VALUE is decoded as insertion point
            // -(1+idx), so -3 inserts at index 2; Integer.MIN_VALUE inserts at 0.
            int idx = binarySearch(COMPARATOR_ENTRY, entry);
            if (idx >= 0) {
                E exist = get(idx);
                if (exist.equals(entry)) {
                    // Returns the new entry when it replaced the stored one, the stored entry
                    // otherwise.
                    if (PUT_REPLACE == (PUT_REPLACE & flags)) {
                        set(idx, entry);
                        exist = entry;
                    }
                    return exist;
                }
                // Reached when the search hits an index whose entry equals reports as different;
                // the new entry goes at that index, ahead of the one found.
                insert(entry, idx, (PUT_FAST == (PUT_FAST & flags)));
            } else if (Integer.MIN_VALUE == idx)
                insert(entry, 0, (PUT_FAST == (PUT_FAST & flags)));
            else {
                idx = -(1+idx);
                insert(entry, idx, (PUT_FAST == (PUT_FAST & flags)));
            }
            return entry;
        }

        /**
         * In fast mode the entry is added into this array; otherwise copyAndAdd builds a new one.
         * Either way the result is passed to transfer.
         */
        void insert(E entry, int idx, boolean fast) {
            Array<E> newArray;
            if (fast) {
                newArray = this;
                newArray.add(idx, entry);
            } else newArray = copyAndAdd(idx, entry);

            // An entry at index 0 has no greater neighbour to share a char array with.
            if (0 == idx) {
                transfer(newArray);
                if (null != persister) persister.incSize();
                return;
            }

            // Walks the greater entries toward index 0 to share char arrays. If the neighbour's
            // array is longer and the new word is its prefix, the new entry adopts that array and
            // the walk stops; if the neighbour's word is a prefix of the new word, it adopts the
            // new array and the walk goes on; the first mismatch stops it. Inserting "ab" after
            // "abc" makes "ab" use the array of "abc"; reads stop at length, so it still reads
            // "ab".
            for (--idx; idx >= 0; idx--) {
                E previous = newArray.get(idx);
                if (previous.word.length > entry.word.length) {
                    int lastPos = entry.length - 1;
                    for (; lastPos >= 0; lastPos--)
                        if (previous.word[lastPos] != entry.word[lastPos]) break;
                    if (lastPos < 0) entry.word = previous.word;
                    break;
                } 
                int lastPos = previous.length - 1;
                for (; lastPos >= 0; lastPos--)
                    if (previous.word[lastPos] != entry.word[lastPos]) break;
                if (lastPos >= 0) break;
                previous.word = entry.word;
            }
           
            transfer(newArray);
            // Counts the insert in the owning persistent dictionary; for buckets without a
            // persister the QuickDict methods count it themselves.
            if (null != persister) persister.incSize();
        }

        /**
         * Appends the entries from begin through end, both included, and returns how many were
         * appended; the bucket is loaded first.
         */
        int findRange(Array<E> result, String begin, String end) {
        	load();
            int size = size();
            if (0 == size) return 0;

            int count = result.size();
            // Under four entries a linear scan skips entries greater than end and stops at the
            // first entry below begin.
            if (size < 4) {
                for (int i = 0; i < size; i++) {
                    E e = get(i);
                    int cmp = e.compare(begin);
                    if (0 == cmp) {
                        result.add(e);
                        continue;
                    }
                    if (cmp < 0) return result.size() - count;
                    cmp = e.compare(end);
                    if (cmp > 0) continue;
                    result.add(e);
                }
                return result.size() - count;
            }

            // last is the index just past begin and first the position of end, so [first, last) is
            // the range. For [ade, acd, abc, abb, aaa], begin "abb" is found at 3 giving last 4,
            // end "acd" at 1 giving first 1, so acd, abc and abb are added and 3 is returned.
            int last = binarySearch(COMPARATOR_STRING, begin);
            if (Integer.MIN_VALUE == last) return 0;
            if (last < 0) last = -(1 + last);
            else last = last + 1;

            int first = binarySearch(COMPARATOR_STRING, end);
            if (Integer.MIN_VALUE == first)
                first = 0;
            else if (first < 0) first = -(1 + first);
             
            if (last > first) {
                count = last - first;
                if (1 == count) ((Array<QuickDictEntry>)result).add(get(first));
                else result.addAll(subArray(first, last));
            } else count = 0;
            return count;
        }

        /** 不锁定 */
        Array<E> match(String prefix) {
        	// Returns the run of entries that start with prefix, the prefix itself included, or
        	// null when there is none.
        	load();
            int size = size();
            if (0 == size) return null;
            int idx = binarySearch(COMPARATOR_STRING, prefix);
            int begin= idx-1;
            if (idx < 0) {
                // When the prefix is absent, -(idx+2) is the last entry greater than the prefix,
                // for example -3 (insertion point 2) gives 1; -1 and Integer.MIN_VALUE give 0, and
                // the result is capped at size-1.
                idx = (Integer.MIN_VALUE == idx || -1 == idx) ? 0 : -(idx + 2);
                if (idx >= size) idx = size - 1;
                begin = idx;
            }
            // Scans backward while entries start with prefix; if the entry at idx itself does not
            // match, begin stays at idx and null is returned. For [abc, ab, a] and "ab", the hit
            // at 1 yields [abc, ab].
            for (; begin >= 0; begin--) {
                QuickDictEntry e = get(begin);
                if (e.startsWith(prefix)) continue;
                break;
            }
            if (begin >= idx) return null;
            return subArray(begin + 1, idx + 1);
        }

        /** 复制整条桶链及其中的每个元素 */
        @SuppressWarnings("unchecked")
        protected Bucket<E> clone() throws CloneNotSupportedException {
            // Each copy's next is the copy made before it, so the copied chain is in reverse
            // order; all copies share this bucket's persister and hold copies of the entries made
            // by copy().
            Bucket<E> b = null;
            for (Bucket<E> first = this; first != null; first = first.next) {
                b = new Bucket(first.word, b, persister);
                b.m_Size = first.m_Size;
                b.ensureCapacity(b.m_Size);
                QuickDictEntry[] elements = (QuickDictEntry[]) first.m_Elements;
                for (int i = b.m_Size - 1; i >= 0; --i)
                    b.m_Elements[i] = (E) elements[i].copy();
            }
            return b;
        }

        /**
         * Used for binary searches by a String word; compareTo negates entry.compare, so its sign
         * is given from the key's side.
         */
        static final ComparatorExt<QuickDictEntry,String> COMPARATOR_STRING =
                new ComparatorExt<QuickDictEntry,String>() {
                    public int compareTo(QuickDictEntry element, String key) {
                        return -element.compare(key);
                    }

                    public int compare(QuickDictEntry o1, QuickDictEntry o2) {
                        return Bucket.COMPARATOR_ENTRY.compare(o1, o2);
                    }
                };

        /**
         * Orders by the key entry's word up to its logical length; compare(o1, o2) is positive
         * when o1's word is greater.
         */
        static final ComparatorExt<QuickDictEntry,QuickDictEntry> COMPARATOR_ENTRY =
        		new ComparatorExt<QuickDictEntry,QuickDictEntry>() {
                    public int compareTo(QuickDictEntry element, QuickDictEntry key) {
                        return -element.compare(key.word, key.length);
                    }

                    public int compare(QuickDictEntry o1, QuickDictEntry o2) {
                        return o1.compare(o2.word, o2.length);
                    }
                };
    }

    ////////////////////////////////////////// QuickDict //////////////////////////////////////////////
    public QuickDict() {
        // Defaults to 1024 slots.
        this(1024);
    }

    /** 元素越多，capacity越大 */
    public QuickDict(int capacity) {
        // Rounds up to a power of two, 1000 becoming 1024, so the mask in indexFor reaches every
        // slot; 0 or a negative value gives one slot, and anything above 65535 is set to 65535.
        if (capacity <= (1 << 16) - 1) {
            int c = 1;
            while (c < capacity) c = c << 1;
            capacity = c;
        } else
            capacity = (1 << 16) - 1;
         
        m_Buckets = new Bucket[capacity];
        m_Lock = new ReentrantLock();
    }

    public int size() {
        return m_Size;
    }

    protected void incSize() {
        m_Size++;
    }

    protected static int indexFor(char ch, int length) {
        // Keeps the low bits of the char: with 1024 slots 'a' (97) and the char 97+1024 both land
        // in slot 97 and share its chain.
        return (ch & (length - 1));
    }

    public Array<E> match(String one, String two) {
        // Both strings must be non-empty. They are swapped so that one has the smaller first char;
        // for "cat" and "apple" the buckets 'a', 'b' and 'c' are each searched with findRange over
        // the full strings.
        if (one.charAt(0) > two.charAt(0)) {
            String swap = one;
            one = two;
            two = swap;
        }
        char first = one.charAt(0);
        char last = two.charAt(0);
        int range = last - first;
        // At most 11 buckets are scanned; a wider span of first chars throws.
        if (range > 10) // 范围太广
            throw new IllegalArgumentException(one + " => " + two + "范围太广不支持");

        Array<E> list = new Array<E>();
        for (; first <= last; first++) {
            Bucket<E> bucket = getBucket(first);
            if (null != bucket) bucket.findRange(list, one, two);
        }
        return list;
    }

    public Array<E> match(String prefix) {
        Bucket<E> bucket = getBucket(prefix.charAt(0));
        if (null == bucket) return null;
        return bucket.match(prefix);
    }

    /** 通配符匹配 [demo,demo*,d*],rate表示关键字的最低权重，小于Rate的关键字被过滤 */
    public Array<E> matchByWildcard(String prefix, int rate) {
    	// Null or empty patterns give null, as does a lone "_".
    	if(null==prefix || 0==prefix.length()){
    		return null;
    	}
        // A leading '_' is matched against every bucket whose char lies in '0'..'z' or
        // 19968..40879; buckets for other chars are skipped.
        if ('_' == prefix.charAt(0)) { // _demo,_aaa,_*
            if (1 == prefix.length()) return null;
            Array<E> result = new Array<E>();
            for (char i = '0'; i <= '\ufffd'; i++) {
                if ((i > 'z' && i < 19968) || i > 40879) continue;
                Bucket<E> bucket = getBucket(i);
                if (null == bucket) continue;
                bucket.load();
                for (int j = 0; j < bucket.size(); j++) {
                    E e = bucket.get(j);
                    // A rate of 0 turns the rate filter off.
                    if ((0 != rate) && (e.getRate() < rate)) continue;
                    if (0 == IndexKeywords.startsWithWildcard(e.getKeyword(), prefix)) result.add(e);
                }
            }
            return result;
        }
        Bucket<E> bucket = getBucket(prefix.charAt(0));
        if (null == bucket) return null;
        bucket.load();
        Array<E> result = new Array<E>();
        for (int j = 0; j < bucket.size(); j++) {
            E e = bucket.get(j);
            if ((0 != rate) && (e.getRate() < rate)) continue;
            // Only the bucket for the first char is scanned; 0 adds the entry and a negative
            // result ends the scan, which relies on the bucket's order.
            int ret = IndexKeywords.startsWithWildcard(e.getKeyword(), prefix);
            if (0 == ret) result.add(e);
            else if (ret < 0) break;
        }
        return result;
    }

    /** 不锁定 */
    public E get(String word) {
    	// Null or empty words give null instead of failing on charAt.
    	if(null==word || 0==word.length()){
    		return null;
    	}
    	
        Bucket<E> bucket = getBucket(word.charAt(0));
        if (null == bucket) return null;
        return bucket.get(word);
    }

    /** 更新会覆盖 */
    public E put(E entry) {
        m_Lock.lock();
        try {
            Bucket<E> bucket = getBucketAlway(entry.getFisrtChar());
            int size = bucket.size();
            E ret = bucket.put(entry, PUT_REPLACE);
            // Counted only when the bucket grew: an in-place replace returns the new entry too,
            // and neither it nor a returned existing entry changes the count.
            if (bucket.size() > size) m_Size++;
            return ret;
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * Takes no lock, inserts into the bucket array in place and replaces an equal entry.
     */
    public E putFast(E entry) {
        Bucket<E> bucket = getBucketAlway(entry.getFisrtChar());
        int size = bucket.size();
        E ret = bucket.put(entry, PUT_REPLACE | PUT_FAST);
        // A persistent bucket counts its own inserts through incSize.
        if (bucket.size() > size && null == bucket.persister) m_Size++;
        return ret;
    }

    /** 已存在不覆盖 */
    public E putIfAbsent(E entry) {
        m_Lock.lock();
        try {
            Bucket<E> bucket = getBucketAlway(entry.getFisrtChar());
            // Flags 0 neither replaces nor inserts in place, so an equal stored entry comes back
            // unchanged; ret == entry by identity means the new entry was inserted.
            E ret = bucket.put(entry, 0);
            if (ret == entry) m_Size++;
            return ret;
        } finally {
            m_Lock.unlock();
        }
    }

    public E remove(String word) {
        m_Lock.lock();
        try {
            // The word must be non-empty, since charAt(0) throws on "".
            Bucket<E> bucket = getBucket(word.charAt(0));
            if (null == bucket) return null;
            E old = bucket.remove(word);
            if (null != old) m_Size--;
            return old;
        } finally {
            m_Lock.unlock();
        }
    }

    public void removeAll() {
        m_Lock.lock();
        try {
            for (int i = 0; i < m_Buckets.length; i++)
                m_Buckets[i] = null;
            m_Size = 0;
        } finally {
            m_Lock.unlock();
        }
    }

    /** 清除没有元素的词 */
    public int clearEmpty() {
        int count = 0;
        m_Lock.lock();
        try {
            for (int i = 0; i < m_Buckets.length; i++) {
                Bucket<E> bucket = m_Buckets[i];
                if (null == bucket) continue;
                for (Bucket<E> first = bucket; null != first; first = first.next) {
                    // Runs backward so that removing index j does not shift entries still to be
                    // visited; entries with no elements are removed in place.
                    for (int j = first.size() - 1; j >= 0; j--) {
                        E e = first.get(j);
                        if (0 == e.getElementCount()) {
                            first.remove(j);
                            m_Size--;
                            count++;
                        }
                    }
                }
            }
        } finally {
            m_Lock.unlock();
        }
        return count;
    }

    public void checkHash() {
        int nullTotal = 0;
        int maxDeep = 0;
        int greaterTotal = 0;
        int lessTotal = 0;
        // Integer division: 300 buckets in 1024 slots give 0, so every slot with a chained bucket
        // counts as above average.
        int average = m_BucketSize / m_Buckets.length;
        Searcher._Logger.info("--- checkHash ---");
        for (int i = 0; i < m_Buckets.length; i++) {
            Bucket<E> bucket = m_Buckets[i];
            if (null == bucket) {
                nullTotal++;
                continue;
            }
            // Depth counts only the buckets after the slot's head.
            Bucket<E> first = bucket.next;
            int deep = 0;
            while (null != first) {
                first = first.next;
                deep++;
            }
            if (deep > maxDeep) maxDeep = deep;
            if (deep > average) {
                greaterTotal++;
                Searcher._Logger.info("> '" + bucket.word + "' deep=" + deep);
            } else lessTotal++;
        }
        Searcher._Logger.info("|--- checkHash size=" + m_Size + ",buckets=" + m_BucketSize +
                ",null total=" + nullTotal + ",max deep=" + maxDeep + "," + greaterTotal +
                ">average(" + average + ")<" + lessTotal);
    }

    /** 找到ch匹配的桶并返回，如果没有，则返回null */
    public Bucket<E> findBucket(char ch) {
        // Returns null when no bucket in the slot has this char.
        Bucket<E> first = m_Buckets[indexFor(ch, m_Buckets.length)];
        Bucket<E> e = first;
        while (null != e) {
            if (e.word == ch) break;
            e = e.next;
        }
        return e;
    }

    /** 如果没有，则返回null */
    protected Bucket<E> getBucket(char ch) {
        return findBucket(ch);
    }

    /** 如果没有，则new一个新的桶并返回 */
    protected Bucket<E> getBucketAlway(char ch) {
        // Creates a missing bucket through addBucket, which Persistent overrides; put and
        // putIfAbsent call this under m_Lock, putFast without it.
        Bucket[] tab = m_Buckets;
        Bucket<E> first = tab[indexFor(ch, tab.length)];
        Bucket<E> e = first;
        while (null != e) {
            if (e.word == ch) break;
            e = e.next;
        }
        if (null == e) e = addBucket(tab, ch);
        return e;
    }

    /** 在index位置，new一个桶的节点 */
    protected Bucket<E> addBucket(Bucket<E>[] tab, char ch) {
        int index = indexFor(ch, tab.length);
        Bucket<E> first = tab[index];
        // The new bucket becomes the head of its slot's chain and has no persister.
        Bucket<E> e = new Bucket<E>(ch, first, null);
        tab[index] = e;
        m_BucketSize++;
        return e;
    }

    @SuppressWarnings("unchecked")
    protected QuickDict<E> clone() throws CloneNotSupportedException {
        Bucket[] buckets = m_Buckets;
        // Copies the size and clones each slot's chain into the same index of the new table.
        QuickDict<E> dict = new QuickDict<E>(buckets.length);
        dict.m_Size = m_Size;
        for (int i = buckets.length - 1; i >= 0; i--) {
        	if(null!=buckets[i]){
        		dict.m_Buckets[i] = (Bucket) buckets[i].clone();
        	}
        }
        return dict;
    }

    /**
     * Subclasses supply storage: loadBucket fills a whole bucket, loadEntry fetches one word,
     * saveEntry runs on put and removeEntry on remove and clearEmpty.
     */
    public static abstract class Persistent<E extends QuickDictEntry> extends QuickDict<E> {
        protected int m_Options;
        public final static int OPTION_PRELOAD = 1;

        protected abstract void loadBucket(Bucket<E> bucket);

        protected abstract E loadEntry(Bucket<E> bucket, String word);

        protected abstract void saveEntry(E entry);

        protected abstract void removeEntry(E entry);

        public Persistent() {
            super();
        }

        public Persistent(int capacity) {
            super(capacity);
        }

        /**
         * 选项控制，如果option==0，表示清到0选项
         * 如果小于0表示清除这个位
         * 如果大于0表示设置这个位
         */
        public void setOption(int option) {
            // With m_Options 3, setOption(-1) leaves 2, setOption(4) then gives 6, and
            // setOption(0) clears everything.
            if (option < 0) m_Options &= (~(-option)); 
            else if (0 == option) m_Options = 0; 
            else m_Options |= option;
        }

        /** 如果设置了OPTION_PRELOAD，则自动加载 */
        @SuppressWarnings("unchecked")
        protected Bucket<E> addBucket(Bucket<E>[] tab, char ch) {
            int index = indexFor(ch, tab.length);
            Bucket<E> first = tab[index];
            Bucket<E> e = new Bucket<E>(ch, first, this);
            // Preloading runs before the bucket is linked into the table.
            if (OPTION_PRELOAD == (m_Options & OPTION_PRELOAD)) e.load();
            tab[index] = e;
            m_BucketSize++;
            return e;
        }
        
        /** 不能返回空的Bucket，保证桶必须不为空 */
        protected Bucket<E> getBucket(char ch) {
            // Lookups create the bucket if it is missing, so that an entry in storage can be
            // loaded on demand. A missing bucket is looked for again and created under the lock,
            // so a lookup and a put never link a new bucket into the same slot at once.
            Bucket<E> e = findBucket(ch);
            if (null != e) return e;
            m_Lock.lock();
            try {
                return getBucketAlway(ch);
            } finally {
                m_Lock.unlock();
            }
        }

        @SuppressWarnings("unchecked")
        public E put(E entry) {
            m_Lock.lock();
            try {
                Bucket<E> bucket = getBucketAlway(entry.getFisrtChar());
                E ret = bucket.put(entry, PUT_REPLACE);
                // Not counted here: the bucket's insert already counts a new entry through incSize.
                // Saved even when the entry replaced an existing one, because put keeps the newer
                // copy.
                saveEntry(entry);
                return ret;
            } finally {
                m_Lock.unlock();
            }
        }

        /** 已存在不覆盖 */
        @SuppressWarnings("unchecked")
        public E putIfAbsent(E entry) {
            m_Lock.lock();
            try {
                Bucket<E> bucket = getBucketAlway(entry.getFisrtChar());
                // Storage is written only when the new entry was inserted; the count is kept by
                // incSize inside the bucket.
                E ret = bucket.put(entry, 0);
                if (ret == entry) {
                    saveEntry(entry);
                }
                return ret;
            } finally {
                m_Lock.unlock();
            }
        }

        @SuppressWarnings("unchecked")
        public E remove(String word) {
            m_Lock.lock();
            try {
                Bucket<E> bucket = getBucket(word.charAt(0));
                if (null == bucket) return null;
                E old = bucket.remove(word);
                // Counted down here because a bucket's remove does not touch the count; the entry
                // is deleted from storage after leaving memory.
                if (null != old) {
                    m_Size--;
                    removeEntry(old);
                }
                return old;
            } finally {
                m_Lock.unlock();
            }
        }

        @SuppressWarnings("unchecked")
        public int clearEmpty() {
            int count = 0;
            m_Lock.lock();
            try {
                for (int i = 0; i < m_Buckets.length; i++) {
                    Bucket<E> bucket = m_Buckets[i];
                    if (null == bucket) continue;
                    for (Bucket<E> first = bucket; null != first; first = first.next) {
                        boolean isRemoved = false;
                        for (int j = first.size() - 1; j >= 0; j--) {
                            E e = first.get(j);
                            if (0 != e.getElementCount()) continue;
                            // Deleted from storage before the in-place removal; each bucket that
                            // lost entries then gets one copyOnWrite call.
                            removeEntry(e);
                            first.remove(j);
                            count++;
                            m_Size--;
                            isRemoved = true;
                        }
                        if (!isRemoved) continue;
                        first.copyOnWrite();
                    }
                }
            } finally {
                m_Lock.unlock();
            }
            return count;
        }
        
        /** 条目过多时释放约一半的桶 */
        public void cleanupAtGC(){
        	// Acts only above 1024 entries and drops whole slots from index 0 until the count is
        	// at most half, 3000 going down to 1500 or less. Dropped words can come back:
        	// getBucket creates a new bucket with this persister, and its get and load read
        	// storage again.
        	if(size()>1<<10){
				int oldSize = size();
				int half = size()/2;
				m_Lock.lock();
				try{
					for (int i = 0; i < m_Buckets.length && m_Size>half; i++){
						Bucket<E> e = m_Buckets[i];
						if(null!=e){
							m_Buckets[i] = null;
							// total covers the whole chain, since the slot is dropped with all its
							// buckets.
							m_Size-=e.total();
						}
					}
				}finally{
					m_Lock.unlock();
				}
				Searcher._Logger.trace("cleanup keyword entry: "+size()+"/"+oldSize);
        	}
        }
    }

}
