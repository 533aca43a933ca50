/*
 * List row inflated from record_item that shows a rank with a name and a formatted height. Its
 * child views are looked up in onFinishInflate, so setData only works on inflated instances.
 */
package com.pelledex.throwdroid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RecordItem extends LinearLayout {

	TextView nameView;
	TextView heightView;
	
	public RecordItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public RecordItem(Context context) {
		this(context, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		nameView = findViewById(R.id.name);
		heightView = findViewById(R.id.height);
	}
	
	public void setData(int rank, Record record) {
		// Example: rank 3 with height 12.5 shows "3.name" and "12.50m". A missing record or name
		// shows "3.-" and "0".
		if (record == null || record.name == null) {
			nameView.setText(rank + ".-");
			heightView.setText("0");
		} else {
			nameView.setText(rank + "." + record.name);
			heightView.setText(MyDemo.RESULT_FMT.format(record.height) + "m");
		}
	}
}
