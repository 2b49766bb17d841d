/*
 * Keeps downloaded responses as named records in a MidletPlatform store, with an in-memory index
 * from key to Entry that is saved to and loaded from the "cat" record. Capacity is held by filler
 * records named <n>.rr: the gap between the configured size and the bytes used by entries stays
 * written out, is released before a new entry is stored, and is rebuilt by syncChunks after
 * entries change. When space still runs short, expired entries go first, then victims picked by
 * one of nine cleaning strategies. init sets the store that every other method uses, and
 * loadHeaders creates the map the download-header methods need. The same store also holds node
 * blocks, download headers, per-key local data and a key record, each under its own name or
 * suffix.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/* Storage record names:
 Index of cached entries: cat
 Cached entries: <timestamp>.co
 Reserve chunks: <chunk#>.rr
 Saved node records: <recordId>_<mode>.bb (hex)
 Download headers: headerdownload, data in <timestamp>.dl
 Local data: <timestamp>.lcm
 Key data: KBZ
 */

public final class ResponseCache {
    /**
     * Maps each key, with any session id already stripped, to its Entry. Index operations lock on
     * this table, and findEntry also tries a key with its http/https scheme swapped.
     */
    public Hashtable entries;
    /**
     * Used by every read, write and delete; stays null until init assigns it.
     */
    public MidletPlatform store;
    /**
     * size is the capacity in bytes. reserveBytes is how much of it .rr filler records hold.
     * chunkIndex numbers the highest filler record, with -1 meaning none. lastChunkSize is nonzero
     * only when that top record is partial. chunkSize is the length of full filler records, with 0
     * meaning not yet chosen.
     */
    public int size, reserveBytes, chunkIndex, lastChunkSize, chunkSize;
    /**
     * One of 0 to 8, read by selectKey and selectVictim to pick eviction victims; the starting
     * value 1 takes the entry created first.
     */
    public byte cleaningStrategy;
    /**
     * When true, selectVictim returns an invalid entry whenever one exists, without comparing it
     * against valid ones.
     */
    public boolean preservePermanent;
    /**
     * Set by init; removeEntry notifies it before deleting anything.
     */
    private CacheListener listener;
    /**
     * currentEntry and currentKey are counted by totalSize and protected from putEntry;
     * clearCurrent deletes the record and drops the key.
     */
    public Entry currentEntry;
    public String currentKey;
    private static ResponseCache instance = null;
    /**
     * Maps a URL to the record holding its download headers. It is only created by loadHeaders, so
     * loadHeaders runs before saveHeaders, getHeaderData, putHeaderData or removeHeader.
     */
    private Hashtable downloadHeaders;
    /**
     * Maps a caller's key to the ".lcm" record holding its data; this map lives only in memory and
     * is never written to the store.
     */
    private Hashtable localMap;
    
    /**
     * Creates one shared instance on the first call and returns that same instance afterwards.
     */
    public static ResponseCache getInstance() {
        if (instance == null) {
            return instance = new ResponseCache();
        } else {
            return instance;
        }
    }

    /**
     * Starts with no capacity and no filler, and with chunkIndex -1 so the first filler record
     * gets number 0.
     */
    public ResponseCache() {
        this.size = 0;
        this.reserveBytes = 0;
        this.chunkIndex = -1;
        this.lastChunkSize = 0;
        this.chunkSize = 0;
        this.cleaningStrategy = 1;
        this.preservePermanent = false;

        this.store = null;
        this.entries = new Hashtable();
        this.listener = null;
        this.currentEntry = null;
        this.currentKey = null;
        this.localMap = new Hashtable();
    }

    private static String stripSessionId(String s) {
        // attributes & sequences for session-id removal processing
        String[] stripA = {";jsessionid="};
        // delimA[i] ends the segment that starts with stripA[i]; the two arrays pair up by index.
        String[] delimA = {"?", "&"};
        int si = 0; // start index of sequence
        int ei = 0; // end index of sequence
        for (int i = 0; i < stripA.length; i++) {
            si = s.indexOf(stripA[i]);
            // indexOf with a negative start searches from 0, so an index is found even when the
            // segment is absent; the si >= 0 checks below keep it from being used.
            ei = s.indexOf(delimA[i], si);
            if (ei == -1) {
                ei = s.length(); // nothing to delimit
            }
            if (si >= 0) {
                // When more than one character follows the delimiter position, a "&" there is cut
                // along with the segment. Otherwise a "&" or "?" just before the segment goes with
                // it.
                if (s.length() > (ei + 1)) {
                    if (s.charAt(ei) == '&') {
                        ++ei; //this part will go, but a '&' will not follow
                    }
                } else {
                    if ((s.charAt(si - 1) == '&')
                            || (s.charAt(si - 1) == '?')) {
                        --si; // this part will go, but a '&' will precede
                    }
                }
            }
            // ei cannot be negative here, so the splice runs whenever the segment was found.
            if ((si >= 0) && (ei >= 0)) {
                s = s.substring(0, si).concat(s.substring(ei, s.length()));
            }
        }
        return s;
    }

    /**
     * Stores the strategy and the preserve flag together under the index lock. Values outside 0 to
     * 8 leave both settings as they were.
     */
    public final void setCleaningStrategy(byte strategy, boolean preservePermanent) {
        if (strategy == 0
                || strategy == 1
                || strategy == 2
                || strategy == 3
                || strategy == 4
                || strategy == 5
                || strategy == 6
                || strategy == 7
                || strategy == 8) {
            synchronized (this.entries) {
                this.cleaningStrategy = strategy;
                this.preservePermanent = preservePermanent;
            }
        }
    }

    /**
     * Returns true only when the buffer was written to a new timestamp-named record and indexed; a
     * null buf stores an empty record of size 0. An existing entry under the key or its scheme
     * twin blocks the write unless replace is set or that entry has expired. The new Entry takes
     * expiresTime, and its creation and access times are the moment it is built.
     */
    public final boolean putEntry(String key, byte[] buf, boolean replace,
            boolean permanent, long expiresTime, int priority) {
        boolean added = false;
        // Check args
        if (key == null || key.length() == 0) {
            return false;
        }

        // Strip off session id
        key = ResponseCache.stripSessionId(key);

        synchronized (this.entries) {
            // The key held by currentEntry is never overwritten through this method.
            if (currentKey != null && currentKey.compareTo(key) == 0) {
                return false;
            }
            
            Entry prev = findEntry(key);
            // The entry exists - replace it if asked to or if it expired
            if (prev != null) {
                if (replace || prev.isExpired()) {
                    // The old record is deleted and the listener told before the new record is
                    // written.
                    removeEntry(key);
                } else {
                    return false;
                }
            }

            // Write buffer to a new record
            int len = 0;
            if (buf != null) {
                len = buf.length;
            }

            // May release filler chunks or evict other entries to make room for len bytes.
            if (ensureSpace(len)) {
                String fileName = timestampName();
                // A result of -1 counts as a failed write and leaves the index unchanged.
                int rval = this.store.writeRecord(fileName, buf, 0, len);
                if (rval != -1) {
                    Entry ent = new Entry();
                    ent.fileName = fileName;
                    ent.size = len;
                    ent.expiresTime = expiresTime;
                    entries.put(key, ent);
                    added = true;
                }
            }
        }
        // Runs outside the lock on success and failure alike, so the filler is resized to the new
        // gap between size and used bytes. This rebuilds any chunks that ensureSpace released.
        syncChunks();
        return added;
    }

