/*
 * Array adapter that inflates the row layout only when the list supplies no recycled row. It then
 * hands the row and the item at that position to the abstract getView(T, View, ViewGroup) to fill
 * in.
 */
package org.drariria.util.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class AbstractArrayAdapter<T> extends ArrayAdapter<T> {

	private final int layoutId;
	private final Activity activity;
	
	public AbstractArrayAdapter(Activity activity, int layoutId, List<T> list) {
		super(activity, layoutId, list);
		this.layoutId = layoutId;
		this.activity=activity;
	}

	public View getView(int position, View oldView,
			ViewGroup parent) {
		View view =  oldView;
		// A null oldView means nothing to recycle. Inflating with attachToRoot false lets the
		// parent attach the row itself.
		if (view == null) {
				view = activity.getLayoutInflater().inflate(layoutId,
						parent, false);
		}
		T data = getItem(position);
		return getView(data,view,parent);
	}
	
	public abstract View getView(T data,
			View oldView, ViewGroup parent);
}
