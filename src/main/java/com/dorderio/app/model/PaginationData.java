package com.dorderio.app.model;

/**
 * Where a paged list stands: the page, offset, cursor or next address to load from, whether more
 * is to come, how many items are loaded, and when the list was last updated. One instance per
 * list key is kept in the cache (getRecyclerStateForKey).
 */
public class PaginationData {
    private int page = 0;
    private int offset = 0;
    private int itemCount = 0;
    private boolean hasMore = true;
    private String nextUrl = null;
    private String cursor = null;
    private String pageKey = null;
    private long time = 0L;
    private boolean dirty = false;
    private int total = 0;
    private int totalPlusLocal = 0;

    public int getPage() { return page; }
    public void setPage(int page) { this.page = page; }

    public int getOffset() { return offset; }
    public void setOffset(int offset) { this.offset = offset; }

    public int getItemCount() { return itemCount; }
    public void setItemCount(int itemCount) { this.itemCount = itemCount; }
    public int itemCount() { return itemCount; }
    /** The items loaded so far (the same count as [itemCount]) */
    public int getLoadedCount() { return itemCount; }
    public void setLoadedCount(int loadedCount) { this.itemCount = loadedCount; }

    public boolean getHasMore() { return hasMore; }
    public void setHasMore(boolean hasMore) { this.hasMore = hasMore; }

    public String getNextUrl() { return nextUrl; }
    public void setNextUrl(String nextUrl) { this.nextUrl = nextUrl; }

    public String getCursor() { return cursor; }
    public void setCursor(String cursor) { this.cursor = cursor; }

    public String getPageKey() { return pageKey; }
    public void setPageKey(String pageKey) { this.pageKey = pageKey; }

    /** When the list was last loaded (milliseconds, or the server's timestamp). */
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public void setTimestamp(long timestamp) { this.time = timestamp; }
    public void setLastUpdated(long time) { this.time = time; }
    public long getLastCheckedPos() { return time; }
    public void setLastCheckedPos(long time) { this.time = time; }

    /** The number of items the server has for the list */
    public int getTotal() { return total; }
    public void setTotal(int total) { this.total = total; }

    /** The change in item count from local adds and removals not yet in [total] */
    public int getTotalPlusLocal() { return totalPlusLocal; }
    public void setTotalPlusLocal(int totalPlusLocal) { this.totalPlusLocal = totalPlusLocal; }

    /** The list changed elsewhere and has to be shown again. */
    public boolean isDirty() { return dirty; }
    public void setDirty(boolean dirty) { this.dirty = dirty; }

    /** The list was updated at [time]; screens showing it reload it. */
    public void markUpdated(long time) {
        this.time = time;
        this.dirty = true;
    }

    /** Whether, as things stand, another page can be loaded. */
    public boolean snapshot() { return hasMore; }

    /** The request that loads the next page, for lists paged by request objects (Graph API paging). */
    private Object cachedRequest = null;
    public Object getCachedRequest() { return cachedRequest; }
    public void setCachedRequest(Object cachedRequest) { this.cachedRequest = cachedRequest; }

}
