// Stand-in for com.softrunapps.paginatedrecyclerview.PaginatedAdapter (PaginatedRecyclerView library):
// no registry serves that library, so this holds only the members BCNearbyAdapter and BCNearbyFragment call.
package com.softrunapps.paginatedrecyclerview;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;

/** A RecyclerView adapter over pages: the caller loads a page and submits it; the next one is asked for near the end. */
public abstract class PaginatedAdapter<ITEM, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /** Rows from the end of the list at which the next page is asked for. */
    private static final int THRESHOLD = 5;
    private final List<ITEM> items = new ArrayList<>();
    private int startPage = 1, pageSize = 10, nextPage = 1;
    private boolean loading, finished;
    private OnPaginationListener listener;

    public interface OnPaginationListener {
        void onCurrentPage(int page);
        void onNextPage(int page);
        void onFinish();
    }

    public int getStartPage() { return startPage; }
    /** Also makes startPage the page the next submitted items are counted as. */
    public void setStartPage(int startPage) { this.startPage = startPage; nextPage = startPage; }
    public int getPageSize() { return pageSize; }
    public void setPageSize(int pageSize) { this.pageSize = pageSize; }
    public void setOnPaginationListener(OnPaginationListener listener) { this.listener = listener; }

    public ITEM getItem(int position) { return items.get(position); }
    @Override public int getItemCount() { return items.size(); }

    /** Appends one page; a page shorter than pageSize is the last one. */
    public void submitItems(List<ITEM> page) {
        int start = items.size();
        if (page != null) items.addAll(page);
        notifyItemRangeInserted(start, items.size() - start);
        loading = false;
        int current = nextPage++;
        if (listener != null) listener.onCurrentPage(current);
        if (page == null || page.size() < pageSize) {
            finished = true;
            if (listener != null) listener.onFinish();
        }
    }

    /** Empties the list and starts counting again from startPage. */
    public void clear() {
        int count = items.size();
        items.clear();
        notifyItemRangeRemoved(0, count);
        nextPage = startPage;
        loading = false;
        finished = false;
    }

    /** Sets this adapter on the RecyclerView and asks for the next page near the end. */
    public void setRecyclerView(RecyclerView recyclerView) {
        recyclerView.setAdapter(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (loading || finished || items.isEmpty() || listener == null) return;
                RecyclerView.LayoutManager lm = rv.getLayoutManager();
                boolean nearEnd = lm instanceof LinearLayoutManager
                        ? ((LinearLayoutManager) lm).findLastVisibleItemPosition() >= items.size() - THRESHOLD
                        : !rv.canScrollVertically(1);
                if (!nearEnd) return;
                loading = true;
                // Posted: the caller may submit at once, and RecyclerView refuses changes mid-scroll or mid-layout.
                rv.post(() -> { if (loading) listener.onNextPage(nextPage); });
            }
        });
    }
}