    /**
     * Deletes the current entry's record and its index mapping if one is set, then clears both
     * fields. Filler is resized afterwards because used bytes dropped.
     */
    private void clearCurrent() {
        synchronized (this.entries) {
            if (this.currentEntry != null) {
                this.store.deleteRecordStore(currentEntry.fileName);
                this.entries.remove(this.currentKey);
            }
            this.currentKey = null;
            this.currentEntry = null;
        }
        syncChunks();
    }

    private Entry findEntry(String key) {
        Entry existing = (Entry) this.entries.get(key);

        if (existing != null) {
            return existing;
        }

        if (key.startsWith("http://")) {
            existing = (Entry) this.entries.get("https"
                    + key.substring(4));
        } else if (key.startsWith("https://")) {
            existing = (Entry) this.entries.get("http"
                    + key.substring(5));
        } else {
            existing = null;
        }
        return existing;
    }

    /**
     * Returns the entry's bytes as a stream, or null when the key is missing, expired, or its
     * record is empty or unreadable. A successful read updates lastAccessTime and hitCount, which
     * strategies 3 to 6 use. A failed read marks the entry invalid, so selectVictim treats it as
     * an invalid candidate. The final return is reached only for a null or empty key.
     */
    public final DataInputStream openInputStream(String key) {
        DataInputStream dis = null;
        if (key != null && key.length() != 0) {
            key = ResponseCache.stripSessionId(key);
            synchronized (this.entries) {
                if (!hasFresh(key)) {
                    return null;
                }
                Entry ent = findEntry(key);
                if (ent == null) {
                    return null;
                }
                if (!this.entries.containsKey(key)) {
                    // findEntry may have matched the scheme twin. The key is switched to the one
                    // actually stored, so the put below updates that mapping instead of adding a
                    // second one.
                    key = key.startsWith("http://") ? "https" + key.substring(4) : "http" + key.substring(5);
                }
                byte[] buf = readRecord(ent.fileName);
                if ((buf != null) && (buf.length > 0)) {
                    ent.lastAccessTime = System.currentTimeMillis();
                    ent.hitCount++;
                    entries.put(key, ent);
                    return new DataInputStream(new ByteArrayInputStream(buf, 0,
                            buf.length));
                } else {
                    ent.valid = false;
                    entries.put(key, ent);
                    return null;
                }
            }
        }
        return dis;
    }

    /**
     * True when the key or its scheme twin is indexed and not expired. Callers hold the entries
     * lock.
     */
    private boolean hasFresh(String key) {
        boolean inCache = false;
        Entry ent = findEntry(key);
        inCache = (ent != null && !ent.isExpired());
        return inCache;
    }

