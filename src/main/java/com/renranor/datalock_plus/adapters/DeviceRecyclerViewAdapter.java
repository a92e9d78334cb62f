/*
 * Binds each device in a shared CopyOnWriteArrayList to a swipeable row that shows its name,
 * address, lock state and feature icons, and sends a tap on the row to the screen that fits the
 * device's state. Subclasses supply deleteDevice and onLockDevice, which run after the row's swipe
 * is closed when its delete or lock button is tapped. onBindViewHolder first resets visibilities
 * and swipe flags and then lets later branches override them, so the order of those steps decides
 * what a recycled row shows. The inherited item manager closes the other open rows whenever one
 * starts to open or is released.
 */
package com.renranor.datalock_plus.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renranor.datalock_plus.CreatePasswordActivity;
import com.renranor.datalock_plus.SettingsActivity;
import com.renranor.datalock_plus.UnlockActivity;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DeviceRecyclerViewAdapter extends RecyclerSwipeAdapter<DeviceRecyclerViewAdapter.DeviceViewHolder> {
    /**
     * The caller's list itself is kept, not a copy, so getItemCount and every bind read its
     * current contents.
     */
    private CopyOnWriteArrayList<DeviceData> mDataset;
    private Context mContext;
    /**
     * Built once in the constructor as a non-cancelable dialog showing the Loading text.
     */
    private ProgressDialog progress;

    /**
     * Called from the delete button with the position captured at bind time and the row's holder,
     * after the swipe has been closed.
     */
    protected abstract void deleteDevice(int IndexToRemove, DeviceViewHolder holder);

    /**
     * Called from the lock button with the position captured at bind time, after the swipe has
     * been closed.
     */
    protected abstract void onLockDevice(int position);

    /**
     * Looks up every row view once, when the row is inflated, so binds only set values on the
     * cached references.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_DeviceName;
        public TextView tv_DeviceAddress;
        public TextView tv_Status;
        public TextView tv_Encryption;
        public ImageView iv_Status;
        public ImageView iv_Paired;
        public TextView tv_SecureSerialNo;
        public ImageView iv_Inactivity;
        public ImageView iv_Proximity;
        public ImageView iv_ReadOnly;
        public LinearLayout ll_cv;
        public TextView btn_connect;

        private SwipeLayout sl_SwipeLayout;
        private FrameLayout fl_LockDevice;
        private FrameLayout fl_DeleteDevice;

        public DeviceViewHolder(View v) {
            super(v);
            tv_DeviceName = (TextView) v.findViewById(R.id.tv_DeviceName);
            tv_DeviceAddress = (TextView) v.findViewById(R.id.tv_DeviceAddress);
            tv_Status = (TextView) v.findViewById(R.id.tv_Status);
            tv_Encryption = (TextView) v.findViewById(R.id.tv_Encryption);
            iv_Status = (ImageView) v.findViewById(R.id.iv_Status);
            iv_Paired = (ImageView) v.findViewById(R.id.iv_Paired);
            tv_SecureSerialNo = (TextView) v.findViewById(R.id.tv_new_serial_no);
            iv_Inactivity = (ImageView) v.findViewById(R.id.iv_Inactivity);
            iv_Proximity = (ImageView) v.findViewById(R.id.iv_Proximity);
            iv_ReadOnly = (ImageView) v.findViewById(R.id.iv_ReadOnly);
            ll_cv = (LinearLayout) v.findViewById(R.id.ll_cv);

            sl_SwipeLayout = (SwipeLayout) v.findViewById(R.id.sl_SwipeLayout);
            // LayDown mode keeps the bottom_wrapper buttons fixed while the top layer slides over
            // them; the drag is registered on the left edge only.
            sl_SwipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            sl_SwipeLayout.addDrag(SwipeLayout.DragEdge.Left, sl_SwipeLayout.findViewById(R.id.bottom_wrapper));

            fl_LockDevice = (FrameLayout) v.findViewById(R.id.fl_LockDevice);
            fl_DeleteDevice = (FrameLayout) v.findViewById(R.id.fl_DeleteDevice);
            btn_connect = (TextView) v.findViewById(R.id.btn_connect);
        }
    }

    public DeviceRecyclerViewAdapter(Context context, CopyOnWriteArrayList<DeviceData> myDataset) {
        mContext = context;
        mDataset = myDataset;

        // Needs a Context that can host a dialog, since the dialog is created here rather than on
        // first use.
        progress = new ProgressDialog(mContext);
        progress.setMessage(mContext.getResources().getString(R.string.Loading));
        progress.setCancelable(false);
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_devices, parent, false);
        return new DeviceViewHolder(view);
    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final DeviceViewHolder viewHolder, final int position) {
        // Position indexes straight into the shared list, so the list must not shrink between the
        // notify call and this bind.
        final DeviceData item = mDataset.get(position);

        viewHolder.sl_SwipeLayout.setClickToClose(true);
        // Each open event closes the other rows through the inherited item manager, so only the
        // row being swiped stays open.
        viewHolder.sl_SwipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {
                mItemManger.closeAllExcept(layout);
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onClose(SwipeLayout layout) {
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                mItemManger.closeAllExcept(layout);
            }
        });

        // A null or empty name falls back to the unknown_device string; otherwise AppConstants
        // formats the name for display.
        String name = item.getDeviceName();
        if (name != null && name.length() > 0)
            viewHolder.tv_DeviceName.setText(AppConstants.getDisplayableName(name));
        else
            viewHolder.tv_DeviceName.setText(R.string.unknown_device);

        viewHolder.tv_Encryption.setText(item.getEncryptionLabelText());
        if (item.isShowEncryptionLabel())
            viewHolder.tv_Encryption.setVisibility(View.VISIBLE);
        else
            viewHolder.tv_Encryption.setVisibility(View.GONE);

        // The serial text is set even when it is hidden, so a later change of visibility needs no
        // rebind.
        viewHolder.tv_SecureSerialNo.setText(mContext.getString(R.string.lbl_SerialNumber, item.getSerialNumber()));
        if (item.isShowSerialNumber())
            viewHolder.tv_SecureSerialNo.setVisibility(View.VISIBLE);
        else
            viewHolder.tv_SecureSerialNo.setVisibility(View.GONE);

        viewHolder.tv_DeviceAddress.setText(item.getDeviceAddress());

        // getLockStatus returns a string resource id; 0 means no status, so it becomes empty text
        // instead of a failed lookup. This text is replaced below once isStatusFound is true.
        viewHolder.tv_Status.setText(item.getLockStatus() == 0 ? "" : mContext.getString(item.getLockStatus()));

        // Swipe is enabled for every row, but only rightward; whether a right swipe is allowed is
        // decided by the status branches below.
        viewHolder.sl_SwipeLayout.setSwipeEnabled(true);
        viewHolder.sl_SwipeLayout.setLeftSwipeEnabled(false);

        // Reset before the branches because rows are recycled and may still show icons from
        // another device.
        viewHolder.iv_Inactivity.setVisibility(View.INVISIBLE);
        viewHolder.iv_Proximity.setVisibility(View.INVISIBLE);

        // A disconnected device hides all its icons and labels, overriding the earlier encryption
        // and serial choices.
        if (item.getLockStatus() == R.string.Status_Disconnected) {//disconnected
            viewHolder.iv_Status.setVisibility(View.INVISIBLE);
            viewHolder.iv_ReadOnly.setVisibility(View.INVISIBLE);
            viewHolder.iv_Inactivity.setVisibility(View.INVISIBLE);
            viewHolder.iv_Paired.setVisibility(View.INVISIBLE);
            viewHolder.tv_Encryption.setVisibility(View.INVISIBLE);
            viewHolder.tv_SecureSerialNo.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.iv_Status.setVisibility(View.VISIBLE);
            viewHolder.iv_ReadOnly.setVisibility(View.VISIBLE);
            viewHolder.iv_Inactivity.setVisibility(View.VISIBLE);
            viewHolder.iv_Paired.setVisibility(View.VISIBLE);
        }

        // Icons and swipe rules are filled in only after the device's status has been read;
        // otherwise the else branch clears them all.
        if (item.isStatusFound()) {
            // The proximity icon shows when step-away auto-lock is either on or prohibited in the
            // per-address settings.
            if (SettingsDataManager.getInstance(mContext, item.getDeviceAddress()).getStepAwayAutoLockProhibited()
                    || SettingsDataManager.getInstance(mContext, item.getDeviceAddress()).getStepAwayAutoLock()) {
                viewHolder.iv_Proximity.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iv_Proximity.setVisibility(View.INVISIBLE);
            }

            if (item.isReadOnly()) {
                viewHolder.iv_ReadOnly.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iv_ReadOnly.setVisibility(View.INVISIBLE);
            }

            // A device that needs authentication gets the paired icon and a right swipe; a later
            // locked state turns that swipe off again.
            if (item.isAuthenticationRequired()) {//Paired device
                viewHolder.iv_Paired.setVisibility(View.VISIBLE);
                viewHolder.sl_SwipeLayout.setRightSwipeEnabled(true);
            } else {
                viewHolder.iv_Paired.setVisibility(View.INVISIBLE);
                viewHolder.sl_SwipeLayout.setRightSwipeEnabled(false);
            }

            if (item.isInActivityAutoLocked())
                viewHolder.iv_Inactivity.setVisibility(View.VISIBLE);
            else
                viewHolder.iv_Inactivity.setVisibility(View.INVISIBLE);

            viewHolder.tv_Status.setVisibility(View.VISIBLE);

            // A blank device overrides the paired icon and status text; the right swipe keeps
            // whatever the authentication check above set.
            if (item.isBlank()) {
                viewHolder.iv_Status.setImageResource(R.drawable.ic_blank);
                viewHolder.iv_Paired.setVisibility(View.INVISIBLE);
                viewHolder.tv_Status.setText(R.string.Status_Blank);
            } else {
                // Locked devices lose the right swipe and the paired icon even when authentication
                // is required.
                if (item.isDeviceLocked()) {
                    viewHolder.iv_Status.setImageResource(R.drawable.ic_locked);
                    viewHolder.sl_SwipeLayout.setRightSwipeEnabled(false);
                    viewHolder.iv_Paired.setVisibility(View.INVISIBLE);
                    viewHolder.tv_Status.setVisibility(View.VISIBLE);
                    viewHolder.tv_Status.setText(R.string.Status_Locked);
                } else {
                    viewHolder.iv_Status.setImageResource(R.drawable.ic_unlocked);
                    viewHolder.tv_Status.setVisibility(View.VISIBLE);
                    viewHolder.tv_Status.setText(R.string.Status_Unlocked);
                }
            }
        } else {
            // Resource id 0 clears the status image so a recycled row shows no old icon.
            viewHolder.iv_Status.setImageResource(0);
            viewHolder.sl_SwipeLayout.setRightSwipeEnabled(false);
            viewHolder.iv_Paired.setVisibility(View.INVISIBLE);
            viewHolder.iv_Inactivity.setVisibility(View.INVISIBLE);
            viewHolder.iv_ReadOnly.setVisibility(View.INVISIBLE);
            viewHolder.iv_Proximity.setVisibility(View.INVISIBLE);
        }

        // The swipe is closed before the subclass acts, so the row is not left open if it is
        // removed or rebound.
        viewHolder.fl_DeleteDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.sl_SwipeLayout.close(true);
                deleteDevice(position, viewHolder);
            }
        });

        // The tap is handled in a fixed order: encryption must be complete, the network check must
        // pass, and the secure query must have found a status before any screen opens. Every
        // screen gets the device address under the "Mac" extra.
        viewHolder.ll_cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsDataManager manager = SettingsDataManager.getInstance(mContext, item.getDeviceAddress());

                // Until encryption finishes, a tap only shows the please-wait toast and stops
                // there.
                if (!item.isEncryptionProcessComplete()) {
                    Toast.makeText(mContext
                            , mContext.getResources().getString(R.string.Alert_Please_Wait)
                            , Toast.LENGTH_SHORT).show();
                    return;
                }

                // The network check runs on the UI thread with the value 5000L; when it fails,
                // only the connection-error alert is shown.
                if (AppConstants.isInternetAvailable(5000L)) {
                    // Both flags are needed; if either is false the user sees the please-wait
                    // toast instead.
                    if (item.isSecureQueryPerformed() && item.isStatusFound()) {  // query done once, so status and encryption is found now.

                        if (!item.isBlank()) {

                            // An unlocked device opens Unlock or Settings if it is valid,
                            // otherwise password creation with isForDuo set.
                            if (item.isDeviceUnLocked()) {

                                if (item.isValid()) {

                                    // Without authentication, UnlockActivity opens with isUnlock
                                    // false; with it, the settings screen opens.
                                    if (!item.isAuthenticationRequired()) {

                                        Intent unlockIntent = new Intent(mContext, UnlockActivity.class);
                                        unlockIntent.putExtra("Mac", item.getDeviceAddress());
                                        unlockIntent.putExtra("isUnlock", false);
                                        mContext.startActivity(unlockIntent);
                                    } else {

                                        Intent settingsIntent = new Intent(mContext, SettingsActivity.class);
                                        settingsIntent.putExtra("Mac", item.getDeviceAddress());
                                        mContext.startActivity(settingsIntent);
                                    }
                                } else {

                                    Intent createPasswordIntent = new Intent(mContext, CreatePasswordActivity.class);
                                    createPasswordIntent.putExtra("Mac", item.getDeviceAddress());
                                    createPasswordIntent.putExtra("isForDuo", true);
                                    mContext.startActivity(createPasswordIntent);
                                }

                            } else {

                                if (item.isBlank()) {

                                    // Blank devices go to password creation only when the
                                    // per-address settings allow it; otherwise the provisioning
                                    // alert is shown.
                                    if (manager.isCreatePasswordAllowed()) {
                                        Intent createPasswordIntent = new Intent(mContext, CreatePasswordActivity.class);
                                        createPasswordIntent.putExtra("Mac", item.getDeviceAddress());
                                        mContext.startActivity(createPasswordIntent);
                                    } else {
                                        AppConstants.ShowAlertWithOneButton("", mContext.getString(R.string.Drive_Need_Provision), "Ok", false, mContext);
                                    }

                                } else if (item.isDeviceLocked()) {

                                    // A locked, valid device opens UnlockActivity with isUnlock
                                    // true only when password creation is not allowed; when it is
                                    // allowed, password creation wins even for a valid device.
                                    if (item.isValid() && !manager.isCreatePasswordAllowed()) {
                                        Intent unlockIntent = new Intent(mContext, UnlockActivity.class);
                                        unlockIntent.putExtra("Mac", item.getDeviceAddress());
                                        unlockIntent.putExtra("isUnlock", true);
                                        mContext.startActivity(unlockIntent);
                                    } else if (manager.isCreatePasswordAllowed()) {
                                        Intent createPasswordIntent = new Intent(mContext, CreatePasswordActivity.class);
                                        createPasswordIntent.putExtra("Mac", item.getDeviceAddress());
                                        mContext.startActivity(createPasswordIntent);
                                    } else {
                                        AppConstants.ShowAlertWithOneButton("", mContext.getString(R.string.Drive_Need_Provision), "Ok", false, mContext);
                                    }
                                }
                            }
                        } else {

                            // A blank device opens password creation when the settings allow it,
                            // or else shows the provisioning alert.
                            if (manager.isCreatePasswordAllowed()) {
                                Intent createPasswordIntent = new Intent(mContext, CreatePasswordActivity.class);
                                createPasswordIntent.putExtra("Mac", item.getDeviceAddress());
                                mContext.startActivity(createPasswordIntent);
                            } else {

                                AppConstants.ShowAlertWithOneButton("", mContext.getString(R.string.Drive_Need_Provision), "Ok", false, mContext);
                            }
                        }
                    } else {

                        Toast.makeText(mContext, mContext.getResources().getString(R.string.Alert_Please_Wait), Toast.LENGTH_SHORT).show();
                    }
                } else {

                    AppConstants.ShowAlertWithOneButton(mContext.getResources().getString(R.string.Alert_Connection_Error_Title),
                            mContext.getResources().getString(R.string.Alert_No_Internet_Message),
                            mContext.getResources().getString(R.string.Alert_Ok), false, mContext);
                }
            }
        });

        viewHolder.fl_LockDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing first mirrors the delete path, so the lock action starts from a closed
                // row.
                viewHolder.sl_SwipeLayout.close(true);

                onLockDevice(position);
            }
        });

        // Registers the row with the item manager so its open or closed state is restored for this
        // position after recycling.
        mItemManger.bindView(viewHolder.itemView, position);
    }

    // Return the size of the dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Reads the shared list's live size, so it changes as soon as the owner edits the list.
        return mDataset.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Tells the item manager which view inside each row is the SwipeLayout it tracks.
        return R.id.sl_SwipeLayout;
    }
}
