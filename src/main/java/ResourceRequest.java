/**
 * One item of the client cache queue (addcachequeueitem): the URL fetched by the
 * StreamDownloader and how its content is kept in the ResponseCache.
 */
public final class ResourceRequest {
    public String url;          // urlSource, fetched
    public String key;          // urlKey, the cache key
    public long ttl;            // ms the cached entry lives, 0 = no limit
    public boolean permanent;
    public boolean replace;     // replace a cached entry with the same key
    public int priority;        // cache priority
    public int queuePriority;
    public int count;           // times queued
    public int order;           // queueing sequence number of the last time queued
    public boolean active;      // being fetched; cleared when the download is stopped
}
