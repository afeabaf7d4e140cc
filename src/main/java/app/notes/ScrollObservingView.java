/*
 * A horizontal scroll view that passes each scroll change, with its new and old offsets, to at
 * most one listener set through setScrollViewListener.
 */
package app.notes;

import android.content.Context;
import android.widget.HorizontalScrollView;

public class ScrollObservingView extends HorizontalScrollView {
    private ScrollListener scrollListener = null;

    public ScrollObservingView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // null means no listener; setting a new one replaces the previous one.
        if (scrollListener != null) {
            scrollListener.onScroll(this, x, y, oldx, oldy);
        }
    }

    public void setScrollViewListener(ScrollListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }
}
