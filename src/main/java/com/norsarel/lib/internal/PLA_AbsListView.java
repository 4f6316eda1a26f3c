/*
 * place is the core: it lays out headers, then items into the shortest column, then footers, all
 * in content coordinates. It measures items only as far as the visible window needs and attaches
 * only items that overlap it. Scrolling, layout, flings and jumpTo all go through scrollContentTo,
 * which clamps the offset and calls place, and then dispatchScroll reports changes. Per-item
 * heights live in parallel arrays rebuilt by dataChanged. Views leaving the window go to per-type
 * scrap lists that obtain reuses. Touch handling moves through REST, DOWN, SCROLL and FLING;
 * subclasses can take drags at the ends through pullBy and releasePull.
 */
package com.norsarel.lib.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.norsarel.view.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Vertically scrolling "waterfall" list: items are laid out in plaColumnNumber columns (default 2),
 * each one under the column that is shortest at that point. Header and footer views span the full
 * width. Only items that meet the visible window are attached; their views are recycled by view
 * type, and the heights of items off screen are remembered as long as the adapter returns the same
 * item object for that position.
 */
public class PLA_AbsListView extends PLA_AdapterView<ListAdapter> {

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(PLA_AbsListView view, int scrollState);

		/** Positions count the header views first and the footer views last. */
		void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	/**
	 * Touch modes: REST is idle, DOWN is a press not yet past the touch slop, SCROLL is a drag,
	 * and FLING is a running fling.
	 */
	private static final int REST = 0, DOWN = 1, SCROLL = 2, FLING = 3;

	/** Remembers the adapter view type a recycled item view was made for. */
	private static class ItemParams extends ViewGroup.LayoutParams {
		int viewType;

