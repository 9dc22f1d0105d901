/*
 * Adapter that delegates row filling to an IAdapterBinder instead of needing a subclass. The
 * binder receives a row that the base class has already inflated or recycled.
 */
package org.drariria.util.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class BinderAdapter<T> extends AbstractArrayAdapter<T>{
	IAdapterBinder<T> binder;
	
	public BinderAdapter(Activity activity, int layoutId,IAdapterBinder<T> binder, List<T> list){
		super(activity,layoutId,list);
		this.binder=binder;
	}

	@Override
	public View getView(T dataItem, View oldView, ViewGroup parent) {
		return binder.getView(dataItem, oldView, parent);
	}


}
