/*
 * Shows devices found by a scan in the same row layout as the saved-device list, but only fills in
 * the name and address and turns swiping off. A tap on the row or on its swipe layout reports the
 * bound position to the subclass through onDeviceSelected, which decides what selection means. The
 * adapter reads the caller's CopyOnWriteArrayList directly, so the list's owner controls its
 * contents and must notify the adapter of changes.
 */
package com.renranor.datalock_plus.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DeviceRecyclerViewForScanAdapter extends RecyclerSwipeAdapter<DeviceRecyclerViewForScanAdapter.DeviceViewHolder> {
    private CopyOnWriteArrayList<DeviceData> mDataset;
    private Activity mContext;
    public static ProgressDialog dialog;
    private int dialogPos = -1;


    /**
     * The list reference is stored as given, so later edits by the caller are what the adapter
     * binds.
     */
    public DeviceRecyclerViewForScanAdapter(Activity context, CopyOnWriteArrayList<DeviceData> myDataset) {
        mContext = context;
        mDataset = myDataset;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_devices, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, final int position) {
        // Position indexes into the shared list at bind time, so it must stay in range for the
        // current list size.
        DeviceData data = mDataset.get(position);

        // A null or empty name shows the unknown_device string; any other name goes through
        // AppConstants for display.
        String name = data.getDeviceName();
        if (name != null && name.length() > 0) {
            holder.tv_DeviceName.setText(AppConstants.getDisplayableName(name));
        } else {
            holder.tv_DeviceName.setText(R.string.unknown_device);
        }

        holder.tv_DeviceAddress.setText(data.getDeviceAddress());

        // These icons do not apply to scan results and are hidden on every bind, since the row may
        // be recycled.
        holder.iv_Inactivity.setVisibility(View.INVISIBLE);
        holder.iv_ReadOnly.setVisibility(View.INVISIBLE);
        holder.iv_Proximity.setVisibility(View.INVISIBLE);

        // Turns off the swipe that the holder enabled at creation, so scan rows never reveal their
        // buttons.
        holder.sl_SwipeLayout.setSwipeEnabled(false);

        // The row and the swipe layout both forward to onDeviceSelected with the same captured
        // position, so a tap on either selects the device.
        holder.ll_cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onDeviceSelected(position);
            }
        });

        holder.sl_SwipeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onDeviceSelected(position);
            }
        });

        holder.fl_LockDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Registers the row with the inherited item manager under this position, as the swipe
        // adapter expects for every bound row.
        mItemManger.bindView(holder.itemView, position);
    }

    // Return the size of the dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.sl_SwipeLayout;
    }

    public abstract void onDeviceSelected(int pos);

    /**
     * The encryption label and paired icon are hidden once here rather than on each bind, because
     * no bind on this list shows them again.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_DeviceName;
        public TextView tv_DeviceAddress;
        public TextView tv_Status;
        public TextView tv_encryption;
        public ImageView iv_Status;
        public ImageView iv_Paired;
        public ImageView iv_Inactivity;
        public ImageView iv_Proximity;
        public ImageView iv_ReadOnly;
        public LinearLayout ll_cv;
        private SwipeLayout sl_SwipeLayout;
        private FrameLayout fl_LockDevice;
        private LinearLayout parent_layout;

        public DeviceViewHolder(View v) {
            super(v);
            tv_DeviceName = (TextView) v.findViewById(R.id.tv_DeviceName);
            tv_DeviceAddress = (TextView) v.findViewById(R.id.tv_DeviceAddress);
            tv_Status = (TextView) v.findViewById(R.id.tv_Status);
            tv_encryption = (TextView) v.findViewById(R.id.tv_Encryption);
            tv_encryption.setVisibility(View.GONE);
            iv_Status = (ImageView) v.findViewById(R.id.iv_Status);
            iv_Paired = (ImageView) v.findViewById(R.id.iv_Paired);
            parent_layout = (LinearLayout) v.findViewById(R.id.parent_layout);
            iv_Paired.setVisibility(View.GONE);
            iv_Inactivity = (ImageView) v.findViewById(R.id.iv_Inactivity);
            iv_Proximity = (ImageView) v.findViewById(R.id.iv_Proximity);
            iv_ReadOnly = (ImageView) v.findViewById(R.id.iv_ReadOnly);
            ll_cv = (LinearLayout) v.findViewById(R.id.ll_cv);


            sl_SwipeLayout = (SwipeLayout) v.findViewById(R.id.sl_SwipeLayout);
            sl_SwipeLayout.setSwipeEnabled(true);
            // The drag is bound to the right edge, unlike the saved-device list; it only matters
            // if swipe is turned back on after bind disables it.
            sl_SwipeLayout.addDrag(SwipeLayout.DragEdge.Right, sl_SwipeLayout.findViewById(R.id.bottom_wrapper));
            sl_SwipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

            fl_LockDevice = (FrameLayout) v.findViewById(R.id.fl_LockDevice);
        }
    }
}
