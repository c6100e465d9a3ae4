package com.torvator.qchat.Utils;

import android.widget.AbsListView;

public abstract class InfinitiveScroll implements AbsListView.OnScrollListener{
	
    // How close the first visible item may get to the top of the list
    // before loading more.
    private int visibleThreshold = 2;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int itemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean isLoading = true;
    
	private final static int DEFAULT_VISIBLE_THRESHOLD = 2;
    
    public InfinitiveScroll(int visibleLimit, int startPage) {
        this.visibleThreshold = visibleLimit;
        this.currentPage = startPage;
    }

    public InfinitiveScroll() {
    	this(DEFAULT_VISIBLE_THRESHOLD, 0);
    }    
    
    public InfinitiveScroll(int visibleLimit) {
    	this(visibleLimit, 0);
    }
    
	/**
	 * page is one more than the number of loads completed so far; totalItemsCount is the list size
	 * when the load was requested.
	 */
	public abstract void onLoadMore(int page, int totalItemsCount);
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
        // An empty or not-yet-laid-out list gives no useful position, so nothing is triggered.
        if (totalItemCount == 0 || visibleItemCount == 0) {
            return;
        }

        // If it's still loading, we check to see if the itemCount has changed, if so we assume it has
        // finished and set isLoading to false
        if (isLoading && (totalItemCount > itemCount)) {
            isLoading = false;
            itemCount = totalItemCount;
            currentPage++;
        }

        // If it isn't currently loading, we check to see if we have breached the visibleThreshold and
        // need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!isLoading && (firstVisibleItem <= visibleThreshold) && (totalItemCount > visibleItemCount) && (totalItemCount == itemCount)) {
            isLoading = true;
            onLoadMore(currentPage + 1, totalItemCount);
        }
        
	}

	/**
	 * Lets callers keep itemCount in step when items are added outside a load, so the equality
	 * check in onScroll still holds.
	 */
	public void increaseItemCount(int increase) {
		itemCount += increase;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            // currently in a fling state
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                break;
            // idle state
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                break;
            // in touch scroll
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                break;
        }		
		
	}

}
