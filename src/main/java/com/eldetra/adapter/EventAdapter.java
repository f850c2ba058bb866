/*
 * Shows alarm records newest-first in a RecyclerView, labelling each by its alarmType and, for
 * type 13, loading a snapshot image in the background. Binding such a row looks up a QueueCache in
 * mCaches keyed by alarmTime. On a miss it creates an entry, tags the row's ImageView with it and
 * puts it on a priority queue that the worker threads from startImageQueue drain. Workers decode
 * the file off the main thread and post back through a main-looper Handler, which shows the bitmap
 * and adds a click listener that opens ScreenshotDetailActivity on that file. startImageQueue must
 * run before queued images can arrive, and releaseImageQueue recycles cached bitmaps and
 * interrupts the workers.
 */
package com.eldetra.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldetra.R;
import com.eldetra.ScreenshotDetailActivity;
import com.eldetra.db.AlarmRecord;
import com.eldetra.db.Contact;
import com.eldetra.playback.PlaybackListActivity;
import com.eldetra.utils.ImageUtils;
import com.eldetra.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.regex.Pattern;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.ViewHolder>{
    static final String TAG="EventAdapter";
    Context mContext;
    LayoutInflater inflater;
    List<AlarmRecord> mDatas = new ArrayList<>();
    /**
     * Snapshot entries keyed by the record's alarmTime, so records sharing an alarmTime share one
     * entry and one image. Binding reads and fills this map on the main thread, and workers only
     * set the bitmap on an entry they took from the queue.
     */
    HashMap<String, PlaybackListActivity.QueueCache> mCaches = new HashMap<>();
    /**
     * Unbounded and ordered by QueueCache's own natural ordering, so take() hands a worker the
     * entry that ordering ranks first, not necessarily the one queued first.
     */
    BlockingQueue<PlaybackListActivity.QueueCache> mQueue = new PriorityBlockingQueue<>();
    /**
     * Carries work from the worker threads back to the main thread, the only thread where the
     * ImageViews may be changed.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the workers started by startImageQueue so that releaseImageQueue can interrupt each of
     * them.
     */
    List<Thread> mQueueThreads = new ArrayList<>();
    public interface EventItemInterface {
        void onNormalPress(View view, String type);
        void onNormalLongPress(View v,boolean isOnline,Contact contact, int position);
    }
    OnEditChangeListener mOnEditChangeListener;

    public interface OnEditChangeListener {
        void onSelectChange(int selectSize, int size);
    }
    EventItemInterface mEventItemInterface;

    public void setEventItemInterface(EventItemInterface eventItemInterface) {
        this.mEventItemInterface = eventItemInterface;
    }

    /**
     * Keeps the caller's list reference as is and redraws every row. Binding later indexes this
     * same list from its end.
     */
    public void updateDatas(List<AlarmRecord> datas) {
        this.mDatas = datas;
        notifyDataSetChanged();
    }


    public EventAdapter(Context context) {
        this.mContext=context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public void startImageQueue() {
        // Starts one more worker than the core count. For example, four cpuN entries give five
        // threads, and the fallback count of 1 gives two. Each call adds a fresh set to
        // mQueueThreads, so a second call doubles the workers.
        for (int i = 0; i < getNumCores()+1; i++) {
            Thread thread = new QueueThread();
            thread.start();
            mQueueThreads.add(thread);
        }
    }
    class QueueThread extends Thread {
        @Override
        public void run() {
            try {
                // take() blocks until an entry is queued. An interrupt makes it throw
                // InterruptedException, which leaves the loop and ends the thread.
                while (true) {
                    final PlaybackListActivity.QueueCache cache = mQueue.take();
                    // Any failure while decoding or posting one entry is caught here, so that row
                    // keeps its placeholder and the worker goes on to the next take().
                    try {
                        if(cache.getFile().exists()){
                            // Decodes with the 300 by 300 arguments off the main thread and stores
                            // the bitmap on the entry, so a later bind of the same alarmTime shows
                            // it at once without queuing again.
                            Bitmap bitmap = ImageUtils.getBitmap(cache.getFile(), 300, 300);
                            cache.setBitmap(bitmap);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A view bound to another record meanwhile is left alone.
                                    if (cache.getImageView().getTag() != cache) {
                                        return;
                                    }
                                    cache.getImageView().setImageBitmap(cache.getBitmap());
                                    // The listener is attached only once the image is shown, so
                                    // tapping the placeholder icon opens nothing.
                                    cache.getImageView().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent i = new Intent(mContext, ScreenshotDetailActivity.class);
                                            ArrayList<String> filePaths = new ArrayList<>();
                                            filePaths.add(cache.getFile().getPath());

                                            i.putStringArrayListExtra("filePaths", filePaths);
                                            i.putExtra("index", 0);
                                            mContext.startActivity(i);
                                        }
                                    });
                                }
                            });
                        }else{
                            // When the file is absent, the row keeps the door icon set at bind
                            // time and only loses its listener, and only if the view still carries
                            // this entry's tag.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (cache.getImageView().getTag() == cache) {
                                        cache.getImageView().setOnClickListener(null);
                                    }
                                }
                            });
                        }

                    } catch (Exception e) {

                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void releaseImageQueue() {
        // Recycles each cached bitmap. An entry whose decode never finished has no bitmap, and the
        // exception that causes is ignored so the loop continues.
        for (String key : mCaches.keySet()) {
            PlaybackListActivity.QueueCache cache = mCaches.get(key);
            try {
                cache.getBitmap().recycle();
            } catch (Exception e) {

            }
        }
        // With the map cleared, rows bound afterwards create and queue fresh entries.
        mCaches.clear();
        for (Thread thread : mQueueThreads) {
            // A worker blocked in take() ends at once. A worker that is decoding keeps going until
            // its next take(), where the still-set interrupt flag makes it throw.
            thread.interrupt();
        }
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Rows run newest-first by reading from the end. With 3 records, position 0 shows index 2
        // and position 2 shows index 0.
        final AlarmRecord alarmRecord=mDatas.get(mDatas.size()-position-1);
        holder.text_time.setText(Utils.getStandardDate(alarmRecord.alarmTime));
        holder.text_name.setText(alarmRecord.deviceId);
        // Holders are reused, so any old listener and tag are cleared first. Only a door alarm with a
        // loaded snapshot sets a listener again; one still decoding tags the view with its entry.
        holder.image_type.setOnClickListener(null);
        holder.image_type.setTag(null);
        // Each listed alarmType code picks a label and an icon. Code 13 also goes through the
        // snapshot cache, and any other code falls to the default.
        switch(alarmRecord.alarmType){
            case 1:
                holder.text_type.setText(R.string.alarm_type1);
                holder.image_type.setImageResource(R.drawable.ic_external_alarm);
                break;
            case 2:
                holder.text_type.setText(R.string.alarm_type_motion);
                holder.image_type.setImageResource(R.drawable.ic_motion_alarm);
                break;
            case 3:
                holder.text_type.setText(R.string.alarm_type3);
                holder.image_type.setImageResource(R.drawable.ic_emergency_alarm);
                break;
            case 5:
                holder.text_type.setText(R.string.alarm_type5);
                holder.image_type.setImageResource(R.drawable.ic_ext_alarm);
                break;
            case 7:
                holder.text_type.setText(R.string.alarm_type_pir);
                holder.image_type.setImageResource(R.drawable.ic_pir_alarm);
                break;
            case 10:
                holder.text_type.setText(R.string.low_voltage_alarm);
                holder.image_type.setImageResource(R.drawable.ic_battery_alarm);
                break;
            case 13:
                holder.text_type.setText(R.string.alarm_type_door);
                // On a hit, an entry that already has a decoded bitmap is shown directly, with a
                // click listener for its file. An entry still pending shows the door icon and tags
                // this view with the entry.
                if(mCaches.containsKey(alarmRecord.alarmTime)){
                    final PlaybackListActivity.QueueCache cache = mCaches.get(alarmRecord.alarmTime);
                    if(cache.getBitmap()!=null){
                        holder.image_type.setImageBitmap(cache.getBitmap());
                        holder.image_type.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(mContext, ScreenshotDetailActivity.class);
                                ArrayList<String> filePaths = new ArrayList<>();
                                filePaths.add(cache.getFile().getPath());

                                i.putStringArrayListExtra("filePaths", filePaths);
                                i.putExtra("index", 0);
                                mContext.startActivity(i);
                            }
                        });
                    }else{
                        holder.image_type.setImageResource(R.drawable.ic_door_alarm);
                        holder.image_type.setOnClickListener(null);
                        holder.image_type.setTag(cache);
                    }
                }else{
                    holder.image_type.setImageResource(R.drawable.ic_door_alarm);
                    holder.image_type.setOnClickListener(null);
                    // On a miss, a new entry is created and tied to this view and its tag. It
                    // points at a file named by the record's imageName in a pushImage folder under
                    // external storage, and is then queued.
                    final PlaybackListActivity.QueueCache cache = new PlaybackListActivity.QueueCache();
                    cache.setImageView(holder.image_type);
                    holder.image_type.setTag(cache);
                    cache.setFile(new File(Environment.getExternalStorageDirectory() + "/AlyBell/pushImage/" + alarmRecord.imageName));
                    // This stores the adapter position at bind time, not the reversed data index.
                    cache.setPosition(position);
                    try {
                        // put() on this unbounded queue does not block, so the interrupt branch is
                        // not reached in normal use.
                        mQueue.put(cache);//放入图片队列
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Recording the entry makes later binds of this alarmTime reuse it instead of
                    // queuing another decode.
                    mCaches.put(alarmRecord.alarmTime, cache);
                }
                break;
            default:
                // For example, an alarmType of 4 shows the unknown string, a colon and 4, with the
                // unknown icon.
                holder.text_type.setText(mContext.getResources().getString(R.string.unknown)+":"+alarmRecord.alarmType);
                holder.image_type.setImageResource(R.drawable.ic_unknown_alarm);
                break;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root layout params of recycler_item_event are not
        // applied.
        View v = inflater.inflate(R.layout.recycler_item_event, null);
        return new ViewHolder(v);
    }
    public void setOnEditChangeListener(OnEditChangeListener onEditChangeListener){
        this.mOnEditChangeListener=onEditChangeListener;
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView text_time;
        public TextView text_name;
        public TextView text_type;
        public ImageView image_type;

        public ViewHolder(View itemView) {
            super(itemView);
            text_time = (TextView) itemView.findViewById(R.id.text_time);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            text_type = (TextView) itemView.findViewById(R.id.text_type);
            image_type = (ImageView) itemView.findViewById(R.id.image_type);
        }
    }
    /**
     * Counts the entries in /sys/devices/system/cpu whose names are "cpu" plus one digit. A null
     * listing makes files.length throw, which lands in the fallback.
     */
    private int getNumCores() {
        //Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by a single digit number
                if(Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            Log.e(TAG, "CPU Count: "+files.length);
            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
            Log.e(TAG, "CPU Count: Failed.");
            e.printStackTrace();
            //Default to return 1 core
            return 1;
        }
    }
}
