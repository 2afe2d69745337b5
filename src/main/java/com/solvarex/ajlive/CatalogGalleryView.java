/*
 * Shows catalog items as a horizontally paged grid: a PageView lays item views out page by page,
 * and a PageScrollView scrolls it and snaps to whole pages. PageView measures every child, sizes
 * all cells to the largest child, and derives columns and rows per page from its width and height.
 * It tracks two child indices, a focused selection and a fallback "selectable" slot, and shifts
 * both as views are inserted or removed. Arrow keys move the selection, and Enter or center
 * activates it or opens the context menu after a long press. Touches on items and on the scroll
 * view feed one shared press and click tracker. The outer class maps the base class's item
 * operations onto PageView children, each child carrying its Item as its tag.
 */
package com.solvarex.ajlive;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;

/**
 * Gallery-style implementation of {@link CatalogViewBase}.
 */
public class CatalogGalleryView extends CatalogViewBase {


    //////////
    // Inner classes

    private static class PageScrollView extends HorizontalScrollView {
        /**
         * Set when a fling starts and cleared by computeScroll once the scroll stops moving; while
         * set, onTouchEvent leaves page snapping to computeScroll.
         */
        boolean flinged = false;
        /**
         * Reset at the start of each computeScroll and set again by onScrollChanged, so after
         * super.computeScroll() it tells whether this animation step moved the scroll.
         */
        boolean scrolling = false;
        public PageScrollView(Context context) {
            super(context);
        }
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // An UNSPECIFIED spec falls back to the parent's current size, so the viewport, and
            // with it each page, matches the visible area.
            if (widthMode == MeasureSpec.UNSPECIFIED) {
                width = ((View)getParent()).getWidth();
            }
            if (heightMode == MeasureSpec.UNSPECIFIED) {
                height = ((View)getParent()).getHeight();
            }
            if (getChildCount() != 0) {
                // The single child gets AT_MOST specs of the viewport size; PageView takes that
                // size as its page size and reports a wider measured width, one page width per
                // page.
                int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
                int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
                getChildAt(0).measure(widthSpec, heightSpec);
            }
            setMeasuredDimension(width, height);
        }
        @Override
        public void fling(int velocityX) {
            flinged = true;
            super.fling(velocityX);
        }
        @Override
        public void computeScroll() {
            scrolling = false;
            super.computeScroll();
            // Fix the finishing scroll position here since fixing it in onTouchEvent() runs
            // before Scroller completely finishes its flinging.
            PageView pageView = getPageView();
            // A fling is over when a computeScroll pass ran without any scroll change; only then
            // is the position snapped.
            if (flinged && !scrolling && getChildCount() != 0) {
                flinged = false;
                // pageView.scrollToNearestPage() may start a new scrolling if it changes the view's scroll,
                // which is okay.
                pageView.scrollToNearestPage();
            }
        }
        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            scrolling = true;
        }
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean consumed = super.onTouchEvent(event);
            // If super.onTouchEvent started a fling for this ACTION_UP, flinged is already true
            // and snapping waits for computeScroll; otherwise the drag ends here and snaps at
            // once.
            if (!flinged && event.getAction() == MotionEvent.ACTION_UP && getChildCount() != 0) {
                getPageView().scrollToNearestPage();
            }
            return consumed;
        }
        private PageView getPageView() {
            return ((PageView)getChildAt(0));
        }
    }

    /**
     * Grid container that is the only child of a PageScrollView; several methods cast getParent()
     * to HorizontalScrollView and rely on that.
     */
    private class PageView extends ViewGroup implements View.OnFocusChangeListener, View.OnTouchListener,
                                            View.OnLongClickListener {

        /**
         * Defaults only; onMeasure recomputes colCount and rowCount from the children's sizes.
         */
        int colCount = 3;
        int rowCount = 3;

        /**
         * Stay -1 until the first measure pass; pageWidth is the viewport width, and childWidth
         * and childHeight are the largest child size.
         */
        int pageWidth = -1;
        int childWidth = -1;
        int childHeight = -1;

        /**
         * selection is the index of the selected and focused child, or -1. selectable is the slot
         * the next arrow key selects when there is no selection; setSelection(-1) copies the old
         * selection into it.
         */
        int selection = -1;
        int selectable = -1;

        PageView(Context context) {
            super(context);
            setFocusableInTouchMode(true);
            setHorizontalFadingEdgeEnabled(false);
        }

        @Override
        public void addView(View child, int index) {
            // When a selection exists only it is shifted. Example: selection 4 and insert at 2
            // give selection 5, so the same child stays selected.
            if (selection >= 0 && index <= selection) {
                ++selection;
            } else if (selectable >= 0 && index <= selectable) {
                ++selectable;
            }
            child.setOnFocusChangeListener(this);
            child.setOnTouchListener(this);
            child.setOnLongClickListener(this);
            child.setBackgroundResource(R.drawable.item_selector);
            super.addView(child, index);
            // Keeps the page of the, possibly shifted, selection on screen.
            ensureSelectionVisible();
        }

        @Override
        public void removeViewAt(int index) {
            // Removing the selected child, or the last child, clears the selection; it stays
            // selectable unless it was the last child. A removal before it shifts the index down
            // by one.
            if (selection >= 0) {
                if (index < selection) {
                    --selection;
                } else if (index == selection || getChildCount() == 1) {
                    setSelection(-1);
                    if (selectable == getChildCount() - 1)
                        selectable = -1;
                }
            } else if (selectable >= 0) {
                if (index < selectable) {
                    --selectable;
                } else if (index == selectable || getChildCount() == 1) {
                    selectable = -1;
                }
            }
            // Listeners are detached before super.removeViewAt, because getChildAt(index) must
            // still find the child.
            removeListeners(index);
            super.removeViewAt(index);
            ensureSelectionVisible();
        }

        @Override
        public void removeAllViews() {
            // Indices are reset and the view scrolls back to the first page before the children
            // are detached.
            selection = -1;
            selectable = -1;
            ensurePageVisible(0);
            int count = getChildCount();
            for (int i=0; i<count; i++) {
                removeListeners(i);
            }
            super.removeAllViews();
        }

        private void removeListeners(int index) {
            View child = getChildAt(index);
            child.setOnLongClickListener(null);
            child.setOnTouchListener(null);
            child.setOnFocusChangeListener(null);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // An UNSPECIFIED spec reuses the cell size and grid from the previous measure pass.
            if (widthMode == MeasureSpec.UNSPECIFIED) {
                width = childWidth * colCount;
            }
            if (heightMode == MeasureSpec.UNSPECIFIED) {
                height = childHeight * rowCount;
            }
            // Measure the children to obtain their natural sizes.
            childWidth = 0;
            childHeight = 0;
            int childCount = getChildCount();
            for (int i=0; i<childCount; i++) {
                View child = getChildAt(i);
                LayoutParams params = child.getLayoutParams();
                int widthSpec;
                // A fixed size that fits is passed EXACTLY, FILL_PARENT gets the whole page size,
                // and anything else, including a fixed size that is too large, is capped with
                // AT_MOST.
                if (params.width >= 0 && params.width <= width) {
                    widthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
                } else if (params.width == LayoutParams.FILL_PARENT) {
                    widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                } else {
                    widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
                }
                int heightSpec;
                if (params.height >= 0 && params.height <= height) {
                    heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
                } else if (params.height == LayoutParams.FILL_PARENT) {
                    heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                } else {
                    heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
                }
                child.measure(widthSpec, heightSpec);
                int w = child.getMeasuredWidth();
                // Every cell takes the largest width and height of any child, so all cells are the
                // same size.
                if (w > childWidth) {
                    childWidth = w;
                }
                int h = child.getMeasuredHeight();
                if (h > childHeight) {
                    childHeight = h;
                }
            }
            // Calculate the number of columns and the number of rows in each page.
            pageWidth = width;
            // With no children, or children of zero size, all children go on one row and colCount
            // may be 0; the pageCap check below then keeps the page count at 1.
            if (childWidth == 0 || childHeight == 0) {
                colCount = childCount;
                rowCount = 1;
            } else {
                // Example: width 480 with childWidth 150 gives 3 columns, and height 600 with
                // childHeight 180 gives 3 rows. pageCap is 9, so 20 children need (20+8)/9 = 3
                // pages and a measured width of 1440.
                colCount = width / childWidth;
                rowCount = height / childHeight;
            }
            int pageCap = colCount * rowCount;
            int numPages = (pageCap == 0) ? 1 : (childCount + pageCap - 1) / pageCap;
            setMeasuredDimension(pageWidth * numPages, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int count = getChildCount();
            for (int i=0; i<count; i++) {
                Rect rect = getChildRect(i);
                getChildAt(i).layout(rect.left, rect.top, rect.right, rect.bottom);
            }
            if (changed) {
                ensureSelectionVisible();
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            ensureSelectionVisible();
        }

        /**
         * Spare space on a page is split evenly around the cells, before the first and after the
         * last. Example: pageWidth 480 with 3 cells of 150 leaves 30, so xGap = 30/4 = 7. Index 10
         * with pageCap 9 is page 1, row 0, column 1, so x = 480 + 150 + 2*7 = 644.
         */
        private Rect getChildRect(int index) {
            int pageHeight = getHeight();
            int xGap = (pageWidth - colCount * childWidth) / (colCount + 1);
            int yGap = (pageHeight - rowCount * childHeight) / (rowCount + 1);
            int pageCap = colCount * rowCount;
            int page = index / pageCap;
            index %= pageCap;
            int row = index / colCount;
            int col = index % colCount;
            int x = pageWidth * page + childWidth * col + (col + 1) * xGap;
            int y = childHeight * row + (row + 1) * yGap;
            return new Rect(x, y, x + childWidth, y + childHeight);
        }

        private int getCurrentPage() {
            // childWidth is not positive before the first measure or when there are no visible
            // children; page 0 is used then.
            if (childWidth <= 0) {
                return 0;
            }
            // Rounds to the nearest page: scrollX is divided by the page width, and a remainder of
            // at least half a page counts as the next page.
            int offset = ((HorizontalScrollView)getParent()).getScrollX();
            // Example: pageWidth 480 and scrollX 700 give page 1 with 220 left over, below 240, so
            // page 1. scrollX 730 leaves 250 and gives page 2.
            int currentPage = offset / pageWidth;
            int offsetInPage = offset % pageWidth;
            if (offsetInPage >= (pageWidth >> 1)) {
                ++currentPage;
            }
            return currentPage;
        }

        private Rect getPageRect(int number) {
            int height = getHeight();
            int x = number * pageWidth;
            return new Rect(x, 0, x + pageWidth, height);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            // Key-down posts a runnable after the long-press timeout. If it runs while still the
            // pending one, it shows the context menu and clears the field, so the following key-up
            // is consumed without activating. A key-up that finds it still pending activates the
            // selection. The identity check makes a runnable from an earlier press do nothing.
            if (selection >= 0 && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                if (action == KeyEvent.ACTION_DOWN) {
                    pendingLongPress = new Runnable() {
                        public void run() {
                            if (pendingLongPress == this) {
                                pendingLongPress = null;
                                showContextMenuForChild(getChildAt(selection));
                            }
                        }
                    };
                    postDelayed(pendingLongPress, ViewConfiguration.getLongPressTimeout());
                    return false;
                } else if (action == KeyEvent.ACTION_UP) {
                    if (pendingLongPress == null) {
                        // No pending long-press. Consume the event to prevent context menu.
                        return true;
                    }
                    pendingLongPress = null;
                    onItemActivated(selection);
                    return true;
                }
            }
            // super.dispatchKeyEvent is never called, so children get no key events through this
            // view. Only arrow key-downs are handled here; all other keys and actions return
            // false.
            int direction = DIRECTION_NONE;
            if (action == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    direction = DIRECTION_LEFT;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    direction = DIRECTION_RIGHT;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    direction = DIRECTION_UP;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    direction = DIRECTION_DOWN;
                    break;
                }
                if (direction != DIRECTION_NONE) {
                    moveSelection(direction);
                    return true;
                }
            }
            return false;
        }

        private static final int DIRECTION_NONE = 0;
        private static final int DIRECTION_LEFT = 1;
        private static final int DIRECTION_RIGHT = 2;
        private static final int DIRECTION_UP = 3;
        private static final int DIRECTION_DOWN = 4;

        /**
         * With no selection, any arrow only sets a selection (the selectable slot, else the first
         * item of the current page) and ignores the direction. Left and right wrap across pages;
         * up and down stop at the first and last row of the page. Example, 3x3: selection 9 is
         * page 1, row 0, column 0, and LEFT goes to column 2 of page 0, index 2. A target outside
         * 0..count-1 is ignored.
         */
        private void moveSelection(int direction) {
            int count = getItemCount();
            int pageCap = colCount * rowCount;
            if (selection < 0) {
                // No current selection. Move the selected position within the current page.
                if (selectable >= 0) {
                    setSelection(selectable);
                } else if (count > 0) {
                    setSelection(getCurrentPage() * pageCap);
                }
            } else {
                // Move current selection to left/right/up/down.
                int page = selection / pageCap;
                int index = selection % pageCap;
                int row = index / colCount;
                int col = index % colCount;
                switch (direction) {
                case DIRECTION_LEFT:
                    if (--col < 0) {
                        col = colCount - 1;
                        --page;
                    }
                    break;
                case DIRECTION_RIGHT:
                    if (++col == colCount) {
                        col = 0;
                        ++page;
                    }
                    break;
                case DIRECTION_UP:
                    if (--row < 0) {
                        ++row;
                    }
                    break;
                case DIRECTION_DOWN:
                    if (++row == rowCount) {
                        --row;
                    }
                    break;
                }
                int newSelection = page * pageCap + row * colCount + col;
                if (newSelection >= 0 && newSelection < count) {
                    setSelection(newSelection);
                }
            }
        }

        void setSelection(int index) {
            // Selecting the same index does nothing. Clearing the selection moves focus to
            // PageView itself and keeps the old index as selectable. Selecting a child focuses
            // that child, which onFocusChange accepts because it now matches selection.
            if (index == selection) {
                return;
            }
            int oldSel = selection;
            selection = index;
            if (oldSel >= 0) {
                getChildAt(oldSel).setSelected(false);
            }
            View selectedChild = null;
            if (index < 0) {
                selectable = oldSel;
                requestFocus();
            } else {
                selectedChild = getChildAt(index);
                selectedChild.setSelected(true);
                selectedChild.requestFocus();
            }
            ensureSelectionVisible();
            // The base class gets the selected child, or null when the selection is cleared.
            updateContextmenuListener(this, selectedChild);
        }

        void setSelectable(int index) {
            if (selection < 0) {
                // Has effect only while nothing is selected; a negative index means the first item
                // of the current page, e.g. page 2 of a 3x3 grid gives 18.
                selectable = (index < 0) ? getCurrentPage() * colCount * rowCount : index;
                ensureSelectionVisible();
            }
        }

        private void ensureSelectionVisible() {
            // Falls back to selectable, so the page of the fallback slot stays visible even
            // without a selection.
            int selection = (this.selection >= 0) ? this.selection : this.selectable;
            if (selection >= 0) {
                ensurePageVisible(selection / (colCount * rowCount));
            }
        }

        private void ensurePageVisible(int number) {
            Rect rect = getPageRect(number);
            HorizontalScrollView scrollView = (HorizontalScrollView)getParent();
            // Asks the scroll view to bring the whole page rectangle into view, animated because
            // immediate is false.
            scrollView.requestChildRectangleOnScreen(this, rect, false);
        }

        public boolean showContextMenuForChild(View originalView) {
            Item item = (Item)originalView.getTag();
            // The info is kept in a field so getContextMenuInfo() can return it for this child's
            // menu.
            contextMenuInfo = new AdapterView.AdapterContextMenuInfo(originalView, getItemIndex(item), originalView.getId());
            return super.showContextMenuForChild(originalView);
        }

        protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
            return contextMenuInfo;
        }

        void scrollToNearestPage() {
            HorizontalScrollView scrollView = (HorizontalScrollView)getParent();
            int offset = scrollView.getScrollX();
            // Example, pageWidth 480: scrollX 700 leaves 220, not above 240, so it scrolls back
            // 220 to 480. scrollX 750 leaves 270, which becomes -210, so it scrolls forward 210 to
            // 960. An offset of exactly 0 scrolls nothing.
            int pageOffset = offset % pageWidth;
            if (pageOffset != 0) {
                if (pageOffset > (pageWidth >> 1)) {
                    pageOffset -= pageWidth;
                }
                scrollView.smoothScrollBy(-pageOffset, 0);
            }
            if (selection < 0) {
                // Update selectable to be an item within the page which is closest to the center of the visible range.
                int page = offset / pageWidth;
                // A negative pageOffset means the snap goes forward, so the target page is one
                // past offset / pageWidth.
                if (pageOffset < 0) {
                    page++;
                }
                int pageCap = colCount * rowCount;
                int firstInPage = page * pageCap;
                // A selectable already on the target page is kept; otherwise it moves to that
                // page's first item.
                if (selectable < 0 || firstInPage > selectable || selectable >= firstInPage + pageCap) {
                    selectable = firstInPage;
                }
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Children can take focus in touch mode; a child that gains focus without being the
            // selection sends focus back to the selected child or to PageView, so focus follows
            // selection.
            if (hasFocus) {
                Item item = (Item)v.getTag();
                if (getItemIndex(item) != selection) {
                    View focused = (selection >= 0) ? getChildAt(selection) : this;
                    focused.requestFocus();
                }
            }
        }

        /**
         * clickView is the item pressed by the current touch, or null. clickX and clickY are the
         * ACTION_DOWN point in screen coordinates.
         */
        private View clickView = null;
        private int clickX = -1;
        private int clickY = -1;

        /**
         * Attached to every child and to the scroll view. Screen coordinates make events from
         * either source comparable. A touch on empty space has no Item tag, so it only clears the
         * selection and records the start point. Returning false lets the view's own handling,
         * scrolling and long click, still run.
         */
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Any touch drops the keyboard selection; the touched item becomes only the
                // selectable slot.
                setSelection(-1);
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                clickX = location[0] + (int)event.getX();
                clickY = location[1] + (int)event.getY();
                Object tag = v.getTag();
                if (tag instanceof Item) {
                    clickView = v;
                    clickView.setPressed(true);
                    setSelectable(getItemIndex((Item)clickView.getTag()));
                    updateContextmenuListener(this, clickView);
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (clickView != null) {
                    // Moving past slop cancels the press for the rest of the gesture. Within slop
                    // the pressed state follows whether the pointer is still over the item.
                    if (distanceFromClick(v, event) >= slop) {
                        clickView.setPressed(false);
                        updateContextmenuListener(this, null);
                        clickView = null;
                    } else {
                        boolean pressed = isWithinClickView(v, event);
                        clickView.setPressed(pressed);
                        updateContextmenuListener(this, pressed ? clickView : null);
                    }
                }
            } else if (action == MotionEvent.ACTION_UP) {
                if (clickView != null) {
                    clickView.setPressed(false);
                    updateContextmenuListener(this, null);
                    // Activation needs the release within slop of the start point and inside the
                    // pressed item.
                    if (distanceFromClick(v, event) < slop && isWithinClickView(v, event)) {
                        Item item = (Item)clickView.getTag();
                        onItemActivated(getItemIndex(item));
                    }
                    clickView = null;
                }
            }
            return false;
        }

        /**
         * Returns the squared distance, dx*dx + dy*dy; callers compare it directly with slop.
         */
        private int distanceFromClick(View v, MotionEvent event) {
            assert (clickView != null);
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            int x = location[0] + (int)event.getX();
            int y = location[1] + (int)event.getY();
            int dx = x - clickX;
            int dy = y - clickY;
            return dx * dx + dy * dy;
        }

        private boolean isWithinClickView(View v, MotionEvent event) {
            assert (clickView != null);
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            int x = location[0] + (int)event.getX();
            int y = location[1] + (int)event.getY();
            clickView.getLocationOnScreen(location);
            int xmin = location[0];
            int ymin = location[1];
            int xmax = xmin + clickView.getWidth();
            int ymax = ymin + clickView.getHeight();
            return xmin <= x && x < xmax && ymin <= y && y < ymax;
        }

        /**
         * The long-press runnable of the current Enter or center key press, or null once it has
         * fired or the key was released.
         */
        Runnable pendingLongPress = null;

        ContextMenu.ContextMenuInfo contextMenuInfo = null;

        /**
         * Cancels the touch press so the following ACTION_UP does not also activate the item, and
         * moves focus to PageView before the context menu is shown.
         */
        public boolean onLongClick(View v) {
            if (clickView != null) {
                clickView.setPressed(false);
                clickView = null;
                requestFocus();
            }
            return showContextMenuForChild(v);
        }

    }


    //////////
    // Implementation

    private PageView pageView = null;

    /**
     * The scroll view also uses pageView as its touch listener, so touches outside any item still
     * clear the selection.
     */
    public CatalogGalleryView(Activity activity, Ad.BannerHandler bannerAdHandler, StatusView statusView) {
        super(activity, R.layout.catalog_list_view_item, bannerAdHandler, statusView);
        PageScrollView scrollView = new PageScrollView(activity);
        pageView = new PageView(activity);
        scrollView.addView(pageView);
        scrollView.setOnTouchListener(pageView);
        setContentView(scrollView);
    }

    @Override
    protected int getItemCount() {
        return pageView.getChildCount();
    }

    @Override
    protected Item getItem(int index) {
        return (Item)pageView.getChildAt(index).getTag();
    }

    @Override
    protected Item getItem(View itemView) {
        return (Item)itemView.getTag();
    }

    @Override
    protected int getItemIndex(Item item) {
        int count = pageView.getChildCount();
        for (int i=0; i<count; i++) {
            if (pageView.getChildAt(i).getTag() == item) {
                return i;
            }
        }
        throw new AssertionError("Unknown item");
    }

    @Override
    protected View getItemView(Item item) {
        return contentView.findViewWithTag(item);
    }

    @Override
    protected void doReset() {
        pageView.removeAllViews();
    }

    @Override
    protected int doInsert(Item item, int index) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with pageView as parent but not attaching gives the view layout params;
        // addView then places it at index and shifts the selection indices.
        View itemView = inflater.inflate(R.layout.catalog_gallery_view_item, pageView, false);
        itemView.setFocusableInTouchMode(true);
        itemView.setTag(item);
        item.fillView(itemView);
        pageView.addView(itemView, index);
        return pageView.getChildCount();
    }

    @Override
    protected int doRemove(int index) {
        // The tag is cleared first, so getItemView can no longer find the removed view by its
        // Item.
        pageView.getChildAt(index).setTag(null);
        pageView.removeViewAt(index);
        return pageView.getChildCount();
    }

    /**
     * Only moves the selectable slot through PageView.setSelectable; focus and highlight are
     * untouched, and the call is ignored while a selection exists.
     */
    @Override
    void setSelection(int index) {
        pageView.setSelectable(index);
    }

}
