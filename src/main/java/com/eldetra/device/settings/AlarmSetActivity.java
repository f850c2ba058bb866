/*
 * Shows and changes the alarm settings of one device, which comes in as the "contact" extra:
 * buzzer, motion detection and its sensitivity, lamp, infrared, wired alarm input and output,
 * remote defence, alarm email and the accounts that get alarm pushes. Each change goes out as a
 * P2PHandler request, and every answer comes back as a broadcast to the single mReceiver, which
 * updates the state fields and switches. Before a request, a row swaps its switch for a progress
 * bar through its showProgress method, and the matching show method swaps it back when the answer
 * arrives. The value being sent is kept in a field such as cur_modify_buzzer_state or new_data, so
 * a resend asked for by an ACK sends the same value and a success reply can apply it. The receiver
 * is registered in onCreate before the first requests and unregistered in onDestroy.
 */
package com.eldetra.device.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.p2p.core.P2PHandler;
import com.eldetra.R;
import com.eldetra.base.BaseActivity;
import com.eldetra.db.AccountPersist;
import com.eldetra.db.Contact;
import com.eldetra.p2p.FList;
import com.eldetra.utils.T;
import com.eldetra.widget.NBView;
import com.eldetra.widget.SwitchView;

/**
 * Click handling in onClick and reply handling in mReceiver share the fields below, and both run
 * on the main thread.
 */
public class AlarmSetActivity extends BaseActivity{
	
	/**
	 * Set once in onCreate. Its visitor ID and contactPassword go with every request, and its
	 * contactId filters the SMTP email replies.
	 */
	private Contact mContact;
	/**
	 * onDestroy unregisters only while this is true and then clears it, so the receiver is never
	 * unregistered twice.
	 */
	private boolean isRegFilter = false;
	
	// 初始化界面
	private RelativeLayout LampControl; // 灯光控制
	SwitchView motion_img, buzzer_img, lamp_img, pir_img, img_alarm_out, img_alarm_input, img_defence;   // 布防开关 ， 设置下警报开关，灯光开关
	LinearLayout buzzer_time;
	RelativeLayout change_motion, change_buzzer, change_pir, alarm_input_switch, alarm_out_switch;
	RadioButton radio_one, radio_two, radio_three;
	TextView alarmId_text, email_text;
	ImageView icon_add_alarm_id;
	/**
	 * buzzer_switch is 0 to 3 as set by updateBuzzer, and motion_switch and lamp_switch are 0 or
	 * 1. A click reads them to choose the value to send: any nonzero value sends 0, and 0 sends 1.
	 */
	int buzzer_switch, motion_switch, infrared_switch, lamp_switch;
	/**
	 * current_infrared_state, isOpenWiredAlarmInput and isOpenWiredAlarmOut are true when the
	 * device reported 0. A click then sends 1. isOpenDefence is the other way round: true when the
	 * device reported 1, and a click then sends 0.
	 */
	boolean current_infrared_state, isOpenWiredAlarmInput, isOpenWiredAlarmOut, isOpenDefence;
	MaterialDialog mDialog;
	/**
	 * encrypt comes from the SMTP email reply, is -1 when that extra is missing, and is passed on
	 * unchanged to ModifyBoundEmailActivity.
	 */
	int modify_infrared_state, encrypt;
	RelativeLayout add_alarm_item,change_email,layout_defence;
	SwitchView img_receive_alarm;
	RelativeLayout layout_alarm_switch;
	ProgressBar progressBar, progressBar_motion, progressBarLamp, progressBar_email;
	ProgressBar progressBar_alarmId, progressBar_pir, progressBar_alarm_input, progressBar_alarm_out;
	ProgressBar progressBar_receive_alarm, progress_defence;
	/**
	 * Accounts bound for alarm pushes, as last reported by RET_GET_BIND_ALARM_ID. It is null until
	 * that reply arrives, which is why the rows that read it stay unclickable until then.
	 */
	String[] last_bind_data;
	/**
	 * Capacity reported with the bound list. Adding this app's account is refused once
	 * last_bind_data holds this many entries.
	 */
	int max_alarm_count;
	
	/**
	 * True when this app's account is not in the bound list, so a click adds it. False when it is
	 * found, so a click removes it. The switch shows the opposite, and is on while the account is
	 * bound.
	 */
	boolean isReceiveAlarm = true; // 是否是接收告警，false为不接收告警
	
	/**
	 * Value of the last set request for each row. An ACK of 9998 resends it, and a success reply
	 * applies it to the matching *_switch field.
	 */
	int cur_modify_buzzer_state, cur_modify_motion_state, cur_modify_lamp_state;
	/**
	 * Filled from RET_GET_ALARM_EMAIL_WITHSMTP and only forwarded to the email editor in onClick.
	 */
	String sendEmail="" ,emailRobot="",emailPwd="";//发送邮箱，邮箱机器人，邮箱机器人密码；
	/**
	 * These three flags are derived from the result bits by getSMTPMessage and also forwarded to
	 * the email editor.
	 */
	boolean isSupportSMTP = false ;
	boolean isEmailLegal = true ;
	boolean isEmailChecked = false ;
	boolean isSupportManual = false;
	private int connectType = 0 ;
	String senderEmail;
	/**
	 * Port from the SMTP reply, or -1 when the extra is missing.
	 */
	int smtpport;
	// 动显示与隐藏
 	RelativeLayout md_sensitivity_top, md_sensitivity_bottom;
	// motion detect
	NBView   md_sensitivity_nbview; // 侦测
	ProgressBar md_sensitivity_progress;
	/**
	 * Sensitivity the device last confirmed. Plus and minus send this value plus or minus one, and
	 * a failed set puts the wheel back to it.
	 */
	int lastMotionValue = 0;

	/**
	 * The exact account list sent by the last setBindAlarmId, kept so an ACK of 9998 can resend it
	 * unchanged.
	 */
	String[] new_data;
	/**
	 * True only between onResume and onPause. The error toast for a failed bind is shown only
	 * while it is set.
	 */
	boolean isRun;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Every request below needs mContact, so it must be read before regFilter and the first
		// P2PHandler calls.
		mContact = (Contact) getIntent().getSerializableExtra("contact");
		setContentView(R.layout.activity_alarm_set);
		
