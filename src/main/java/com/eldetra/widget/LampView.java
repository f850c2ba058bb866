/*
 * Shows a contact's state value as a circle, reading and writing it through P2PHandler requests
 * whose replies arrive as broadcasts. refreshLampState and setLampState each send a request, set
 * isLoading and show the centred spinner. mReceiver then clears isLoading, updates lampState and
 * hides the spinner. setContact must be called before either request, and initReceiver before a
 * reply is due; releaseReceiver undoes the registration.
 */
package com.eldetra.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.p2p.core.P2PHandler;
import com.eldetra.R;
import com.eldetra.db.Contact;
import com.eldetra.utils.T;
import com.eldetra.utils.Utils;

public class LampView extends ViewGroup {
	/**
	 * Lets the receiver be registered at most once and unregistered only while registered, since
	 * unregistering a receiver that isn't registered throws IllegalArgumentException.
	 */
	boolean isInitReceiver = false;
	Context mContext;
	ProgressWheel progressWheel;
	Paint mPaint;
	int lampState = 0;
	/**
	 * Value sent by the last accepted setLampState; it is copied into lampState on a zero result
	 * and resent on a 9998 acknowledgement.
	 */
	int lastSetLampState;
	/**
	 * True from an accepted request until a result broadcast, cancelWorker or releaseReceiver;
	 * while true, new requests are ignored and the circle is not drawn.
	 */
	boolean isLoading = false;
	Contact mContact;

	public LampView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		progressWheel = new ProgressWheel(context);
		progressWheel.spin();
		progressWheel.setBarColor(Color.WHITE);
		progressWheel.setVisibility(View.GONE);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		addView(progressWheel);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Centres the spinner: a 100px view with a 36px spinner puts it at 32..68 on each axis.
		progressWheel.layout(
				(getMeasuredWidth() - progressWheel.getMeasuredWidth()) / 2,
				(getMeasuredHeight() - progressWheel.getMeasuredHeight()) / 2,
				(getMeasuredWidth() - progressWheel.getMeasuredWidth()) / 2
						+ progressWheel.getMeasuredWidth(),
				(getMeasuredHeight() - progressWheel.getMeasuredHeight()) / 2
						+ progressWheel.getMeasuredHeight());
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The spinner is forced to 18dp square whatever size this view is given.
		progressWheel.measure(
				MeasureSpec.makeMeasureSpec(Utils.dp2px(mContext, 18),
						MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Utils.dp2px(mContext, 18),
						MeasureSpec.EXACTLY));
	}

	public int getLampState() {
		return lampState;
	}

	public void refreshLampState() {
		if(!isLoading){
			isLoading = true;
			progressWheel.setVisibility(View.VISIBLE);
			// Dereferences mContact, so setContact must have been called first; lampState is later
			// taken from a RET_GET_ONLINE_ALARM broadcast.
			P2PHandler.getInstance().getNpcSettings(mContact.getVisitorID(), mContact.contactPassword);
			invalidate();
		}
	}

	public void setLampState(int state) {
		if(!isLoading){
		isLoading = true;
		progressWheel.setVisibility(View.VISIBLE);
		lastSetLampState=state;
		P2PHandler.getInstance().setOnlineAlarm(mContact.getVisitorID(),mContact.contactPassword, state);
		invalidate();}
	}

	public void setContact(Contact contact) {
		mContact = contact;
	}
	
	public void initReceiver() {
		if (!isInitReceiver) {
			isInitReceiver = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.eldetra.ACK_RET_SET_ONLINE_ALARM");
			filter.addAction("com.eldetra.RET_SET_ONLINE_ALARM");
			filter.addAction("com.eldetra.RET_GET_ONLINE_ALARM");
			filter.addAction("com.eldetra.ACK_RET_GET_NPC_SETTINGS");
			mContext.registerReceiver(mReceiver, filter);
		}
	}

	public void releaseReceiver() {
		if (isInitReceiver) {
			isInitReceiver = false;
			mContext.unregisterReceiver(mReceiver);
		}
		// Clearing isLoading lets the next request through even if the pending reply never
		// arrived.
		isLoading = false;
	}
	
	public void cancelWorker(){
		isLoading = false;
		progressWheel.setVisibility(View.GONE);
		invalidate();
	}

	private BroadcastReceiver mReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.eldetra.RET_GET_ONLINE_ALARM")){
				isLoading = false;
				// Falls back to -1 when the extra is missing; any value is stored as is.
				lampState = intent.getIntExtra("onlineAlarmState", -1);
				progressWheel.setVisibility(View.GONE);
				invalidate();
			}
			if(intent.getAction().equals("com.eldetra.RET_SET_ONLINE_ALARM")){
				isLoading = false;
				int result = intent.getIntExtra("result", -1);
				// Only a zero result commits the requested state; any other result keeps the
				// previous lampState.
				if (result == 0) {
					lampState = lastSetLampState;
				}else{
					T.showShort(mContext,R.string.operator_error);
				}
				progressWheel.setVisibility(View.GONE);
				invalidate();
			}
			if(intent.getAction().equals("com.eldetra.ACK_RET_SET_ONLINE_ALARM")){
				int result = intent.getIntExtra("result", -1);
				if (result == 9999) {

				} else {
					// A 9998 acknowledgement resends the same lastSetLampState, but only while the
					// request is still pending; after cancelWorker it is dropped.
					if (result == 9998 && isLoading) {
						P2PHandler.getInstance().setOnlineAlarm(
								mContact.getVisitorID(),
								mContact.contactPassword, lastSetLampState);
					}
				}
			}
			if(intent.getAction().equals("com.eldetra.ACK_RET_GET_NPC_SETTINGS")){
				int result = intent.getIntExtra("result", -1);
				if(result == 9999){
					
				}else{
					if(result == 9998 && isLoading){
						P2PHandler.getInstance().getNpcSettings(mContact.getVisitorID(), mContact.contactPassword);
					}
				}
			}
		}
	};
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn while loading, so the spinner shows alone; the circle's radius is
		// width/4, e.g. 25px in a 100px view.
		if(!isLoading){
		if (lampState == 0) {
			mPaint.setColor(Color.WHITE);
		} else {
			mPaint.setColor(Color.WHITE);
		}
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(getWidth()/2, getHeight()/2, getWidth()/4, mPaint);}
	}
}
