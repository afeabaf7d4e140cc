/*
 * Callback for scroll position changes reported by ScrollObservingView.
 */
package app.notes;

public interface ScrollListener {

    void onScroll(ScrollObservingView scrollView, int x, int y, int oldx, int oldy);

}