		ItemParams(ViewGroup.LayoutParams p) {
			// A view without params gets full width and wrapped height.
			super(p == null ? new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT) : p);
		}
	}

	private ListAdapter mAdapter;
	/**
	 * A data change keeps heights for unchanged items; an invalidation drops every height.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged(true);
		}

		@Override
		public void onInvalidated() {
			dataChanged(false);
		}
	};
	private final int mColumnCount;
	private final ArrayList<View> mHeaders = new ArrayList<View>();
	/**
	 * Parallel to mHeaders; tells clickAt whether a tap on that header reports a click.
	 */
	private final ArrayList<Boolean> mHeaderSelectable = new ArrayList<Boolean>();
	private final ArrayList<View> mFooters = new ArrayList<View>();

	// per item: adapter object, measured height, whether that height is still valid
	private int mItemCount;
	/**
	 * mKey, mHeight and mKnown are parallel, each holding mItemCount entries indexed by adapter
	 * position.
	 */
	private Object[] mKey = new Object[0];
	private int[] mHeight = new int[0];
	private boolean[] mKnown = new boolean[0];
	/**
	 * Maps adapter position to the attached view; place rebuilds it on every pass.
	 */
	private SparseArray<View> mActive = new SparseArray<View>();
	private final SparseArray<ArrayList<View>> mScrap = new SparseArray<ArrayList<View>>();
	/**
	 * True when the last place reached the last item, which is when mContentBottom is the real
	 * end.
	 */
	private boolean mAllPlaced;
	/**
	 * Bottom of the footers plus bottom padding, in content coordinates.
	 */
	private int mContentBottom;
	private boolean mStackFromBottom;

	private OnScrollListener mOnScrollListener;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * The last values given to onScroll; -1 makes the first report always go out.
	 */
	private int mLastFirst = -1, mLastCount = -1, mLastTotal = -1;

	private final OverScroller mScroller;
	private VelocityTracker mVelocity;
	private final int mTouchSlop, mMinFling, mMaxFling;
	private int mTouchMode = REST;
	/**
	 * mLastY keeps the fraction of a drag left over from integer scroll steps.
	 */
	private float mDownY, mLastY;

	public PLA_AbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinterestLikeAdapterView);
		// Fewer than one column is raised to one.
		mColumnCount = Math.max(1, a.getInt(R.styleable.PinterestLikeAdapterView_plaColumnNumber, 2));
		a.recycle();
		mScroller = new OverScroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFling = vc.getScaledMinimumFlingVelocity();
		mMaxFling = vc.getScaledMaximumFlingVelocity();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		// Heights are dropped and scrap is cleared because view types from the old adapter mean
		// nothing to the new one.
		dataChanged(false);
		mScrap.clear();
		mScroller.abortAnimation();
		scrollTo(0, 0);
	}

	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}

	public boolean isStackFromBottom() {
		return mStackFromBottom;
	}

	/** While set, each layout scrolls to the end of the content. */
	public void setStackFromBottom(boolean stackFromBottom) {
		if (mStackFromBottom != stackFromBottom) {
			mStackFromBottom = stackFromBottom;
			requestLayout();
		}
	}

	protected void addHeaderView(View v, boolean selectable) {
		mHeaders.add(v);
		mHeaderSelectable.add(selectable);
		// Headers keep child indexes ahead of any item views.
		addView(v, mHeaders.size() - 1);
	}

	protected void addFooterView(View v) {
		mFooters.add(v);
		addView(v);
	}

	/** Lets a subclass use a drag at the ends of the list; returns true when it took dy. */
	protected boolean pullBy(int dy) {
		return false;
	}

	/** Called when a drag ends; returns true when it ended a pull taken by pullBy. */
	protected boolean releasePull() {
		return false;
	}

	/** Stops a fling and scrolls to y, or to the end of the content when toEnd. */
	protected void jumpTo(int y, boolean toEnd) {
		if (mTouchMode == FLING) {
			mScroller.abortAnimation();
			mTouchMode = REST;
			setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
		}
		if (toEnd) {
			place(getScrollY(), getScrollY() + getHeight(), true);
			y = mContentBottom - getHeight();
		}
		scrollContentTo(y, true);
	}

	/** True when the whole content is laid out and scrolled to its end. */
	protected boolean isAtEnd() {
		return mAllPlaced && getScrollY() >= mContentBottom - getHeight();
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ItemParams(null);
	}

	/**
	 * Rebuilds the per-item arrays for the current count. A height is kept only when keepHeights
	 * is set and the item at that position is the same non-null object as before, so an adapter
	 * that returns new objects from getItem gets every item measured again.
	 */
	private void dataChanged(boolean keepHeights) {
		int n = mAdapter == null ? 0 : mAdapter.getCount();
		Object[] key = new Object[n];
		int[] height = new int[n];
		boolean[] known = new boolean[n];
		for (int p = 0; p < n; p++) {
			key[p] = mAdapter.getItem(p);
			if (keepHeights && p < mItemCount && mKnown[p] && key[p] != null && key[p] == mKey[p]) {
				known[p] = true;
				height[p] = mHeight[p];
			}
		}
		mItemCount = n;
		mKey = key;
		mHeight = height;
		mKnown = known;
		// attached views are bound again on the next layout
		for (int i = 0; i < mActive.size(); i++) {
			// Attached views are detached into scrap so the next layout binds them to the new
			// data.
			recycle(mActive.valueAt(i));
		}
		mActive.clear();
		requestLayout();
		invalidate();
	}

	private View obtain(int p) {
		int type = mAdapter.getItemViewType(p);
		// A negative view type gets no scrap list, so such views are never reused.
		ArrayList<View> scrap = type >= 0 ? mScrap.get(type) : null;
		View convert = scrap != null && !scrap.isEmpty() ? scrap.remove(scrap.size() - 1) : null;
		View v = mAdapter.getView(p, convert, this);
		// When the adapter made a new view instead of using convert, convert goes back to scrap.
		if (convert != null && convert != v) {
			scrap.add(convert);
		}
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		ItemParams ip = lp instanceof ItemParams ? (ItemParams) lp : new ItemParams(lp);
		ip.viewType = type;
		if (ip != lp) {
			v.setLayoutParams(ip);
		}
		return v;
	}

	private void recycle(View v) {
		if (v.getParent() == this) {
			removeViewInLayout(v);
		}
		// Relies on obtain having given every item view ItemParams.
		int type = ((ItemParams) v.getLayoutParams()).viewType;
		if (type >= 0) {
			ArrayList<View> scrap = mScrap.get(type);
			if (scrap == null) {
				scrap = new ArrayList<View>();
				mScrap.put(type, scrap);
			}
			scrap.add(v);
		}
	}

	private void measureView(View v, int width) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		// A fixed layout height is measured exactly; anything else may be as tall as its content
		// needs.
		int hs = lp != null && lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), hs);
	}

	private int layoutFull(View v, int left, int top, int width) {
		int h = 0;
		// A GONE view takes zero height but is still laid out at its position.
		if (v.getVisibility() != GONE) {
			measureView(v, width);
			h = v.getMeasuredHeight();
		}
		v.layout(left, top, left + width, top + h);
		return top + h;
	}

	/**
	 * Places headers, items and footers in content coordinates, measuring items as far as the
	 * window [winTop, winBottom] needs (all of them when measureAll), and attaches exactly the items
	 * that meet the window.
	 */
	private void place(int winTop, int winBottom, boolean measureAll) {
		int left = getPaddingLeft();
		int width = getWidth() - left - getPaddingRight();
		if (width <= 0) {
			return;
		}
		int y = getPaddingTop();
		for (View h : mHeaders) {
			y = layoutFull(h, left, y, width);
		}
		// Integer division leaves the remainder unused at the right, for example a width of 1081
		// in two columns gives two 540-pixel columns and one spare pixel.
		int colWidth = width / mColumnCount;
		int[] bottoms = new int[mColumnCount];
		Arrays.fill(bottoms, y);
		SparseArray<View> active = new SparseArray<View>();
		int p = 0;
		for (; p < mItemCount; p++) {
			int c = 0;
			// Picks the shortest column, the lowest index on ties.
			for (int k = 1; k < mColumnCount; k++) {
				if (bottoms[k] < bottoms[c]) {
					c = k;
				}
			}
			int top = bottoms[c];
			// An unmeasured item starting below the window ends the pass, because every item after
			// it depends on its height.
			if (!mKnown[p] && top > winBottom && !measureAll) {
				break;
			}
			View v = mActive.get(p);
			// Removed from the old map, so whatever is left there afterwards has left the window.
			mActive.remove(p);
			boolean fresh = false;
			// A view is needed when the height is unknown and must be measured, or when the known
			// extent overlaps the window.
			if (v == null && (!mKnown[p] || top + mHeight[p] >= winTop && top <= winBottom)) {
				v = obtain(p);
				fresh = true;
			}
			// Also measured again when the view itself asked for a new layout, so size changes
			// inside an item move the items below it.
			if (v != null && (fresh || !mKnown[p] || v.isLayoutRequested())) {
				measureView(v, colWidth);
				mHeight[p] = v.getMeasuredHeight();
				mKnown[p] = true;
			}
			bottoms[c] = top + mHeight[p];
			if (v == null) {
				continue;
			}
			if (top <= winBottom && bottoms[c] >= winTop) {
				if (v.getParent() == null) {
					// addViewInLayout attaches without requesting another layout during this pass.
					addViewInLayout(v, -1, v.getLayoutParams(), true);
				}
				int x = left + c * colWidth;
				v.layout(x, top, x + colWidth, bottoms[c]);
				active.put(p, v);
			} else {
				// Measured only for its height and not visible, so it goes straight to scrap.
				recycle(v);
			}
		}
		// Old views not claimed in this pass are off the window or beyond the last placed item.
		for (int i = 0; i < mActive.size(); i++) {
			recycle(mActive.valueAt(i));
		}
		mActive = active;
		mAllPlaced = p == mItemCount;
		int bottom = y;
		for (int b : bottoms) {
			bottom = Math.max(bottom, b);
		}
		// until every item is placed the footers wait below the window
		int f = mAllPlaced ? bottom : Math.max(bottom, winBottom + 1);
		for (View v : mFooters) {
			f = layoutFull(v, left, f, width);
		}
		mContentBottom = f + getPaddingBottom();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the size the parent offers; children never change it.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int h = getHeight();
		int y = getScrollY();
		// Measures everything so mContentBottom is final, then scrolls to the end, or to 0 when
		// the content is shorter than the view.
		if (mStackFromBottom) {
			place(y, y + h, true);
			y = Math.max(0, mContentBottom - h);
		}
		scrollContentTo(y, false);
	}

	/** Scrolls to y, clamped to the content; returns false when y had to be clamped. */
	private boolean scrollContentTo(int y, boolean byUser) {
		int h = getHeight();
		int want = y;
		y = Math.max(0, y);
		if (mAllPlaced) {
			// Without every item placed the end is unknown, so only the top is clamped here.
			y = Math.min(y, Math.max(0, mContentBottom - h));
		}
		place(y, y + h, false);
		// Placing may have reached the last item and shown that y is past the end, so y is clamped
		// and the window placed again.
		if (mAllPlaced && y > mContentBottom - h) {
			y = Math.max(0, mContentBottom - h);
			place(y, y + h, false);
		}
		boolean moved = y != getScrollY();
		if (moved) {
			scrollTo(0, y);
		}
		// A user scroll that moved always reports; other calls report only on change.
		dispatchScroll(moved && byUser);
		return y == want;
	}

	private void dispatchScroll(boolean force) {
		if (mOnScrollListener == null || getWidth() == 0) {
			return;
		}
		int top = getScrollY(), bottom = top + getHeight();
		int hc = mHeaders.size();
		int first = -1, last = -1;
		// Headers count as positions 0 to hc-1, items follow, and footers come after the items.
		for (int i = 0; i < hc + mFooters.size(); i++) {
			View v = i < hc ? mHeaders.get(i) : mFooters.get(i - hc);
			if (v.getBottom() >= top && v.getTop() <= bottom) {
				int pos = i < hc ? i : mItemCount + i;
				first = first < 0 ? pos : Math.min(first, pos);
				last = Math.max(last, pos);
			}
		}
		for (int i = 0; i < mActive.size(); i++) {
			int pos = hc + mActive.keyAt(i);
			first = first < 0 ? pos : Math.min(first, pos);
			last = Math.max(last, pos);
		}
		// The count spans first to last, so it includes positions between them that are not
		// attached.
		int count = first < 0 ? 0 : last - first + 1;
		// With nothing visible, first becomes 0 and count 0.
		first = Math.max(first, 0);
		int total = hc + mItemCount + mFooters.size();
		if (force || first != mLastFirst || count != mLastCount || total != mLastTotal) {
			mLastFirst = first;
			mLastCount = count;
			mLastTotal = total;
			mOnScrollListener.onScroll(this, first, count, total);
		}
	}

	private void setScrollState(int state) {
		if (state != mScrollState) {
			mScrollState = state;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	private void startDragIfNeeded(float y) {
		if (mTouchMode == DOWN && Math.abs(y - mDownY) > mTouchSlop) {
			mTouchMode = SCROLL;
			mLastY = y;
			ViewParent parent = getParent();
			if (parent != null) {
				// Once dragging, the parent stops taking the gesture.
				parent.requestDisallowInterceptTouchEvent(true);
			}
			setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		}
	}

	private void touchDown(MotionEvent ev) {
		mDownY = mLastY = ev.getY();
		// A touch during a fling catches it and goes straight into dragging.
		if (mTouchMode == FLING && !mScroller.isFinished()) {
			mScroller.abortAnimation();
			mTouchMode = SCROLL;
			setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		} else {
			mTouchMode = DOWN;
		}
	}

	private void track(MotionEvent ev) {
		if (mVelocity == null) {
			mVelocity = VelocityTracker.obtain();
		}
		mVelocity.addMovement(ev);
	}

	private void endTouch() {
		if (mVelocity != null) {
			mVelocity.recycle();
			mVelocity = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			endTouch();
			track(ev);
			touchDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			track(ev);
			startDragIfNeeded(ev.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchMode = REST;
			endTouch();
			break;
		}
		// Returning true once a drag starts takes later events away from the children.
		return mTouchMode == SCROLL;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			float y = ev.getY();
			startDragIfNeeded(y);
			if (mTouchMode == SCROLL) {
				// Moving the finger up gives a positive dy and scrolls the content down. Only the
				// integer part is consumed, so for mLastY 100 and y 97.6, dy is 2, mLastY becomes
				// 98 and 0.4 carries over.
				int dy = (int) (mLastY - y);
				if (dy != 0) {
					mLastY -= dy;
					if (!pullBy(dy)) {
						scrollContentTo(getScrollY() + dy, true);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchMode == DOWN) {
				mTouchMode = REST;
				// Still DOWN means the finger never passed the slop, so this is a tap, converted
				// to content coordinates.
				clickAt((int) ev.getX(), (int) ev.getY() + getScrollY());
			} else if (mTouchMode == SCROLL) {
				// Velocity in pixels per second, capped at the maximum fling velocity.
				mVelocity.computeCurrentVelocity(1000, mMaxFling);
				int v = (int) mVelocity.getYVelocity();
				if (!releasePull() && Math.abs(v) > mMinFling) {
					// Velocity is negated because a downward finger scrolls up; the upper bound is
					// huge since the end may not be known, and scrollContentTo does the clamping.
					mScroller.fling(0, getScrollY(), 0, -v, 0, 0, 0, Integer.MAX_VALUE / 2);
					mTouchMode = FLING;
					setScrollState(OnScrollListener.SCROLL_STATE_FLING);
					postOnAnimation(mFlinger);
				} else {
					mTouchMode = REST;
					setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
				}
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mTouchMode == SCROLL) {
				releasePull();
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			}
			mTouchMode = REST;
			endTouch();
			break;
		}
		return true;
	}

	private final Runnable mFlinger = new Runnable() {
		@Override
		public void run() {
			if (mTouchMode != FLING) {
				return;
			}
			// A fling that reaches an end is stopped as soon as scrollContentTo had to clamp it.
			if (mScroller.computeScrollOffset() && !scrollContentTo(mScroller.getCurrY(), true)) {
				mScroller.abortAnimation();
			}
			if (mScroller.isFinished()) {
				mTouchMode = REST;
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			} else {
				postOnAnimation(this);
			}
		}
	};

	/** A tap on an item or a selectable header reports an item click; x, y in content coordinates. */
	private void clickAt(int x, int y) {
		// Children are checked from the top of the drawing order down, and only the first hit is
		// reported.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View v = getChildAt(i);
			if (v.getVisibility() != VISIBLE || x < v.getLeft() || x >= v.getRight() || y < v.getTop()
					|| y >= v.getBottom()) {
				continue;
			}
			int h = mHeaders.indexOf(v);
			if (h >= 0) {
				if (mHeaderSelectable.get(h)) {
					// A header reports its index as position and -1 as id.
					performItemClick(v, h, -1);
				}
			} else {
				int k = mActive.indexOfValue(v);
				if (k >= 0) {
					int p = mActive.keyAt(k);
					// Item positions are shifted past the headers, matching onScroll's numbering.
					performItemClick(v, mHeaders.size() + p, mAdapter.getItemId(p));
				}
			}
			return;
		}
	}
}
