// Plain stand-in for the XListView widget: a ListView with a header row (position 0) and a footer row.
// Dragging the list down past the header's height and letting go calls onRefresh; tapping the footer calls onLoadMore.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvetia.oamanager.R;

public class XListView extends ListView {
	private IXListViewListener mListViewListener;
	private boolean mEnablePullRefresh = false;
	private boolean mPullRefreshing = false;
	private boolean mPullLoading = false;
	private float mLastY = Float.NaN;

	private RelativeLayout mHeaderContent;
	private TextView mHeaderHint;
	private ProgressBar mHeaderProgress;
	private int mHeaderMax;// 松开即刷新的高度 (布局里的高度)

	private RelativeLayout mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = (RelativeLayout) header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		mHeaderMax = mHeaderContent.getLayoutParams().height;
		setHeaderHeight(0);
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = (RelativeLayout) footer.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterContent.setVisibility(View.GONE);
		// Only a tap on the footer loads more here, while the public XListView also loads when the
		// list is pulled up past its last row.
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mPullLoading) {
					mPullLoading = true;
					mFooterHint.setText("正在加载");
					mFooterProgress.setVisibility(View.VISIBLE);
					if (mListViewListener != null) {
						mListViewListener.onLoadMore();
					}
				}
			}
		});
		addFooterView(footer, null, false);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		mHeaderHint.setText("下拉刷新");
		mHeaderProgress.setVisibility(View.GONE);
		// The header snaps to zero height at once here, while the public XListView scrolls it back
		// with a short animation.
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterHint.setText("查看更多");
		mFooterProgress.setVisibility(View.GONE);
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mEnablePullRefresh && !mPullRefreshing) {
			int height = mHeaderContent.getLayoutParams().height;
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (Float.isNaN(mLastY)) {
					mLastY = ev.getY();
				}
				float deltaY = ev.getY() - mLastY;
				mLastY = ev.getY();
				// 在顶部往下拉: 头部跟着变高
				if (getFirstVisiblePosition() == 0 && (height > 0 || deltaY > 0)) {
					height += (int) (deltaY / 2);
					setHeaderHeight(height);
					mHeaderHint.setText(height >= mHeaderMax ? "松开刷新" : "下拉刷新");
				}
				break;
			default:// 松开
				mLastY = Float.NaN;
				if (height >= mHeaderMax) {
					mPullRefreshing = true;
					setHeaderHeight(mHeaderMax);
					mHeaderHint.setText("正在加载");
					mHeaderProgress.setVisibility(View.VISIBLE);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
