/*
 * Renders UserInfo entries as item_passwords rows, with labels chosen by a type code fixed at
 * construction: 0, 1, 2 or 3. onBindViewHolder shows the user name, or a placeholder built from
 * the type's name when the name is empty. A second line formats the item's integer id with the
 * type's tip string. setData swaps the whole list and triggers a redraw.
 */
package com.velvara.bluetoothunlock.KeyManage.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Base.LockBaseAdapter;
import com.velvara.bluetoothunlock.KeyManage.Bean.UserInfo;
import com.velvara.bluetoothunlock.R;

import java.util.ArrayList;

public class CardListAdapter extends LockBaseAdapter<UserInfo, CardListAdapter.ViewHolder> {
    private LayoutInflater inflater;
    //type 分类
    private int type = 0;

    public CardListAdapter(Context context, ArrayList<UserInfo> data) {
        super(context, data);
        inflater = LayoutInflater.from(context);
    }

    public CardListAdapter(Context context, ArrayList<UserInfo> data, int type) {
        super(context, data);
        this.type = type;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_passwords, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("StringFormatMatches")
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        UserInfo item = data.get(position);

        String name = item.getUserName();
        // Only an empty string takes the placeholder path; a null name goes to the else branch and
        // is passed to setText as it is.
        if ("".equals(name)) {
            String type_name="";
            switch (type) {
                case 0:// 密码
                    type_name=context.getResources().getString(R.string.func_password);
                    break;
                case 1:// IC卡
                    type_name=context.getResources().getString(R.string.func_card);
                    break;
                case 2:// 指纹
                    type_name=context.getResources().getString(R.string.func_finger);
                    break;
                case 3:// 蓝牙卡
                    type_name=context.getResources().getString(R.string.func_bluetooth);
                    break;
                // For a type outside 0–3, type_name stays empty and the placeholder is formatted
                // with an empty string.
                default:
                    break;
            }
            viewHolder.mUserName.setText(context.getResources().getString(R.string.name_null_tip,type_name));
        } else {
            viewHolder.mUserName.setText(item.getUserName());
        }

        // The integer id is what the tip string formats; for example, id 3 with type 1 fills
        // func_card_tip with 3.
        int id = item.getId();
        switch (type) {
            case 0:// 密码
                viewHolder.mPassword.setText(context.getResources().getString(R.string.func_password_tip,id));
                break;
            case 1:// IC卡
                viewHolder.mPassword.setText(context.getResources().getString(R.string.func_card_tip,id));
                break;
            case 2:// 指纹
                viewHolder.mPassword.setText(context.getResources().getString(R.string.func_finger_tip,id));
                break;
            case 3:// 蓝牙卡
                viewHolder.mPassword.setText(context.getResources().getString(R.string.func_bluetooth_tip,id));
                break;
            // A type outside 0–3 leaves mPassword untouched, so a recycled row keeps its previous
            // text.
            default:
                break;
        }
    }

    class ViewHolder extends com.velvara.bluetoothunlock.Base.ViewHolder {
        public TextView mUserName;
        public TextView mPassword;

        public ViewHolder(View view) {
            super(view);
            mUserName = (TextView) view.findViewById(R.id.user_name);
            mPassword = (TextView) view.findViewById(R.id.password);
        }
    }


    /**
     * Stores the passed list reference itself, then notifies so that getCount and getView read the
     * new list.
     */
    public void setData(ArrayList<UserInfo> data) {
        this.data = data;
        notifyDataSetChanged();
    }


}
