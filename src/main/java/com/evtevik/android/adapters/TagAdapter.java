/*
 * Shows a list of strings as tags, one per row, in the given layout's text_tag view, recycling
 * rows through a ViewHolder tag.
 */
package com.evtevik.android.adapters;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evtevik.android.R;

import java.util.List;

public class TagAdapter extends ArrayAdapter<String> {

    int layoutResourceId;
    FragmentActivity mActivity;
    List<String> items;

    public TagAdapter(FragmentActivity pActivity, int resource,
                      List<String> objects)
    {
        super(pActivity, resource, objects);

        // items is the same list handed to ArrayAdapter, so getView reads the list the adapter
        // counts.
        this.items = objects;
        this.mActivity = pActivity;
        this.layoutResourceId = resource;

    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        ViewHolder holder;
        View vi = v;

        if (vi == null)
        {

            LayoutInflater lInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            vi = lInflater.inflate(layoutResourceId, null);

            holder = new ViewHolder();
            holder.mTag = (TextView) vi.findViewById(R.id.text_tag);
            vi.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)vi.getTag();
        }

        // Each bind sets the text for the current position, overwriting whatever a recycled row
        // showed before.
        holder.mTag.setText(items.get(position));
        return vi;
    }

    public static class ViewHolder
    {
        public TextView mTag;
    }
}
