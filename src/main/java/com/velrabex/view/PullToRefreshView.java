/*
 * Moves the whole layout with scrollTo rather than moving its children. A negative scroll brings
 * the header, laid out above the top edge, into view; a positive one brings the footer, laid out
 * below the bottom, into view. onInterceptTouchEvent takes a gesture only once pullFor finds that
 * the content cannot scroll further that way. onTouchEvent then tracks the pull, switches label
 * and arrow at the release point and, when the finger lifts, either starts a refresh or scrolls
 * back to 0. While a refresh runs, no new pull can start until the matching complete call.
 */
package com.velrabex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrabex.R;

/**
 * Wraps a list or scroll view. A header sits above it and a footer below it, out of sight. Pulling
 * down at the top of the content shows the header and, when let go far enough, calls
 * OnHeaderRefreshListener; pulling up at the bottom does the same with the footer and
 * OnFooterRefreshListener. The screen ends a refresh with onHeaderRefreshComplete or
 * onFooterRefreshComplete.
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	/**
	 * What the current gesture is doing: NONE until a pull starts, then which edge is being
	 * pulled.
	 */
	private static final int NONE = 0, PULL_DOWN = 1, PULL_UP = 2;

	private View header, footer;
	private ImageView headerImage, footerImage;
	private ProgressBar headerProgress, footerProgress;
	private TextView headerText, headerUpdatedAt, footerText;
	private OnHeaderRefreshListener onHeaderRefreshListener;
	private OnFooterRefreshListener onFooterRefreshListener;
	/**
	 * Set when a refresh starts and cleared only by the matching complete method; while either is
	 * set, no pull and no footer load can start.
	 */
	private boolean headerRefreshing, footerRefreshing;
	private boolean footerEnabled = true;
	private int pullMode = NONE;
	/**
	 * Raw screen Y of the last point counted into the pull.
	 */
	private float lastY;
	private final int touchSlop;

	public PullToRefreshView(Context context) {
		this(context, null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		LayoutInflater inflater = LayoutInflater.from(context);
		header = inflater.inflate(R.layout.refresh_header, this, false);
		headerImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		headerUpdatedAt = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		footer = inflater.inflate(R.layout.refresh_footer, this, false);
		footerImage = (ImageView) footer.findViewById(R.id.pull_to_load_image);
		footerProgress = (ProgressBar) footer.findViewById(R.id.pull_to_load_progress);
		footerText = (TextView) footer.findViewById(R.id.pull_to_load_text);
		// The header goes in as child 0, so it comes before any content in child order.
		addView(header, 0);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Added only once inflation finishes, so the footer comes after the layout's own children.
		addView(footer);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		onHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		onFooterRefreshListener = listener;
	}

	/** Turns load-more off: the footer is hidden and neither a pull up nor footerRefreshing starts it. */
	public void hideFootview() {
		footerEnabled = false;
		footer.setVisibility(GONE);
	}

	/** Shows the footer as loading and asks the listener for more, unless a load is already running. */
	public void footerRefreshing() {
		// Does nothing when load-more is off or any refresh is running, so a second call during a
		// load has no effect.
		if (!footerEnabled || footerRefreshing || headerRefreshing) return;
		footerRefreshing = true;
		// Scrolls exactly one footer height, which keeps the whole footer in view while loading.
		scrollTo(0, footer.getHeight());
		showState(footerImage, footerProgress, footerText, R.string.pull_to_refresh_footer_refreshing_label, 0);
		if (onFooterRefreshListener != null) onFooterRefreshListener.onFooterRefresh(this);
	}

	public void onHeaderRefreshComplete() {
		headerRefreshing = false;
		showState(headerImage, headerProgress, headerText, R.string.pull_to_refresh_pull_label, R.drawable.ic_pulltorefresh_arrow);
		scrollTo(0, 0);
	}

	/** Shows lastUpdated under the header's label (nothing when empty) and closes the header. */
	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		headerUpdatedAt.setText(lastUpdated);
		// Null or empty hides the line rather than leaving a blank gap.
		headerUpdatedAt.setVisibility(lastUpdated == null || lastUpdated.length() == 0 ? GONE : VISIBLE);
		onHeaderRefreshComplete();
	}

	public void onFooterRefreshComplete() {
		footerRefreshing = false;
		showState(footerImage, footerProgress, footerText, R.string.pull_to_refresh_footer_pull_label, R.drawable.ic_pulltorefresh_arrow_up);
		scrollTo(0, 0);
	}

	private void headerRefreshing() {
		headerRefreshing = true;
		// Holds the scroll one header height up, so the header stays fully shown while loading.
		scrollTo(0, -header.getHeight());
		showState(headerImage, headerProgress, headerText, R.string.pull_to_refresh_refreshing_label, 0);
		if (onHeaderRefreshListener != null) onHeaderRefreshListener.onHeaderRefresh(this);
	}

	/** An arrow (drawable) while pulling, the spinner (drawable 0) while refreshing. */
	private void showState(ImageView image, ProgressBar progress, TextView text, int label, int drawable) {
		if (drawable != 0) image.setImageResource(drawable);
		image.setVisibility(drawable != 0 ? VISIBLE : GONE);
		progress.setVisibility(drawable != 0 ? GONE : VISIBLE);
		text.setText(label);
	}

	/**
	 * The first child that is neither header nor footer, or null when there is none.
	 */
	private View content() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != header && child != footer) return child;
		}
		return null;
	}

	private boolean contentAtTop() {
		View content = content();
		if (content instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) content;
			// An empty list counts as at the top; otherwise the first item must be showing and not
			// pushed above the top padding.
			return list.getChildCount() == 0
					|| list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
		}
		// Other views report whether they can still scroll up; with no content, any pull counts as
		// at the top.
		return content == null || !content.canScrollVertically(-1);
	}

	private boolean contentAtBottom() {
		View content = content();
		if (content instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) content;
			int n = list.getChildCount();
			// The mirror of contentAtTop: the last item must be showing and end within the bottom
			// padding. With height 800 and no padding, a last child ending at 800 passes and one
			// ending at 801 does not.
			return n == 0 || list.getLastVisiblePosition() == list.getCount() - 1
					&& list.getChildAt(n - 1).getBottom() <= list.getHeight() - list.getPaddingBottom();
		}
		return content == null || !content.canScrollVertically(1);
	}

	/** Picks the pull that a vertical move of dy may start here, or NONE. */
	private int pullFor(float dy) {
		// No new pull starts while a refresh runs, and a move under the slop is not yet a gesture;
		// dy is positive when the finger moves down.
		if (headerRefreshing || footerRefreshing || Math.abs(dy) < touchSlop) return NONE;
		// A pull needs a listener for its edge, and the footer also needs load-more on.
		if (dy > 0 && onHeaderRefreshListener != null && contentAtTop()) return PULL_DOWN;
		if (dy < 0 && footerEnabled && onFooterRefreshListener != null && contentAtBottom()) return PULL_UP;
		return NONE;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			// Each gesture starts with no pull.
			pullMode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// lastY stays at the down point until a pull is found, so the slop is measured from
			// where the finger went down. With slop 8 and a down at 300, a move to 306 is not a
			// pull yet and a move to 310 starts a pull down.
			pullMode = pullFor(ev.getRawY() - lastY);
			if (pullMode != NONE) {
				// From here on, the pull counts only movement after the take-over.
				lastY = ev.getRawY();
				// Returning true takes the rest of the gesture from the child, which receives a
				// cancel.
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			// Returning true keeps the rest of the gesture coming here when no child took the
			// down.
			return true;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - lastY;
			if (pullMode == NONE) {
				pullMode = pullFor(dy);
				// Moves that start no pull are consumed but change nothing.
				if (pullMode == NONE) return true;
			}
			lastY = ev.getRawY();
			// The pull moves at half the finger's speed.
			if (pullMode == PULL_DOWN) {
				// From scrollY -40, a 30 pixel move down gives -55. Math.min keeps the scroll at 0
				// or below, so moving back up past the start cannot uncover the footer.
				scrollTo(0, Math.min(0, (int) (getScrollY() - dy / 2)));
				// Once the header is fully out, for example at scrollY -120 with a 120 pixel
				// header, letting go will refresh, and the label and arrow say so.
				boolean release = -getScrollY() >= header.getHeight();
				showState(headerImage, headerProgress, headerText, release ? R.string.pull_to_refresh_release_label
						: R.string.pull_to_refresh_pull_label, release ? R.drawable.ic_pulltorefresh_arrow_up : R.drawable.ic_pulltorefresh_arrow);
			} else {
				// The same for the footer with a positive scroll; Math.max keeps it from reaching
				// into the header.
				scrollTo(0, Math.max(0, (int) (getScrollY() - dy / 2)));
				boolean release = getScrollY() >= footer.getHeight();
				showState(footerImage, footerProgress, footerText, release ? R.string.pull_to_refresh_footer_release_label
						: R.string.pull_to_refresh_footer_pull_label, release ? R.drawable.ic_pulltorefresh_arrow : R.drawable.ic_pulltorefresh_arrow_up);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The release test is the one MOVE used, so what the label showed at release decides.
			// Short of it, the view springs back, unless a refresh is already holding it open.
			if (pullMode == PULL_DOWN && -getScrollY() >= header.getHeight()) headerRefreshing();
			else if (pullMode == PULL_UP && getScrollY() >= footer.getHeight()) footerRefreshing();
			else if (!headerRefreshing && !footerRefreshing) scrollTo(0, 0);
			// Resets for the next gesture; a running refresh stays until its complete call.
			pullMode = NONE;
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/** The header and footer are measured at their own height; the content as in a LinearLayout. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Header and footer get the height they ask for and add nothing to this view's size, since
		// they sit outside its bounds.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int width = 0, height = getPaddingTop() + getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			if (child == header || child == footer) {
				measureChild(child, widthMeasureSpec, unspecified);
				continue;
			}
			// The last argument is the height already taken by earlier content children, so a
			// second child gets what the first left over.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, height - getPaddingTop() - getPaddingBottom());
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			width = Math.max(width, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
			height += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
		}
		// resolveSize fits the summed sizes into the parent's limits.
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	/** The content is stacked from the top; the header sits just above the view and the footer just below it. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l, y = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == header || child == footer || child.getVisibility() == GONE) continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int left = getPaddingLeft() + lp.leftMargin;
			child.layout(left, y + lp.topMargin, left + child.getMeasuredWidth(), y + lp.topMargin + child.getMeasuredHeight());
			y += lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
		}
		// The header spans from minus its height to 0, just above the top edge, so only a negative
		// scroll shows it.
		header.layout(0, -header.getMeasuredHeight(), width, 0);
		// The footer starts at this view's height, just below the bottom edge; a hidden footer is
		// not laid out.
		if (footer.getVisibility() != GONE) footer.layout(0, b - t, width, b - t + footer.getMeasuredHeight());
	}
}
