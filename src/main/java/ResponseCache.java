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
 Byte buffers: <chunk>_<fixSize>.bb (hex)
 Download headers: headerdownload, data in <timestamp>.dl
 Local data: <timestamp>.lcm
 Key data: KBZ
 */

public final class ResponseCache {
    public Hashtable entries;
    public MidletPlatform store;
    public int size, recordBytes, chunkIndex, lastChunkSize, chunkSize;
    public byte sortMode;
    public boolean sortFlag;
    private CacheListener listener;
    public Entry currentEntry;
    public String currentKey;
    private static ResponseCache instance = null;
    private Hashtable downloadHeaders;
    private Hashtable localMap;
    
    public static ResponseCache getInstance() {
        if (instance == null) {
            return instance = new ResponseCache();
        } else {
            return instance;
        }
    }

    public ResponseCache() {
        this.size = 0;
        this.recordBytes = 0;
        this.chunkIndex = -1;
        this.lastChunkSize = 0;
        this.chunkSize = 0;
        this.sortMode = 1;
        this.sortFlag = false;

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
        String[] delimA = {"?", "&"};
        int si = 0; // start index of sequence
        int ei = 0; // end index of sequence
        for (int i = 0; i < stripA.length; i++) {
            si = s.indexOf(stripA[i]);
            ei = s.indexOf(delimA[i], si);
            if (ei == -1) {
                ei = s.length(); // nothing to delimit
            }
            if (si >= 0) {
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
            if ((si >= 0) && (ei >= 0)) {
                s = s.substring(0, si).concat(s.substring(ei, s.length()));
            }
        }
        return s;
    }

    public final void setSortMode(byte mode, boolean term) {
        if (mode == 0
                || mode == 1
                || mode == 2
                || mode == 3
                || mode == 4
                || mode == 5
                || mode == 6
                || mode == 7
                || mode == 8) {
            synchronized (this.entries) {
                this.sortMode = mode;
                this.sortFlag = term;
            }
        }
    }

    public final boolean putEntry(String key, byte[] buf, boolean replace,
            boolean retry, long expiresTime, int hitCount) {
        boolean added = false;
        // Check args
        if (key == null || key.length() == 0) {
            return false;
        }

        // Strip off session id
        key = ResponseCache.stripSessionId(key);

        synchronized (this.entries) {
            if (currentKey != null && currentKey.compareTo(key) == 0) {
                return false;
            }
            
            Entry prev = findEntry(key);
            // The entry exists - replace it if asked to or if it expired
            if (prev != null) {
                if (replace || prev.isExpired()) {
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

            if (ensureSpace(len)) {
                String fileName = timestampName();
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
        syncChunks();
        return added;
    }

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

    private boolean hasFresh(String key) {
        boolean inCache = false;
        Entry ent = findEntry(key);
        inCache = (ent != null && !ent.isExpired());
        return inCache;
    }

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

    private boolean evictTo(int target, boolean chunksOnly) {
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

        // Then remove entries chosen by the sort mode
        if (!chunksOnly) {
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

    private boolean ensureSpace(int len) {
        evictRecords(len, false);
        if (this.store.getAvailableMemory() > len) {
            return true;
        }
        evictTo(len, false);
        return this.store.getAvailableMemory() > len;
    }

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

    private String selectKey(boolean sortBool) {
        Enumeration ekeys = this.entries.keys();
        String keyToDelete = null;
        long leastTime = 0L;
        int bestValue = 0;
        // Starting bound for the current sort mode
        switch (this.sortMode) {
        case 0:
        case 4:
        case 7:
            bestValue = 0;
            break;
        case 1:
        case 5:
            leastTime = System.currentTimeMillis();
            break;
        case 2:
        case 6:
            leastTime = 0L;
            break;
        case 3:
        case 8:
            bestValue = Integer.MAX_VALUE;
            break;
        default:
            break;
        }
        // Ties are broken by the older creation time
        long tmp = System.currentTimeMillis();
        while (ekeys.hasMoreElements()) {
            String key = (String) ekeys.nextElement();
            Entry ent = findEntry(key);
            if (ent != null && ent.valid == sortBool) {
                switch (this.sortMode) {
                case 0: // highest status
                    if ((ent.status > bestValue)
                            || ((ent.status == bestValue) && (ent.createdTime < tmp))) {
                        bestValue = ent.status;
                        tmp = ent.createdTime;
                        keyToDelete = key;
                    }
                    break;
                case 1: // created first
                    if (ent.createdTime < leastTime) {
                        leastTime = ent.createdTime;
                        keyToDelete = key;
                    }
                    break;
                case 2: // created most recently
                    if (ent.createdTime > leastTime) {
                        leastTime = ent.createdTime;
                        keyToDelete = key;
                    }
                    break;
                case 3: // fewest hits
                    if ((ent.hitCount < bestValue)
                            || ((ent.hitCount == bestValue) && (ent.createdTime < tmp))) {
                        bestValue = ent.hitCount;
                        tmp = ent.createdTime;
                        keyToDelete = key;
                    }
                    break;
                case 4: // most hits
                    if ((ent.hitCount > bestValue)
                            || ((ent.hitCount == bestValue) && (ent.createdTime < tmp))) {
                        bestValue = ent.hitCount;
                        tmp = ent.createdTime;
                        keyToDelete = key;
                    }
                    break;
                case 5: // accessed first
                    if ((ent.lastAccessTime < leastTime)
                            || ((ent.lastAccessTime == leastTime) && (ent.createdTime < tmp))) {
                        leastTime = ent.lastAccessTime;
                        tmp = ent.createdTime;
                        keyToDelete = key;
                    }
                    break;
                case 6: // accessed most recently
                    if ((ent.lastAccessTime > leastTime)
                            || ((ent.lastAccessTime == leastTime) && (ent.createdTime < tmp))) {
                        leastTime = ent.lastAccessTime;
                        tmp = ent.createdTime;
                        keyToDelete = key;
                    }
                    break;
                case 7: // largest
                    if ((ent.size > bestValue)
                            || ((ent.size == bestValue) && (ent.createdTime < tmp))) {
                        bestValue = ent.size;
                        tmp = ent.createdTime;
                        keyToDelete = key;
                    }
                    break;
                case 8: // smallest
                    if ((ent.size < bestValue)
                            || ((ent.size == bestValue) && (ent.createdTime < tmp))) {
                        bestValue = ent.size;
                        tmp = ent.createdTime;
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

    private String selectVictim() {

        // Entries marked invalid come first
        String rkeyToDelete = selectKey(false);
        if ((rkeyToDelete != null) && this.sortFlag) {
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

        Entry rent = findEntry(rkeyToDelete);
        Entry pent = findEntry(pkeyToDelete);

        switch (this.sortMode) {
        case 0:
            return ((rent.status > pent.status)
                    || ((rent.status == pent.status) && (rent.createdTime < pent.createdTime))) ? rkeyToDelete
                    : pkeyToDelete;
        case 1:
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
            return null;
        }
    }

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

    public final int setCapacity(int value) {
        int target = value;
        synchronized (this.entries) {
            if (value <= 0) {
                resetStore();
                this.size = 0;
                return this.size;
            }

            int ts = totalSize();
            if (ts >= value) {
                resetStore();
                this.size = value;
                return this.size;
            }

            // Shrink
            if (value < this.size) {
                int available = value - ts;
                if (this.recordBytes > available) {
                    if (evictRecords(this.recordBytes - available, true)) {
                        this.size = value;
                        return this.size;
                    }
                }

                // Failed to free space, reset & expand into 'free' space instead
                resetStore();
            }

            // Grow
            int requested = value - ts;
            int total = this.recordBytes;
            target = requested;
            if (total < requested) {
                // Only the part not yet reserved needs to be added
                target = requested - total;
            } else {
                // Otherwise rebuild the reserve chunks
                resetStore();
            }

            // Limit the growth to the free space
            int free = this.store.getAvailableMemory();
            if (free < target) {
                target = free;
            }

            // Release the partial last chunk, it is reallocated below
            if (this.lastChunkSize != 0) {
                target += this.lastChunkSize;
                String last = this.chunkIndex + ".rr";
                this.store.deleteRecordStore(last);
                this.recordBytes -= this.lastChunkSize;
                this.chunkIndex--;
                this.lastChunkSize = 0;
                free = this.store.getAvailableMemory();
            }

            int chunk = this.chunkSize;

            // (re)check storage from scratch
            if (chunk == 0) {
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
                this.size = 0;
                return 0;
            }

            if (donor != null) {

                int chunkdex = this.chunkIndex + 1;
                int allocated = this.recordBytes;
                int clen = target / chunk; // int division = floor

                for (int ix = 0; ix < clen; ix++) {
                    String chunkID = chunkdex + ".rr";

                    int result = this.store.writeRecord(chunkID, donor, 0,
                            chunk);
                    if (result != -1) {
                        ++chunkdex;
                        allocated += chunk;
                    } else {
                        break;
                    }
                }

                int leftover = 0;
                leftover = target - (allocated - this.recordBytes);
                if (leftover > 0 && this.store.writeRecord(chunkdex + ".rr", donor, 0,
                        leftover) != -1) {
                    allocated += leftover;
                    this.lastChunkSize = leftover;
                } else {
                    --chunkdex;
                }

                this.recordBytes = allocated;
                this.size = this.recordBytes + ts;
                this.chunkIndex = chunkdex;
                this.chunkSize = chunk;
            }

            return this.size;
        }
    }

    private void syncChunks() {
        int holes = 0;
        int ts = totalSize();
        if (ts > this.size) {
            this.recordBytes = 0;
            return;
        }
        int delta = this.size - totalSize();
        if (delta != this.recordBytes) {
        	// Deleted or updated entry. Remove the partial last chunk
            if (this.lastChunkSize != 0) {
                String last = this.chunkIndex + ".rr";

                this.store.deleteRecordStore(last);
                --this.chunkIndex;
                this.recordBytes -= this.lastChunkSize;
                this.lastChunkSize = 0;
            }
        }

        if (delta > this.recordBytes) {
        	// Grow chunks
            holes = delta - this.recordBytes;
            if (holes < 10240) {
                String chunkID = (this.chunkIndex + 1) + ".rr";
                this.store.writeRecord(chunkID, new byte[holes], 0, holes);
                this.chunkIndex++;
                this.lastChunkSize = holes;
            }
            else {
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
        } else if (delta < this.recordBytes) {
            evictRecords(this.recordBytes - delta, true);
        }
        this.recordBytes = delta;
    }

    private void resetStore() {
        // Recreate store (removes all chunk records, not all put records)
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
        this.recordBytes = 0;
        this.chunkIndex = -1;
        this.lastChunkSize = 0;
        this.chunkSize = 0;
    }

    private boolean evictRecords(int target, boolean reclaim) {
        if (target <= 0) {
            return true;
        }

        // Delete chunks from the last one down until enough is freed
        int freed = 0;
        while (this.chunkIndex != -1 && freed <= target) {
            String chunkID = this.chunkIndex + ".rr";

            this.store.deleteRecordStore(chunkID);
            if (this.lastChunkSize != 0) {
                this.recordBytes -= this.lastChunkSize;
                freed += this.lastChunkSize;
                this.lastChunkSize = 0;
            } else {
                freed += this.chunkSize;
                this.recordBytes -= this.chunkSize;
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
                    this.recordBytes += len;
                }
            }
        }

        return freed > target;
    }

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

    private int availableSize() {
        return this.store.getAvailableMemory() + this.recordBytes;
    }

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
        if (this.store.getAvailableMemory() <= len) {
            notEnoughSpace = true;
            if (!evictRecords(len, false)) {
                evictTo(len, true);
            }
        }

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

        if (notEnoughSpace) {
            syncChunks();
        }

        return result;
    }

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

    public final byte[] getKeyData() {
        byte[] data = null;
        if( (data = readRecord("KBZ")) != null) {
            return data; 
        }
        return "52".getBytes();
    }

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

    private static String chunkName(int chunk, int fixSize) {
        return Integer.toString(chunk, 16) + "_"
                + Integer.toString(fixSize, 16) + ".bb";
    }

    public final boolean saveBlock(int chunk, int fixSize, byte[] oData) {
        if (oData == null) {
            throw new IllegalArgumentException(
                    "saveByteBuffer: oData can't be null");
        }

        deleteBlock(chunk, fixSize);

        String byteBufferName = chunkName(chunk, fixSize);
        if (byteBufferName == null) {
            return false;
        }

        if (this.store.writeRecord(byteBufferName, oData, 0, oData.length) != -1) {
            return true;
        }
        return false;
    }

    public final byte[] loadBlock(int chunk, int fixSize) {
        String byteBufferName = chunkName(chunk, fixSize);
        if (byteBufferName == null) {
            return null;
        }
        return readRecord(byteBufferName);
    }

    public final void deleteBlock(int chunk, int fixSize) {
        String byteBufferName = chunkName(chunk, fixSize);
        if (byteBufferName == null) {
            return;
        }
        this.store.deleteRecordStore(byteBufferName);
    }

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
        resetStore();
        return loadIndex();
    }

    public final boolean flush() {
        clearCurrent();
        resetStore();
        return saveIndex(true);
    }

    private static String timestampName() {
        return Long.toString(System.currentTimeMillis()) + ".co";
    }

    private void cleanupOldRecords() {
        String[] cstags = { "headerscene", "headernode", "noderesume" };
        String[] cstags2 = { ".cache", ".nd" };

        // Delete the fixed-name records
        int x = cstags.length - 1;
        for (; x >= 0; x--) {
            this.store.deleteRecordStore(cstags[x]);
        }

        // Delete records with the listed endings
        Vector names = this.store.listRecordStores();
        String name = null;
        x = names.size() - 1;
        for (; x >= 0; x--) {
            name = (String) names.elementAt(x);
            for (int i = 0; i < cstags2.length; i++) {
                if (name.endsWith(cstags2[i])) {
                    this.store.deleteRecordStore(name);
                }
            }
        }
    }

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

    public final boolean removeHeader(String url) {
        String id = (String) this.downloadHeaders.get(url);
        if (id == null) {
            return false;
        }
        this.store.deleteRecordStore(id);
        return true;
    }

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

    public final void putLocal(String key, byte[] value) {
        String fileName = System.currentTimeMillis() + ".lcm";
        synchronized (this.localMap) {
            this.localMap.put(key, fileName);
        }
        this.store.writeRecord(fileName, value, 0, value.length);
    }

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

    public final void removeLocal(String key) {
        String fileName = null;
        
        synchronized (this.localMap) {
            fileName = (String) this.localMap.get(key);
        }
        
        if (fileName == null) return;
        this.store.deleteRecordStore(fileName);
    }
    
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

    public final Object getUsedSize() {
        return new Integer(totalSize());
    }

    public final Object getFreeSpace() {
        int avail = availableSize();
        return avail == -1 ? "UNKNOWN" : new Integer(avail);
    }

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
    
    public final void cleanup(boolean keys, boolean buffers, boolean dl) {
        if (keys) {
            deleteBlocks();
        }
        if (buffers) {
            resetStore();
            clearAll();
        }
        if (dl) {
            clearKeyData();
        }
    }

    /** Called when a cache entry is removed. */
    private interface CacheListener {
        void onRemove(String key);
    }

    /** Metadata of one cached response. */
    public static final class Entry {
        public String fileName;
        public int size;
        public int status;
        public long createdTime;
        public long expiresTime;
        public long lastAccessTime;
        public int hitCount;
        public boolean valid;

        public Entry() {
            this.fileName = null;
            this.size = 0;
            this.status = 0;
            this.createdTime = System.currentTimeMillis();
            this.lastAccessTime = this.createdTime;
            this.expiresTime = -1L;
            this.valid = true;
            this.hitCount = 0;
        }

        public final void write(DataOutputStream out) throws IOException {
            out.writeUTF(this.fileName);
            out.writeInt(this.size);
            out.writeInt(this.status);
            out.writeLong(this.createdTime);
            out.writeLong(this.expiresTime);
            out.writeLong(this.lastAccessTime);
            out.writeInt(this.hitCount);
        }

        public final void read(DataInputStream in) throws IOException {
            this.fileName = in.readUTF();
            this.size = in.readInt();
            this.status = in.readInt();
            this.createdTime = in.readLong();
            this.expiresTime = in.readLong();
            this.lastAccessTime = in.readLong();
            this.hitCount = in.readInt();
            this.valid = true;
        }

        public final boolean isExpired() {
            if (this.expiresTime > 0L && this.expiresTime < System.currentTimeMillis()) {
                return true;
            }
            return false;
        }
    }

}
