/*
 * Backs a RecyclerView of device pages whose row count is the size of the FList singleton's list,
 * with every row a pager_item_device view sized to the full display width. The constructor caches
 * the default display and an inflater from the given context. Creation inflates a plain row, and
 * binding only sets that row's size.
 */
package com.eldetra.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;

import com.eldetra.R;
import com.eldetra.db.Contact;
import com.eldetra.p2p.FList;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder>{
    LayoutInflater inflater;
    List<Contact> datas;
    DeviceItemInterface mDeviceItemInterface;

    public void setDeviceItemInterface(DeviceItemInterface deviceItemInterface) {
        this.mDeviceItemInterface = deviceItemInterface;
    }

    /**
     * Callbacks a host registers through setDeviceItemInterface. Five of the seven pass the view,
     * the online flag, the Contact and the row position, while onNormalPress leaves out the
     * position and onAddPress passes only the view.
     */
    public interface DeviceItemInterface {
        public void onNormalPress(View v, boolean isOnline, Contact contact);
        public void onNormalLongPress(View v,boolean isOnline,Contact contact, int position);
        public void onAddPress(View v);
        public void onPlaybackPress(View v,boolean isOnline,Contact contact,int position);
        public void onSettingPress(View v, boolean isOnline, Contact contact,int position);
        public void onOpenDoorPress(View v,boolean isOnline,Contact contact,int position);
        public void onEditPress(View v,boolean isOnline,Contact contact,int position);
    }


    Display mDisplay;
    public DeviceAdapter(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = wm.getDefaultDisplay();
        this.inflater = LayoutInflater.from(context);
    }


    @Override
    public int getItemCount() {
        // Reads the size of FList's shared list on every call, so the count follows that singleton
        // rather than any list held by this adapter.
        return FList.getInstance().list().size();
    }



    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The row was inflated without a parent, which drops its root layout params, so each bind
        // sets them again: the width is the default display's width in pixels and the height is
        // MATCH_PARENT.
        holder.itemView.setLayoutParams(new AbsListView.LayoutParams(mDisplay.getWidth(),AbsListView.LayoutParams.MATCH_PARENT));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.pager_item_device, null);
        return new ViewHolder(v);
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
