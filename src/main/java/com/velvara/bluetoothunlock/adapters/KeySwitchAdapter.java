/*
 * Backs a ViewPager of lock keys. Each KeyBean in the list gets a page whose image shows its
 * status and whose label shows its name. An extra page with an add image follows the keys unless
 * there are exactly five. Tapping a key image asks the hosting MainActivity whether that key is
 * open and whether it can open, and may schedule a check that resets its state five seconds later.
 * Every tap, including one on the add page, is then passed to the registered OnKeyOpenListener,
 * and removeCallback cancels any pending reset.
 */
package com.velvara.bluetoothunlock.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.MainActivity;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.beans.KeyBean;
import com.velvara.bluetoothunlock.data.AppCode;

import java.util.ArrayList;

public class KeySwitchAdapter extends PagerAdapter {
    private SharedPreferences mOldPreferendces;
    private Context context;
    private ArrayList<KeyBean> data;
    /**
     * This main-thread handler runs the delayed reset checks, and removeCallback clears everything
     * queued on it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * All pages share this flag: each tap clears it and removeCallback sets it, so a pending check
     * that still runs after removeCallback skips the reset.
     */
    private boolean isCancel = false;

    public interface OnKeyOpenListener {
        void keyOpenListener(int position);
    }

    private OnKeyOpenListener listener;

    public KeySwitchAdapter(Context context, ArrayList<KeyBean> list) {
        this.context = context;
        this.data = list;
        mOldPreferendces = context.getSharedPreferences(AppCode.OLD_VERSION, Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        // For example, 3 keys give 4 pages with the add page at position 3. 5 keys, the same
        // number as AppCode.KEY_COUNT, give 5 pages and no add page.
        return data.size() == 5 ? data.size() : (data.size() + 1);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(final Object object) {
        // Returning POSITION_NONE makes the pager drop and rebuild every page on
        // notifyDataSetChanged, so refreshData and setData redraw each status and name.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_key_switch, null, false);

        final ImageView imageView = (ImageView) view.findViewById(R.id.main_unlock);
        final TextView name = (TextView) view.findViewById(R.id.key_name);
        TextView battery = (TextView) view.findViewById(R.id.battery);

        // Positions at or past the end of the list are the add page, which hides its name and
        // battery labels.
        if (position >= data.size()) {
            imageView.setImageResource(R.drawable.common_body_lock_add_n);
            name.setVisibility(View.INVISIBLE);
            battery.setVisibility(View.INVISIBLE);
        } else {
            KeyBean bean = data.get(position);
            // A status other than 1, 2 or 3 leaves the layout's own image and alpha in place.
            switch (bean.status) {
                case 1://锁定状态
                    imageView.setImageResource(R.drawable.common_body_lock_close_n);
                    imageView.setImageAlpha(150);
                    break;
                case 2://开门状态
                    imageView.setImageResource(R.drawable.lock_body_open_lock);
                    imageView.setImageAlpha(255);
                    break;
                case 3:
                    imageView.setImageResource(R.drawable.common_body_lock_open_d);
                    imageView.setImageAlpha(255);
                    break;
            }
            name.requestFocus();
            name.setVisibility(View.VISIBLE);
            name.setText(bean.name);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCancel = false;
                // The add page sits at position data.size(), so no reset is scheduled for it; the
                // listener below is still called.
                if (position != data.size()) {
                    // The context is cast without a check here, so the adapter must be built with
                    // a MainActivity. A reset is scheduled only when the key is not yet open but
                    // can open.
                    if (!((MainActivity) context).isOpen(position) && ((MainActivity) context).isCanOpen(position)) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (context instanceof MainActivity) {
                                    // After 5000 ms, a key that is now open is reset, unless
                                    // removeCallback has set isCancel since the tap.
                                    if (((MainActivity) context).isOpen(position) && !isCancel) {
                                        ((MainActivity) context).resetState(position);
                                    }
                                }
                                mHandler.removeCallbacks(this);
                            }
                        }, 5000);
                    }
                }
                if (listener != null) {
                    listener.keyOpenListener(position);
                }
            }
        });

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setOnKeyOpenListener(OnKeyOpenListener listener) {
        this.listener = listener;
    }

    public void refreshData(ArrayList<KeyBean> list) {
        this.data = list;
        notifyDataSetChanged();
    }

    public void removeCallback() {
        isCancel = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    public void setData(ArrayList<KeyBean> mList) {
        data = mList;
        notifyDataSetChanged();
    }
}
