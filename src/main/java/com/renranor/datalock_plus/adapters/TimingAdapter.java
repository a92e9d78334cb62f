/*
 * Fills a list of timing choices, one row per TimingData, showing its time text and a selection
 * mark when the item is selected. The same list goes to the ArrayAdapter superclass and to the
 * items field, so super.getCount and getItem index the same data. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package com.renranor.datalock_plus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.TimingData;

import java.util.ArrayList;

public class TimingAdapter extends ArrayAdapter<TimingData> {
    Context mContext;
    ArrayList<TimingData> items = new ArrayList<>();

    public TimingAdapter(Context context, int textViewResourceId,
                         ArrayList<TimingData> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        // Replaces the empty list from the field initializer with the caller's list, so items and
        // the superclass hold the same reference.
        items = objects;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public TimingData getItem(int i) {
        // Reads from items, which is the list given to super, so index i matches getCount.
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids change if the list is reordered.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated only when there is no view to recycle; otherwise the holder stored
        // in the tag is reused.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_timing, null);

            holder = new ViewHolder();
            holder.tv_timing = (TextView) convertView.findViewById(R.id.tv_timing);
            holder.iv_selected = (ImageView) convertView.findViewById(R.id.iv_selected);
            holder.ll_row_root = (LinearLayout) convertView.findViewById(R.id.ll_row_root);

            convertView.setTag(holder);
            // Each child view is also stored under its own id key, next to the default tag that
            // holds the holder.
            convertView.setTag(R.id.tv_timing, holder.tv_timing);
            convertView.setTag(R.id.iv_selected, holder.iv_selected);
            convertView.setTag(R.id.ll_row_root, holder.ll_row_root);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Tags are refreshed on every call so a recycled row's views carry the position they show
        // now.
        holder.tv_timing.setTag(position);
        holder.iv_selected.setTag(position);

        holder.tv_timing.setText(items.get(position).getTimeString());
        // Only a selected item shows the mark; GONE, rather than INVISIBLE, removes the space the
        // mark would take.
        if (items.get(position).isSelected())
            holder.iv_selected.setVisibility(View.VISIBLE);
        else
            holder.iv_selected.setVisibility(View.GONE);

        return convertView;
    }

    static class ViewHolder {
        TextView tv_timing;
        LinearLayout ll_row_root;
        ImageView iv_selected;
    }
}
