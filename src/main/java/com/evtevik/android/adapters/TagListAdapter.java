package com.evtevik.android.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The editable tag list: one row a tag, in a layout whose root is a TextView. It works on the
 * caller's list itself, so remove and insert change that list.
 */
public class TagListAdapter extends ArrayAdapter<String> {

	public TagListAdapter(Context pContext, int resource, List<String> items) {
		super(pContext, resource, items);
	}
}