    /**
     * With a key, checks that key after stripping its session id. With only nameNoExt, the result
     * is the freshness of the first key, in the table's enumeration order, that starts with that
     * prefix; other matching keys are not consulted. When both are null the result is false.
     */
    public final boolean isCached(String key, String nameNoExt) {
        if (key != null) {
            key = ResponseCache.stripSessionId(key);
            synchronized (this.entries) {
                return hasFresh(key);
            }
        } else if (nameNoExt != null) {
            nameNoExt = ResponseCache.stripSessionId(nameNoExt);
            synchronized (this.entries) {
                for (Enumeration e = this.entries.keys(); e.hasMoreElements();) {
                    String entryKey = (String) e.nextElement();
                    if (entryKey.startsWith(nameNoExt)) {
                        Entry ent = findEntry(entryKey);
                        if (ent != null) {
                            return !ent.isExpired();
                        }
                    }
                }
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Frees storage until the store reports more than target bytes available or no candidate
     * remains. Expired entries go first; unless expiredOnly is set, entries picked by selectVictim
     * follow. An exception from removeEntry ends the current loop. Returns whether available
     * memory now exceeds target, and returns false at once for a negative target. Filler is not
     * resized here; callers run syncChunks afterwards.
     */
    private boolean evictEntries(int target, boolean expiredOnly) {
        if (target < 0) {
            return false;
        }

        // Remove expired entries first
        while (this.store.getAvailableMemory() <= target) {
            String keyToCheck = findExpiredKey();
            if (keyToCheck != null) {
                try {
                    removeEntry(keyToCheck);
                } catch (Exception rms) {
                    break;
                }
            } else {
                break;
            }
        }

        // Then remove entries chosen by the cleaning strategy
        if (!expiredOnly) {
            while (this.store.getAvailableMemory() <= target) {
                String keyToDelete = selectVictim();
                if (keyToDelete != null) {
                    try {
                        removeEntry(keyToDelete);
                    } catch (Exception rms) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }

        if (this.store.getAvailableMemory() > target) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Filler chunks are given up before any entry: releaseChunks without reclaim deletes whole
     * chunks from the top until more than len bytes are freed or none remain. Entries are evicted
     * only if the store still reports len bytes or fewer. The test is strictly greater, so even
     * len 0 needs one free byte.
     */
    private boolean ensureSpace(int len) {
        releaseChunks(len, false);
        if (this.store.getAvailableMemory() > len) {
            return true;
        }
        evictEntries(len, false);
        return this.store.getAvailableMemory() > len;
    }

    /**
     * Returns the first expired key in the table's enumeration order, or null when none has
     * expired.
     */
    private String findExpiredKey() {
        for (Enumeration e = this.entries.keys(); e.hasMoreElements();) {
            String keyToCheck = (String) e.nextElement();
            Entry entToCheck = findEntry(keyToCheck);
            if (entToCheck != null && entToCheck.isExpired()) {
                return keyToCheck; // we found an expired entry
            }
        }
        return null;
    }

    /**
     * Scans the entries whose valid flag equals the argument and returns the key that best fits
     * the current strategy, or null when none qualifies. Strategies that look for a minimum start
     * from the current time or Integer.MAX_VALUE; those that look for a maximum start from 0. For
     * example, with strategy 3 and hit counts 4, 1 and 1, the first 1-hit entry wins, and the
     * other replaces it only if it was created earlier.
     */
    private String selectKey(boolean valid) {
        Enumeration ekeys = this.entries.keys();
        String keyToDelete = null;
        long bestTime = 0L;
        int bestValue = 0;
        // Starting bound for the current cleaning strategy
        switch (this.cleaningStrategy) {
        case 0:
        case 4:
        case 7:
            bestValue = 0;
            break;
        case 1:
        case 5:
            bestTime = System.currentTimeMillis();
            break;
        case 2:
        case 6:
            bestTime = 0L;
            break;
        case 3:
        case 8:
            bestValue = Integer.MAX_VALUE;
            break;
        default:
            break;
        }
        // Ties are broken by the older creation time
        long bestCreated = System.currentTimeMillis();
        while (ekeys.hasMoreElements()) {
            String key = (String) ekeys.nextElement();
            Entry ent = findEntry(key);
            if (ent != null && ent.valid == valid) {
                switch (this.cleaningStrategy) {
                // bestValue starts at 0, so a priority-0 entry wins only through the creation-time
                // tie-break, and a negative priority never wins.
                case 0: // highest priority
                    if ((ent.priority > bestValue)
                            || ((ent.priority == bestValue) && (ent.createdTime < bestCreated))) {
                        bestValue = ent.priority;
                        bestCreated = ent.createdTime;
                        keyToDelete = key;
                    }
                    break;
                case 1: // created first
                    // The bound starts at the current time, so only entries stamped strictly
                    // earlier can be chosen.
                    if (ent.createdTime < bestTime) {
                        bestTime = ent.createdTime;
                        keyToDelete = key;
                    }
                    break;
                case 2: // created most recently
                    if (ent.createdTime > bestTime) {
                        bestTime = ent.createdTime;
                        keyToDelete = key;
                    }
                    break;
                case 3: // fewest hits
                    if ((ent.hitCount < bestValue)
                            || ((ent.hitCount == bestValue) && (ent.createdTime < bestCreated))) {
                        bestValue = ent.hitCount;
                        bestCreated = ent.createdTime;
                        keyToDelete = key;
                    }
                    break;
                case 4: // most hits
                    if ((ent.hitCount > bestValue)
                            || ((ent.hitCount == bestValue) && (ent.createdTime < bestCreated))) {
                        bestValue = ent.hitCount;
                        bestCreated = ent.createdTime;
                        keyToDelete = key;
                    }
                    break;
                case 5: // accessed first
                    if ((ent.lastAccessTime < bestTime)
                            || ((ent.lastAccessTime == bestTime) && (ent.createdTime < bestCreated))) {
                        bestTime = ent.lastAccessTime;
                        bestCreated = ent.createdTime;
                        keyToDelete = key;
                    }
                    break;
                case 6: // accessed most recently
                    if ((ent.lastAccessTime > bestTime)
                            || ((ent.lastAccessTime == bestTime) && (ent.createdTime < bestCreated))) {
                        bestTime = ent.lastAccessTime;
                        bestCreated = ent.createdTime;
                        keyToDelete = key;
                    }
                    break;
                case 7: // largest
                    if ((ent.size > bestValue)
                            || ((ent.size == bestValue) && (ent.createdTime < bestCreated))) {
                        bestValue = ent.size;
                        bestCreated = ent.createdTime;
                        keyToDelete = key;
                    }
                    break;
                case 8: // smallest
                    if ((ent.size < bestValue)
                            || ((ent.size == bestValue) && (ent.createdTime < bestCreated))) {
                        bestValue = ent.size;
                        bestCreated = ent.createdTime;
                        keyToDelete = key;
                    }
                    break;
                default:
                    break;
                }
            }
        }
        return keyToDelete;
    }

    /**
     * Picks the best invalid candidate and the best valid candidate with selectKey, then compares
     * the two under the same strategy. For example, with strategy 1, an invalid entry created at
     * 100 and a valid one created at 50 give 100 <= 50 false, so the valid key is returned. With
     * preservePermanent set, an invalid candidate is returned without comparison, so valid entries
     * are taken only once no invalid ones remain.
     */
    private String selectVictim() {

        // Entries marked invalid come first
        String rkeyToDelete = selectKey(false);
        if ((rkeyToDelete != null) && this.preservePermanent) {
            return rkeyToDelete;
        }
        String pkeyToDelete = selectKey(true);
        if ((pkeyToDelete == null) && (rkeyToDelete != null)) {
            return rkeyToDelete;
        }
        if ((pkeyToDelete != null) && (rkeyToDelete == null)) {
            return pkeyToDelete;
        }
        if ((pkeyToDelete == null) && (rkeyToDelete == null)) {
            return null;
        }

        // Both keys are non-null here and came from the table, so both lookups find an entry.
        Entry rent = findEntry(rkeyToDelete);
        Entry pent = findEntry(pkeyToDelete);

        switch (this.cleaningStrategy) {
        case 0:
            return ((rent.priority > pent.priority)
                    || ((rent.priority == pent.priority) && (rent.createdTime < pent.createdTime))) ? rkeyToDelete
                    : pkeyToDelete;
        case 1:
            // For strategies 1 and 2, a tie in creation time goes to the invalid entry. The other
            // strategies break ties by earlier creation time, and a full tie goes to the valid
            // entry.
            return (rent.createdTime <= pent.createdTime) ? rkeyToDelete
                    : pkeyToDelete;
        case 2:
            return (rent.createdTime >= pent.createdTime) ? rkeyToDelete
                    : pkeyToDelete;
        case 3:
            return ((rent.hitCount < pent.hitCount)
                    || ((rent.hitCount == pent.hitCount) && (rent.createdTime < pent.createdTime))) ? rkeyToDelete
                    : pkeyToDelete;
        case 4:
            return ((rent.hitCount > pent.hitCount)
                    || ((rent.hitCount == pent.hitCount) && (rent.createdTime < pent.createdTime))) ? rkeyToDelete
                    : pkeyToDelete;
        case 5:
            return ((rent.lastAccessTime < pent.lastAccessTime)
                    || ((rent.lastAccessTime == pent.lastAccessTime) && (rent.createdTime < pent.createdTime))) ? rkeyToDelete
                    : pkeyToDelete;
        case 6:
            return ((rent.lastAccessTime > pent.lastAccessTime)
                    || ((rent.lastAccessTime == pent.lastAccessTime) && (rent.createdTime < pent.createdTime))) ? rkeyToDelete
                    : pkeyToDelete;
        case 7:
            return ((rent.size > pent.size)
                    || ((rent.size == pent.size) && (rent.createdTime < pent.createdTime))) ? rkeyToDelete
                    : pkeyToDelete;
        case 8:
            return ((rent.size < pent.size)
                    || ((rent.size == pent.size) && (rent.createdTime < pent.createdTime))) ? rkeyToDelete
                    : pkeyToDelete;
        default:
            // An unknown strategy yields no victim, which ends the eviction loop in evictEntries.
            return null;
        }
    }

    /**
     * Notifies the listener of the given key even when nothing is indexed under it. When only the
     * scheme twin is indexed, the key is swapped so the table's own mapping is removed. The record
     * is deleted before the mapping; the filler size is left for callers to adjust.
     */
    private void removeEntry(String key) {
        if (this.listener != null) {
            this.listener.onRemove(key);
        }
        Entry ent = findEntry(key);
        if (ent != null) {
            if (!this.entries.containsKey(key)) {
                key = key.startsWith("http://") ? "https" + key.substring(4) : "http" + key.substring(5);
            }
            this.store.deleteRecordStore(ent.fileName);
            this.entries.remove(key);
        }
    }

    /**
     * Removes one key, after stripping its session id, or, with only nameNoExt, every key starting
     * with that prefix. Filler is resized afterwards only when a removal was attempted.
     */
    public final void removeEntries(String key, String nameNoExt) {
        boolean doPostCheck = false;
        synchronized (this.entries) {
            if (key != null) {
                removeEntry(ResponseCache.stripSessionId(key));
                doPostCheck = true;
            } else if (nameNoExt != null) {
                nameNoExt = ResponseCache.stripSessionId(nameNoExt);
                for (Enumeration e = this.entries.keys(); e.hasMoreElements();) {
                    String entryKey = (String) e.nextElement();
                    if (entryKey.startsWith(nameNoExt)) {
                        removeEntry(entryKey);
                        doPostCheck = true;
                    }
                }
            }
        }
        if (doPostCheck) {
            syncChunks();
        }
    }

    /**
     * Deletes every record except "cat" and names ending in ".co", so filler, block, download,
     * local and key records go too. The list is filtered from its end, so removeElement does not
     * shift names that are still to be visited.
     */
    public final void pruneRecords() {
        String name = null;
        Vector names = this.store.listRecordStores();
        if (names != null) {
            int x = names.size() - 1;
            for (; x >= 0; x--) {
                name = (String) names.elementAt(x);
                if (!name.endsWith(".co") && !name.equals("cat")) {
                    names.removeElement(name);
                }
            }
            this.store.deleteRecordStores(names);
        }
    }

    /**
     * Sets the capacity and returns the resulting size. Zero or less drops all filler and returns
     * 0. A value at or below the bytes already used drops the filler and keeps the value as size.
     * Shrinking releases just enough filler; growing rebuilds or extends it, capped by free
     * storage. Example from an empty reserve with 10000 bytes used and value 50000: target 40000,
     * chunk 10240, full chunks 0.rr to 2.rr, then 9280 bytes in 3.rr, giving reserveBytes 40000,
     * chunkIndex 3, lastChunkSize 9280 and size 50000.
     */
    public final int setCapacity(int value) {
        int target = value;
        synchronized (this.entries) {
            if (value <= 0) {
                clearReserve();
                this.size = 0;
                return this.size;
            }

            int ts = totalSize();
            if (ts >= value) {
                clearReserve();
                this.size = value;
                return this.size;
            }

            // Shrink
            if (value < this.size) {
                // The part of the new capacity not used by entries, which is how much filler may
                // remain.
                int available = value - ts;
                if (this.reserveBytes > available) {
                    // reclaim writes any overshoot back as a new partial chunk, so the reserve
                    // ends at exactly available bytes when that write succeeds.
                    if (releaseChunks(this.reserveBytes - available, true)) {
                        this.size = value;
                        return this.size;
                    }
                }

                // Failed to free space, reset & expand into 'free' space instead
                clearReserve();
            }

            // Grow
            int requested = value - ts;
            // When the reserve already covers the request, it is cleared and rebuilt at the
            // smaller size. Otherwise only the missing part is added on top.
            int total = this.reserveBytes;
            target = requested;
            if (total < requested) {
                // Only the part not yet reserved needs to be added
                target = requested - total;
            } else {
                // Otherwise rebuild the reserve chunks
                clearReserve();
            }

            // Limit the growth to the free space
            int free = this.store.getAvailableMemory();
            if (free < target) {
                // For example, with 30000 bytes free and a target of 40000, only 30000 is
                // reserved.
                target = free;
            }

            // Release the partial last chunk, it is reallocated below
            if (this.lastChunkSize != 0) {
                // The partial top chunk is deleted and its bytes folded into target, so new full
                // chunks start after the last full one and only one partial record ends up on top.
                target += this.lastChunkSize;
                String last = this.chunkIndex + ".rr";
                this.store.deleteRecordStore(last);
                this.reserveBytes -= this.lastChunkSize;
                this.chunkIndex--;
                this.lastChunkSize = 0;
                free = this.store.getAvailableMemory();
            }

            int chunk = this.chunkSize;

            // (re)check storage from scratch
            if (chunk == 0) {
                // A new chunk size is 10240 bytes, or half the free heap when less than that is
                // free. An existing chunkSize is kept, because releaseChunks subtracts chunkSize
                // for every full chunk, so all full chunks share it.
                chunk = 10240;
                int heap = (int) Runtime.getRuntime().freeMemory();
                if (heap < chunk) {
                    chunk = heap / 2;
                }
            }

            // Buffer used as content of the reserve chunks
            byte[] donor = null;
            if (chunk != 0) {
                try {
                    donor = new byte[chunk];
                } catch (OutOfMemoryError memerr) {
                    donor = null;
                }
            }

            // No buffer could be allocated
            if (donor == null && this.chunkSize == 0) {
                // With no buffer and no known chunk size nothing can be reserved, so the capacity
                // is reported as 0. With a known chunk size, the block below is skipped and the
                // old size returned.
                this.size = 0;
                return 0;
            }

            if (donor != null) {

                int nextChunk = this.chunkIndex + 1;
                int allocated = this.reserveBytes;
                // For example, 40000 / 10240 gives 3 full chunks.
                int fullChunks = target / chunk; // int division = floor

                for (int i = 0; i < fullChunks; i++) {
                    String chunkID = nextChunk + ".rr";

                    int result = this.store.writeRecord(chunkID, donor, 0,
                            chunk);
                    // A failed write stops the loop; only chunks actually written are counted.
                    if (result != -1) {
                        ++nextChunk;
                        allocated += chunk;
                    } else {
                        break;
                    }
                }

                // What remains of target after the full chunks written by this call.
                int leftover = target - (allocated - this.reserveBytes);
                if (leftover > 0 && this.store.writeRecord(nextChunk + ".rr", donor, 0,
                        leftover) != -1) {
                    allocated += leftover;
                    this.lastChunkSize = leftover;
                } else {
                    // Without a partial record, nextChunk steps back to the last record written,
                    // so chunkIndex names the top record, or the previous index if nothing was
                    // written.
                    --nextChunk;
                }

                this.reserveBytes = allocated;
                // size reflects what was actually reserved plus used bytes, which can be below the
                // requested value.
                this.size = this.reserveBytes + ts;
                this.chunkIndex = nextChunk;
                this.chunkSize = chunk;
            }

            return this.size;
        }
    }

    /**
     * Resizes the filler so reserveBytes equals size minus the bytes used by entries. When used
     * bytes exceed size, the reserve count becomes 0 and no record is touched. When the gap
     * changed, the partial top chunk is dropped first; the gap is then grown with 10240-byte
     * records plus one partial record, or shrunk through releaseChunks with reclaim. For example,
     * a 25000-byte shortfall writes two 10240-byte records and a 4520-byte one that becomes
     * lastChunkSize.
     */
    private void syncChunks() {
        int holes = 0;
        int ts = totalSize();
        if (ts > this.size) {
            this.reserveBytes = 0;
            return;
        }
        int delta = this.size - totalSize();
        if (delta != this.reserveBytes) {
        	// Deleted or updated entry. Remove the partial last chunk
            if (this.lastChunkSize != 0) {
                String last = this.chunkIndex + ".rr";

                this.store.deleteRecordStore(last);
                --this.chunkIndex;
                this.reserveBytes -= this.lastChunkSize;
                this.lastChunkSize = 0;
            }
        }

        if (delta > this.reserveBytes) {
        	// Grow chunks
            holes = delta - this.reserveBytes;
            // A shortfall under 10240 bytes fits in a single partial record.
            if (holes < 10240) {
                String chunkID = (this.chunkIndex + 1) + ".rr";
                this.store.writeRecord(chunkID, new byte[holes], 0, holes);
                this.chunkIndex++;
                this.lastChunkSize = holes;
            }
            else {
	            // A shortfall of exactly 10240 skips the loop and becomes one final record counted
	            // as partial.
	            int filled = holes;
	            while (filled > 10240) {
	                String chunkID = (this.chunkIndex + 1) + ".rr";
	                this.store.writeRecord(chunkID, new byte[10240], 0,
	                        10240);
	                this.chunkIndex++;
	                filled -= 10240;
	            }
	            String chunkID = (this.chunkIndex + 1) + ".rr";
	            this.store.writeRecord(chunkID, new byte[filled], 0,
	                    filled);
	            this.chunkIndex++;
	            this.lastChunkSize = filled;
            }
        } else if (delta < this.reserveBytes) {
            releaseChunks(this.reserveBytes - delta, true);
        }
        // The count is set to the computed gap whatever the individual writes returned.
        this.reserveBytes = delta;
    }

    /**
     * Deletes every ".rr" record and resets all chunk counters, size included, to 0, so capacity
     * has to be set again through setCapacity. Cached entries are left alone.
     */
    private void clearReserve() {
        // Remove all reserve chunk records (not the cached entries)
        String name = null;
        int x = 0;
        Vector names = this.store.listRecordStores();
        if (names != null) {
            x = names.size() - 1;
            for (; x >= 0; x--) {
                name = (String) names.elementAt(x);
                if (!name.endsWith(".rr")) {
                    names.removeElement(name);
                }
            }
            this.store.deleteRecordStores(names);
        }

        // Write a one-byte record and delete it again
        String refresh = "RefreshMemory";
        byte[] pad = new byte[1];
        this.store.writeRecord(refresh, pad, 0, 1);
        this.store.deleteRecordStore(refresh);

        this.size = 0;
        this.reserveBytes = 0;
        this.chunkIndex = -1;
        this.lastChunkSize = 0;
        this.chunkSize = 0;
    }

    /**
     * Deletes filler records from the highest number downward until more than target bytes are
     * freed or none remain. The first deletion counts lastChunkSize if the top is partial; the
     * others count chunkSize. With reclaim, the overshoot is written back as a new partial top
     * record. Example: chunks 0 to 3 with a 9280-byte top and target 15000 deletes 3 and 2,
     * freeing 19520; reclaim writes 4520 bytes as 2.rr and returns true. A target of 0 or less
     * returns true without deleting anything.
     */
    private boolean releaseChunks(int target, boolean reclaim) {
        if (target <= 0) {
            return true;
        }

        // Delete chunks from the last one down until enough is freed
        int freed = 0;
        // Because the test is freed <= target, freeing exactly the target keeps deleting.
        while (this.chunkIndex != -1 && freed <= target) {
            String chunkID = this.chunkIndex + ".rr";

            this.store.deleteRecordStore(chunkID);
            if (this.lastChunkSize != 0) {
                this.reserveBytes -= this.lastChunkSize;
                freed += this.lastChunkSize;
                this.lastChunkSize = 0;
            } else {
                freed += this.chunkSize;
                this.reserveBytes -= this.chunkSize;
            }
            --this.chunkIndex;
        }

        // Give back what was freed beyond the target as a partial chunk
        if (reclaim) {
            int len = 0;
            if (freed > target) {
                len = freed - target;
            }
            if (len > 0) {
                byte[] donor = new byte[len];
                String chunkID = (this.chunkIndex + 1) + ".rr";

                int result = this.store.writeRecord(chunkID, donor, 0, len);
                if (result != -1) {
                    this.chunkIndex++;
                    this.lastChunkSize = len;
                    this.reserveBytes += len;
                }
            }
        }

        return freed > target;
    }

    /**
     * Sums the sizes of every indexed entry plus currentEntry; syncChunks keeps the filler at size
     * minus this sum.
     */
    private int totalSize() {
        int size = 0;
        synchronized (this.entries) {
            for (Enumeration elem = this.entries.elements(); elem
                    .hasMoreElements();) {
                size += ((Entry) elem.nextElement()).size;
            }
            if (this.currentEntry != null) {
                size += this.currentEntry.size;
            }
        }
        return size;
    }

    /**
     * Free storage plus filler bytes, since the filler can be released on demand.
     */
    private int availableSize() {
        return this.store.getAvailableMemory() + this.reserveBytes;
    }

    /**
     * Serialises the index into "cat" as the marker int, the count, then each entry's key as UTF
     * followed by Entry.write's fields. With cleanupNeeded, invalid or expired entries are removed
     * first and left out of the count. If storage has no more room than the serialised length,
     * filler is released, and failing that, expired entries are evicted. Returns whether the
     * record was stored; an IOException while building returns false before anything is written.
     */
    private boolean saveIndex(boolean cleanupNeeded) {
        boolean result = false;
        boolean notEnoughSpace = false;

        ByteArrayOutputStream memDatOutputStream = new ByteArrayOutputStream();
        DataOutputStream memOutputStream = new DataOutputStream(
                memDatOutputStream);
        synchronized (this.entries) {
            long now = System.currentTimeMillis();

            // Count valid entries
            int keys = 0;
            for (Enumeration e = this.entries.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                Entry ent = findEntry(key);
                if (ent != null) {
                    // Only valid, unexpired entries add to the count written below.
                    if (!ent.valid || ent.isExpired()) {
                        // Delete invalid or expired entries
                        if (cleanupNeeded) {
                            removeEntry(key);
                            notEnoughSpace = true;
                        }
                    } else {
                        keys++;
                    }
                }
            }

            // Build the memory output stream
            try {
                memOutputStream.writeInt(174); // index format marker
                memOutputStream.writeInt(keys);
                for (Enumeration e = this.entries.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    Entry ent = findEntry(key);
                    if (ent != null) {
                        memOutputStream.writeUTF(key);
                        ent.write(memOutputStream);
                    }
                }
                memOutputStream.flush();
            } catch (IOException ex) {
                return false;
            } finally {
                try {
                    memOutputStream.close();
                } catch (IOException ex) {
                }
            }
        }

        // Save to cat
        byte[] datBuf = memDatOutputStream.toByteArray();
        int len = datBuf.length;
        // Frees room for the serialised bytes before the write rather than letting the write fail.
        if (this.store.getAvailableMemory() <= len) {
            notEnoughSpace = true;
            if (!releaseChunks(len, false)) {
                evictEntries(len, true);
            }
        }

        // An existing "cat" is overwritten with saveRecord; otherwise it is created with
        // writeRecord, where -1 means failure.
        if (this.store.readRecord("cat") != null) {
            result = this.store.saveRecord("cat", datBuf);
        } else {
            if (this.store.writeRecord("cat", datBuf, 0, datBuf.length) != -1) {
                result = true;
            }
        }

        try {
            memDatOutputStream.close();
        } catch (IOException ex) {
        }

        // Removals and released chunks change the gap, so the filler is resized afterwards.
        if (notEnoughSpace) {
            syncChunks();
        }

        return result;
    }

    /**
     * Replaces the in-memory index with the contents of "cat". Returns 0 on success or a count of
     * zero, 1 when no index record is readable, 2 when the leading marker does not match, and 3
     * when the data cannot be parsed; codes 2 and 3 also delete all cached entries. Entries whose
     * expiresTime has passed are not loaded, and removeEntry runs for their key, notifying the
     * listener.
     */
    private int loadIndex() {
        synchronized (this.entries) {
            this.entries.clear();
            byte[] buf = null;
            Object rec = this.store.readRecord("cat");
            if (rec instanceof byte[]) {
                buf = (byte[]) rec;
            }

            // No index stored
            if (buf == null) {
                return 1;
            }

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                    buf));
            try {
                int magic = dis.readInt();
                if (magic != 174) {
                    clearAll();
                    return 2;
                }

                int keys = dis.readInt();
                if (keys <= 0) {
                    return 0;
                }

                while (keys-- > 0) {
                    String key = dis.readUTF();
                    Entry ent = new Entry();
                    ent.read(dis);
                    if (!ent.isExpired()) {
                        this.entries.put(key, ent);
                    } else {
                        removeEntry(key);
                    }
                }
            } catch (Exception ex) {
                clearAll();
                return 3;
            } finally {
                try {
                    dis.close();
                } catch (IOException ex) {
                }
            }

            return 0;
        }
    }

    /**
     * Reconciles index and store in both directions. Index entries whose record is no longer
     * listed are dropped, then every ".co" record that no entry refers to is deleted. Any other
     * record names are filtered out of the list first, so only ".co" records are deleted.
     */
    public final void pruneStale() {
        Vector recs = this.store.listRecordStores();

        Vector cachedObjects = new Vector();
        synchronized (this.entries) {
            for (Enumeration e = this.entries.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                Entry ent = findEntry(key);
                if (ent != null) {
                    cachedObjects.addElement(ent.fileName);
                    if (!recs.contains(ent.fileName)) {
                        // Remove element if the entry is no longer there
                        this.entries.remove(key);
                    }
                }
            }
        }

        // Filtered from the end so removeElement does not shift names that are still to be
        // visited.
        if (recs != null) {
            int x = recs.size() - 1;
            for (; x >= 0; x--) {
                String name = (String) recs.elementAt(x);
                if (!name.endsWith(".co")) {
                    recs.removeElement(name);
                } else {
                    if (cachedObjects.contains(name)) {
                        recs.removeElement(name);
                    }
                }
            }
        }
        this.store.deleteRecordStores(recs);
    }

    /**
     * Deletes the current entry, "cat", every ".co" record and the whole index. syncChunks then
     * refills the freed space with filler up to size.
     */
    private void clearAll() {
        clearCurrent();
        synchronized (this.entries) {
            this.store.deleteRecordStore("cat");
            Vector names = this.store.listRecordStores();
            int x = names.size() - 1;
            for (; x >= 0; x--) {
                String name = (String) names.elementAt(x);
                if (name.endsWith(".co")) {
                    this.store.deleteRecordStore(name);
                }
            }
            this.entries.clear();
        }
        syncChunks();
    }

    /**
     * Returns the "KBZ" record's bytes, or the bytes of a fixed default string when that record is
     * missing or not readable as bytes.
     */
    public final byte[] getKeyData() {
        byte[] data = null;
        if( (data = readRecord("KBZ")) != null) {
            return data; 
        }
        return "52".getBytes();
    }

    /**
     * A null key deletes the record; otherwise the bytes are written under "KBZ".
     */
    public final void setKeyData(byte[] key) {
        if (key == null) {
            this.store.deleteRecordStore("KBZ");
            return;
        }
        this.store.writeRecord("KBZ", key, 0, key.length);
    }

    private void clearKeyData() {
        this.store.deleteRecordStore("KBZ");
    }

    /**
     * Formats both numbers in base 16; recordId 255 with mode 1 gives "ff_1.bb".
     */
    private static String blockName(int recordId, int mode) {
        return Integer.toString(recordId, 16) + "_"
                + Integer.toString(mode, 16) + ".bb";
    }

    /**
     * Null data throws IllegalArgumentException. Any earlier record under the same name is deleted
     * first, so the block holds only the new bytes. Returns false when the write reports -1.
     */
    public final boolean saveBlock(int recordId, int mode, byte[] oData) {
        if (oData == null) {
            throw new IllegalArgumentException(
                    "saveByteBuffer: oData can't be null");
        }

        deleteBlock(recordId, mode);

        String byteBufferName = blockName(recordId, mode);
        if (byteBufferName == null) {
            return false;
        }

        if (this.store.writeRecord(byteBufferName, oData, 0, oData.length) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the stored bytes, or null when the store yields no byte data for that name.
     */
    public final byte[] loadBlock(int recordId, int mode) {
        String byteBufferName = blockName(recordId, mode);
        if (byteBufferName == null) {
            return null;
        }
        return readRecord(byteBufferName);
    }

    public final void deleteBlock(int recordId, int mode) {
        String byteBufferName = blockName(recordId, mode);
        if (byteBufferName == null) {
            return;
        }
        this.store.deleteRecordStore(byteBufferName);
    }

    /**
     * Deletes every record whose name ends in ".bb", covering all recordId and mode pairs.
     */
    private void deleteBlocks() {
        Vector names = this.store.listRecordStores();
        int x = names.size() - 1;
        for (; x >= 0; x--) {
            String name = (String) names.elementAt(x);
            if (name.endsWith(".bb")) {
                this.store.deleteRecordStore(name);
            }
        }
    }

    /**
     * Returns 3 for a null store without changing anything. Otherwise it sets the store and
     * installs a listener that passes removed keys to oneShot.stopRecordingFor. It then deletes
     * records with the old names and endings, drops all filler (leaving size 0) and returns
     * loadIndex's code. Capacity is then set through setCapacity.
     */
    public final synchronized int init(MidletPlatform store, ContentPipe oneShot) {
        if (store == null) {
            return 3;
        }
        this.store = store;
        this.listener = new CacheListener() {

            private ContentPipe pipe;
            {
                this.pipe = oneShot;
            }

            public void onRemove(String key) {
                this.pipe.stopRecordingFor(key);
            }
        };
        cleanupOldRecords();
        clearReserve();
        return loadIndex();
    }

    /**
     * Clears the current entry and all filler, then saves the index with cleanup and returns that
     * result; size is 0 afterwards.
     */
    public final boolean flush() {
        clearCurrent();
        clearReserve();
        return saveIndex(true);
    }

    /**
     * The name is the current time in milliseconds followed by ".co".
     */
    private static String timestampName() {
        return Long.toString(System.currentTimeMillis()) + ".co";
    }

    /**
     * Deletes three fixed-name records and every record ending in ".cache" or ".nd".
     */
    private void cleanupOldRecords() {
        String[] oldNames = { "headerscene", "headernode", "noderesume" };
        String[] oldSuffixes = { ".cache", ".nd" };

        // Delete the fixed-name records
        int x = oldNames.length - 1;
        for (; x >= 0; x--) {
            this.store.deleteRecordStore(oldNames[x]);
        }

        // Delete records with the listed endings
        Vector names = this.store.listRecordStores();
        String name = null;
        x = names.size() - 1;
        for (; x >= 0; x--) {
            name = (String) names.elementAt(x);
            for (int i = 0; i < oldSuffixes.length; i++) {
                if (name.endsWith(oldSuffixes[i])) {
                    this.store.deleteRecordStore(name);
                }
            }
        }
    }

    /**
     * An Integer from the store is treated as no data and gives null; any other result is cast to
     * byte[], so a null result comes back as null.
     */
    private byte[] readRecord(String recordName) {
        byte[] retval = null;
        Object record = this.store.readRecord(recordName);
        if (record instanceof Integer) {
            return null;
        } else {
            retval = (byte[]) record;
        }
       return retval;
    }

    /**
     * Does nothing when the map is empty. Otherwise it first drops mappings whose record no longer
     * exists, which is how removeHeader's deletions reach the map. It then writes the count and
     * URL/record-name pairs to "headerdownload", or deletes that record when none remain.
     * Exceptions are swallowed.
     */
    public final void saveHeaders() {
        synchronized (this.downloadHeaders) {
            try {
                if (this.downloadHeaders.size() > 0) {
                    int cnt = 0;
                    Enumeration keys = this.downloadHeaders.keys();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(baos);
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        String recId = (String) this.downloadHeaders.get(key);
                        if (!this.store.recordStoreExists(recId)) {
                            this.downloadHeaders.remove(key);
                        }
                    }
                    // Counted again after the removals above, so the stored count matches the
                    // pairs written.
                    keys = this.downloadHeaders.keys();
                    while (keys.hasMoreElements()) {
                        keys.nextElement();
                        ++cnt;
                    }
                    if (cnt > 0) {
                        out.writeInt(cnt);
                        keys = this.downloadHeaders.keys();
                        while (keys.hasMoreElements()) {
                            String key = (String) keys.nextElement();
                            String recId = (String) this.downloadHeaders.get(key);
                            out.writeUTF(key);
                            out.writeUTF(recId);
                        }
                        byte[] arr = baos.toByteArray();
                        // An existing record is overwritten with saveRecord; otherwise it is
                        // created with writeRecord.
                        if (this.store.readRecord("headerdownload") != null) {
                            this.store.saveRecord("headerdownload", arr);
                        } else {
                            this.store.writeRecord("headerdownload", arr, 0, arr.length);
                        }
                    } else {
                        this.store.deleteRecordStore("headerdownload");
                    }
                    baos.close();
                }
            } catch (Exception ex) {
                // Failures are ignored
            }
        }
    }

    /**
     * Creates a fresh header map and fills it from "headerdownload", stored as an int count
     * followed by URL and record-name UTF pairs. Returns 1 when there is no such record, 3 with
     * the map emptied when parsing fails, and 0 otherwise.
     */
    public final int loadHeaders() {
        this.downloadHeaders = new Hashtable();
        byte[] arr = null;
        DataInputStream in = null;
        Object temp = this.store.readRecord("headerdownload");
        if (temp instanceof byte[]) {
            arr = (byte[]) temp;
        } else if (temp instanceof Integer) {
            return 1;
        }
        if (arr == null) {
            return 1;
        }
        try {
            in = new DataInputStream(new ByteArrayInputStream(arr));
            int headers = in.readInt();
            while (headers > 0) {
                String key = in.readUTF();
                String recId = in.readUTF();
                this.downloadHeaders.put(key, recId);
                --headers;
            }
            return 0;
        } catch (Exception e) {
            this.downloadHeaders.clear();
            return 3;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns null when the URL has no mapping or its record does not read as bytes.
     */
    public final byte[] getHeaderData(String url) {
        byte[] arr = null;
        String id = (String) this.downloadHeaders.get(url);
        if (id == null) {
            return null;
        }
        Object temp = this.store.readRecord(id);
        if (temp instanceof byte[]) {
            arr = (byte[]) temp;
        }
       return arr;
    }

    /**
     * Reuses the URL's existing record name so an update overwrites it; a new URL gets
     * "<millis>.dl". The mapping is added only when the write succeeds.
     */
    public final boolean putHeaderData(String url, byte[] data) {
        String id = (String) this.downloadHeaders.get(url);
        if (id == null) {
            id = System.currentTimeMillis() + ".dl";
        }
        if (this.store.writeRecord(id, data, 0, data.length) != -1) {
            this.downloadHeaders.put(url, id);
            return true;
        }
        return false;
    }

    /**
     * Deletes the record but keeps the mapping; saveHeaders later drops mappings whose record is
     * gone. Returns false when the URL is unknown.
     */
    public final boolean removeHeader(String url) {
        String id = (String) this.downloadHeaders.get(url);
        if (id == null) {
            return false;
        }
        this.store.deleteRecordStore(id);
        return true;
    }

    /**
     * Deletes every ".dl" record and "headerdownload"; the in-memory header map is not changed.
     */
    public final void cleanDownloads() {
        Vector recs = this.store.listRecordStores();
        if (recs != null) {
            int x = recs.size() - 1;
            for (; x >= 0; x--) {
                String name = (String) recs.elementAt(x);
                if (!name.endsWith(".dl") && !name.equals("headerdownload")) {
                    recs.removeElement(name);
                }
            }
            this.store.deleteRecordStores(recs);
        }
    }

    /**
     * Each call writes a new "<millis>.lcm" record and points the key at it. The map is updated
     * before the write and outside its lock.
     */
    public final void putLocal(String key, byte[] value) {
        String fileName = System.currentTimeMillis() + ".lcm";
        synchronized (this.localMap) {
            this.localMap.put(key, fileName);
        }
        this.store.writeRecord(fileName, value, 0, value.length);
    }

    /**
     * Returns null when the key is unknown or its record does not read as bytes.
     */
    public final byte[] getLocal(String key) {
        String fileName = null;
        synchronized (this.localMap) {
            fileName = (String) this.localMap.get(key);
        }
        
        if (fileName == null) return null;

        Object rec = this.store.readRecord(fileName);
        if (rec != null && rec instanceof byte[]) {
            return (byte[])rec;
        }
        
        return null;
    }

    /**
     * Deletes the key's record but leaves its mapping in place.
     */
    public final void removeLocal(String key) {
        String fileName = null;
        
        synchronized (this.localMap) {
            fileName = (String) this.localMap.get(key);
        }
        
        if (fileName == null) return;
        this.store.deleteRecordStore(fileName);
    }
    
    /**
     * Empties the map and deletes every ".lcm" record in the store.
     */
    public final void clearLocal() {
        this.localMap.clear();
        Vector recs =this.store.listRecordStores();
        for (int i = 0; i < recs.size(); ++i) {
            String name = (String) recs.elementAt(i);
            if (name.endsWith(".lcm")) {
                this.store.deleteRecordStore(name);
            }
        }
    }

    /**
     * Bytes used by indexed entries and currentEntry, boxed.
     */
    public final Object getUsedSize() {
        return new Integer(totalSize());
    }

    /**
     * Reports "UNKNOWN" when free storage plus filler comes to -1.
     */
    public final Object getFreeSpace() {
        int avail = availableSize();
        return avail == -1 ? "UNKNOWN" : new Integer(avail);
    }

    /**
     * Starts from -1, adds getRecordSize for each listed record (skipping -1 results), then adds
     * the store's available memory; a final -1 is reported as "UNKNOWN".
     */
    public final Object getTotalSize() {

        int total = -1;
        Vector recs = this.store.listRecordStores();
        for (int i = 0; i < recs.size(); ++i) {
            String recName = (String) recs.elementAt(i);
            int recSize = this.store.getRecordSize(recName);
            if (recSize != -1) {
                total += recSize;
            }
        }
        total += this.store.getAvailableMemory();

        return total == -1 ? "UNKNOWN" : new Integer(total);
    }
    
    /**
     * keys deletes the ".bb" block records, buffers drops all filler and then every cached entry
     * with the index, and dl deletes the "KBZ" record.
     */
    public final void cleanup(boolean keys, boolean buffers, boolean dl) {
        if (keys) {
            deleteBlocks();
        }
        if (buffers) {
            clearReserve();
            clearAll();
        }
        if (dl) {
            clearKeyData();
        }
    }

    /** Called when a cache entry is removed. */
    private interface CacheListener {
        /**
         * Receives the key before its entry is deleted; init's implementation forwards it to
         * ContentPipe.stopRecordingFor.
         */
        void onRemove(String key);
    }

    /** Metadata of one cached response. */
    public static final class Entry {
        /**
         * Name of the record holding the response bytes.
         */
        public String fileName;
        /**
         * Byte count of the response, summed by totalSize.
         */
        public int size;
        public int priority;
        public long createdTime;
        /**
         * Zero or less means the entry never expires.
         */
        public long expiresTime;
        public long lastAccessTime;
        public int hitCount;
        /**
         * Cleared when the record reads empty; not stored by write, and read always sets it back
         * to true.
         */
        public boolean valid;

        /**
         * Stamps creation and last access with the current time and sets no expiry.
         */
        public Entry() {
            this.fileName = null;
            this.size = 0;
            this.priority = 0;
            this.createdTime = System.currentTimeMillis();
            this.lastAccessTime = this.createdTime;
            this.expiresTime = -1L;
            this.valid = true;
            this.hitCount = 0;
        }

        /**
         * Field order has to match read exactly, since the index is parsed back field by field.
         */
        public final void write(DataOutputStream out) throws IOException {
            out.writeUTF(this.fileName);
            out.writeInt(this.size);
            out.writeInt(this.priority);
            out.writeLong(this.createdTime);
            out.writeLong(this.expiresTime);
            out.writeLong(this.lastAccessTime);
            out.writeInt(this.hitCount);
        }

        /**
         * Sets valid to true whatever the entry's state was when saved.
         */
        public final void read(DataInputStream in) throws IOException {
            this.fileName = in.readUTF();
            this.size = in.readInt();
            this.priority = in.readInt();
            this.createdTime = in.readLong();
            this.expiresTime = in.readLong();
            this.lastAccessTime = in.readLong();
            this.hitCount = in.readInt();
            this.valid = true;
        }

        /**
         * With expiresTime -1, the default, this is always false. For a positive expiresTime the
         * entry counts as expired only once the clock has strictly passed it.
         */
        public final boolean isExpired() {
            if (this.expiresTime > 0L && this.expiresTime < System.currentTimeMillis()) {
                return true;
            }
            return false;
        }
    }

}
