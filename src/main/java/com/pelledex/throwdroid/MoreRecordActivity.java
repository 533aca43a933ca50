/*
 * Full-screen screen that lists the top records fetched from the rank server. The adapter starts
 * with one loading row. Rendering that row starts a GetRecordTask, and the task's result either
 * replaces the list or puts up an error row whose retry button starts the fetch again. The task
 * and the adapter share the adapter's task field, which stops a second request from starting while
 * one is running.
 */
package com.pelledex.throwdroid;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.pelledex.common.AnalyticsHelper;
import com.pelledex.common.BasicAdapter;
import com.pelledex.common.HttpBase;
import com.pelledex.common.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreRecordActivity extends BaseAdActivity {
	
	ListView listView;
	GlobalAdapter globalAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Util.checkSignature(this);
		setContentView(R.layout.activity_more_record);
		listView = findViewById(R.id.list);
		globalAdapter = new GlobalAdapter();
		listView.setAdapter(globalAdapter);
		
		initAdViews();
	}
	
	/**
	 * Before data arrives, it shows a single extra row after the records, which is the loading row
	 * or the error row. After a successful load, isEnd is true and only the records are shown.
	 */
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
			// isEnd becomes true on the first successful response, so loadNewPage will not fetch
			// again.
			isEnd = true;
			recordArray = array;
			notifyDataSetChanged();
		}
		
		public boolean loadNewPage() {
			boolean loaded = false;
			// The task check stops repeated getView calls on the loading row from starting
			// duplicate requests.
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
			// Example: count is 1 before loading, with row 0 as LOADING. After 3 records arrive it
			// is 3.
			return isEnd ? recordArray.length() : recordArray.length() + 1;
		}

		@Override
		public Object getItem(int position) {
			if (position < recordArray.length()) return recordArray.opt(position);
			else if (errorMsg == null) return LOADING;
			else return ERROR;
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
				Record record = new Record((JSONObject)item);
				if (convertView != null && convertView instanceof RecordItem) {
					recordView = (RecordItem) convertView;
					itemView = recordView;
				}
				if (itemView == null) {
					recordView = (RecordItem) LayoutInflater.from(MoreRecordActivity.this).inflate(R.layout.record_item, null);
					itemView = recordView;
				}
				recordView.setData(position + 1, record);
			} else if (item == LOADING) {
				// Drawing the loading row is what starts the fetch. While an error message is set,
				// no request is made until retry is pressed.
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
	}
	
	class GetRecordTask extends AsyncTask<Integer, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(Integer... params) {
			JSONArray array = null;
			long start = System.currentTimeMillis();
			try {
				HttpBase http = new HttpBase();
				// Example: page 0 gives RANK_URL + "0&type=top" + rankParams.
				byte[] data = http.getRaw(MyDemo.RANK_URL + params[0] + "&type=top" + MyDemo.rankParams);
				array = new JSONArray(new String(data));
			} catch (Exception e) {
				// Any network or JSON failure leaves array null, which onPostExecute turns into
				// the error row.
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
			// task is cleared after the adapter is updated so that a retry can start a new task.
			globalAdapter.task = null;
		}
	}
}
