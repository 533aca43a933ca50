package com.pelledex.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * An adapter whose list ends in a loading row, or in an error row with a retry button.
 */
public abstract class BasicAdapter extends BaseAdapter {
	/**
	 * Both markers are matched by identity as view tags, so a recycled row is reused only for the
	 * same kind of row.
	 */
	public static final Object LOADING = new Object();
	public static final Object ERROR = new Object();

	protected View getLoadingView(ViewGroup parent, View convertView) {
		return getRow(R.layout.loading_item, LOADING, parent, convertView);
	}

	/**
	 * The error row shows msg; its retry button takes the listener.
	 */
	protected View getFailedView(String msg, View.OnClickListener retry, ViewGroup parent,
			View convertView) {
		View view = getRow(R.layout.failed_item, ERROR, parent, convertView);
		((TextView) view.findViewById(R.id.msg)).setText(msg);
		view.findViewById(R.id.btn_retry).setOnClickListener(retry);
		return view;
	}

	/**
	 * Reuses convertView only when it is tagged with the row's marker, else inflates the row.
	 */
	private View getRow(int layout, Object marker, ViewGroup parent, View convertView) {
		// A data row or the other marker's row fails this test, and a fresh row is inflated.
		if (convertView != null && convertView.getTag() == marker) {
			return convertView;
		}
		View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
		view.setTag(marker);
		return view;
	}
}
