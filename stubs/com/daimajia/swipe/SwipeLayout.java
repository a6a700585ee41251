// Replacement for the swipe library's row (com.daimajia.swipe): the surface view (the last child) slides
// aside under a horizontal drag to the left, showing the bottom view (the first child) at its right
// edge, and back. In LayDown mode the bottom view stays still; otherwise it is pulled along.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {
    public enum ShowMode { LayDown, PullOut }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);
        void onOpen(SwipeLayout layout);
        void onStartClose(SwipeLayout layout);
        void onClose(SwipeLayout layout);
        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);
        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<SwipeListener>();
    private ShowMode showMode = ShowMode.PullOut;
    private boolean rightSwipeEnabled = true;
    private boolean open, dragging;
    private float downX;
    private long downTime;

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
    }

    public void setRightSwipeEnabled(boolean enabled) {
        rightSwipeEnabled = enabled;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    private int bottomWidth() {
        return getChildAt(0).getWidth();
    }

    /** Places the surface at offset (0 closed, -bottomWidth open). */
    private void offset(int left) {
        surface().setTranslationX(left);
        if (showMode == ShowMode.PullOut) {
            getChildAt(0).setTranslationX(left + bottomWidth());
        }
        for (SwipeListener listener : listeners) listener.onUpdate(this, left, 0);
    }

    private boolean startDrag(MotionEvent event) {
        if (!rightSwipeEnabled || getChildCount() < 2) return false;
        if (Math.abs(event.getX() - downX) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) return false;
        dragging = true;
        getParent().requestDisallowInterceptTouchEvent(true);
        for (SwipeListener listener : listeners) {
            if (open) listener.onStartClose(this);
            else listener.onStartOpen(this);
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downTime = event.getEventTime();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragging || startDrag(event);
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downTime = event.getEventTime();
                return rightSwipeEnabled;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDrag(event)) {
                    float left = event.getX() - downX + (open ? -bottomWidth() : 0);
                    offset((int) Math.max(-bottomWidth(), Math.min(0, left)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    float seconds = Math.max(1, event.getEventTime() - downTime) / 1000f;
                    for (SwipeListener listener : listeners) listener.onHandRelease(this, (event.getX() - downX) / seconds, 0);
                    dragging = false;
                    // Open or closed is chosen only by where the surface sits on release, beyond
                    // half the bottom view's width. The velocity passed to onHandRelease is
                    // averaged over the whole touch from its down event, and it plays no part in
                    // that choice. The library's SwipeLayout also settles a fast fling by its
                    // release velocity.
                    open = surface().getTranslationX() < -bottomWidth() / 2f;
                    offset(open ? -bottomWidth() : 0);
                    for (SwipeListener listener : listeners) {
                        if (open) listener.onOpen(this);
                        else listener.onClose(this);
                    }
                }
                return true;
            default:
                return false;
        }
    }
}
