/*
 * Binds a list of UserInfo entries to rows inflated from item_passwords, each row showing a name,
 * a numbered role line and a validity line. The mode given at construction picks which of four
 * credential kinds the row texts describe: 0 to 3 for password, card, fingerprint and Bluetooth,
 * with 0 as the default. createViewHolder looks up the three TextViews once per row view, and
 * bindViewHolder fills them from items at the given position. setData swaps the whole list and
 * refreshes the rows.
 */
package com.velvara.bluetoothunlock.KeyManage.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Base.BaseListAdapter;
import com.velvara.bluetoothunlock.Base.BaseViewHolder;
import com.velvara.bluetoothunlock.KeyManage.Bean.UserInfo;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.util.ArrayList;

public class UserInfoAdapter extends BaseListAdapter<UserInfo, UserInfoAdapter.ViewHolder> {
    /**
     * Same object as the one handed to the parent; it is used here for the inflater and for
     * BleUtils.describeFlags, while string lookups go through the parent's context.
     */
    private Context context2;
    /**
     * 使用mode区分如何显示用户的昵称，如果昵称不为空，会优先显示昵称
     */
    private int mode = 0;
    private LayoutInflater inflater;


    public UserInfoAdapter(Context context2, ArrayList<UserInfo> items) {
        super(context2, items);//把两个参数传给父类
        this.context2 = context2;
        inflater = LayoutInflater.from(context2);
    }
    public UserInfoAdapter(Context context2, ArrayList<UserInfo> items, int mode) {
        super(context2, items);
        this.context2 = context2;
        this.mode = mode;
        inflater = LayoutInflater.from(context2);
    }

    @Override
    public ViewHolder createViewHolder(ViewGroup parent) {
        //一行的控件，由inflater根据context2来导入
        View layout = inflater.inflate(R.layout.item_passwords, parent, false);
        return new ViewHolder(layout);
    }

    @SuppressLint("StringFormatMatches")
    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        UserInfo user = items.get(position);
        String unlockRecordRole = "";
        //用户昵称，非空则优先显示
        if (user.getName() != null && !"".equals(user.getName())) {
            holder.nameText.setText(user.getName());
        } else {//不存在名称就按mode显示为固定内容
            switch (mode) {
                case 0:
                    unlockRecordRole = context.getResources().getString(R.string.func_password);
                    break;
                case 1:
                    unlockRecordRole = context.getResources().getString(R.string.func_card);
                    break;
                case 2:
                    unlockRecordRole = context.getResources().getString(R.string.func_finger);
                    break;
                case 3:
                    unlockRecordRole = context.getResources().getString(R.string.func_bluetooth);
                    break;
            }
            holder.nameText.setText(context.getResources().getString(R.string.name_null_tip, unlockRecordRole));
        }
        String usernum = user.getNumber();//用户编号
        // The role line puts the user number into the mode's tip string, e.g. mode 1 with number 5
        // uses func_card_tip with 5; modes outside 0 to 3 set no text here.
        switch (mode) {
            case 0:
                holder.roleText.setText(context.getResources().getString(R.string.func_password_tip, usernum));
                break;
            case 1:
                holder.roleText.setText(context.getResources().getString(R.string.func_card_tip, usernum));
                break;
            case 2:
                holder.roleText.setText(context.getResources().getString(R.string.func_finger_tip, usernum));
                break;
            case 3:
                holder.roleText.setText(context.getResources().getString(R.string.func_bluetooth_tip, usernum));
                break;
        }
        //显示有效期详情
        int detailFlag = user.getDetailFlag();
        // The text is set even when the line is hidden below, and for an entry that is no longer
        // valid it is replaced by out_of_validity.
        String validPeriod = BleUtils.describeFlags(context2, user.getDetail(), detailFlag);
        holder.validityText.setText(validPeriod);
        //控制有效期的显示或隐藏
        if (user.isValidityVisible()) {
            holder.validityText.setVisibility(View.VISIBLE);
            if (!user.isValid()) {
                holder.validityText.setText(context.getResources().getString(R.string.out_of_validity));
            }
        } else {
            holder.validityText.setVisibility(View.GONE);
        }

    }

    public void setData(ArrayList<UserInfo> items) {
        // Keeps the caller's list reference rather than a copy, so later changes to that list
        // appear on the next refresh.
        this.items = items;//items是父类BaseListAdapter的 ArrayList<T> 对象
        notifyDataSetChanged();//刷新列表
    }

    class ViewHolder extends BaseViewHolder {
        public TextView nameText;
        public TextView roleText;
        public TextView validityText;

        public ViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            roleText = (TextView) itemView.findViewById(R.id.tv_role);
            validityText = (TextView) itemView.findViewById(R.id.tv_validity);
        }
    }


}
