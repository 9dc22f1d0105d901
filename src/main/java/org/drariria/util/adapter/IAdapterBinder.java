/*
 * Callback that fills one row view with one data item.
 */
package org.drariria.util.adapter;

import android.view.View;
import android.view.ViewGroup;

public interface IAdapterBinder<T> {
	public View getView(T dataItem, View oldView, ViewGroup parent);
}
