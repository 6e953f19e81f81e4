// Stand-in for io.doist recyclerviewext's StickyHeaders (not served on Maven Central): own code, called members only.
package io.doist.recyclerviewext.sticky_headers;

import android.view.View;

/**
 * Implemented by an adapter whose list keeps some items (headers) pinned at its top while the items
 * that follow them scroll under.
 */
public interface StickyHeaders {

    /**
     * @return whether the item at the position is a sticky header
     */
    boolean isStickyHeader(int position);

    /**
     * Lets the adapter prepare the view that is pinned, and undo that when it is let go.
     */
    interface ViewSetup {
        void setupStickyHeaderView(View stickyHeader);

        void teardownStickyHeaderView(View stickyHeader);
    }
}
