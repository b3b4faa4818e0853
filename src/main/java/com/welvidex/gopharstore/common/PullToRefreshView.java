/*
 * Stacks a header from refresh_header, the one list child given in XML, and a footer from
 * refresh_footer vertically, and moves all three by changing only the header's top margin. The
 * margin rests at minus the header height: a downward pull raises it toward 0 to show the header,
 * and an upward pull lowers it toward minus header plus footer height to show the footer.
 * onInterceptTouchEvent takes the gesture away from the list once startPull sees the list at its
 * top or bottom, onTouchEvent follows the drag, and releasing past the threshold starts a refresh
 * and calls the listener. While a refresh runs no new pull can start, so the owner must call
 * onHeaderRefreshComplete or onFooterRefreshComplete when its work ends.
 */
package com.welvidex.gopharstore.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvidex.gopharstore.R;

/**
 * 下拉刷新、上拉加载更多的布局：refresh_header、XML中的列表、refresh_footer 纵向排列。
 * 头部的负上边距把头部藏在顶部；拉动时改变该边距，上拉时整体上移露出底部。
 */
public class PullToRefreshView extends LinearLayout {
	/**
	 * mPullState stays PULL_NONE until startPull accepts a move; PULL_DOWN then drags the header
	 * and PULL_UP the footer.
	 */
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private View mHeaderView, mFooterView, mContent;
	private ImageView mHeaderImage, mFooterImage;
	private ProgressBar mHeaderProgress, mFooterProgress;
	private TextView mHeaderText, mFooterText;
	/**
	 * Measured once at inflation; every margin limit and release threshold is derived from these
	 * two heights.
	 */
	private int mHeaderHeight, mFooterHeight;
	private int mTouchSlop;
	/**
	 * Raw screen Y, so shifting this layout during the drag does not change the measured finger
	 * position.
	 */
	private int mLastY;
	private int mPullState = PULL_NONE;
	private boolean mHeaderRefreshing, mFooterRefreshing;
	private boolean mFooterRefreshEnable = true;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.refresh_header, this, false);
		mHeaderImage = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderText = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		// measure(0, 0) passes UNSPECIFIED for both sides, which gives the header its natural
		// height before any layout, needed to hide it right away.
		mHeaderView.measure(0, 0);
		mHeaderHeight = mHeaderView.getMeasuredHeight();
		addView(mHeaderView, 0);
		// With a header 60 px high the margin rests at -60, placing the header just above the
		// visible area.
		setHeaderTopMargin(-mHeaderHeight);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The list given in XML follows the header.
		mContent = getChildAt(1);
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
		mFooterImage = (ImageView) mFooterView.findViewById(R.id.pull_to_load_image);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterText = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
		mFooterView.measure(0, 0);
		mFooterHeight = mFooterView.getMeasuredHeight();
		// Appended last, so the footer sits below the list and shows only when the margin shifts
		// the whole stack up.
		addView(mFooterView);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			mLastY = y;
			mPullState = PULL_NONE;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			// Returning true takes the rest of the gesture from the list; mLastY is not updated
			// here, so the first move in onTouchEvent is measured from the down point, slop
			// distance included.
			return startPull(y - mLastY);
		}
		return false;
	}

	/**
	 * A move of dy starts a pull once it passes the touch slop and the list can't scroll that way.
	 */
	private boolean startPull(int dy) {
		// No pull starts during a refresh, and small moves are ignored; with a slop of 16, dy 10
		// returns false.
		if (mHeaderRefreshing || mFooterRefreshing || Math.abs(dy) < mTouchSlop) {
			return false;
		}
		// canScrollVertically(-1) false means the list is already at its top, so a downward drag
		// can only pull the header.
		if (dy > 0 && !mContent.canScrollVertically(-1)) {
			mPullState = PULL_DOWN;
		} else if (dy < 0 && mFooterRefreshEnable && !mContent.canScrollVertically(1)) {
			mPullState = PULL_UP;
		}
		// A move that fits neither case leaves PULL_NONE, and the list keeps scrolling on its own.
		return mPullState != PULL_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Touches the list does not take come here; keep them to see the moves that follow.
			mLastY = y;
			mPullState = PULL_NONE;
			return true;
		case MotionEvent.ACTION_MOVE:
			// Gestures that reach this method directly can still start a pull here; until one
			// starts, moves are consumed without moving anything.
			if (mPullState == PULL_NONE && !startPull(y - mLastY)) {
				return true;
			}
			// Adds the finger's movement to the current margin: resting at -60 and moving 80 down
			// gives 20.
			int margin = getHeaderTopMargin() + y - mLastY;
			mLastY = y;
			if (mPullState == PULL_DOWN) {
				// The clamp keeps a reversed drag from pushing the header above its resting place;
				// a margin of 0 or more means the whole header is showing, so releasing will
				// refresh.
				margin = Math.max(margin, -mHeaderHeight);
				boolean release = margin >= 0;
				mHeaderImage.setImageResource(release ? R.drawable.ic_pulltorefresh_arrow_up
						: R.drawable.ic_pulltorefresh_arrow);
				mHeaderText.setText(release ? R.string.pull_to_refresh_release_label
						: R.string.pull_to_refresh_pull_label);
			} else {
				// The clamp keeps an upward pull from moving below rest; with a header of 60 and a
				// footer of 50 the release point is -110.
				margin = Math.min(margin, -mHeaderHeight);
				boolean release = margin <= -mHeaderHeight - mFooterHeight;
				mFooterImage.setImageResource(release ? R.drawable.ic_pulltorefresh_arrow
						: R.drawable.ic_pulltorefresh_arrow_up);
				mFooterText.setText(release ? R.string.pull_to_refresh_footer_release_label
						: R.string.pull_to_refresh_footer_pull_label);
			}
			setHeaderTopMargin(margin);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a real lift can start a refresh; CANCEL always falls through to snapping back.
			boolean up = e.getAction() == MotionEvent.ACTION_UP;
			if (mPullState == PULL_DOWN && up && getHeaderTopMargin() >= 0) {
				headerRefreshing();
			} else if (mPullState == PULL_UP && up
					&& getHeaderTopMargin() <= -mHeaderHeight - mFooterHeight) {
				footerRefreshing();
			} else if (mPullState != PULL_NONE) {
				// A pull that stopped short returns to rest, hiding both header and footer.
				setHeaderTopMargin(-mHeaderHeight);
			}
			mPullState = PULL_NONE;
			return true;
		}
		return super.onTouchEvent(e);
	}

	private void headerRefreshing() {
		mHeaderRefreshing = true;
		// Holding the margin at 0 keeps the header shown; the flag is set before the listener
		// runs, so a listener that finishes at once can still clear it through
		// onHeaderRefreshComplete.
		setHeaderTopMargin(0);
		mHeaderImage.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		mFooterRefreshing = true;
		// Holds the stack shifted up by the full header plus footer height, keeping the footer
		// shown during loading.
		setHeaderTopMargin(-mHeaderHeight - mFooterHeight);
		mFooterImage.setVisibility(View.GONE);
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterText.setText(R.string.pull_to_refresh_footer_refreshing_label);
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	/**
	 * Resets the margin, icon and label and clears the flag, which lets startPull accept new pulls
	 * again.
	 */
	public void onHeaderRefreshComplete() {
		mHeaderRefreshing = false;
		setHeaderTopMargin(-mHeaderHeight);
		mHeaderImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);
		mHeaderImage.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderText.setText(R.string.pull_to_refresh_pull_label);
	}

	public void onFooterRefreshComplete() {
		mFooterRefreshing = false;
		// Returns to the same resting margin as the header case, since the header margin alone
		// positions the footer too.
		setHeaderTopMargin(-mHeaderHeight);
		mFooterImage.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
		mFooterImage.setVisibility(View.VISIBLE);
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText(R.string.pull_to_refresh_footer_pull_label);
	}

	public boolean isHeaderRefreshing() {
		return mHeaderRefreshing;
	}

	public void setFooterRefreshEnable(boolean enable) {
		mFooterRefreshEnable = enable;
	}

	private int getHeaderTopMargin() {
		// LayoutParams here is LinearLayout.LayoutParams; the header was inflated with this view
		// as root, so it carries that type.
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		// setLayoutParams requests a new layout, which is what makes the margin change move the
		// views.
		mHeaderView.setLayoutParams(params);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
