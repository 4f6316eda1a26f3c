/*
 * Adds pull-to-refresh and load-more to PLA_AbsListView by overriding pullBy, which receives a
 * vertical movement dy, and releasePull, which ends it. The refresh header sits in a HeaderHolder
 * whose visible height grows as it is pulled. Past its full content height it turns READY, and
 * releasing there sets mRefreshing and calls onRefresh. The footer grows by bottom padding when
 * pulled at the end of the list; more than mLoadDelta, or a tap on its content, starts loading and
 * calls onLoadMore. The app ends these with stopRefresh and stopLoadMore, which clear the flags so
 * the next pull can start.
 */
package com.norsarel.waterfall;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsarel.lib.internal.PLA_AbsListView;
import com.norsarel.view.R;

/**
 * Waterfall list with pull-to-refresh and load-more. Its headers are the refresh header (layout
 * index_xlistview_header, position 0) and the banner ads XListViewAd (position 1, which shows its
 * banner only when prefs index/curr is "1"); its footer is index_xlistview_footer.
 */
public class XListView extends PLA_AbsListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final float OFFSET_RADIO = 1.8f; // a drag moves the header or footer by dy / 1.8
	private static final int NORMAL = 0, READY = 1, LOADING = 2;

	/** Shows the bottom part of its content, visible pixels tall (-1: the whole content). */
	private static class HeaderHolder extends ViewGroup {
		/**
		 * -1 means the full content height. 0 collapses the holder, and setHeaderVisible then also
		 * hides the content.
		 */
		int visible;

		HeaderHolder(Context context, View content) {
			super(context);
			addView(content);
		}

		int contentHeight() {
			return getChildAt(0).getMeasuredHeight();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			View c = getChildAt(0);
			// The content is measured with unlimited height, so it keeps its natural height
			// however little of it is shown.
			c.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), visible < 0 ? c.getMeasuredHeight() : visible);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			View c = getChildAt(0);
			// The content is pinned to the holder's bottom edge, so a shorter holder clips the
			// content's top and a pull reveals it from the bottom up. Example: with content 120 px
			// tall and visible 40, the content spans -80 to 40.
			c.layout(0, b - t - c.getMeasuredHeight(), r - l, b - t);
		}
	}

	private IXListViewListener mListener;
	private final HeaderHolder mHeader;
	private final TextView mHeaderHint, mHeaderTime;
	private final View mHeaderArrow, mHeaderProgress;
	private final LinearLayout mFooter;
	private final View mFooterContent, mFooterProgress;
	private final TextView mFooterHint;
	/**
	 * Footer pull needed to arm load-more: 50 dp, for example 100 px at density 2.
	 */
	private final int mLoadDelta;
	/**
	 * -1 matches no state, so the constructor's first setHeaderState and setFooterState calls
	 * always fill the views.
	 */
	private int mHeaderState = -1, mFooterState = -1;
	/**
	 * mRefreshing and mLoading mark a running refresh or load. mHeaderPulled and mFooterPulled
	 * record that the current drag moved the header or footer, so releasePull only acts on what
	 * was dragged.
	 */
	private boolean mRefreshing, mPullLoad, mLoading, mHeaderPulled, mFooterPulled;
	/**
	 * Extra bottom padding of the footer during a drag, in pixels. It is reset to 0 on release.
	 */
	private int mFooterPull;
	private ValueAnimator mHeaderAnim;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.index_xlistview_header, null);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderArrow = header.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = header.findViewById(R.id.xlistview_header_progressbar);
		// visible starts at 0, so the header starts collapsed to zero height.
		mHeader = new HeaderHolder(context, header);
		addHeaderView(mHeader, false);
		addHeaderView(new XListViewAd(context), true);
		setHeaderState(NORMAL);

		View footer = inflater.inflate(R.layout.index_xlistview_footer, null);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooter = new LinearLayout(context);
		mFooter.addView(footer, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		addFooterView(mFooter);
		mFooterContent.setVisibility(GONE);
		// A tap starts a load the same way as a long enough pull, unless one is already running.
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mLoading) {
					startLoadMore();
					if (mListener != null) {
						mListener.onLoadMore();
					}
				}
			}
		});
		setFooterState(NORMAL);
		mLoadDelta = (int) (50 * getResources().getDisplayMetrics().density);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	/**
	 * Any running load is cleared and the footer text reset. When disabled, the footer content is
	 * hidden, and pullBy and startLoadMore then leave the footer alone.
	 */
	public void setPullLoadEnable(boolean enable) {
		mPullLoad = enable;
		mLoading = false;
		setFooterState(NORMAL);
		mFooterContent.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	/** Visible height of the refresh header; above 0 while it is pulled or refreshing. */
	public int getheight() {
		// Example: visible -1 with 120 px of content returns 120.
		return mHeader.visible < 0 ? mHeader.contentHeight() : mHeader.visible;
	}

	/** Goes to the top and shows the header refreshing, as a pull would (the app reloads page 1 itself). */
	public void setstart() {
		jumpTo(0, false);
		mRefreshing = true;
		setHeaderState(LOADING);
		// A running fold animation is cancelled so it cannot shrink the header after it is set to
		// full height.
		if (mHeaderAnim != null) {
			mHeaderAnim.cancel();
		}
		setHeaderVisible(-1);
	}

	/** Ends setstart: the header text goes back to normal; stopRefresh folds the header away. */
	public void setstartend() {
		setHeaderState(NORMAL);
	}

	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			setHeaderState(NORMAL);
			resetHeader();
		}
	}

	public void showLoadMore() {
		mLoading = false;
		setFooterState(NORMAL);
		mFooterContent.setVisibility(mPullLoad ? VISIBLE : GONE);
	}

	public void hidLoadMore() {
		mLoading = false;
		mFooterContent.setVisibility(GONE);
	}

	/** Shows the footer loading; the caller asks for the next page itself. */
	public void startLoadMore() {
		// Does nothing when load-more is off or the footer is hidden, so mLoading stays false in
		// that case.
		if (mPullLoad && mFooterContent.getVisibility() == VISIBLE) {
			mLoading = true;
			setFooterState(LOADING);
		}
	}

	public void stopLoadMore() {
		if (mLoading) {
			mLoading = false;
			setFooterState(NORMAL);
		}
	}

	private void setHeaderState(int state) {
		// A repeated state is skipped, so each drag step does not reset the arrow and text.
		if (state == mHeaderState) {
			return;
		}
		mHeaderState = state;
		mHeaderArrow.setVisibility(state == LOADING ? INVISIBLE : VISIBLE);
		mHeaderArrow.setRotation(state == READY ? 180 : 0);
		mHeaderProgress.setVisibility(state == LOADING ? VISIBLE : INVISIBLE);
		mHeaderHint.setText(state == LOADING ? R.string.xlistview_header_hint_loading
				: state == READY ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
	}

	private void setFooterState(int state) {
		if (state == mFooterState) {
			return;
		}
		mFooterState = state;
		mFooterProgress.setVisibility(state == LOADING ? VISIBLE : GONE);
		mFooterHint.setVisibility(state == LOADING ? INVISIBLE : VISIBLE);
		mFooterHint.setText(state == READY ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
	}

	private void setHeaderVisible(int visible) {
		mHeader.visible = visible;
		// At 0 the content is hidden as well as clipped to nothing.
		mHeader.getChildAt(0).setVisibility(visible == 0 ? INVISIBLE : VISIBLE);
		mHeader.requestLayout();
	}

	/** Folds the header back: to its full height while refreshing, else away. */
	private void resetHeader() {
		if (mHeaderAnim != null) {
			mHeaderAnim.cancel();
		}
		// Animates from the current height to the full content height while refreshing, otherwise
		// to 0. Example: a header pulled to 200 px with 120 px of content, during a refresh, goes
		// from 200 to 120 over 400 ms.
		mHeaderAnim = ValueAnimator.ofInt(getheight(), mRefreshing ? mHeader.contentHeight() : 0);
		mHeaderAnim.setDuration(400);
		mHeaderAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeaderVisible((Integer) animation.getAnimatedValue());
			}
		});
		mHeaderAnim.start();
	}

	@Override
	protected boolean pullBy(int dy) {
		int shown = getheight();
		// The header takes the movement while the list is at its top and either the header already
		// shows or dy is negative, which grows it. Example: shown 0 and dy -90 give visible 50.
		if (getScrollY() <= 0 && (shown > 0 || dy < 0)) {
			if (mHeaderAnim != null) {
				mHeaderAnim.cancel();
			}
			mHeaderPulled = true;
			// Math.max stops a push back up at 0 instead of a negative height.
			setHeaderVisible(Math.max(0, shown - Math.round(dy / OFFSET_RADIO)));
			if (!mRefreshing) {
				// READY only once the header is pulled past its full content height. During a
				// refresh the LOADING text is left alone.
				setHeaderState(getheight() > mHeader.contentHeight() ? READY : NORMAL);
			}
			return true;
		}
		// The footer takes the movement only when load-more is on and shown, the list is at its
		// end, and either the footer is already pulled or dy is positive. Example: dy 90 adds 50
		// px of padding.
		if (mPullLoad && mFooterContent.getVisibility() == VISIBLE && isAtEnd() && (mFooterPull > 0 || dy > 0)) {
			mFooterPulled = true;
			mFooterPull = Math.max(0, mFooterPull + Math.round(dy / OFFSET_RADIO));
			mFooter.setPadding(0, 0, 0, mFooterPull);
			jumpTo(0, true);
			if (!mLoading) {
				setFooterState(mFooterPull > mLoadDelta ? READY : NORMAL);
			}
			return true;
		}
		return false;
	}

	@Override
	protected boolean releasePull() {
		boolean pulled = false;
		if (mHeaderPulled) {
			mHeaderPulled = false;
			// pulled tells the caller that the release ended a header or footer drag.
			pulled = getheight() > 0;
			// Only a release past the full height starts a refresh, and a drag during a running
			// refresh never calls onRefresh again.
			if (!mRefreshing && getheight() > mHeader.contentHeight()) {
				mRefreshing = true;
				setHeaderState(LOADING);
				if (mListener != null) {
					mListener.onRefresh();
				}
			}
			// a refreshing header pushed partly away stays as it is
			if (pulled && !(mRefreshing && getheight() <= mHeader.contentHeight())) {
				resetHeader();
			}
		}
		if (mFooterPulled) {
			mFooterPulled = false;
			pulled |= mFooterPull > 0;
			// Load-more needs a pull past mLoadDelta and no running load. The padding is removed
			// in every case.
			if (mFooterPull > mLoadDelta && !mLoading) {
				startLoadMore();
				if (mListener != null) {
					mListener.onLoadMore();
				}
			}
			mFooterPull = 0;
			mFooter.setPadding(0, 0, 0, 0);
		}
		return pulled;
	}
}
