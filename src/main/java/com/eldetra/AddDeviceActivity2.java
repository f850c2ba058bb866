/*
 * Drives the screen shown after a device is added: it shows whether the device can be reached,
 * adds it to the local contact list, and binds this account's id into the device's alarm push
 * list. A background worker asks for the device status every two seconds, and one broadcast
 * receiver handles the replies, updates the views and sends the follow-up requests. When the
 * device answers, the receiver asks for its NPC settings. A net type reply then inserts the
 * contact into FList and switches to the online layout. When the screen starts online, initView
 * requests the bind list, and the receiver chains the get and set replies until showPushResult
 * reports the outcome.
 */
package com.eldetra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.p2p.core.P2PHandler;
import com.eldetra.base.BaseActivity;
import com.eldetra.db.AccountPersist;
import com.eldetra.db.Contact;
import com.eldetra.device.settings.ModifyNpcPasswordActivity;
import com.eldetra.p2p.FList;
import com.eldetra.widget.ProgressWheel;

public class AddDeviceActivity2 extends BaseActivity{

    /**
     * Status texts and the state dot; initView and the receiver switch their text and visibility
     * between the online and offline layouts.
     */
    TextView	text1;
    TextView	text2;
    TextView	text3;
    TextView 	text_button1;
    TextView	text_button2;
    ImageView	image_state;

    /**
     * Holds the device id; the worker and the status handler both read its current text, so a
     * status match depends on what it shows, not on mContact.
     */
    EditText    edit_id;
    /**
     * Visible only when the screen starts online; holds the push result text and the progress
     * wheel that showPushResult hides.
     */
    RelativeLayout  layout_push;
    TextView        text_push;
    ProgressWheel   progressView;

    /**
     * Device being added, read from the "contact" extra; every request and FList lookup
     * dereferences it, so a missing extra leaves it null and the first such use throws.
     */
    Contact 	mContact;
    /**
     * Chooses the layout in initView and what text_button1 does; the receiver sets it true once
     * the device answers and false when it is found unreachable.
     */
    boolean 	isOnline;
    /**
     * Set once the NPC settings request is sent, so later status polls don't open another dialog
     * or send the request again.
     */
    boolean 	isComplete;
    /**
     * Network type, -1 when absent; only 0 sends text_button1 on to XSetWifiActivity.
     */
    int 		type;
    /**
     * Volatile because the worker thread reads it while the main thread writes it in onCreate and
     * onDestroy.
     */
    volatile boolean isActive;
    /**
     * Lets onDestroy unregister the receiver only if it was registered, and only once.
     */
    boolean     isRegFilter;
    /**
     * Progress dialog shown while waiting for NPC settings; reset to null after dismissal so later
     * handlers and onDestroy don't dismiss it again.
     */
    MaterialDialog mDialog;

    private Thread mThread;

    /**
     * Bind list last sent with setBindAlarmId, kept so a resend after a 9998 ack reuses the same
     * array; null until a RET_GET_BIND_ALARM_ID reply with room builds it.
     */
    String[] new_bind_data = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContact = (Contact)getIntent().getSerializableExtra("contact");
        isOnline = getIntent().getBooleanExtra("isOnline", false);
        type = getIntent().getIntExtra("type", -1);

        setContentView(R.layout.activity_add_device2);

        // The receiver is registered before the worker starts, so the first status reply cannot
        // arrive unheard.
        regFilter();

        // Must be true before the thread starts, or the do-while loop would end after one poll.
        isActive = true;

