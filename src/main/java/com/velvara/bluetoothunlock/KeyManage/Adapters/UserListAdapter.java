/*
 * Renders UserInfo entries much like CardListAdapter, but identifies each row by the string user
 * id and adds a validity line. onBindViewHolder fills three TextViews from item_passwords: the
 * name or a type-based placeholder, the id formatted with the type's tip string, and a period text
 * from Util.updateValidityPeriod. The period line is shown only when validity is enabled. It is
 * replaced by an out-of-validity notice when the item is outside its period.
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
import com.velvara.bluetoothunlock.Utils.Util;

import java.util.ArrayList;

public class UserListAdapter extends LockBaseAdapter<UserInfo, UserListAdapter.ViewHolder> {
    private LayoutInflater inflater;
    /**
     * The same object as the inherited context; used only for the Util.updateValidityPeriod call.
     */
    private Context mContext;
    //type 分类
    private int type = 0;

    public UserListAdapter(Context context, ArrayList<UserInfo> data) {
        super(context, data);
        mContext=context;
        inflater = LayoutInflater.from(context);
    }

    public UserListAdapter(Context context, ArrayList<UserInfo> data,int type) {
        super(context, data);
        mContext=context;
        this.type=type;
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
        // Both a null name and an empty name get the placeholder built from the type name.
        if (name!=null&&!"".equals(name)) {
            viewHolder.mUserName.setText(item.getUserName());
        } else {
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
                default:
                    // A type outside 0–3 leaves type_name empty inside the placeholder.
                    break;
            }
            viewHolder.mUserName.setText(context.getResources().getString(R.string.name_null_tip,type_name));
        }

        // The string user id, not the integer id used by CardListAdapter, fills the tip string.
        String id = item.getUserId();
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
            default:
                break;
        }
        int validType=item.getValidType();
        // The period text is computed and set on every bind, even when the line is hidden below.
        String validPeriod = Util.updateValidityPeriod(mContext,validType,item.getValidDay());
        viewHolder.mPeriod.setText(validPeriod);
        // When validity is enabled and the item is inside it, the period text stays; when it is
        // outside, the out_of_validity text overwrites the period that was just set.
        if (item.isValidityEnable()){
            viewHolder.mPeriod.setVisibility(View.VISIBLE);
            if (!item.isInValidity()){
                viewHolder.mPeriod.setText(context.getResources().getString(R.string.out_of_validity));;
            }
        }else{
            // GONE takes the line out of the layout, so the row shrinks to its name and id lines.
            viewHolder.mPeriod.setVisibility(View.GONE);
        }
    }

    class ViewHolder extends com.velvara.bluetoothunlock.Base.ViewHolder {
        public TextView mUserName;
        public TextView mPassword;
        public TextView mPeriod;

        public ViewHolder(View view) {
            super(view);
            mUserName = (TextView) view.findViewById(R.id.user_name);
            mPassword = (TextView) view.findViewById(R.id.password);
            // No cast is needed here because findViewById is generic on newer API levels.
            mPeriod = view.findViewById(R.id.period);
        }
    }


    /**
     * Swaps the list reference and redraws; getCount then reports the new list's size.
     */
    public void setData(ArrayList<UserInfo> data) {
        this.data = data;
        notifyDataSetChanged();
    }


}
