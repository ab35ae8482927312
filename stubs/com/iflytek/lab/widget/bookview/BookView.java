// Stands in for the maker's reader page view (com.iflytek.lab.widget.bookview.BookView): it asks its
// BookViewModel for the current, next and previous page renderers, draws the current one, turns pages on
// taps or swipes at the sides (no animation) and raises the menu on a tap in the middle.
package com.iflytek.lab.widget.bookview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.iflytek.lab.widget.bookview.canvas.HMCanvas;
import com.iflytek.lab.widget.helper.ColorOrBitmapBackground;

import java.util.ArrayList;
import java.util.List;

public class BookView extends View {

    private static final String TAG = "BookView";

    /**
     * state: 0 at rest, 1 turning to the next page, 2 turning to the previous one.
     */
    public interface IOnPageFlipStateChangedListener {
        void onPageFlipStateChanged(int state, boolean isFlipping);
    }

    public interface IOnBookViewPreparedListener {
        void onBookViewPrepared();
    }

    public interface IOnPopupMenuListener {
        void onPopupBookViewMenu();
    }

    /**
     * direction: 1 past the last page, 2 before the first page.
     */
    public interface IOnForceMoveListener {
        void onForceMove(int direction);
    }

    /**
     * direction: 1 next, 2 previous; byUser is false for flips the program asked for.
     */
    public interface IOnPageTurnListener {
        void onPageTurned(int direction, boolean byUser);
    }

    private final List<IOnPageFlipStateChangedListener> flipListeners = new ArrayList<>();
    private final List<IOnBookViewPreparedListener> preparedListeners = new ArrayList<>();
    private final List<IOnPopupMenuListener> menuListeners = new ArrayList<>();
    private final List<IOnForceMoveListener> forceMoveListeners = new ArrayList<>();
    private IOnPageTurnListener pageListener;

    private BookViewModel model;
    private PageRenderer current;
    private BookViewEventNode currentNode;
    private ColorOrBitmapBackground pageBackground;
    private int backgroundColor = 0xFFF6F1E7;
    private int flipMode = 0;
    private int flipState = 0;
    private int changeCount = 0;
    private boolean prepared = false;

    private Bitmap pageBitmap;
    private HMCanvas pageCanvas;
    private final BookViewAttrs attrs = new BookViewAttrs();

    private float downX, downY;
    private final int touchSlop;

    private final PageRenderer.IOnPageDataChangedListener dataListener = new PageRenderer.IOnPageDataChangedListener() {
        @Override
        public void onPageDataChanged(PageRenderer renderer) {
            if (renderer == current) {
                postInvalidate();
            }
        }
    };

    public BookView(Context context) {
        this(context, null);
    }

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    /**
     * The prepared listeners hear only the first layout; a model set later is prepared by its owner.
     */
    public void setModel(BookViewModel model) {
        this.model = model;
        reloadPages();
    }

    public BookViewModel getModel() {
        return model;
    }

    public void setPageBackground(ColorOrBitmapBackground background) {
        this.pageBackground = background;
        invalidate();
    }

    public void setPageBackgroundColor(int color) {
        this.backgroundColor = color;
        invalidate();
    }

    public void setFlipMode(int flipMode) {
        this.flipMode = flipMode;
    }

    public int getFlipMode() {
        return flipMode;
    }

    public int getFlipState() {
        return flipState;
    }

    public boolean isFlipping() {
        return flipState != 0;
    }

    /**
     * Number of page turns since the model was set.
     */
    public int getChangeCount() {
        return changeCount;
    }

    public int getFlipOffset() {
        return 0;
    }

    public void cancelFlip() {
        setFlipState(0);
    }

    public int getPageWidth() {
        int width = getWidth();
        return width > 0 ? width : getResources().getDisplayMetrics().widthPixels;
    }

    public int getPageHeight() {
        int height = getHeight();
        return height > 0 ? height : getResources().getDisplayMetrics().heightPixels;
    }

    public PageRenderer getCurrentPage() {
        return current;
    }

    /**
     * Redraws the page renderers already held.
     */
    public void refresh() {
        postInvalidate();
    }

    /**
     * Drops the held page and asks the model for the current one on the next draw.
     */
    public void reloadPages() {
        if (current != null) {
            current.setOnPageDataChangedListener(null);
        }
        current = null;
        currentNode = null;
        postInvalidate();
    }

    public boolean flipToNextPage(boolean animated) {
        return flip(true, false);
    }

    public boolean flipToPrevPage(boolean animated) {
        return flip(false, false);
    }

