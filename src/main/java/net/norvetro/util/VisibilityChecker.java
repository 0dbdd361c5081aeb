/*
 * Decides whether a view is visible: it must be VISIBLE, attached to a parent, and its drawing
 * rect, mapped through the parent, must show at least in part. Before that check, each edge of the
 * rect can be pushed out by one pixel according to its ZeroSizePolicy. This lets a view of zero
 * width or height still be reported as visible. The Rect is reused on every call, so calls on one
 * instance must not overlap.
 */
package net.norvetro.util;

import android.graphics.Rect;
import android.view.View;

public class VisibilityChecker
{
    private final ZeroSizePolicy topPolicy, rightPolicy, bottomPolicy, leftPolicy;

    /**
     * Scratch rect filled anew on each isViewVisible call, avoiding an allocation per check.
     */
    private final Rect visibleRect = new Rect();

    public VisibilityChecker()
    {
        // All four nulls become NEVER, so the rect is never widened.
        this(null, null, null, null);
    }

    public VisibilityChecker(ZeroSizePolicy single)
    {
        this(single, single, single, single);
    }

    /**
     * The first argument governs the top and bottom edges and the second the right and left edges,
     * as the arguments are passed in the order top, right, bottom, left.
     */
    public VisibilityChecker(ZeroSizePolicy horizontal, ZeroSizePolicy vertical)
    {
        this(horizontal, vertical, horizontal, vertical);
    }

    private VisibilityChecker(ZeroSizePolicy top, ZeroSizePolicy right, ZeroSizePolicy bottom, ZeroSizePolicy left)
    {
        topPolicy = top == null ? ZeroSizePolicy.NEVER : top;
        rightPolicy = right == null ? ZeroSizePolicy.NEVER : right;
        bottomPolicy = bottom == null ? ZeroSizePolicy.NEVER : bottom;
        leftPolicy = left == null ? ZeroSizePolicy.NEVER : left;
    }

    public boolean isViewVisible(final View view)
    {
        boolean isVisible = false;

        if (view.getVisibility() == View.VISIBLE)
        {
            view.getDrawingRect(visibleRect);

            // Both flags are taken before any edge moves. With top = bottom = 10 and IF_ZERO_SIZE
            // on both edges, top becomes 9 and bottom 11; testing after top-- would have left
            // bottom unchanged.
            final boolean heightIsZero = visibleRect.top == visibleRect.bottom;
            final boolean widthIsZero = visibleRect.left == visibleRect.right;

            // NEVER has no case, so it leaves the edge where it is.
            switch (topPolicy)
            {
                case IF_ZERO_SIZE:
                    if (heightIsZero)
                    {
                        visibleRect.top--;
                    }
                    break;
                case ALWAYS:
                    visibleRect.top--;
                    break;
            }

            switch (rightPolicy)
            {
                case IF_ZERO_SIZE:
                    if (widthIsZero)
                    {
                        visibleRect.right++;
                    }
                    break;
                case ALWAYS:
                    visibleRect.right++;
                    break;
            }

            switch (bottomPolicy)
            {
                case IF_ZERO_SIZE:
                    if (heightIsZero)
                    {
                        visibleRect.bottom++;
                    }
                    break;
                case ALWAYS:
                    visibleRect.bottom++;
                    break;
            }

            switch (leftPolicy)
            {
                case IF_ZERO_SIZE:
                    if (widthIsZero)
                    {
                        visibleRect.left--;
                    }
                    break;
                case ALWAYS:
                    visibleRect.left--;
                    break;
            }

            // A view with no parent is reported as not visible. getChildVisibleRect clips the rect
            // and returns whether any of it remains on screen.
            isVisible = view.getParent() != null &&
                    view.getParent().getChildVisibleRect(view, visibleRect, null);
        }

        return isVisible;
    }
}
