/*
 * Shows one row per UserInfo in the item_passwords layout, labelled by a credential kind fixed at
 * construction: 0 password, 1 card, 2 finger, 3 bluetooth, as picked from string resources in
 * onBindViewHolder. The base class holds the data list and context. onCreateViewHolder inflates a
 * row, and onBindViewHolder fills its name and id texts. Callers swap the whole list through
 * setData, which redraws every row.
 */
package com.velvara.bluetoothunlock.UserManager.Adpaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.base.LockBaseAdapter;
import com.velvara.bluetoothunlock.data.UserInfo;

import java.util.ArrayList;

public class UserListAdapter extends LockBaseAdapter<UserInfo, UserListAdapter.ViewHolder>{

    /**
     * Credential kind from 0 to 3 that selects every label. Any other value gives the placeholder
     * name an empty kind label and leaves the second text view unset.
     */
    private int type = 0;

    private LayoutInflater inflater;

    public UserListAdapter(Context context, ArrayList<UserInfo> data) {
        super(context, data);
        inflater = LayoutInflater.from(context);
    }

    public UserListAdapter(Context context, ArrayList<UserInfo> data, int type){
        super(context, data);
        this.type = type;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_passwords,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UserInfo info = data.get(position);
        // Only an empty name takes the placeholder path. For example, with type 1 the row shows
        // name_null_tip formatted with the func_card label. A null name fails this test, because
        // "".equals(null) is false, so it is passed straight to setText.
        if("".equals(info.getUserName())){
            String typeName = "";
            switch (type) {
                case 0:
                    typeName = context.getResources().getString(R.string.func_password);
                    break;
                case 1:
                    typeName = context.getResources().getString(R.string.func_card);
                    break;
                case 2:
                    typeName = context.getResources().getString(R.string.func_finger);
                    break;
                case 3:
                    typeName = context.getResources().getString(R.string.func_bluetooth);
                    break;
                default:
                    break;
            }
            holder.mUserName.setText(context.getResources().getString(R.string.name_null_tip,typeName));
        }else{
            holder.mUserName.setText(info.getUserName());
        }

        // The numeric id is formatted into the kind-specific tip string. For an unknown type no
        // branch calls setText, so a recycled row keeps the text it had before.
        int id = info.getId();
        switch (type) {
            case 0:
                holder.mPassword.setText(context.getResources().getString(R.string.func_password_tip,id));
                break;
            case 1:
                holder.mPassword.setText(context.getResources().getString(R.string.func_card_tip,id));
                break;
            case 2:
                holder.mPassword.setText(context.getResources().getString(R.string.func_finger_tip,id));
                break;
            case 3:
                holder.mPassword.setText(context.getResources().getString(R.string.func_bluetooth_tip,id));
                break;
            default:
                break;
        }
    }

    /**
     * Looks up both text views once when the row is inflated, so binding does no further view
     * searches.
     */
    class ViewHolder extends com.velvara.bluetoothunlock.base.ViewHolder {
        public TextView mUserName;
        public TextView mPassword;

        public ViewHolder(View view){
            super(view);
            mUserName = (TextView)view.findViewById(R.id.user_name);
            mPassword = (TextView)view.findViewById(R.id.password);
        }
    }

    /**
     * Stores the caller's list reference itself rather than a copy, so later edits to that list
     * show after the next notify.
     */
    public void setData(ArrayList<UserInfo> data){
        this.data = data;
        notifyDataSetChanged();
    }
}