    /**
     * Moves the rectangle from page coordinates to screen coordinates.
     */
    public void mapToScreen(RectF rect, PageRenderer renderer) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        rect.offset(location[0], location[1]);
    }

    public void addPageFlipListener(IOnPageFlipStateChangedListener listener) {
        if (listener != null && !flipListeners.contains(listener)) {
            flipListeners.add(listener);
        }
    }

    public void removePageFlipListener(IOnPageFlipStateChangedListener listener) {
        flipListeners.remove(listener);
    }

    public void addPreparedListener(IOnBookViewPreparedListener listener) {
        if (listener != null) {
            preparedListeners.add(listener);
        }
    }

    public void addPopupMenuListener(IOnPopupMenuListener listener) {
        if (listener != null) {
            menuListeners.add(listener);
        }
    }

    public void addForceMoveListener(IOnForceMoveListener listener) {
        if (listener != null) {
            forceMoveListeners.add(listener);
        }
    }

    public void setPageListener(IOnPageTurnListener listener) {
        this.pageListener = listener;
    }

    public IOnPageTurnListener getPageListener() {
        return pageListener;
    }

    /**
     * Asks the model whether a page exists that way; 0 tells the force-move listeners, 2 waits.
     */
    private boolean flip(boolean next, boolean byUser) {
        if (model == null || !model.isDataReady() || flipState != 0) {
            return false;
        }
        int type = next ? model.getFlipTypeToNextPage(flipMode) : model.getFlipTypeToPrevPage(flipMode);
        if (type == 0) {
            for (IOnForceMoveListener listener : new ArrayList<>(forceMoveListeners)) {
                listener.onForceMove(next ? 1 : 2);
            }
            return false;
        } else if (type != 1) {
            return false;
        }
        setFlipState(next ? 1 : 2);
        try {
            PageRenderer page = next ? model.getNextPageNode(dataListener) : model.getPrevPageNode(dataListener);
            if (next) {
                model.flippedToNextPage(!byUser, flipMode);
            } else {
                model.flippedToPrevPage(!byUser, flipMode);
            }
            if (current != null) {
                current.setOnPageDataChangedListener(null);
            }
            current = page;
            currentNode = null;
            changeCount++;
        } finally {
            setFlipState(0);
        }
        if (pageListener != null) {
            pageListener.onPageTurned(next ? 1 : 2, byUser);
        }
        postInvalidate();
        return true;
    }

    private void setFlipState(int state) {
        if (flipState == state) {
            return;
        }
        flipState = state;
        for (IOnPageFlipStateChangedListener listener : new ArrayList<>(flipListeners)) {
            listener.onPageFlipStateChanged(state, state != 0);
        }
    }

    private void notifyPrepared() {
        for (IOnBookViewPreparedListener listener : new ArrayList<>(preparedListeners)) {
            listener.onBookViewPrepared();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (model != null) {
            model.onSizeChanged(w, h, oldw, oldh, 0);
        }
        reloadPages();
        if (!prepared && w > 0 && h > 0) {
            prepared = true;
            notifyPrepared();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (pageBitmap == null || pageBitmap.getWidth() != width || pageBitmap.getHeight() != height) {
            if (pageBitmap != null) {
                pageBitmap.recycle();
            }
            pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pageCanvas = new HMCanvas(pageBitmap);
        }
        attrs.mScreenWidth = width;
        attrs.mScreenHeight = height;
        if (pageBackground != null) {
            pageBackground.draw(pageCanvas);
        } else {
            pageCanvas.drawColor(backgroundColor);
        }
        try {
            if (model != null && model.isDataReady()) {
                if (current == null) {
                    current = model.getCurrPageNode(dataListener);
                }
                if (current != null) {
                    current.setOnPageDataChangedListener(dataListener);
                    currentNode = current.renderPage(pageCanvas, pageBackground, attrs);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "绘制页面出错", e);
        }
        canvas.drawBitmap(pageBitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) > touchSlop * 3 && Math.abs(dx) > Math.abs(dy)) {
                    flip(dx < 0, true);
                } else if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) {
                    onTap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    private void onTap(float x, float y) {
        if (currentNode != null && currentNode.dispatchClick(x, y)) {
            return;
        }
        int width = getWidth();
        if (x < width / 3f) {
            flip(false, true);
        } else if (x > width * 2 / 3f) {
            flip(true, true);
        } else {
            for (IOnPopupMenuListener listener : new ArrayList<>(menuListeners)) {
                listener.onPopupBookViewMenu();
            }
        }
    }
}
