/*
 * Full-screen screen with a radio group that switches one ListView between two adapters. The local
 * adapter shows records deserialized from the private file "record_data", or ten empty
 * placeholders. The global adapter fetches recent records from the rank server when its loading
 * row is drawn, then ends the list with a tips row that opens MoreRecordActivity. GetRecordTask
 * reports back through the global adapter's setError and appendData and clears its task field when
 * it finishes.
 */
package com.pelledex.throwdroid;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelledex.common.AnalyticsHelper;
import com.pelledex.common.BasicAdapter;
import com.pelledex.common.HttpBase;
import com.pelledex.common.Util;

import java.io.ObjectInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordActivity extends BaseAdActivity implements RadioGroup.OnCheckedChangeListener {

	ListView listView;
	LocalAdapter localAdapter;
	GlobalAdapter globalAdapter;

	Record[] localRecordArray;

	RadioGroup radioGroup;
	RadioButton btnSort1, btnSort2;
	/**
	 * A sentinel compared by identity in getItem and getView, and stored as a view tag so that
	 * tips rows can be recognized for reuse.
	 */
	static final Object TIPS = new Object();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Util.checkSignature(this);
		setContentView(R.layout.activity_record);
		radioGroup = findViewById(R.id.group);
		radioGroup.setOnCheckedChangeListener(this);
		btnSort1 = findViewById(R.id.btn_sort1);
		btnSort2 = findViewById(R.id.btn_sort2);

		// If reading or casting fails, including a missing file on the first run, the error is
		// reported and localRecordArray stays null, so the default below is used.
		try (ObjectInputStream dis = new ObjectInputStream(openFileInput("record_data"))) {
			localRecordArray = (Record[]) dis.readObject();
		} catch (Exception e) {
			AnalyticsHelper.sendException(e, false);
		}
		if (localRecordArray == null) {
			// The fallback is RECORD_COUNT (10) records with a null name and height 0, which
			// RecordItem shows as "n.-" and "0".
			localRecordArray = new Record[MyDemo.RECORD_COUNT];
			for (int i = 0; i < localRecordArray.length; i++) {
				localRecordArray[i] = new Record(null, 0);
			}
		}
		listView = findViewById(R.id.list);
		localAdapter = new LocalAdapter();
		listView.setAdapter(localAdapter);
		// The global adapter is not attached here. Loading starts from its getView, so no request
		// is made until the second radio button is checked.
		globalAdapter = new GlobalAdapter();

		initAdViews();
	}

	class LocalAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The count follows the stored array, not RECORD_COUNT.
			return localRecordArray.length;
		}
		@Override
		public Object getItem(int position) {
			return localRecordArray[position];
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = null;
			Object item = getItem(position);
			// Null entries from the stored array still get a RecordItem, and setData's null branch
			// draws them as placeholders.
			if (item == null || item instanceof Record) {
				RecordItem recordView = null;
				Record record = (Record) item;
				if (convertView != null && convertView instanceof RecordItem) {
					recordView = (RecordItem) convertView;
					itemView = recordView;
				}
				if (itemView == null) {
					recordView = (RecordItem) LayoutInflater.from(
							RecordActivity.this).inflate(R.layout.record_item,
							null);
					itemView = recordView;
				}
				recordView.setData(position + 1, record);
			} else {
				itemView = new View(RecordActivity.this);
			}
			return itemView;
		}
	}

	class GlobalAdapter extends BasicAdapter {
		JSONArray recordArray = new JSONArray();
		boolean isEnd;
		String errorMsg;
		int nextIndex;
		GetRecordTask task;

		public void setError(String msg) {
			errorMsg = msg;
			notifyDataSetChanged();
		}

		public void appendData(JSONArray array) {
			isEnd = true;
			recordArray = array;
			notifyDataSetChanged();
		}

		public boolean loadNewPage() {
			boolean loaded = false;
			if (!isEnd && task == null) {
				errorMsg = null;
				task = new GetRecordTask();
				task.execute(nextIndex);
				notifyDataSetChanged();
				loaded = true;
			}
			return loaded;
		}

		@Override
		public int getCount() {
			// There is always one row more than the records: the loading or error row before data
			// arrives, and the tips row after it. Example: with 5 records the count is 6 and row 5
			// is TIPS.
			return recordArray.length() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Once the data is in, the last row is the tips row, even when the list is empty.
			if (isEnd && position == recordArray.length())
				return TIPS;
			if (position < recordArray.length())
				return recordArray.opt(position);
			else if (errorMsg == null)
				return LOADING;
			else
				return ERROR;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = null;
			Object item = getItem(position);
			if (item instanceof JSONObject) {
				RecordItem recordView = null;
				Record record = new Record((JSONObject) item);
				if (convertView != null && convertView instanceof RecordItem) {
					recordView = (RecordItem) convertView;
					itemView = recordView;
				}
				if (itemView == null) {
					recordView = (RecordItem) LayoutInflater.from(
							RecordActivity.this).inflate(R.layout.record_item,
							null);
					itemView = recordView;
				}
				recordView.setData(position + 1, record);
			} else if (item == TIPS) {
				// The tips row has an empty message, and its button opens the full top list.
				return getTipsView("", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(RecordActivity.this,
								MoreRecordActivity.class));
					}
				}, parent, convertView);
			} else if (item == LOADING) {
				// Drawing the loading row starts the fetch, and loadNewPage's task check stops
				// duplicates.
				if (errorMsg == null) {
					loadNewPage();
				}
				return getLoadingView(parent, convertView);
			} else {
				return getFailedView(errorMsg, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadNewPage();
					}
				}, parent, convertView);
			}

			return itemView;
		}

		protected View getTipsView(String msg, View.OnClickListener retry,
				ViewGroup parent, View convertView) {
			View view = null;
			// Only views tagged TIPS are reused. Anything else is inflated fresh with the parent's
			// layout params but not attached.
			if (convertView != null
					&& convertView.getTag() == TIPS) {
				view = convertView;
			}
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(parent
						.getContext());
				view = inflater.inflate(R.layout.tips_item, parent, false);
				view.setTag(TIPS);
			}
			View rv = view.findViewById(R.id.btn_retry);
			// A null listener hides the button instead of leaving it visible with no action.
			rv.setVisibility(retry == null ? View.GONE : View.VISIBLE);
			rv.setOnClickListener(retry);
			rv.requestFocus();
			return view;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == btnSort1.getId()) {
			listView.setAdapter(localAdapter);
		} else {
			listView.setAdapter(globalAdapter);
			// Notifying after the swap redraws the list, so the loading row runs its fetch or the
			// loaded data shows.
			globalAdapter.notifyDataSetChanged();
		}
	}

	class GetRecordTask extends AsyncTask<Integer, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(Integer... params) {
			JSONArray array = null;
			long start = System.currentTimeMillis();
			try {
				HttpBase http = new HttpBase();
				// This is the same request as the top list but with type=recent. Any failure
				// returns null and shows the error row.
				byte[] data = http.getRaw(MyDemo.RANK_URL + params[0] + "&type=recent" + MyDemo.rankParams);
				array = new JSONArray(new String(data));
			} catch (Exception e) {
				AnalyticsHelper.sendException(e, false);
			}
			AnalyticsHelper.sendTiming("network", System.currentTimeMillis() - start, "get_record", array == null ? "fail" : "success");
			return array;
		}

		@Override
		protected void onPostExecute(JSONArray array) {
			if (array == null) {
				globalAdapter.setError(getResources().getString(R.string.network_error));
			} else {
				globalAdapter.appendData(array);
			}
			// task is cleared after the update so that retry can start again. After a success,
			// isEnd blocks any further loads.
			globalAdapter.task = null;
		}
	}
}
