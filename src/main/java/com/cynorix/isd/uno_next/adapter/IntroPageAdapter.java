/*
 * PagerAdapter for the intro screens. It shows five pages built from three parallel resource
 * arrays (icon, title, message), plus one trailing page left invisible. Each page's key is its
 * position, boxed as an Integer, and the page view is tagged with that same value.
 * isViewFromObject compares tag and key with equals, and destroyItem finds the child whose tag is
 * the key. Each message is padded at the bottom by bottom_view's height, read when the page is
 * created.
 */
package com.cynorix.isd.uno_next.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.cynorix.isd.uno_next.R;

public class IntroPageAdapter extends PagerAdapter
{
    public static  final int INTRO_PAGE_COUNT = 5;
    private Activity mActivity;

    private int[] icon_id = {R.drawable.intro_wifi, R.drawable.intro_erv,  R.drawable.intro_rename,
                              R.drawable.intro_unbind, R.drawable.intro_reload};
    private int[] title_id = {R.string.intro_wifi_title, R.string.intro_erv_title,  R.string.intro_rename_title,
                              R.string.intro_unbind_title, R.string.intro_reload_title};
    private int[] msg_id = {R.string.intro_wifi_msg, R.string.intro_erv_msg,  R.string.intro_rename_msg,
                            R.string.intro_unbind_msg, R.string.intro_reload_msg};
    private View bottom_view;

    public IntroPageAdapter(Activity activity, View bottom_view)
    {
        mActivity = activity;
        this.bottom_view  = bottom_view;
    }

    @Override
    public int getCount()
    {
        // One page more than the content count: with 5 intro pages the pager has 6, and index 5 is
        // the blank page.
        return INTRO_PAGE_COUNT + 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object o)
    {
        if(view  == null)
        {
            return false;
        }
        else
        {
            // Tags are boxed positions, so equals compares the numbers rather than the objects.
            return view.getTag().equals(o);
        }

    }

     @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View view = mActivity.getLayoutInflater().inflate(R.layout.intro_view, container, false);
        ImageView img = view.findViewById(R.id.intro_img);
        TextView title = view.findViewById(R.id.intro_title);
        TextView msg = view.findViewById(R.id.intro_message);

        if(bottom_view != null) {
            // The height is read when the page is built; if bottom_view has not been laid out yet
            // it is 0, so no padding is added.
            msg.setPadding(0, 0, 0, bottom_view.getHeight());
            msg.requestLayout();
            Log.d("@@~", "after height = " + bottom_view.getHeight());
        } else {
            msg.setPadding(0, 0, 0, 0);
            msg.requestLayout();
        }
        if (position < INTRO_PAGE_COUNT && position >= 0)
        {
            img.setImageResource(icon_id[position]);
            title.setText(title_id[position]);
            msg.setText(msg_id[position]);
            view.setVisibility(View.VISIBLE);
        }
        else
        {
            // the extra trailing page stays blank
            view.setVisibility(View.INVISIBLE);
        }
        // The tag and the returned key are the same position, and both isViewFromObject and
        // destroyItem rely on that.
        view.setTag(position);
        container.addView(view);
        return position;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        int count = container.getChildCount();
        for(int i=0 ; i<count ; i++)
        {
            View view = container.getChildAt(i);
            // Compares references, not values. It matches because boxing the same small position
            // twice through Integer.valueOf returns the cached object. The loop stops after the
            // first match.
            if(view != null && view.getTag() == object)
            {
                container.removeView(view);
                return;
            }
        }
    }
}