        mThread = new Thread(new ThreadWorker());
        mThread.start();
    }

    /**
     * Registers mReceiver for the status, NPC settings, net type and alarm bind actions; from
     * Android 13 the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps out, and older
     * levels use the two-argument form.
     */
    public void regFilter(){
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.eldetra.GET_FRIENDS_STATE");
        mFilter.addAction("com.eldetra.ACK_RET_GET_NPC_SETTINGS");
        mFilter.addAction("com.eldetra.RET_GET_NET_TYPE");

        mFilter.addAction("com.eldetra.ACK_RET_SET_BIND_ALARM_ID");
        mFilter.addAction("com.eldetra.ACK_RET_GET_BIND_ALARM_ID");
        mFilter.addAction("com.eldetra.RET_SET_BIND_ALARM_ID");
        mFilter.addAction("com.eldetra.RET_GET_BIND_ALARM_ID");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            mContext.registerReceiver(mReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            mContext.registerReceiver(mReceiver, mFilter);
        }
        isRegFilter = true;
    }

    // Polls the device's online state every two seconds while the activity is active
    private class ThreadWorker implements Runnable{

        @Override
        public void run() {

            // One request goes out before isActive is first checked, and after onDestroy clears it
            // the loop can still finish one last sleep before ending.
            do{
                String id = edit_id.getText().toString();
                // An empty id sends nothing, but the loop keeps sleeping and checking again.
                if(!id.equals(""))
                    P2PHandler.getInstance().getFriendStatus(new String[]{id});

                try {
                    // An interrupt only prints the trace; the loop goes on until isActive is
                    // false.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }while(isActive);
        }
    }


    BroadcastReceiver mReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // Status replies are ignored once the contact is in FList or the settings request has
            // gone out.
            if(intent.getAction().equals("com.eldetra.GET_FRIENDS_STATE")){
                if(FList.getInstance().isContact(mContact.contactId) != null || isComplete)
                    return;

                // ids and status are parallel arrays; the loop stops at the shorter one, so a
                // length mismatch drops the extra entries instead of throwing.
                String[] ids = intent.getStringArrayExtra("contacts");
                int[] states = intent.getIntArrayExtra("status");
                if(ids == null || states == null)
                    return;
                for(int i = 0; i < ids.length && i < states.length; i ++){
                    // Only the entry for the id now in edit_id counts, and after the first match
                    // the handler returns whatever the state.
                    if(ids[i].equals(edit_id.getText().toString())){
                        //online
                        if(states[i] == 1){
                            // Shows a progress dialog that a touch outside cannot close and asks
                            // for NPC settings with the visitor id and stored password; a net type
                            // reply or a 9999 or 9996 ack dismisses it.
                            mDialog = new MaterialDialog.Builder(mContext)
                                    .title(R.string.loading)
                                    .content(R.string.wait)
                                    .progress(true,0)
                                    .progressIndeterminateStyle(false)
                                    .show();
                            mDialog.setCanceledOnTouchOutside(false);

                            P2PHandler.getInstance().getNpcSettings(mContact.getVisitorID(), mContact.contactPassword);
                            isComplete = true;
                            return;
                        }

                        // A state other than 1 still takes the same path when FList holds an ip
                        // flag other than -1 for this id.
                        if(FList.getInstance().getIpFlag(ids[i]) != -1){	//is p2p friend
                            mDialog = new MaterialDialog.Builder(mContext)
                                    .title(R.string.loading)
                                    .content(R.string.wait)
                                    .progress(true,0)
                                    .progressIndeterminateStyle(false)
                                    .show();
                            mDialog.setCanceledOnTouchOutside(false);

                            P2PHandler.getInstance().getNpcSettings(mContact.getVisitorID(), mContact.contactPassword);
                            isComplete = true;
                            return;
                        }else{
                            // Otherwise the offline layout is shown and text_button1 leads to
                            // SetWifiActivity; isComplete stays false, so the next poll checks
                            // again.
                            text1.setText(R.string.add_device_prompt1);
                            text2.setVisibility(View.VISIBLE);
                            text3.setVisibility(View.VISIBLE);
                            text_button1.setVisibility(View.VISIBLE);
                            text_button1.setText(R.string.smart_set_wifi);
                            text_button2.setVisibility(View.GONE);
                            image_state.setImageResource(R.drawable.circle_red);
                            isOnline = false;
                        }

                        return;
                    }
                }
            }else if(intent.getAction().equals("com.eldetra.RET_GET_NET_TYPE")){
                // Ignored once the contact is stored, so a repeated reply doesn't insert or
                // broadcast twice.
                if(FList.getInstance().isContact(mContact.contactId) != null)
                    return;
                String contactId = intent.getStringExtra("contactId");
                if(contactId.equals(mContact.contactId)){
                    if(mDialog != null){
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    // The type in this reply decides where text_button1 goes later.
                    type = intent.getIntExtra("type",-1);
                    text_button1.setVisibility(View.VISIBLE);
                    text_button1.setText(R.string.jump);
                    text1.setText(R.string.add_device_prompt8);
                    image_state.setImageResource(R.drawable.circle_green);
                    text_button2.setVisibility(View.VISIBLE);
                    text2.setVisibility(View.GONE);
                    text3.setVisibility(View.GONE);
                    isOnline = true;

                    // After this insert the status, settings and net type handlers ignore every
                    // later reply, because each starts with the FList check.
                    FList.getInstance().insert(mContact);
                    Intent mIntent = new Intent();
                    // Broadcasts the new contact so listeners of this action can refresh.
                    mIntent.setAction("com.eldetra.REFRESH_CONTANT_SRI");
                    mIntent.putExtra("contact",mContact);
                    mContext.sendBroadcast(mIntent);
                }
            }else if(intent.getAction().equals("com.eldetra.ACK_RET_GET_NPC_SETTINGS")){
                if(FList.getInstance().isContact(mContact.contactId) != null)
                    return;
                // Results other than 9999, 9998 and 9996 change nothing, and the progress dialog
                // stays open.
                int result = intent.getIntExtra("result", -1);
                // 9999 closes the progress dialog, shows the green dot with no buttons and offers
                // AddDeviceActivity with the id and name filled in; either answer finishes this
                // screen.
                if(result == 9999){
                    if(mDialog != null){
                        mDialog.dismiss();
                        mDialog = null;
                    }

                    text_button1.setVisibility(View.GONE);
                    text_button2.setVisibility(View.GONE);

                    image_state.setImageResource(R.drawable.circle_green);
                    text1.setVisibility(View.GONE);
                    text2.setVisibility(View.GONE);
                    text3.setVisibility(View.GONE);
                    isOnline = true;

                    new MaterialDialog.Builder(mContext)
                            .limitIconToDefaultSize()
                            .title(R.string.prompt)
                            .content(R.string.add_device_offline_pwd_error_prompt)
                            .positiveText(R.string.sure)
                            .negativeText(R.string.cancel)
                            .callback(new MaterialDialog.ButtonCallback(){
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    Intent mIntent = new Intent(mContext,AddDeviceActivity.class);
                                    mIntent.putExtra("contactId",mContact.contactId);
                                    mIntent.putExtra("contactName",mContact.contactName);
                                    mContext.startActivity(mIntent);
                                    finish();
                                }
                                @Override
                                public void onNeutral(MaterialDialog dialog) {}

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    finish();
                                }
                            })
                            .show();


                }else if(result == 9998){
                    // 9998 is logged as a net error and the same request is sent again, with no
                    // retry count, so each 9998 reply triggers another send.
                    Log.e("my","net error resend:get npc settings");
                    P2PHandler.getInstance().getNpcSettings(mContact.getVisitorID(), mContact.contactPassword);
                }else if(result == 9996){
                    if(mDialog != null){
                        mDialog.dismiss();
                        mDialog = null;
                    }

                    text_button1.setVisibility(View.GONE);
                    text_button2.setVisibility(View.GONE);

                    image_state.setImageResource(R.drawable.circle_green);
                    text1.setVisibility(View.GONE);
                    text2.setVisibility(View.GONE);
                    text3.setVisibility(View.GONE);
                    isOnline = true;

                    new MaterialDialog.Builder(mContext)
                            .limitIconToDefaultSize()
                            .title(R.string.prompt)
                            .content(R.string.add_device_visitor_prompt)
                            .positiveText(R.string.sure)
                            .negativeText(R.string.cancel)
                            .callback(new MaterialDialog.ButtonCallback(){
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    FList.getInstance().insert(mContact);
                                    Intent mIntent = new Intent();
                                    mIntent.setAction("com.eldetra.REFRESH_CONTANT_SRI");
                                    mIntent.putExtra("contact", mContact);
                                    mContext.sendBroadcast(mIntent);
                                    finish();
                                }
                                @Override
                                public void onNeutral(MaterialDialog dialog) {}

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    finish();
                                }
                            })
                            .show();
                }
            }else if(intent.getAction().equals("com.eldetra.ACK_RET_SET_BIND_ALARM_ID")){
                // Ack of setBindAlarmId: 9999 reports failure and 9998 resends new_bind_data,
                // which is always built before the first send; other codes wait for
                // RET_SET_BIND_ALARM_ID.
                int result = intent.getIntExtra("result", -1);
                if(result == 9999){
                    showPushResult(false);
                }else if(result == 9998){
                    Log.e("my","net error resend:set alarm bind id");
                    P2PHandler.getInstance().setBindAlarmId(mContact.getVisitorID(), mContact.contactPassword, new_bind_data.length, new_bind_data);
                }
            }else if(intent.getAction().equals("com.eldetra.ACK_RET_GET_BIND_ALARM_ID")){
                // Ack of getBindAlarmId: 9999 reports failure and 9998 asks for the list again.
                int result = intent.getIntExtra("result", -1);
                if(result == 9999){
                    showPushResult(false);
                }else if(result == 9998){
                    Log.e("my","net error resend:get alarm bind id");
                    P2PHandler.getInstance().getBindAlarmId(mContact.getVisitorID(), mContact.contactPassword);
                }
            }else if(intent.getAction().equals("com.eldetra.RET_GET_BIND_ALARM_ID")){
                String[] bind_id = intent.getStringArrayExtra("data");
                // max_count defaults to 0 when absent, so then any list without this account ends
                // in failure.
                int max_count = intent.getIntExtra("max_count", 0);
                if(bind_id == null)
                    return;
                // The placeholder "0" alone stands for no account: it is neither counted nor sent on.
                if(bind_id.length == 1 && bind_id[0].equals("0"))
                    bind_id = new String[0];
                // Already bound: success is reported and the device's list is left as it is.
                for(int i = 0 ; i < bind_id.length; i ++){
                    if(bind_id[i].equals(AccountPersist.threeNum)){
                        showPushResult(true);
                        return;
                    }
                }

                // Append this account's id to the device's alarm bind list if there is room
                if(bind_id.length < max_count){
                    // Example: bind_id {"a","b"} with max_count 3 gives new_bind_data
                    // {"a","b",threeNum} sent with count 3; bind_id {"0"} was emptied above, so
                    // only threeNum is sent with count 1.
                    new_bind_data = new String[bind_id.length + 1];
                    for(int i = 0; i < bind_id.length; i ++){
                        new_bind_data[i] = bind_id[i];
                    }

                    new_bind_data[new_bind_data.length - 1] = AccountPersist.threeNum;
                    P2PHandler.getInstance().setBindAlarmId(mContact.getVisitorID(), mContact.contactPassword,new_bind_data.length, new_bind_data);
                }else{
                    // A full list without this account: the binding fails.
                    showPushResult(false);
                }
            }else if(intent.getAction().equals("com.eldetra.RET_SET_BIND_ALARM_ID")){
                int result = intent.getIntExtra("result", -1);
                // Only result 0 counts as success; any other value, including -1 when the extra is
                // missing, reports failure.
                if(result == 0){
                    showPushResult(true);
                }else{
                    showPushResult(false);
                }
            }
        }

    };

    /**
     * Ends the push binding step: re-enables both buttons that initView disabled, hides the
     * progress wheel and sets the result text in one of two opaque ARGB colours.
     */
    public void showPushResult(boolean isSuccess){
        text_button1.setEnabled(true);
        text_button2.setEnabled(true);
        progressView.setVisibility(View.GONE);
        if(isSuccess){
            text_push.setText(R.string.set_push_success);
            text_push.setTextColor(0xff64BA01);
        }else{
            text_push.setText(R.string.set_push_failed);
            text_push.setTextColor(0xffC5101A);
        }
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.text_button1:
                // Online: type 0 goes on to XSetWifiActivity with the contact, other types just
                // close the screen.
                if(isOnline){
                    if(type == 0){
                        Intent mIntent = new Intent(mContext,XSetWifiActivity.class);
                        mIntent.putExtra("contact", mContact);
                        mContext.startActivity(mIntent);
                    }
                    finish();
                }else{
                    // Not online: the contact is handed to SetWifiActivity and this screen closes.
                    Intent mIntent = new Intent(mContext,SetWifiActivity.class);
                    mIntent.putExtra("contact", mContact);
                    startActivity(mIntent);
                    finish();
                }
                break;
            case R.id.text_button2:
                // Passes the contact with isCheckNet set to true; both buttons always finish this
                // screen.
                Intent mIntent = new Intent(mContext,ModifyNpcPasswordActivity.class);
                mIntent.putExtra("isCheckNet", true);
                mIntent.putExtra("contact", mContact);
                mContext.startActivity(mIntent);
                finish();
                break;
        }

    }

    @Override
    protected void initView() {

        //init view
        text1 = (TextView)findViewById(R.id.text1);
        text2 = (TextView)findViewById(R.id.text2);
        text3 = (TextView)findViewById(R.id.text3);
        text_button1 = (TextView)findViewById(R.id.text_button1);
        text_button2 = (TextView)findViewById(R.id.text_button2);

        text_button1.setOnClickListener(this);
        text_button2.setOnClickListener(this);

        image_state = (ImageView)findViewById(R.id.image_state);

        edit_id = (EditText)findViewById(R.id.edit_id);
        edit_id.setText(mContact.contactId);

        layout_push = (RelativeLayout)findViewById(R.id.layout_push);
        text_push = (TextView)findViewById(R.id.text_push);
        progressView = (ProgressWheel)findViewById(R.id.progressView);
        // Online start: both buttons stay disabled until showPushResult runs, and the bind list
        // request starts the alarm push chain in the receiver.
        if(isOnline){
            layout_push.setVisibility(View.VISIBLE);
            text_button1.setVisibility(View.VISIBLE);
            text_button1.setText(R.string.jump);
            text1.setText(R.string.add_device_prompt8);
            image_state.setImageResource(R.drawable.circle_green);
            text2.setVisibility(View.GONE);
            text3.setVisibility(View.GONE);

            text_button1.setEnabled(false);
            text_button2.setEnabled(false);
            P2PHandler.getInstance().getBindAlarmId(mContact.getVisitorID(), mContact.contactPassword);
        }else{
            // Offline start: the push row and text_button2 are hidden, so text_button1 is the only
            // action.
            layout_push.setVisibility(View.GONE);
            text_button1.setVisibility(View.VISIBLE);
            text_button1.setText(R.string.smart_set_wifi);
            text_button2.setVisibility(View.GONE);
            image_state.setImageResource(R.drawable.circle_red);
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(isRegFilter){
            mContext.unregisterReceiver(mReceiver);
            isRegFilter = false;
        }
        // A dialog still open is dismissed so it does not outlive the activity.
        if(mDialog != null){
            mDialog.dismiss();
            mDialog = null;
        }

        // Clearing isActive ends the worker after its current sleep; the thread is neither
        // interrupted nor joined.
        isActive = false;
        mThread = null;
    }
}
