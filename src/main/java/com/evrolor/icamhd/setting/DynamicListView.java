/*
 * Adds long-press drag reordering to a list of WifiNetwork items. A long click captures the
 * pressed row into a bordered bitmap, hides the real row and records the item IDs of the rows
 * above and below it. Move events then shift that hover image with the finger, and handleReorder
 * swaps entries in networkList once it passes a neighbour's top, animating the displaced row. Near
 * the top or bottom edge the list scrolls itself, and the scroll listener reruns the reorder check
 * as rows shift. The adapter must be a WifiListAdapter, and networkList is expected to back it,
 * because swaps are made on that list and then only the adapter is notified.
 */
package com.evrolor.icamhd.setting;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class DynamicListView extends ListView {

    // Animation
    private final int strokeWidth = 15;
    /**
     * Duration in milliseconds of the slide that moves a displaced row into its new slot.
     */
    private final int animationDuration = 150;
    private final int edgeScrollAmount = 15;
    /**
     * downX and downY hold the press point (downY is moved to the latest touch after each swap),
     * lastTouchY holds the latest finger Y, and scrollOffset holds the vertical shift already
     * absorbed by swaps, so the hover top is cellRect.top + (lastTouchY - downY) + scrollOffset.
     */
    private int lastTouchY = -1, downY = -1, downX = -1, scrollOffset = 0, autoScrollDistance;
    /**
     * waitingForScrollIdle is set when the finger lifts while the list is still scrolling, so the
     * drop animation is put off until the scroll listener reports idle.
     */
    private boolean dragging = false, autoScrolling = false, waitingForScrollIdle;
    /**
     * Item IDs of the dragged row and its two neighbours; -1 means no drag is in progress.
     */
    private long aboveItemId = -1, mobileItemId = -1, belowItemId = -1;
    private final int noPosition = -1, noPointer = -1;
    /**
     * ID of the pointer that started the gesture; only its movement drives the hover image and
     * only its lift ends the drag.
     */
    private int activePointerId = noPointer;

    // Drawing
    private Rect cellRect, dragRect;
    /**
     * Drawn over the rows whenever it is non-null; it is cleared when a drag ends or is cancelled.
     */
    private BitmapDrawable hoverDrawable;

    // Scrolling
    private int scrollState;

    // Dynamic WiFi
    public ArrayList<WifiNetwork> networkList;

    public DynamicListView(Context context) {
        super(context);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        // Both listeners are registered on this list itself; replacing either from outside
        // disables dragging or the reorder checks made during scrolling.
        setOnItemLongClickListener(onItemLongClickListener);
        setOnScrollListener(scrollListener);
        float densityMultiplier = context.getResources().getDisplayMetrics().density;
        // The step is divided by screen density and truncated: with density 2.0 it is (int)(15 /
        // 2.0) = 7 pixels per smoothScrollBy call.
        autoScrollDistance = (int) (edgeScrollAmount / densityMultiplier);
    }


    /**
     * Listens for long clicks on any items in the listview. When a cell has
     * been selected, the hover cell is created and set up.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
            scrollOffset = 0;

            // The row is found from the stored press coordinates rather than from the pos
            // argument, and its child index is its adapter position minus the first visible
            // position.
            int position = pointToPosition(downX, downY);
            int itemNum = position - getFirstVisiblePosition();

            View selectedView = getChildAt(itemNum);
            mobileItemId = getAdapter().getItemId(position);
            hoverDrawable = createHoverDrawable(selectedView);
            // The real row is hidden so that only the hover image appears to move; it is made
            // visible again when the drag finishes or is cancelled.
            selectedView.setVisibility(INVISIBLE);

            dragging = true;
            // handleReorder needs the neighbour IDs to decide when the hover image has crossed
            // into the next row.
            updateNeighborIds(mobileItemId);
            return true;
        }
    };

    /**
     * Builds the hover image from the row's current look and sets cellRect to the row's original
     * bounds and dragRect to the moving copy that onTouchEvent offsets.
     */
    private BitmapDrawable createHoverDrawable(View cellView) {
        int width = cellView.getWidth();
        int height = cellView.getHeight();
        int top = cellView.getTop();
        int left = cellView.getLeft();

        Bitmap b = createBorderedBitmap(cellView);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), b);

        cellRect = new Rect(left, top, left + width, top + height);
        dragRect = new Rect(cellRect);
        drawable.setBounds(dragRect);

        return drawable;
    }

    /**
     * Draws a black outline strokeWidth pixels wide around the edges of the captured bitmap, which
     * is changed in place and returned.
     */
    private Bitmap createBorderedBitmap(View view) {
        Bitmap b = captureView(view);
        Canvas c = new Canvas(b);
        Rect rect = new Rect(0, 0, b.getWidth(), b.getHeight());

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.BLACK);

        c.drawBitmap(b, 0, 0, null);
        c.drawRect(rect, paint);
        return b;
    }

    /**
     * Captures the entire view into a Bitmap
     *
     * @param v
     * @return
     */
    private Bitmap captureView(View v) {
        // Bitmap.createBitmap throws for a zero width or height, so the view must already be laid
        // out when it is captured.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    /**
     * Retrieves the view in the list corresponding to itemID
     *
     * @param itemId
     * @return the view corresponding to the itemID
     */
    public View findViewByItemId(long itemId) {
        View view, result = null;
        int firstPosition = getFirstVisiblePosition();
        // Casting the adapter to WifiListAdapter fails with ClassCastException for any other
        // adapter type.
        WifiListAdapter adapter = ((WifiListAdapter) getAdapter());

        // Only attached children are searched, child i standing for adapter position firstPosition
        // + i, so an item scrolled out of view gives null.
        for (int i = 0; i < getChildCount(); i++) {
            view = getChildAt(i);
            final long id = adapter.getItemId(firstPosition + i);

            if (id == itemId) {
                result = view;
                break;
            }
        }
        return result;
    }

    /**
     * Retrieves the position in the list corresponding to itemID
     *
     * @param itemId
     * @return the position in the list corresponding to the itemID
     */
    public int getPositionForId(long itemId) {


        View v = findViewByItemId(itemId);

        // Returns noPosition (-1) when the item is not among the visible children.
        if (v != null)
            return getPositionForView(v);
        else
            return noPosition;
    }

    /**
     * Updates the IDs of the items above and below the given item
     *
     * @param itemId
     */
    private void updateNeighborIds(long itemId) {
        // Neighbour IDs are read from the adapter at the dragged row's position minus one and plus
        // one; if the dragged row is off screen its position is -1, so positions -2 and 0 are
        // read.
        final int mobileItemPosition = getPositionForId(itemId);
        final WifiListAdapter adapter = (WifiListAdapter) getAdapter();

        aboveItemId = adapter.getItemId(mobileItemPosition - 1);
        belowItemId = adapter.getItemId(mobileItemPosition + 1);
    }

    // ----------------------------------------------------------------------------------------------------------------------
    // DRAWING
    // ----------------------------------------------------------------------------------------------------------------------

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The hover image is drawn after the children so it sits on top of every row.
        super.dispatchDraw(canvas);

        if (hoverDrawable != null)
            hoverDrawable.draw(canvas);

    }

    // ----------------------------------------------------------------------------------------------------------------------
    // TOUCH HANDLING
    // ----------------------------------------------------------------------------------------------------------------------

    /**
     * Here, we bind the scrolling of the listView with the user's finger.
     * Basically we are keeping track of the finger held down on the item and calling our handleReorder to resort the list
     * if it is being moved around
     * Creates the OnTouchEvent handler
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking with ACTION_MASK strips the pointer index bits, so the multi-touch variants
        // match the plain cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The press point is recorded for every gesture because the long-click listener
                // later finds the pressed row from it.
                downX = (int) event.getX();
                downY = (int) event.getY();
                activePointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger drops the hover image into place, or only resets state if
                // nothing was being dragged.
                finishDrag();
                break;

            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                /* If a multitouch event took place and the original touch dictating
                 * the movement of the hover cell has ended, then the dragging event
                 * ends and the hover cell is animated to its corresponding position
                 * in the listView. */
                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                // The pointer index taken from the action bits is mapped to its stable pointer ID
                // so it can be compared with the tracked one.
                int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    finishDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves that arrive before a down has set a pointer, or after a drag has ended,
                // fall through to normal list handling.
                if (activePointerId == noPointer)
                    break;

                int pointerIndex2 = event.findPointerIndex(activePointerId);
                // Only the Y coordinate of the tracked pointer is used; the hover image stays in
                // its original column.
                lastTouchY = (int) event.getY(pointerIndex2);
                int deltaY = lastTouchY - downY;

                if (dragging) {
                    // With cellRect.top 100, downY 200 and the finger at 260, the hover image is
                    // placed at top 160, plus any scrollOffset.
                    dragRect.offsetTo(cellRect.left, cellRect.top + deltaY + scrollOffset);
                    hoverDrawable.setBounds(dragRect);
                    invalidate();
                    handleReorder();
                    // autoScrolling is cleared before the recheck, so auto-scroll continues only
                    // while the hover image stays at an edge.
                    autoScrolling = false;
                    checkAutoScroll();
                    // Returning false without calling super keeps the list from scrolling with the
                    // finger during a drag.
                    return false;
                }

                break;
        }
        return super.onTouchEvent(event);
    }


    /**
     * This method determines whether the hover cell has been shifted far enough to invoke a reorder
     */
    private void handleReorder() {
        final int deltaY = lastTouchY - downY;
        int hoverViewTop = cellRect.top + scrollOffset + deltaY;

        final View belowView = findViewByItemId(belowItemId);
        final View mobileView = findViewByItemId(mobileItemId);
        final View aboveView = findViewByItemId(aboveItemId);

        // A swap happens once the hover top rises above the upper neighbour's top or sinks below
        // the lower neighbour's top; a neighbour that is not visible cannot trigger one.
        boolean isBelow = (belowView != null) && (hoverViewTop > belowView.getTop());
        boolean isAbove = (aboveView != null) && (hoverViewTop < aboveView.getTop());

        if (isBelow || isAbove) {

            final long switchItemId = isBelow ? belowItemId : aboveItemId;
            View switchView = isBelow ? belowView : aboveView;
            final int originalItem = getPositionForView(mobileView);

            if (switchView == null) {
                updateNeighborIds(mobileItemId);
                return;
            }

            // The backing list is swapped and the adapter notified, so after relayout the dragged
            // item holds the neighbour's old slot.
            swapItems(networkList, originalItem, getPositionForView(switchView));

            ((BaseAdapter) getAdapter()).notifyDataSetChanged();

            // Resetting downY makes later deltas start from this point, and the pre-draw callback
            // adds the distance already moved to scrollOffset. Example: cellRect.top 100, downY
            // 200 and finger 260 give top 160; after the swap downY is 260 and scrollOffset is 60,
            // so a finger at 265 gives 100 + 5 + 60 = 165.
            downY = lastTouchY;

            // The neighbour's top before relayout is kept so its move can be animated from its old
            // place.
            final int switchViewStartTop = switchView.getTop();

            // The visibility of the two captured views is set one way up to KITKAT and the other
            // way on later platform levels.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
                mobileView.setVisibility(View.VISIBLE);
                switchView.setVisibility(View.INVISIBLE);
            }else{

                mobileView.setVisibility(View.INVISIBLE);
                switchView.setVisibility(View.VISIBLE);
            }
            // Neighbours are recomputed from the dragged item's new position for the next crossing
            // check.
            updateNeighborIds(mobileItemId);

            final ViewTreeObserver observer = getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // The listener removes itself, so it runs only for the first frame after the
                    // swap.
                    observer.removeOnPreDrawListener(this);

                    // The neighbour's view is looked up again by ID because relayout may have
                    // bound the item to a different child.
                    View switchView = findViewByItemId(switchItemId);
                    scrollOffset += deltaY;
                    int switchViewNewTop = switchView.getTop();
                    // The row is first shifted back to where it was drawn before the swap, then
                    // animated to a translation of 0 over animationDuration, so it appears to
                    // slide into its new slot.
                    switchView.setTranslationY(switchViewStartTop - switchViewNewTop);

                    ObjectAnimator animator = ObjectAnimator.ofFloat(switchView, View.TRANSLATION_Y, 0f);
                    animator.setDuration(animationDuration);
                    animator.start();
                    return true;
                }

            });
        }

    }

    /**
     * Exchanges two entries in place; the positions come from getPositionForView and must be valid
     * indices of the list.
     */
    private void swapItems(ArrayList arrayList, int position1, int position2) {
        Object temp = arrayList.get(position1);
        arrayList.set(position1, arrayList.get(position2));
        arrayList.set(position2, temp);
    }

    /**
     * Interpolates between two rectangles (the hover cell bounds)
     */
    private static final TypeEvaluator<Rect> RECT_EVALUATOR = new TypeEvaluator() {

        public Rect interpolateRect(float fraction, Rect startValue, Rect endValue) {
            return new Rect(interpolateInt(startValue.left, endValue.left, fraction),
                    interpolateInt(startValue.top, endValue.top, fraction),
                    interpolateInt(startValue.right, endValue.right, fraction),
                    interpolateInt(startValue.bottom, endValue.bottom, fraction));
        }

        // Linear interpolation truncated to int: from 100 to 200 at fraction 0.25 it gives 125.
        public int interpolateInt(int start, int end, float fraction) {
            return (int) (start + fraction * (end - start));
        }

        // Untyped entry point called by the animator; it casts both values to Rect.
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return interpolateRect(fraction, (Rect) startValue, (Rect) endValue);
        }

    };

    /**
     * Moves the hover cell to a corresponding position in the listView when dropped
     */
    private void finishDrag() {
        // The view is looked up before any state changes, so it is the dragged row's current view,
        // or null if that row is off screen.
        final View movingView = findViewByItemId(mobileItemId);
        if (dragging || waitingForScrollIdle) {
            dragging = false;
            waitingForScrollIdle = false;
            autoScrolling = false;
            activePointerId = noPointer;

            // While the list is still scrolling the drop is put off: waitingForScrollIdle is set
            // again, and the scroll listener calls finishDrag once the state turns idle.
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                waitingForScrollIdle = true;
                return;
            }

            // The drop target is the dragged row's current top in the original column.
            dragRect.offsetTo(cellRect.left, movingView.getTop());
            // Given a single value, the animator reads the drawable's current bounds as the start
            // and moves them to dragRect through RECT_EVALUATOR.
            ObjectAnimator a = ObjectAnimator.ofObject(hoverDrawable, "bounds", RECT_EVALUATOR, dragRect);
            a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each frame redraws the list so that dispatchDraw paints the hover image at
                    // its new bounds.
                    invalidate();
                }
            });
            a.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The list is disabled for the length of the drop animation and enabled again
                    // when it ends.
                    setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Resetting the IDs to -1 and clearing hoverDrawable returns the list to its
                    // no-drag state after the real row is shown again.
                    aboveItemId = -1;
                    mobileItemId = -1;
                    belowItemId = -1;
                    movingView.setVisibility(View.VISIBLE);
                    hoverDrawable = null;
                    setEnabled(true);
                    invalidate();
                }
            });
            a.start();
        } else {
            // With no drag active this only resets the pointer and auto-scroll flags.
            cancelDrag();
        }

    }


    /**
     * Called when the dragging event has been cancelled
     */
    private void cancelDrag() {
        final View movingView = findViewByItemId(mobileItemId);
        if (dragging) {
            aboveItemId = -1;
            mobileItemId = -1;
            belowItemId = -1;
            // Only an active drag has a hidden row and a hover image to restore; the flags below
            // are reset in every case.
            movingView.setVisibility(View.VISIBLE);
            hoverDrawable = null;
            invalidate();
        }
        dragging = false;
        autoScrolling = false;
        activePointerId = noPointer;
    }

    /**
     * Initializes and provides functionality for the scrollListener
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        // lastFirst and lastCount start at -1, so the first callback adopts the current values and
        // reports no change.
        private int currentFirst, currentCount, lastScrollState, lastFirst = -1, lastCount = -1;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {

            currentFirst = firstVisibleItem;
            currentCount = visibleItemCount;

            lastFirst = (lastFirst == -1) ? currentFirst : lastFirst;
            lastCount = (lastCount == -1) ? currentCount : lastCount;

            handleFirstChange();
            handleCountChange();

            lastFirst = currentFirst;
            lastCount = currentCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            lastScrollState = scrollState;
            // The outer scrollState is what finishDrag checks to decide whether the drop must
            // wait.
            DynamicListView.this.scrollState = scrollState;
            checkIdle();
        }

        private void checkIdle() {
            // Acts only on reaching idle with rows visible: an ongoing auto-scroll takes its next
            // step, or a drop that was put off is completed.
            if (currentCount > 0) {
                if (lastScrollState == SCROLL_STATE_IDLE) {
                    if (dragging && autoScrolling)
                        checkAutoScroll();
                    else if (waitingForScrollIdle)
                        finishDrag();
                }
            }
        }


        // A change in the first visible position during a drag means rows shifted under the hover
        // image, so the neighbours and the crossing test are redone.
        public void handleFirstChange() {
            if (currentFirst == lastFirst)
                return;

            if (dragging && mobileItemId != -1) {
                updateNeighborIds(mobileItemId);
                handleReorder();
            }
        }


        public void handleCountChange() {
            // Compares the end of the visible range: first 3 with 5 visible ends at 8, so first 4
            // with 4 visible also ends at 8 and does not count as a change.
            if (currentFirst + currentCount == lastFirst + lastCount)
                return;

            if (dragging && mobileItemId != -1) {
                updateNeighborIds(mobileItemId);
                handleReorder();
            }
        }
    };

    private void checkAutoScroll() {
        autoScrolling = autoScrollIfNeeded(dragRect);
    }

    public boolean autoScrollIfNeeded(Rect dragRect) {
        // The edge tests use the hover rectangle in list coordinates: a top at or above 0 means
        // up, and a bottom at or below the list's height means down.
        boolean dragUp = (dragRect.top <= 0);
        boolean dragDown = (dragRect.top + dragRect.height() >= getHeight());
        int scrollY = computeVerticalScrollOffset();
        int parentHeight = getHeight();
        int scrollExtent = computeVerticalScrollExtent();
        int scrollRange = computeVerticalScrollRange();

        // Scrolling is requested only while content remains in that direction, judged by comparing
        // offset, extent and range; smoothScrollBy with duration 0 moves by autoScrollDistance
        // pixels.
        if (dragUp && scrollY > 0) {
            smoothScrollBy(-autoScrollDistance, 0);
            return true;
        }
        if (dragDown && scrollY + scrollExtent < scrollRange) {
            smoothScrollBy(autoScrollDistance, 0);
            return true;
        }
        // A false result stops the repeated stepping that checkIdle would otherwise continue.
        return false;
    }

    /**
     * The list given here is the one that swapItems reorders during a drag.
     */
    public void setNetworkList(ArrayList<WifiNetwork> networkList) {
        this.networkList = networkList;
    }
}