		// Registering before the requests means their reply broadcasts find the receiver already
		// in place.
		regFilter();
		// Buzzer, motion, lamp and email rows stay in their waiting state until the matching reply
		// calls their show method.
		showProgress();
		showProgress_motion();
		showProgress_lamp();
		showProgress_email();
		// The answers to these two requests arrive through mReceiver. An ACK of 9998 for either
		// repeats the same call.
		P2PHandler.getInstance().getNpcSettings(mContact.getVisitorID(), mContact.contactPassword);	
		P2PHandler.getInstance().getBindAlarmId(mContact.getVisitorID(), mContact.contactPassword);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		isRun = true;
		
		// The email is re-read on every resume, so the row shows any change made while another
		// screen, such as the email editor, was in front.
		showProgress_email();
		P2PHandler.getInstance().getAlarmEmail(mContact.getVisitorID(), mContact.contactPassword);
	}

	@Override
	protected void initView() {

		// motion detect  linear
		md_sensitivity_top=(RelativeLayout) findViewById(R.id.md_sensitivity_top);
		md_sensitivity_bottom=(RelativeLayout) findViewById(R.id.md_sensitivity_bottom);
		md_sensitivity_progress = (ProgressBar) findViewById(R.id.md_sensitivity_progress);
		md_sensitivity_nbview=(NBView) findViewById(R.id.md_sensitivity_nbview);
		// Each button moves the wheel first, shows progress, sends the request and then locks both
		// buttons. Only RET_SET_MOTION_VALUE unlocks them, so one sensitivity change is in flight
		// at a time.
		md_sensitivity_nbview.setOnButtonClickListener(new NBView.OnButtonClickListener() {
			
			@Override
			public void onWheelValueChanged(int wheelValue) {
				
			}
			
			@Override
			public void onPlusClick() {
				
				// At NBView.WHEEL_MAX_VALUE the click does nothing, so the value sent never goes
				// past the maximum.
				if(md_sensitivity_nbview.getWheelValue()+1 <= NBView.WHEEL_MAX_VALUE){
					md_sensitivity_nbview.setWheelValue(md_sensitivity_nbview.getWheelValue()+1 );
					md_sensitivity_progress.setVisibility(View.VISIBLE);
					// The wheel and lastMotionValue are equal whenever the buttons are unlocked.
					// Example: with lastMotionValue 3 the wheel shows 4 and 4 is sent. Success
					// makes lastMotionValue 4, and failure puts the wheel back to 3.
					P2PHandler.getInstance().setMotionValue(mContact.getVisitorID(),mContact.contactPassword, (lastMotionValue +1));
					md_sensitivity_nbview.setPlusEnabled(false);
					md_sensitivity_nbview.setDecreaseEnable(false);
				}
			}
	
			@Override
			public void onDecreaseClick() {
				// Zero is the lower bound, so minus at 0 sends nothing.
				if(md_sensitivity_nbview.getWheelValue() -1 >= 0){
					md_sensitivity_nbview.setWheelValue(md_sensitivity_nbview.getWheelValue() - 1);
					md_sensitivity_progress.setVisibility(View.VISIBLE);
					P2PHandler.getInstance().setMotionValue(mContact.getVisitorID(),mContact.contactPassword, (lastMotionValue -1));
					md_sensitivity_nbview.setPlusEnabled(false);
					md_sensitivity_nbview.setDecreaseEnable(false);
				}
			}
		});
		
		// 灯光控制
		LampControl = (RelativeLayout) findViewById(R.id.change_lamp);
		lamp_img = (SwitchView) findViewById(R.id.lamp_img);
		progressBarLamp = (ProgressBar) findViewById(R.id.progressBar_lamp);
		// 语音报警
		change_buzzer = (RelativeLayout) findViewById(R.id.change_buzzer); // 语音报警选项
		buzzer_img = (SwitchView) findViewById(R.id.buzzer_img);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		buzzer_time = (LinearLayout) findViewById(R.id.buzzer_time);
		//动体侦测
		change_motion = (RelativeLayout) findViewById(R.id.change_motion);
		motion_img = (SwitchView) findViewById(R.id.motion_img);
		progressBar_motion = (ProgressBar) findViewById(R.id.progressBar_motion);
		// radio
		radio_one = (RadioButton) findViewById(R.id.radio_one);
		radio_two = (RadioButton) findViewById(R.id.radio_two);
		radio_three = (RadioButton) findViewById(R.id.radio_three);
		//email
		change_email = (RelativeLayout) findViewById(R.id.change_email);
		email_text = (TextView) findViewById(R.id.email_text);
		progressBar_email = (ProgressBar) findViewById(R.id.progressBar_email);
		// alarmId
		add_alarm_item = (RelativeLayout) findViewById(R.id.add_alarm_item);
		
		// alarm switch
		
		change_pir = (RelativeLayout) findViewById(R.id.change_pir);
		pir_img = (SwitchView) findViewById(R.id.pir_img);
		progressBar_pir = (ProgressBar) findViewById(R.id.progressBar_pir);
		
		alarm_input_switch = (RelativeLayout) findViewById(R.id.alarm_input_switch);
		img_alarm_input = (SwitchView) findViewById(R.id.img_alarm_input);
		progressBar_alarm_input = (ProgressBar) findViewById(R.id.progressBar_alarm_input);
		
		alarm_out_switch = (RelativeLayout) findViewById(R.id.alarm_out_switch);
		img_alarm_out = (SwitchView) findViewById(R.id.img_alarm_out);
		progressBar_alarm_out = (ProgressBar) findViewById(R.id.progressBar_alarm_out);
		
		img_receive_alarm = (SwitchView) findViewById(R.id.img_receive_alarm);
		layout_alarm_switch = (RelativeLayout) findViewById(R.id.layout_alarm_switch);
		progressBar_receive_alarm = (ProgressBar) findViewById(R.id.progressBar_receive_alarm);
		// 初始化事件
		add_alarm_item.setOnClickListener(this);
		change_email.setOnClickListener(this);
		change_motion.setOnClickListener(this);
		LampControl.setOnClickListener(this); // 灯光控制
		change_buzzer.setOnClickListener(this);
		radio_one.setOnClickListener(this);
		radio_two.setOnClickListener(this);
		radio_three.setOnClickListener(this);
		change_pir.setOnClickListener(this);
		alarm_input_switch.setOnClickListener(this);
		alarm_out_switch.setOnClickListener(this);
		
		layout_alarm_switch.setOnClickListener(this);
		// Both rows read last_bind_data and max_alarm_count, so they stay unclickable until the
		// first RET_GET_BIND_ALARM_ID fills those fields.
		layout_alarm_switch.setClickable(false);
		add_alarm_item.setClickable(false);
		// The receive-alarm row is hidden when this app's account number equals this fixed value.
		if(AccountPersist.threeNum.equals("517400")){
			layout_alarm_switch.setVisibility(View.GONE);
		}
		
		layout_defence = (RelativeLayout) findViewById(R.id.layout_defence);
		img_defence = (SwitchView) findViewById(R.id.img_defence);
		progress_defence = (ProgressBar) findViewById(R.id.progress_defence);
		layout_defence.setOnClickListener(this);
		// The row stays unclickable until RET_GET_REMOTE_DEFENCE reports a state, so the first
		// click knows which value to send.
		layout_defence.setClickable(false);
		
	}
	
	/**
	 * Dispatches on the action string. RET_ actions carry a state or a result, where 0 means
	 * success. ACK_ actions carry a code: 9998 resends the pending request and 9999 broadcasts
	 * CONTROL_SETTING_PWD_ERROR. For the lamp, infrared and wired alarm rows, 9997 applies the
	 * pending change, and for defence it triggers a fresh read.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){  
        @Override  
        public void onReceive(Context arg0, Intent intent) {  
        	
    		if(intent.getAction().equals("com.eldetra.RET_GET_BIND_ALARM_ID")){

    			// Ends the receive-alarm progress that a click may have started, whatever the list
    			// turns out to hold.
    			showImg_receive_alarm();  
    			 String[] data = intent.getStringArrayExtra("data");
    			 int max_count = intent.getIntExtra("max_count", 0);
    			 
    			 // The placeholder "0" alone stands for no account: it is neither counted nor sent on.
    			 last_bind_data = data.length == 1 && data[0].equals("0") ? new String[0] : data;  // 保存最近绑定的报警账号
    			 max_alarm_count = max_count; // 取出最大承受个数
    			 
    			 showAlarmIdState();
    			 layout_alarm_switch.setClickable(true);
    			 add_alarm_item.setClickable(true);
    			 int count = 0;
    			 // Searches the raw reply for this app's account. A match turns the switch on and
    			 // marks the account as bound, and no match turns it off.
    			 for(int i = 0; i < data.length; i++)
    			 {
    				 if(data[i].equals(AccountPersist.threeNum)) // 判断是否等于本账号
    				 {
    					 img_receive_alarm.toggle(true);
    					 isReceiveAlarm = false;
    					 count++;
    					 break;
    				 }
    			 }
    			 if(count == 0)
    			 {
    				 img_receive_alarm.toggle(false);
    				 isReceiveAlarm = true;
    			 }


    			
        		// 获取绑定推送报警成功
        	}else if(intent.getAction().equals("com.eldetra.RET_SET_BIND_ALARM_ID")){
        		int result = intent.getIntExtra("result", -1);
        		// The reference is cleared as well, so the ACK handler's null check sees that no
        		// dialog is open.
        		if(mDialog != null && mDialog.isShowing()){
        			mDialog.dismiss();
        			mDialog = null;
        		}
        		// On success the list is read again instead of applying new_data locally, so
        		// last_bind_data and the switch follow the device. On failure only the switch is
        		// shown again, still in its old position.
        		if(result == 0){
        			P2PHandler.getInstance().getBindAlarmId(mContact.getVisitorID(), mContact.contactPassword);
        			T.showShort(mContext, R.string.modify_success);
        		}else {
        			showImg_receive_alarm();
        			if(isRun)
        			T.showShort(mContext, R.string.operator_error);
        		}
        		
        	}else if(intent.getAction().equals("com.eldetra.RET_GET_ALARM_EMAIL")){
        		String email = intent.getStringExtra("email");
        		int result = intent.getIntExtra("result", 0); // 获得发送邮件的状态
        		getSMTPMessage(result);
        		// Both an empty string and "0" count as no email bound and show the unbound text.
        		if(!email.equals("") && !email.equals("0")){
        			email_text.setText(email);
        			
        		}else {
        			email_text.setText(R.string.unbound);
        		}
        		showEmailState();
        		
        	}else if(intent.getAction().equals("com.eldetra.RET_GET_ALARM_EMAIL_WITHSMTP")){
        		
     			// The id is read from the "contectid" extra. A reply is used only when it matches
     			// this device's contactId or the IP flag FList keeps for it. Replies for other
     			// devices, and replies with no id, are dropped.
     			String contactId = intent.getStringExtra("contectid");
     			Log.i("dxsemail", "contectid-->" +contactId);
     			if(contactId == null){
     				return;
     			}
     			if(!contactId.equals(mContact.contactId)){
     				String ipFlag = String.valueOf(FList.getInstance().getIpFlag(mContact.contactId));
         			if(!contactId.equals(ipFlag)){
         				return;
         			}
     			}
    			String email = intent.getStringExtra("email");
    			encrypt = intent.getIntExtra("encrypt", -1);
    			String[] smtpMessage = intent.getStringArrayExtra("SmptMessage"); // 设备返回的SMTP信息
        		int result = intent.getIntExtra("result", 0); // 获得发送邮件的状态
        		// An isSupport of 1 enables manual checking of the email. Any other value,
        		// including -1 when the extra is missing, disables it.
        		int isSupport = intent.getIntExtra("isSupport", -1);//手动测试,1:手动 0 自状
        		if(isSupport ==1){
        			isSupportManual = true;
        		}else{
        			isSupportManual = false;
        		}
        		getSMTPMessage(result);
        		sendEmail = email;
        		// Fields are taken by position from the reply array: index 0 is the robot account,
        		// index 1 the sender and index 2 the robot password.
        		emailRobot = smtpMessage[0];
        		emailPwd = smtpMessage[2];
        		senderEmail = smtpMessage[1];
        		smtpport = intent.getIntExtra("smtpport", -1) ;
        		if(!email.equals("") && !email.equals("0")){
        			email_text.setText(email);
        		}else {
        			email_text.setText(R.string.unbound);
        		}
        		showEmailState();
        	}
        	else if(intent.getAction().equals("com.eldetra.RET_SET_ALARM_EMAIL")){
        		P2PHandler.getInstance().getAlarmEmail(mContact.getVisitorID(), mContact.contactPassword);
        	}
        	// 侦测
        	else if(intent.getAction().equals("com.eldetra.RET_GET_MOTION_VALUE")){
        		// Reaching either end disables the button that would go past it. Example: a reply
        		// of 0 disables minus and leaves plus enabled.
        		lastMotionValue = intent.getIntExtra("motionValue", 0);  // 设备发过来的侦测参数为int型数据
        		if(lastMotionValue ==0){
        			md_sensitivity_nbview.setDecreaseEnable(false);
        		}else if(lastMotionValue == NBView.WHEEL_MAX_VALUE){
        			md_sensitivity_nbview.setPlusEnabled(false);
        		}
        		md_sensitivity_nbview.setCurrentItem(lastMotionValue);     		
        		md_sensitivity_top.setVisibility(View.VISIBLE);
        		md_sensitivity_bottom.setVisibility(View.VISIBLE);
        		md_sensitivity_top.setBackgroundResource(R.drawable.tiao_bg_up);
        		md_sensitivity_progress.setVisibility(View.GONE);
        		
        	}else if(intent.getAction().equals("com.eldetra.RET_SET_MOTION_VALUE")){
        		int result = intent.getIntExtra("result", -1);
        		md_sensitivity_progress.setVisibility(View.GONE);
        		if(result == 0){
        			// Success makes the wheel's value the confirmed one, and failure restores the
        			// wheel. Both buttons are then unlocked, and the end-of-range checks below
        			// lock again the one that would step outside 0 to WHEEL_MAX_VALUE.
        			lastMotionValue = md_sensitivity_nbview.getWheelValue();
        			T.showShort(mContext, R.string.modify_success);
        		}else{
        			md_sensitivity_nbview.setWheelValue(lastMotionValue);
        			T.showShort(mContext, R.string.operator_error);
        		}
        		md_sensitivity_nbview.setPlusEnabled(true);
        		md_sensitivity_nbview.setDecreaseEnable(true);
        		if(lastMotionValue ==0){
        			md_sensitivity_nbview.setDecreaseEnable(false);
        		}else if(lastMotionValue == NBView.WHEEL_MAX_VALUE){
        			md_sensitivity_nbview.setPlusEnabled(false);
        		}
        	}else if(intent.getAction().equals("com.eldetra.RET_GET_MOTION")){  // 动体侦测
        		// Any value other than 1, including -1 when the extra is missing, shows motion
        		// detection as off.
        		int motionState = intent.getIntExtra("motionState", -1);
        		
        		if(motionState == 1){
        			motion_switch = 1;
        			motion_img.toggle(true);
        		}else{
        			motion_switch = 0;
        			motion_img.toggle(false);
        		}
        		showMotionState();
        	}else if(intent.getAction().equals("com.eldetra.RET_SET_MOTION")){
        		int result = intent.getIntExtra("result", -1);
        		
        		// Only success applies cur_modify_motion_state. Failure just restores the switch,
        		// which still shows the old motion_switch value.
        		if(result == 0 ){
        			if(cur_modify_motion_state == 1){
        				motion_switch = 1;
            			motion_img.toggle(true);
        			}else{
        				motion_switch = 0;
            			motion_img.toggle(false);
        			}
        			showMotionState();
        			T.showShort(mContext, R.string.modify_success);
        		}else{
        			showMotionState();
        			T.showShort(mContext, R.string.operator_error);
        		}
        		
        	}else if(intent.getAction().equals("com.eldetra.RET_GET_BUZZER")){ // 语音提醒
        		// updateBuzzer maps the state onto the switch and radios, and showBuzzerTime ends
        		// the waiting state.
        		int state = intent.getIntExtra("buzzerState", -1);
        		updateBuzzer(state);
        		showBuzzerTime();
        		
        	}else if(intent.getAction().equals("com.eldetra.RET_SET_BUZZER")){
        		
        		int result = intent.getIntExtra("result", -1);
        		if(result == 0 ){
        			updateBuzzer(cur_modify_buzzer_state);
        			showBuzzerTime();
        			T.showShort(mContext, R.string.modify_success);
        		}else{
        			// On failure buzzer_switch is left unchanged and no toast is shown. The row is
        			// only unlocked again.
        			showBuzzerTime();
        		}
        		
        	}else if(intent.getAction().equals("com.eldetra.ACK_RET_GET_NPC_SETTINGS")){

				// Same scheme as every ACK branch: 9998 logs and repeats the request, and 9999
				// raises CONTROL_SETTING_PWD_ERROR.
				int result = intent.getIntExtra("result", -1);
				if(result == 9998){
					Log.e("my", "net error resend:get npc settings");
		    		P2PHandler.getInstance().getNpcSettings(mContact.getVisitorID(), mContact.contactPassword);
				}else if(result == 9999){
    				Intent pwdIntent = new Intent();
    				pwdIntent.setAction("com.eldetra.CONTROL_SETTING_PWD_ERROR");
    				mContext.sendBroadcast(pwdIntent);
    			}
        		
        	}else if(intent.getAction().equals("com.eldetra.ACK_RET_SET_BIND_ALARM_ID")){

				int result = intent.getIntExtra("result", -1);
				if(result == 9998){
					Log.e("my", "net error resend:set alarm bind id");
					// Resends new_data, the list built by the last click, so a retry cannot mix in
					// a newer list.
					P2PHandler.getInstance().setBindAlarmId(mContact.getVisitorID(), mContact.contactPassword, new_data.length, new_data);
				}else if(result == 9999){
					if(mDialog != null && mDialog.isShowing()){
	        			mDialog.dismiss();
	        			mDialog = null;
	        		}
					Intent pwdIntent = new Intent();
    				pwdIntent.setAction("com.eldetra.CONTROL_SETTING_PWD_ERROR");
    				mContext.sendBroadcast(pwdIntent);
    			}
        		
        	}else if(intent.getAction().equals("com.eldetra.ACK_RET_GET_BIND_ALARM_ID")){

				int result = intent.getIntExtra("result", -1);
				if(result == 9998){
					Log.e("my", "net error resend:get alarm bind id");
					P2PHandler.getInstance().getBindAlarmId(mContact.getVisitorID(), mContact.contactPassword);
				}else if(result == 9999){
    				Intent pwdIntent = new Intent();
    				pwdIntent.setAction("com.eldetra.CONTROL_SETTING_PWD_ERROR");
    				mContext.sendBroadcast(pwdIntent);
    			}

        	}else if(intent.getAction().equals("com.eldetra.ACK_RET_GET_ALARM_EMAIL")){

				int result = intent.getIntExtra("result", -1);
				if(result == 9998){
					Log.e("my", "net error resend:get alarm email");
					P2PHandler.getInstance().getAlarmEmail(mContact.getVisitorID(), mContact.contactPassword);
				}else if(result == 9999){
    				Intent pwdIntent = new Intent();
    				pwdIntent.setAction("com.eldetra.CONTROL_SETTING_PWD_ERROR");
    				mContext.sendBroadcast(pwdIntent);
    			}

        	}else if(intent.getAction().equals("com.eldetra.ACK_RET_SET_MOTION")){
        		
				int result = intent.getIntExtra("result", -1);
				if(result == 9998){
					Log.e("my", "net error resend:set npc settings motion");
    				P2PHandler.getInstance().setMotion(mContact.getVisitorID(), mContact.contactPassword, cur_modify_motion_state);
				}else if(result == 9999){
    				Intent pwdIntent = new Intent();
    				pwdIntent.setAction("com.eldetra.CONTROL_SETTING_PWD_ERROR");
    				mContext.sendBroadcast(pwdIntent);
    			}
        		
			}else if(intent.getAction().equals("com.eldetra.ACK_RET_SET_MOTION_VALUE")){
        		
				int result = intent.getIntExtra("result", -1);
				if(result == 9998){
					Log.e("my", "net error resend:set npc settings motion value");
    				// The wheel already holds the value that was first sent, because the buttons
    				// stay locked until the set reply arrives.
    				P2PHandler.getInstance().setMotionValue(mContact.getVisitorID(), mContact.contactPassword, md_sensitivity_nbview.getWheelValue());
				}else if(result == 9999){
    				Intent pwdIntent = new Intent();
    				pwdIntent.setAction("com.eldetra.CONTROL_SETTING_PWD_ERROR");
    				mContext.sendBroadcast(pwdIntent);
    			}
        		
			}else if(intent.getAction().equals("com.eldetra.ACK_RET_SET_BUZZER")){
        		
				int result = intent.getIntExtra("result", -1);
				if(result == 9998){
					Log.e("my", "net error resend:set npc settings buzzer");
    				P2PHandler.getInstance().setBuzzer(mContact.getVisitorID(), mContact.contactPassword, cur_modify_buzzer_state);
    				
				}else if(result == 9999){
    				Intent pwdIntent = new Intent();
    				pwdIntent.setAction("com.eldetra.CONTROL_SETTING_PWD_ERROR");
    				mContext.sendBroadcast(pwdIntent);
    			}
        		
			}else if(intent.getAction().equals("com.eldetra.RET_GET_LAMP_STATUS")){
				
				int state = intent.getIntExtra("state", -1);
				// Only 0 and 1 are applied. Any other value leaves lamp_switch as it was but still
				// ends the lamp progress.
				if(state == 1 || state == 0){
					lamp_switch = state;
					lamp_img.toggle(state == 1);
				}
				showLampState();
				
			}else if(intent.getAction().equals("com.eldetra.ACK_SET_LAMP_STATUS")){
				
				int result = intent.getIntExtra("result", -1);
				if(result == 9998){
					// 9998 resends the pending lamp value, and 9997 takes that value as applied,
					// just like a successful set.
					P2PHandler.getInstance().setLampStatus(mContact.getVisitorID(), mContact.contactPassword, cur_modify_lamp_state);
				}else if(result == 9997){
					lamp_switch = cur_modify_lamp_state;
					lamp_img.toggle(lamp_switch == 1);
					showLampState();
				}
				
			}else if(intent.getAction().equals("com.eldetra.RET_GET_INFRARED_SWITCH")){
        		
				// States 1 and 0 also make the infrared row visible. Any other state leaves its
				// visibility and the flag unchanged.
				int state = intent.getIntExtra("state", -1);
				if(state == 1){//Open
					change_pir.setVisibility(View.VISIBLE);
					current_infrared_state = false;
					pir_img.toggle(true);
					
				}else if(state == 0){//Close
					change_pir.setVisibility(View.VISIBLE);
					current_infrared_state = true;
					pir_img.toggle(false);
				}
				showImg_infrared_switch();
				
			}else if(intent.getAction().equals("com.eldetra.ACK_RET_SET_INFRARED_SWITCH")){
        		
				int result = intent.getIntExtra("result", -1);
				if(result == 9998){
					// Resends with the same mapping the click used: a true flag sends 1 and a
					// false flag sends 0.
					if(current_infrared_state){
						P2PHandler.getInstance().setInfraredSwitch(mContact.getVisitorID(), mContact.contactPassword, 1);
					}else {
						P2PHandler.getInstance().setInfraredSwitch(mContact.getVisitorID(), mContact.contactPassword, 0);
					}
				}else if(result == 9997){
					// Flips the flag and switch, which applies what the click sent. Example: the
					// flag is true (device reported 0), so the click sent 1, and 9997 leaves the
					// flag false with the switch on, the same as a RET state of 1.
					if(current_infrared_state){
						current_infrared_state = false;
						pir_img.toggle(true);
					}else {
						current_infrared_state = true;
						pir_img.toggle(false);
					}
					showImg_infrared_switch();
				}
				
			}else if(intent.getAction().equals("com.eldetra.RET_GET_WIRED_ALARM_INPUT")){
        		
				int state = intent.getIntExtra("state", -1);
				if(state == 1){
					isOpenWiredAlarmInput = false;//close
					img_alarm_input.toggle(true);
				}else if(state == 0){
					isOpenWiredAlarmInput = true;//open
					img_alarm_input.toggle(false);
				}
				showImg_wired_alarm_input();
				
			}else if(intent.getAction().equals("com.eldetra.RET_GET_WIRED_ALARM_OUT")){
				
				int state = intent.getIntExtra("state", -1);
				// Same inverted rule as the wired alarm input: 1 gives false, and 0 gives true.
				if(state == 1){
					isOpenWiredAlarmOut = false;
					img_alarm_out.toggle(true);
				}else if(state == 0){
					isOpenWiredAlarmOut = true;
					img_alarm_out.toggle(false);
				}
				showImg_wired_alarm_out();
				
			}else if(intent.getAction().equals("com.eldetra.ACK_RET_GET_WIRED_ALARM_INPUT")){
        		
				// The code for this ACK is read from the "state" extra, and 9998 and 9997 are
				// handled as in the infrared branch.
				int result = intent.getIntExtra("state", -1);
				if(result == 9998){//resend ack
					if(isOpenWiredAlarmInput){
						P2PHandler.getInstance().setWiredAlarmInput(mContact.getVisitorID(), mContact.contactPassword, 1);
					}else{
						P2PHandler.getInstance().setWiredAlarmInput(mContact.getVisitorID(), mContact.contactPassword, 0);
					}
				}else if(result == 9997){
					if(isOpenWiredAlarmInput){
						isOpenWiredAlarmInput = false;
						img_alarm_input.toggle(true);
					}else{
						isOpenWiredAlarmInput = true;
						img_alarm_input.toggle(false);
					}
					showImg_wired_alarm_input();
				}
				
			}else if(intent.getAction().equals("com.eldetra.ACK_RET_GET_WIRED_ALARM_OUT")){
        		
				int result = intent.getIntExtra("state", -1);
				if(result == 9998){
					// isOpenWiredAlarmOut follows RET_GET_WIRED_ALARM_OUT and the 9997 branch below.
					if(isOpenWiredAlarmOut){
						P2PHandler.getInstance().setWiredAlarmOut(mContact.getVisitorID(), mContact.contactPassword, 1);
					}else{
						P2PHandler.getInstance().setWiredAlarmOut(mContact.getVisitorID(), mContact.contactPassword, 0);
					}
				}else if(result == 9997){
					if(isOpenWiredAlarmOut){
						isOpenWiredAlarmOut = false;
						img_alarm_out.toggle(true);
					}else{
						isOpenWiredAlarmOut = true;
						img_alarm_out.toggle(false);
					}
					showImg_wired_alarm_out();
				}
				
			}else if (intent.getAction().equals("com.eldetra.RET_GET_REMOTE_DEFENCE")){
        		 // The switch is shown and the row unlocked for every state, but isOpenDefence
        		 // changes only for 1 or 0.
        		 int state = intent.getIntExtra("state", -1);
        		img_defence.setVisibility(View.VISIBLE);
        		progress_defence.setVisibility(View.GONE);

				if(state == 1){
					isOpenDefence = true;
					img_defence.toggle(true);
				}else if(state == 0){
					isOpenDefence = false;
					img_defence.toggle(false);
				}
				layout_defence.setClickable(true);
        	}else if (intent.getAction().equals("com.eldetra.ACK_RET_SET_REMOTE_DEFENCE")){
				int result = intent.getIntExtra("result", -1);
				// The resend mirrors the click: when defence is on it sends 0, and when it is off
				// it sends 1. On 9997 the settings are read again, and the row stays behind its
				// progress bar until RET_GET_REMOTE_DEFENCE arrives.
				if(result == 9998){
					if(isOpenDefence){
						P2PHandler.getInstance().setRemoteDefence(mContact.getVisitorID(), mContact.contactPassword, 0);
					}else{
						P2PHandler.getInstance().setRemoteDefence(mContact.getVisitorID(), mContact.contactPassword, 1);
					}
				}else if(result == 9997){
					P2PHandler.getInstance().getNpcSettings(mContact.getVisitorID(), mContact.contactPassword);
				}
        	}
        	
        }  
    };
    
    /**
     * Builds the action list for mReceiver. A new reply type reaches the receiver only after its
     * action is added here.
     */
    public void regFilter(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.eldetra.ACK_RET_GET_NPC_SETTINGS");
		filter.addAction("com.eldetra.ACK_RET_SET_BIND_ALARM_ID");
		filter.addAction("com.eldetra.ACK_RET_GET_BIND_ALARM_ID");
		filter.addAction("com.eldetra.RET_SET_BIND_ALARM_ID");
		filter.addAction("com.eldetra.RET_GET_BIND_ALARM_ID");
		// 侦测灵敏度
		filter.addAction("com.eldetra.RET_GET_MOTION_VALUE");
		filter.addAction("com.eldetra.ACK_RET_SET_MOTION_VALUE");
		filter.addAction("com.eldetra.RET_SET_MOTION_VALUE");
		//email
		filter.addAction("com.eldetra.ACK_RET_GET_ALARM_EMAIL");
		filter.addAction("com.eldetra.RET_GET_ALARM_EMAIL_WITHSMTP");
		// 动体侦测
		filter.addAction("com.eldetra.ACK_RET_SET_MOTION");
		filter.addAction("com.eldetra.RET_GET_MOTION");
		filter.addAction("com.eldetra.RET_SET_MOTION");
		// Lamp control
		filter.addAction("com.eldetra.ACK_SET_LAMP_STATUS");
		filter.addAction("com.eldetra.RET_GET_LAMP_STATUS");
		// Buzzer
		filter.addAction("com.eldetra.RET_SET_BUZZER");
		filter.addAction("com.eldetra.ACK_RET_SET_BUZZER");
		filter.addAction("com.eldetra.RET_GET_BUZZER");
		

		filter.addAction("com.eldetra.RET_GET_INFRARED_SWITCH");
		filter.addAction("com.eldetra.ACK_RET_SET_INFRARED_SWITCH");
		filter.addAction("com.eldetra.RET_GET_WIRED_ALARM_INPUT");
		filter.addAction("com.eldetra.RET_GET_WIRED_ALARM_OUT");
		filter.addAction("com.eldetra.ACK_RET_GET_WIRED_ALARM_INPUT");
		filter.addAction("com.eldetra.ACK_RET_GET_WIRED_ALARM_OUT");
		filter.addAction("com.eldetra.RET_GET_REMOTE_DEFENCE");
		filter.addAction("com.eldetra.ACK_RET_SET_REMOTE_DEFENCE");
		
		
		// From Android 13 the receiver is registered as not exported, so broadcasts from other
		// apps do not reach it. Older versions use the two-argument call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			mContext.registerReceiver(mReceiver, filter);
		}
		isRegFilter = true;
	}
    
    //获取邮箱数值
    private void getSMTPMessage(int result){
    	Log.i("dxsalarm", "result------>" +result);
    	// Bit 1 sets isSupportSMTP. Only when it is set, bit 4 clear sets isEmailChecked, and then
    	// bit 2 sets isEmailLegal. Example: 6 (binary 00110) gives supported, checked and legal.
    	// 18 (binary 10010) gives supported and not checked, with isEmailLegal left as it was.
    	byte b0 = (byte)((result >> 1) & 0x01);
    	if(b0 == 0x00){
    		isSupportSMTP = false ;
    	}else{
    		isSupportSMTP = true;
    		b0 = (byte)((result >> 4) & 0x01);
    		if(b0 == 0x00){
    			isEmailChecked = true ;
    			b0 = (byte)((result >> 2) & 0x01);
    			if(b0 == 0x00){
    				isEmailLegal = false;
    			}else{
    				isEmailLegal = true;
    			}
    		}else{
    			isEmailChecked = false;
    		}
    	}
    }
    

	/**
	 * Most rows follow the same pattern: show progress, send the opposite of the stored state, and
	 * wait for the reply broadcast to finish the row.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.add_alarm_item:
			// Opens the account list only when at least one real account is bound. A list that is
			// only the "0" placeholder counts as none.
			if(last_bind_data.length > 0 && !(last_bind_data[0].equals("0") && last_bind_data.length ==1 ) ){
				Intent it = new Intent(mContext, AlarmPushAccountActivity.class);
				it.putExtra("contact", mContact);
				startActivity(it);
			}else{
				T.showShort(mContext,R.string.no_alarm_account);
			}
			break;
		case R.id.layout_defence:
			img_defence.setVisibility(View.GONE);
			progress_defence.setVisibility(View.VISIBLE);
			layout_defence.setClickable(false);
			if(isOpenDefence){//Close
				P2PHandler.getInstance().setRemoteDefence(mContact.getVisitorID(), mContact.contactPassword, 0);
				
			}else{
				P2PHandler.getInstance().setRemoteDefence(mContact.getVisitorID(), mContact.contactPassword, 1);
				
			}
			break;
		case R.id.layout_alarm_switch: // 是否接受推送消息开关
			showProgress_receive_alarm();
			if(isReceiveAlarm){ // 如果是接受的话就不接受，关闭其进入条件，如果不接受的话就接受
				// Example: with a capacity of 5 and 5 accounts already bound, no request is sent
				// and the switch is simply shown again.
				if(last_bind_data.length >= max_alarm_count){
					T.showShort(mContext,R.string.alarm_push_limit);
					showImg_receive_alarm(); 
				}else{
					// Copies the bound list and appends this app's account. Example: ["a","b"]
					// becomes ["a","b",own].
					new_data = new String[last_bind_data.length + 1]; // 数据加1位
					for(int i = 0; i < last_bind_data.length; i++){ // 将已绑定的账号复制到新数据
						new_data[i] = last_bind_data[i];
					}
					new_data[new_data.length - 1] = AccountPersist.threeNum; // 末尾加上本账号
					P2PHandler.getInstance().setBindAlarmId(mContact.getVisitorID(), mContact.contactPassword, new_data.length, new_data);
				}	
			}else{
				// This branch runs only when the account was found, so the new array is exactly
				// one shorter. Example: ["a",own,"b"] becomes ["a","b"]. An empty result is sent
				// as {"0"}, the placeholder the receiver maps back to an empty list.
				new_data = new String[last_bind_data.length - 1];
				int count =0 ;
				for(int i = 0; i < last_bind_data.length; i++){
					if(!last_bind_data[i].equals(AccountPersist.threeNum)){
						new_data[count] = last_bind_data[i];
						count ++ ;
					}
				}
				if(new_data.length == 0){
					new_data = new String[]{"0"};
				}
				// The switch keeps showing progress until RET_SET_BIND_ALARM_ID or the following
				// list reply restores it.
				P2PHandler.getInstance().setBindAlarmId(mContact.getVisitorID(), mContact.contactPassword, new_data.length, new_data);
			}
			break;
		case R.id.change_email: // 修改绑定邮箱
			Intent modify_email = new Intent(mContext, ModifyBoundEmailActivity.class);
			modify_email.putExtra("contact", mContact);
			// The current text is passed as is, so with no email bound it is the unbound label.
			// The keys "emailRoot" and "isSurportSMTP" are spelled as shown, and the reader of
			// this intent must use the same strings.
			modify_email.putExtra("email", email_text.getText().toString());
			//增加发送邮箱 邮箱机器人
			modify_email.putExtra("sendEmail",sendEmail) ;
			modify_email.putExtra("emailRoot",emailRobot) ;
			modify_email.putExtra("emailPwd", emailPwd);
			modify_email.putExtra("isEmailLegal",isEmailLegal) ;
			modify_email.putExtra("isSurportSMTP",isSupportSMTP) ;
			modify_email.putExtra("isEmailChecked",isEmailChecked) ;
			modify_email.putExtra("senderEmail",senderEmail) ;
			modify_email.putExtra("encrypt",encrypt) ;
			modify_email.putExtra("smtpport",smtpport) ;
			modify_email.putExtra("isSupportManual", isSupportManual); // 是否支持手动校验邮箱
			mContext.startActivity(modify_email);
			break;
		case R.id.change_motion:
			showProgress_motion();
			// Any nonzero motion_switch counts as on, so the click sends 0, and 0 sends 1.
			if(motion_switch != 0){
        		cur_modify_motion_state = 0;
				P2PHandler.getInstance().setMotion(mContact.getVisitorID(), mContact.contactPassword, cur_modify_motion_state);
        	}else {
        		cur_modify_motion_state = 1;
        		P2PHandler.getInstance().setMotion(mContact.getVisitorID(), mContact.contactPassword, cur_modify_motion_state);
        	} 
			break;
		case R.id.change_buzzer:
			showProgress();
			// Buzzer states 1 to 3 all count as on, so the row click sends 0 and, from 0, sends 1.
			// The radios below send 1, 2 or 3 directly.
			if(buzzer_switch != 0){
				cur_modify_buzzer_state = 0;
			}else {
				cur_modify_buzzer_state = 1;
			}
			P2PHandler.getInstance().setBuzzer(mContact.getVisitorID(), mContact.contactPassword, cur_modify_buzzer_state);
			break;
		case R.id.radio_one:
			showProgress();
			cur_modify_buzzer_state = 1;
			P2PHandler.getInstance().setBuzzer(mContact.getVisitorID(), mContact.contactPassword, cur_modify_buzzer_state);
			break;
		case R.id.radio_two:
			showProgress();
			cur_modify_buzzer_state = 2;
			P2PHandler.getInstance().setBuzzer(mContact.getVisitorID(), mContact.contactPassword, cur_modify_buzzer_state);
			break;
		case R.id.radio_three:
			showProgress();
			cur_modify_buzzer_state = 3;
			P2PHandler.getInstance().setBuzzer(mContact.getVisitorID(), mContact.contactPassword, cur_modify_buzzer_state);
			break;
		//灯光控制
		case R.id.change_lamp: 
			showProgress_lamp();
			// Same toggle rule as motion. The chosen value is kept in cur_modify_lamp_state for
			// the ACK branch.
			if(lamp_switch != 0){
				cur_modify_lamp_state = 0;
            	P2PHandler.getInstance().setLampStatus(mContact.getVisitorID(), mContact.contactPassword, cur_modify_lamp_state);   
            	Log.i("dxslamp","cur_modify_lamp_state" +cur_modify_lamp_state);
			}else {
				cur_modify_lamp_state = 1 ;
            	P2PHandler.getInstance().setLampStatus(mContact.getVisitorID(), mContact.contactPassword, cur_modify_lamp_state);   
            	Log.i("dxslamp","cur_modify_lamp_state" +cur_modify_lamp_state);
			}
			break;
		case R.id.change_pir:
			showProgress_infrared_switch();
			if(current_infrared_state){//Close
				modify_infrared_state = 1;
				P2PHandler.getInstance().setInfraredSwitch(mContact.getVisitorID(), mContact.contactPassword, modify_infrared_state);
			}else{//OPen
				modify_infrared_state = 0;
				P2PHandler.getInstance().setInfraredSwitch(mContact.getVisitorID(), mContact.contactPassword, modify_infrared_state);
			}
			break;
		case R.id.alarm_input_switch:
			showProgress_wired_alarm_input();
			if(isOpenWiredAlarmInput){//Close
				P2PHandler.getInstance().setWiredAlarmInput(mContact.getVisitorID(), mContact.contactPassword, 1);
			}else{//OPen
				P2PHandler.getInstance().setWiredAlarmInput(mContact.getVisitorID(), mContact.contactPassword, 0);
			}
			break;
		case R.id.alarm_out_switch:
			showProgress_wired_alarm_out();
			if(isOpenWiredAlarmOut){//Close
				P2PHandler.getInstance().setWiredAlarmOut(mContact.getVisitorID(), mContact.contactPassword, 1);
			}else{//OPen
				P2PHandler.getInstance().setWiredAlarmOut(mContact.getVisitorID(), mContact.contactPassword, 0);
			}
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * States 1 to 3 turn the switch on, show buzzer_time and check the matching radio. Any other
	 * value, such as 0 or a missing -1, turns the switch off and hides the radios.
	 */
	public void updateBuzzer(int state){
		if(state == 1){
			buzzer_switch = 1;
			buzzer_img.toggle(true);
			change_buzzer.setBackgroundResource(R.drawable.tiao_bg_up);
			buzzer_time.setVisibility(View.VISIBLE);
			radio_one.setChecked(true);
		}else if(state == 2){
			buzzer_switch = 2;
			buzzer_img.toggle(true);
			change_buzzer.setBackgroundResource(R.drawable.tiao_bg_up);
			buzzer_time.setVisibility(View.VISIBLE);
			radio_two.setChecked(true);
		}else if(state == 3){
			buzzer_switch = 3;
			buzzer_img.toggle(true);
			change_buzzer.setBackgroundResource(R.drawable.tiao_bg_up);
			buzzer_time.setVisibility(View.VISIBLE);
			radio_three.setChecked(true);
		}else{
			buzzer_switch = 0;
			buzzer_img.toggle(false);
			change_buzzer.setBackgroundResource(R.drawable.tiao_bg_single);
			buzzer_time.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Disables the row and all three radios, so no second buzzer change can start while one is
	 * waiting. showBuzzerTime undoes each step.
	 */
	public void showProgress(){
		progressBar.setVisibility(View.VISIBLE);
		buzzer_img.setVisibility(View.GONE);
		change_buzzer.setEnabled(false);
		radio_one.setEnabled(false);
		radio_two.setEnabled(false);
		radio_three.setEnabled(false);
	}
	
	public void showBuzzerTime(){
		progressBar.setVisibility(View.GONE);
		buzzer_img.setVisibility(View.VISIBLE);
		change_buzzer.setEnabled(true);
		radio_one.setEnabled(true);
		radio_two.setEnabled(true);
		radio_three.setEnabled(true);
	}
	
	/**
	 * Each show/progress pair swaps the switch and the progress bar and toggles whether the row is
	 * enabled.
	 */
	public void showMotionState(){
		progressBar_motion.setVisibility(View.GONE);
		motion_img.setVisibility(View.VISIBLE);
		change_motion.setEnabled(true);
	}
	
	public void showProgress_motion(){
		progressBar_motion.setVisibility(View.VISIBLE);
		motion_img.setVisibility(View.GONE);
		change_motion.setEnabled(false);
	}
	
	public void showLampState(){
		progressBarLamp.setVisibility(View.GONE);
		lamp_img.setVisibility(View.VISIBLE);
		LampControl.setEnabled(true);
	}
	
	public void showProgress_lamp(){
		progressBarLamp.setVisibility(View.VISIBLE);
		lamp_img.setVisibility(View.GONE);
		LampControl.setEnabled(false);
	}
	
	public void showEmailState(){
		progressBar_email.setVisibility(View.GONE);
		email_text.setVisibility(View.VISIBLE);
		change_email.setEnabled(true);
	}
	
	public void showProgress_email(){
		progressBar_email.setVisibility(View.VISIBLE);
		email_text.setVisibility(View.GONE);
		change_email.setEnabled(false);
	}
	
	/**
	 * Kept as a call point for the bind-list reply. Both alarm ID methods are empty.
	 */
	public void showAlarmIdState(){
	}
	
	public void showProgress_alarmId(){
	}
	
	/**
	 * The infrared, wired alarm and receive-alarm pairs only swap visibility. Their rows stay
	 * enabled while a request is waiting.
	 */
	public void showProgress_infrared_switch(){
		progressBar_pir.setVisibility(View.VISIBLE);
		pir_img.setVisibility(View.GONE);
	}
	
	public void showImg_infrared_switch(){
		progressBar_pir.setVisibility(View.GONE);
		pir_img.setVisibility(View.VISIBLE);
	}
	
	public void showProgress_wired_alarm_input(){
		progressBar_alarm_input.setVisibility(View.VISIBLE);
		img_alarm_input.setVisibility(View.GONE);
	}
	
	public void showImg_wired_alarm_input(){
		progressBar_alarm_input.setVisibility(View.GONE);
		img_alarm_input.setVisibility(View.VISIBLE);
	}
	
	public void showProgress_wired_alarm_out(){
		progressBar_alarm_out.setVisibility(View.VISIBLE);
		img_alarm_out.setVisibility(View.GONE);
	}
	
	public void showImg_wired_alarm_out(){
		progressBar_alarm_out.setVisibility(View.GONE);
		img_alarm_out.setVisibility(View.VISIBLE);
	}
	
	public void showProgress_receive_alarm(){
		progressBar_receive_alarm.setVisibility(View.VISIBLE);
		img_receive_alarm.setVisibility(View.GONE);
	}
	
	public void showImg_receive_alarm(){
		progressBar_receive_alarm.setVisibility(View.GONE);
		img_receive_alarm.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Stops the failed-bind toast while the screen is not in front.
		isRun = false;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Unregisters through the same mContext used in regFilter, guarded by the flag, so a
		// receiver that was never registered is not unregistered.
		if(isRegFilter){
			mContext.unregisterReceiver(mReceiver);
			isRegFilter = false;
		}
	}
	
	
	
}
