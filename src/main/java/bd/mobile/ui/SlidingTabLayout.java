/*
 * Builds one tab view per page of a ViewPager's adapter inside a horizontal strip, and links the
 * two both ways. A tap on a tab sets the pager's page, and a page-change listener moves the
 * selected state and the bar. The layout, text view and even-spread settings must be set before
 * setViewPager, which reads them while inflating tabs. The strip draws the bar itself under
 * whichever child is selected.
 */
package bd.mobile.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs for a ViewPager, one per page, titled by the adapter's page titles. A tap on a tab
 * selects its page, and a bar under the tab of the current page follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Zero until setCustomTabView runs; setViewPager inflates this id for every tab.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;
    private final TabStrip tabStrip;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full width, so evenly weighted tabs fill the row.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Only the first colour is used, for every tab.
        tabStrip.paint.setColor(colors[0]);
        tabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setViewPager(final ViewPager viewPager) {
        // Clears earlier tabs, so a second call rebuilds the row.
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // The pager must already have its adapter, or this line fails on null.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            ((TextView) tabView.findViewById(tabViewTextViewId)).setText(adapter.getPageTitle(i));
            if (distributeEvenly) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Zero width with weight 1 splits the row equally, so three tabs each take a
                // third.
                params.width = 0;
                params.weight = 1;
            }
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
        }
        // Added, not set, so it coexists with a listener set via setOnPageChangeListener; each
        // call to setViewPager adds one more.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabStrip.select(position);
            }
        });
        // Marks the page already showing, since no page-change event fires for it.
        tabStrip.select(viewPager.getCurrentItem());
    }

    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private int selected;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this turns drawing on so the bar appears.
            setWillNotDraw(false);
        }

        void select(int position) {
            selected = position;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // getChildAt returns null for a missing index, so nothing is drawn before tabs exist.
            View tab = getChildAt(selected);
            if (tab != null) {
                // The bar is 3 dp high, so at density 2 it is 6 pixels, drawn along the strip's
                // bottom edge under the selected tab.
                float thickness = 3 * getResources().getDisplayMetrics().density;
                canvas.drawRect(tab.getLeft(), getHeight() - thickness, tab.getRight(), getHeight(), paint);
            }
        }
    }
}
