/*
 * Shows the intro pages in a ViewPager, with a horizontal RecyclerView of dots that marks the
 * current page. mCurrentPage is the shared state: onPageSelected updates it, and it drives the dot
 * images, the next/finish label, and where the next button and dot taps move the pager. Both the
 * button and dot taps move only one page at a time through setCurrentItem, and the resulting
 * onPageSelected does the rest. onDestroy detaches both listeners and clears the tap listener's
 * callback.
 */
package com.cynorix.isd.uno_next;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cynorix.isd.uno_next.adapter.IntroPageAdapter;

/**
 * Intro pager with one dot indicator per intro page. Once a page past the last intro page is
 * selected, the "UNOnext_intro" flag is stored and the screen closes.
 */
public class IntroViewPagerActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener{

    private  ViewPager mViewPager;
    private  View mNextButton;
    private RecyclerView mDotList;
    private TextView mNextButtonText;
    /**
     * Kept in step with the pager only through onPageSelected; onCreate sets it to 0 itself.
     */
    private int mCurrentPage;
    RecyclerItemClickListener mItemClickListener;

    final class DotViewHolder extends RecyclerView.ViewHolder {
        private ImageView dotView;

        private DotViewHolder(View view) {
            super(view);
            dotView = (ImageView) view;
        }
    }

    private void updateButtonText() {
        // The last dot's page reads "finish", and the next tap moves past the intro pages.
        if (mCurrentPage >= IntroPageAdapter.INTRO_PAGE_COUNT - 1) {
            mNextButtonText.setText(R.string.finish);
        }
        else
        {
            mNextButtonText.setText(R.string.next);
        }
    }

    /**
     * Multiplies by screen density, for example 6 dp at density 2.0 gives 12 px; with no metrics
     * the dp value is returned as is.
     */
    private float convertDpToPixel(float dp) {
        Resources res = getResources();
        DisplayMetrics mMetrics = res.getDisplayMetrics();
        if(mMetrics == null) return dp;
        return dp * mMetrics.density;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro_view_pager);

        mViewPager = findViewById(R.id.viewPager);
        View next_group = findViewById(R.id.next_group);
        mViewPager.setAdapter(new IntroPageAdapter(this,next_group));
        mCurrentPage = 0;
        // The page-change listener is attached only after this call, which is why mCurrentPage is
        // set to 0 by hand first.
        mViewPager.setCurrentItem(0,false);
        mViewPager.addOnPageChangeListener(this);

        mDotList = findViewById(R.id.dot_list);
        mNextButtonText = findViewById(R.id.next_button_text);

        mNextButton = findViewById(R.id.next_button);
        // Advances one page from mCurrentPage; on the last intro page this selects the page past
        // it, which triggers the finish branch in onPageSelected.
        mNextButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                mViewPager.setCurrentItem(mCurrentPage + 1, true);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        int height = next_group.getHeight();

        mDotList.setLayoutManager(layoutManager);
        mDotList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ImageView view = new ImageView(IntroViewPagerActivity.this);
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                int ver_padding = (int) convertDpToPixel(6);
                view.setPadding(0, ver_padding, 0, ver_padding);
                view.setLayoutParams(new RecyclerView.LayoutParams((int) convertDpToPixel(25), (int) convertDpToPixel(20)));
                return new DotViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                if (position == mCurrentPage) {
                    ((DotViewHolder) holder).dotView.setImageResource(R.drawable.dot_select);
                } else {
                    ((DotViewHolder) holder).dotView.setImageResource(R.drawable.dot_unselect);
                }
            }

            @Override
            public int getItemCount() {
                return IntroPageAdapter.INTRO_PAGE_COUNT;
            }
        });
        // A tapped dot moves the pager one step toward it, not straight to it, so tapping a dot
        // two pages ahead advances just one page.
        mItemClickListener = new RecyclerItemClickListener(this, mDotList, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                if (position > mCurrentPage) {
                    mViewPager.setCurrentItem(mCurrentPage + 1, true);
                }
                else if(position < mCurrentPage)
                    mViewPager.setCurrentItem(mCurrentPage - 1, true);
            }
        });
        mDotList.addOnItemTouchListener(mItemClickListener);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        updateButtonText();
        if (mCurrentPage >= IntroPageAdapter.INTRO_PAGE_COUNT) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit().putBoolean("UNOnext_intro", true).commit();
            finish();
        }
        mDotList.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        mViewPager.removeOnPageChangeListener(this);
        mDotList.removeOnItemTouchListener(mItemClickListener);
        mItemClickListener.removeListener();
        super.onDestroy();
    }

    /**
     * Turns single taps on RecyclerView children into item-position callbacks through a
     * GestureDetector, without consuming touches.
     */
    static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector mGestureDetector;

        private OnItemClickListener mListener;

        public interface OnItemClickListener {
            public void onItemClick(View view, int position);
        }

        public void removeListener(){
            mListener = null;
        }

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (childView != null && mListener != null) {
                        mListener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));
                        return true;
                    }
                    return false;
                }
            });
        }

        /**
         * Events reach the gesture detector only while they land on a child and a callback is set.
         * Returning false lets the RecyclerView keep handling scrolling itself.
         */
        @Override public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            if (childView != null && mListener != null) {
                mGestureDetector.onTouchEvent(e);
            }
            return false;
        }

        @Override public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) { }

        @Override
        public void onRequestDisallowInterceptTouchEvent (boolean disallowIntercept){}
    }
}
