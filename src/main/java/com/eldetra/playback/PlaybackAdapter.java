/*
 * Backs a RecyclerView with a list of strings, one row per string, each shown in the text_name
 * view of the recycler_item_playback layout. Callers fill the list through addData, which skips
 * strings already present, and empty it through clearData; both notify the view so the rows are
 * rebuilt. Row clicks go to the listener set by setOnItemClickListener, with the row's position
 * and string. getLastTimeString derives a time label from the newest entry.
 */
package com.eldetra.playback;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldetra.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlaybackAdapter extends RecyclerView.Adapter<PlaybackAdapter.ViewHolder> {

	List<String> mDatas = new ArrayList<String>();

	LayoutInflater inflater;

	OnItemClickListener mOnItemClickListener;

	Date startTime = null;

	public PlaybackAdapter(Context context) {
		super();
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getItemCount() {
		return mDatas.size();
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	public String getLastTimeString() {
		String lastTime = "";
		if (mDatas.size() > 0) {
			// Takes characters 6 to 21 of the last entry and turns underscores into spaces; an
			// entry shorter than 22 characters makes substring throw.
			lastTime = mDatas.get(mDatas.size() - 1)
					.substring(6, 22).replace("_", " ");
			Log.e("lastTime", lastTime);
		}
		return lastTime;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder,  final int position) {
		holder.text_name.setText(mDatas.get(position));
		
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onClick(position, mDatas.get(position));
				}
			}
		});
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = inflater.inflate(R.layout.recycler_item_playback, null);
		ViewHolder holder = new ViewHolder(v);
		return holder;
	}

	public void clearData() {
		mDatas.clear();
		this.notifyDataSetChanged();
	}

	public void addData(List<String> list) {
		if (list.size() > 0) {
			for (String newItem : list) {
				boolean isExist = false;
				for (String oldItem : mDatas) {
					// mDatas already holds the items added earlier in this loop, so repeats inside
					// the new list are dropped too: adding [a, b, a] to an empty adapter leaves
					// [a, b].
					if (newItem.equals(oldItem)) {
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					mDatas.add(newItem);
				}
			}
			// Reached only when the list had items, so an empty list causes no refresh.
			this.notifyDataSetChanged();
		}
	}

	/**
	 * 获取整个RecyclerView数据源的方法
	 */
	public List<String> getList(){
		// Returns the adapter's own list rather than a copy, so rows reflect changes made through
		// it only after the caller notifies the adapter.
		return mDatas;
	}

	class ViewHolder extends RecyclerView.ViewHolder {
		TextView text_name;

		public ViewHolder(View itemView) {
			super(itemView);
			text_name = (TextView) itemView.findViewById(R.id.text_name);
		}

	}

	public interface OnItemClickListener {
		public void onClick(int position, String fileName);
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}
}
