/*
 * Keeps a queue of ResourceRequest items and a worker thread that polls every 200 ms. While
 * downloading is enabled and NetworkStatus counts no active transfers, the worker picks the item
 * that goes first under the strategy, marks it current and active, and hands it to the
 * StreamDownloader. The downloader reports back through onDataReceived, which stores the bytes in
 * the ResponseCache under the item's key, and onDownloadFinished, which drops the item from the
 * queue. An item still current whose active flag has been cleared is released by run but stays
 * queued. The queue, current and worker are shared with the worker thread and guarded by this
 * object's monitor.
 */
import java.util.Vector;

/**
 * The client cache queue: URLs queued by addcachequeueitem are fetched one at a time by the
 * StreamDownloader while the network is otherwise idle, and what arrives is kept in the
 * ResponseCache. A download stopped by other network activity stays queued and resumes later.
 */
public final class CacheQueueManager implements Runnable {
    private static CacheQueueManager instance = null;
    private Vector queue = new Vector();
    private ResourceRequest current = null;
    /**
     * Non-null while a worker thread runs; run sets it back to null before returning, which lets
     * wake start a new one.
     */
    private Thread worker = null;
    private boolean enabled = true;
    // 0 PRIORITY_BASED, 1 OLDEST_QUEUED_FIRST, 2 LEAST_FREQUENTLY_QUEUED_FIRST,
    // 3 MOST_FREQUENTLY_QUEUED_FIRST, 4 MOST_RECENTLY_QUEUED_FIRST
    private byte strategy = 1;
    /**
     * When set, queuePriority decides first under every strategy, as it always does under strategy
     * 0.
     */
    private boolean prioritize = false;
    /**
     * Increasing counter stamped into each item's order by addItem, so a higher order means queued
     * more recently.
     */
    private int sequence = 0;

    public static synchronized CacheQueueManager getInstance() {
        if (instance == null) {
            instance = new CacheQueueManager();
        }
        return instance;
    }

    public final synchronized void setStrategy(byte strategy, byte prioritize) {
        this.strategy = strategy;
        this.prioritize = prioritize != 0;
    }

    /**
     * Turning off takes effect in run on its next pass, which ends the worker; the download under
     * way is stopped only after the monitor is released.
     */
    public final void setActivity(boolean on) {
        synchronized (this) {
            this.enabled = on;
            if (on) {
                wake();
                return;
            }
        }
        StreamDownloader.getInstance().stop();
    }

    /**
     * Queuing a key already in the queue updates that item instead of adding another: queuing key
     * k twice leaves one item with count 2 and the order of the second call.
     */
    public final synchronized void addItem(String src, String key, long ttl, boolean permanent, boolean replace,
            int priority, int queuePriority) {
        if (!replace && ResponseCache.getInstance().isCached(key, null)) {
            return;
        }
        ResourceRequest item = find(key, false);
        if (item == null) {
            item = new ResourceRequest();
            this.queue.addElement(item);
        }
        item.url = src;
        item.key = key;
        item.ttl = ttl;
        item.permanent = permanent;
        item.replace = replace;
        item.priority = priority;
        item.queuePriority = queuePriority;
        item.count++;
        item.order = ++this.sequence;
        wake();
    }

    public final void removeItem(String key) {
        remove(key, false);
    }

    public final void removePattern(String pattern) {
        remove(pattern, true);
    }

    public final synchronized boolean isQueued(String key) {
        return find(key, false) != null;
    }

    public final synchronized boolean isQueuedPattern(String pattern) {
        return find(pattern, true) != null;
    }

    /** Called by the StreamDownloader with the complete, checked content of the current item. */
    public final synchronized void onDataReceived(byte[] data) {
        ResourceRequest item = this.current;
        if (item != null) {
            // A ttl of 60000 stores an expiry of now plus 60000 ms; a ttl of 0 stores 0.
            ResponseCache.getInstance().putEntry(item.key, data, item.replace, item.permanent,
                    item.ttl > 0 ? System.currentTimeMillis() + item.ttl : 0, item.priority);
        }
    }

    /** Called by the StreamDownloader when the current item is done (stored or failed). */
    public final synchronized void onDownloadFinished() {
        if (this.current != null) {
            this.queue.removeElement(this.current);
            this.current.active = false;
            this.current = null;
        }
    }

    /**
     * Returns the first match in queue order; in pattern mode an item matches when its key starts
     * with the given text.
     */
    private ResourceRequest find(String key, boolean pattern) {
        for (int i = 0; i < this.queue.size(); i++) {
            ResourceRequest item = (ResourceRequest) this.queue.elementAt(i);
            if (pattern ? item.key.startsWith(key) : item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }

    private void remove(String key, boolean pattern) {
        boolean stop = false;
        synchronized (this) {
            ResourceRequest item;
            // find returns one item per call, so this loops until nothing matches; if the current
            // download is among the removed items, the downloader is stopped once, outside the
            // monitor.
            while ((item = find(key, pattern)) != null) {
                this.queue.removeElement(item);
                if (item == this.current) {
                    stop = true;
                    this.current = null;
                }
            }
        }
        if (stop) {
            StreamDownloader.getInstance().stop();
        }
    }

    /** True when a is to be fetched before b under the strategy. */
    private boolean before(ResourceRequest a, ResourceRequest b) {
        // Under strategy 2, counts 1 and 3 put the count-1 item first; equal counts fall through
        // to the queueing order, oldest first, and strategy 4 gives newest first.
        if ((this.prioritize || this.strategy == 0) && a.queuePriority != b.queuePriority) {
            return a.queuePriority > b.queuePriority;
        }
        if (this.strategy == 2 && a.count != b.count) {
            return a.count < b.count;
        }
        if (this.strategy == 3 && a.count != b.count) {
            return a.count > b.count;
        }
        if (this.strategy == 4) {
            return a.order > b.order;
        }
        return a.order < b.order;
    }

    private void wake() {
        if (this.worker == null && this.queue.size() > 0) {
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    public final void run() {
        while (true) {
            ResourceRequest next = null;
            synchronized (this) {
                if (this.current != null && !this.current.active) {
                    this.current = null; // stopped: stays queued, resumed later
                }
                if (this.queue.size() == 0 || !this.enabled) {
                    this.worker = null;
                    return;
                }
                // A new item is chosen only when nothing is downloading and no other network
                // activity is counted; the queue is non-empty here, so next is never null.
                if (this.current == null && NetworkStatus.getInstance().activeCount == 0) {
                    for (int i = 0; i < this.queue.size(); i++) {
                        ResourceRequest item = (ResourceRequest) this.queue.elementAt(i);
                        if (next == null || before(item, next)) {
                            next = item;
                        }
                    }
                    this.current = next;
                    next.active = true;
                }
            }
            // The downloader is started outside the monitor, and next is non-null only on the pass
            // that chose it.
            if (next != null) {
                StreamDownloader.getInstance().start(next);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
    }
}
