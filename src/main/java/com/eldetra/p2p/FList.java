/*
 * Keeps the active user's contacts in a static map keyed by contact id. The map is loaded from
 * DataManager when an FList is constructed, and getInstance returns the last constructed one, so a
 * constructor call must come before any getInstance use. Most setters change only the in-memory
 * Contact; setType, update, insert and delete also write to the database. FList also runs a local
 * device search through ShakeManager. Replies reach mHandler and collect in tempLocalDevices. When
 * the search ends, they are copied into localdevices and foundLocalDevices, each contact's ipFlag
 * is set from a matching device address, and a broadcast tells listeners to refresh.
 */
package com.eldetra.p2p;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.p2p.core.P2PHandler;
import com.p2p.shake.ShakeManager;
import com.eldetra.db.AccountPersist;
import com.eldetra.db.Contact;
import com.eldetra.db.DataManager;
import com.eldetra.db.LocalDevice;
import com.eldetra.global.App;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FList
{
    /**
     * Every field is static, so all instances share one contact map and one set of device lists;
     * this field holds the most recently constructed instance.
     */
    private static FList 								manager 	= null;
    /**
     * Maps contactId to its Contact. The map is unordered, so list() sorts a copy on each call.
     */
    private static HashMap<String, Contact>				maps 		= new HashMap<String, Contact>();
    
    private static List<LocalDevice> 	localdevices = new ArrayList<LocalDevice>();
    private static List<LocalDevice> 	tempLocalDevices = new ArrayList<LocalDevice>();
    private static List<LocalDevice> 	foundLocalDevices = new ArrayList<LocalDevice>();
    
    /**
     * Rebuilding the map from the database drops any in-memory-only values set earlier, such as
     * online or defence state. The two found-device lists are also emptied.
     */
    public FList()
    {
    	if(localdevices != null) {
    		localdevices.clear();
    	}
    	if(foundLocalDevices != null) {
    		foundLocalDevices.clear();
    	}
        manager = this;
        List<Contact> lists = DataManager.findContactByActiveUser(App.application, AccountPersist.threeNum);
        maps.clear();
        for(Contact contact : lists)
        	maps.put(contact.contactId, contact);
    }
    
    public static FList getInstance(){
    	return manager;
    }
    
    /**
     * Returns a new list sorted by Contact's natural ordering. The list is new, but the Contact
     * objects are the same ones held in the map, so changes made to them show up through the map.
     */
    public List<Contact> list()
    {
    	List<Contact> lists = new ArrayList<Contact>();
    	Set<String> contactIds = maps.keySet();
        for (String key : contactIds) {
        	Contact contact = maps.get(key);
        	lists.add(contact);
        }
        Collections.sort(lists);
        return lists;
    }
    
    public HashMap<String, Contact> map()
    {
    	return maps;
    }
    
    /**
     * A position at or past the end gives null rather than an exception; a negative position still
     * throws from get.
     */
    public Contact get(int position)
    {
    	return position >= list().size() ? null : list().get(position);
    }
    
    /**
     * An unknown contact id yields type 0.
     */
    public int getType(String contactId)
    {
    	Contact contact = maps.get(contactId);
    	return contact == null ? 0 : contact.contactType;
    }
    
    /**
     * Unknown ids are ignored; a known contact's new type is saved through
     * DataManager.updateContact.
     */
    public void setType(String contactId , int type)
    {
    	Contact contact = maps.get(contactId);
    	if(contact != null)
    	{
    		contact.contactType = type;
    		DataManager.updateContact(App.application, contact);
    	}
    }
    
    public int getState(String contactId)
    {
    	Contact contact = maps.get(contactId);
    	return contact == null ? 0 : contact.onLineState;
    }
    
    /**
     * Changes memory only; the state is lost when the constructor next reloads contacts from the
     * database.
     */
    public void setState(String contactId ,  int state)
    {
    	Contact contact = maps.get(contactId);
    	if(contact != null)
    	{
    		contact.onLineState = state;
    	}
    }
    
    public void setDefenceState(String contactId ,  int state)
    {
    	Contact contact = maps.get(contactId);
    	if(contact != null)
    	{
    		contact.defenceState = state;
    	}
    }
    
    public void setSDCardState(String contactId ,  int state)
    {
    	Contact contact = maps.get(contactId);
    	if(contact != null)
    	{
    		contact.sdcardState = state;
    	}
    }
    
    public void setIsClickGetDefenceState(String contactId ,  boolean bool)
    {
    	Contact contact = maps.get(contactId);
    	if(contact != null)
    	{
    		contact.isClickGetDefenceState = bool;
    	}
    }
    
    public int size()
    {
    	return list().size();
    }

    /**
     * Removes the contact both from the map and from the database rows of the active user.
     */
    public void delete(Contact contact, int position)
    {
    	maps.remove(contact.contactId);
    	DataManager.deleteContactByActiveUserAndContactId(App.application, AccountPersist.threeNum, contact.contactId);
    }
    
    /**
     * After inserting, the contact is read back from the database so that the map holds the stored
     * row rather than the caller's object. A status request for just this id is then sent.
     */
    public void insert(Contact contact)
    {
		DataManager.insertContact(App.application, contact);
		
    	Contact finalContact = DataManager.findContactByActiveUserAndContactId(App.application, AccountPersist.threeNum, contact.contactId);
    	
    	maps.put(contact.contactId, finalContact);
    	String[] contactIds = {contact.contactId};
		P2PHandler.getInstance().getFriendStatus(contactIds);
    }
    
    /**
     * put replaces any existing entry with the same contactId before the change is persisted.
     */
    public void update(Contact contact)
    {
    	maps.put(contact.contactId, contact);
    	DataManager.updateContact(App.application, contact);
    }
    
    public Contact isContact(String contactId)
    {    	
    	return maps.get(contactId);
    }
    
    /**
     * With contacts present, it requests status for every id, starts a local search and queries SD
     * card state on a worker thread. With none, it broadcasts GET_FRIENDS_STATE directly so
     * listeners still refresh, and then searches.
     */
    public synchronized void updateOnlineState()
    {
    	final FList flist = FList.getInstance();
		if(flist.size() > 0)
		{		
	        final String[] contactIds = new String[flist.size()];
	    	List<Contact> lists = flist.list();
	    	int i=0;
	    	for(Contact contact : lists)
	    	{
	    		contactIds[i] = contact.contactId;
	    		i++;
	    	}
	    	
			P2PHandler.getInstance().getFriendStatus(contactIds);
			searchLocalDevice();
			FList.getInstance().getSDCardState();
		} else {
			Intent friends = new Intent();
			friends.setAction("com.eldetra.GET_FRIENDS_STATE");
			App.application.sendBroadcast(friends);
			searchLocalDevice();
		}
    }
    
    /**
     * Sums messageCount over every contact. For example, counts of 2, 0 and 3 give 5.
     */
    public int getUnreadAlarmCount() {
    	int count = 0;
    	for(int i=0; i<FList.getInstance().list().size(); i++) {
    		Contact c = FList.getInstance().list().get(i);
    		count = count + c.messageCount;
    	}
    	return count;
    }
    
    /**
     * Zeroes each contact's count and persists it through update.
     */
    public void clearUnreadAlarmCount() {
    	for(int i=0; i<FList.getInstance().list().size(); i++) {
    		Contact c = FList.getInstance().list().get(i);
    		c.messageCount=0;
    		FList.getInstance().update(c);
    	}
    }
    
    /**
     * A worker thread sends one SD card capacity request per contact, passing its visitor id,
     * password and the fixed "80000".
     */
    public void getSDCardState() {
    	new Thread(){
    		public void run() {
    			for(int i=0; i<FList.getInstance().list().size(); i++) {
    				Contact c = FList.getInstance().list().get(i);
    				P2PHandler.getInstance().getSdCardCapacity(c.getVisitorID(), c.contactPassword, "80000");
    			}
    		};
    	}.start();
    }
    
    /**
     * Defence states are requested only for contacts whose contactType is 5, 7 or 2.
     */
    public void getDefenceState() {
    	new Thread(){
    		public void run() {
    			for(int i=0; i<FList.getInstance().list().size(); i++) {
    				Contact c = FList.getInstance().list().get(i);
    				if(c.contactType == 5 || c.contactType == 7 || c.contactType == 2) {
    					P2PHandler.getInstance().getDefenceStates(c.getVisitorID(), c.contactPassword);
    				}
    			}
    		};
    	}.start();
    }
    
    /**
     * Makes mHandler the receiver of search results. The reply buffer is cleared only when
     * shaking() returns true.
     */
    public synchronized void searchLocalDevice() {
        ShakeManager.getInstance().setSearchTime(5000L);
        ShakeManager.getInstance().setHandler(mHandler);
    	if(ShakeManager.getInstance().shaking()) {
    		tempLocalDevices.clear();
    	}
    }
    
    /**
     * Built with the looper of the thread that constructs FList. Returning false lets the
     * Handler's own handleMessage run as well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what)
            {
                // UDP search finished
                case 17:
                	// Both lists are rebuilt from the buffered replies. Afterwards localdevices
                	// loses devices that are saved contacts, while foundLocalDevices keeps every
                	// reply.
                	localdevices.clear();
                	foundLocalDevices.clear();
                	for(LocalDevice localDevice : FList.tempLocalDevices) {
                		Log.e("my", "localDevice:" + localDevice.contactId);
                		FList.localdevices.add(localDevice);
                		FList.foundLocalDevices.add(localDevice);
                	}
                	// remove local devices from the list which is saved as mine.
                	updateLocalDeviceWithLocalFriends();
                	// set ipFlag for all friends.
                	updateFriendIpFlag();
            		Intent i = new Intent("com.eldetra.LOCAL_DEVICE_SEARCH_END");
        			App.application.sendBroadcast(i);
                    break;
                    
                // a device answered the UDP search
                case 18:
                	// Reply fields are read from the bundle; a missing flag defaults to 1 and a
                	// missing type to 0.
                	Bundle bundle = msg.getData();
                	String id = bundle.getString("id");
                	String name = bundle.getString("name");
                	int flag = bundle.getInt("flag", 1);
                	int type = bundle.getInt("type", 0);
                	InetAddress address = 
                			(InetAddress) bundle.getSerializable("address");
                	LocalDevice localDevice = new LocalDevice();
                	localDevice.setContactId(id);
                	localDevice.setFlag(flag);
                	localDevice.setType(type);
                	localDevice.setAddress(address);
                	// Repeat replies are skipped whenever LocalDevice.equals treats them as the
                	// same device.
                	if(!FList.tempLocalDevices.contains(localDevice))
                		FList.tempLocalDevices.add(localDevice);  
                	break;
            }
            return false;
        }
    });
    
    /**
     * Matches are collected first and removed in a second pass, because removing from localdevices
     * while iterating it would throw ConcurrentModificationException.
     */
    public void updateLocalDeviceWithLocalFriends() {
    	List<LocalDevice> removeList = new ArrayList<LocalDevice>();
    	for(LocalDevice localDevice : localdevices) {
    		if(FList.getInstance().isContact(localDevice.getContactId())!=null) {
    			removeList.add(localDevice);
    		}
    	}
    	for(LocalDevice localDevice : removeList) {
    		localdevices.remove(localDevice);
    	}
    }
    
    public List<LocalDevice> getLocalDevices() {
    	return localdevices;
    }
    
    /**
     * Returns devices with flag 0 whose id is not a saved contact.
     */
    public List<LocalDevice> getUnsetPasswordLocalDevices() {
    	List<LocalDevice> datas = new ArrayList<LocalDevice>();
    	for(LocalDevice device : localdevices) {
    		boolean isLocal = isContact(device.contactId) == null;    		
    		if(device.flag == 0 && isLocal) {
    			datas.add(device);
    		}
    	}    	
    	return datas;
    }
    
    /**
     * Same as the unset case, but for flag 1.
     */
    public List<LocalDevice> getSetPasswordLocalDevices() {
    	List<LocalDevice> datas = new ArrayList<LocalDevice>();
    	for(LocalDevice device : localdevices) {
    		boolean isLocal = isContact(device.contactId) == null;    		
    		if(device.flag == 1 && isLocal) {
    			datas.add(device);
    		}
    	}    	
    	return datas;
    }
    
    /**
     * For a saved contact, only the first found device with that id decides the result: that
     * device is returned if its flag is 0, otherwise null. A non-contact always gets null.
     */
    public LocalDevice isContactUnSetPassword(String contactId) {
    	if(isContact(contactId) != null) {
    		for(LocalDevice device : foundLocalDevices) {
    			if(device.contactId.equals(contactId))
    				if(device.flag == 0)
    					return device;
    				else
    					return null;
    		}
    	}
		return null;
    }
    
    /**
     * Updates only the first match, and only in localdevices, not in foundLocalDevices.
     */
    public void updateLocalDeviceFlag(String contactId, int flag) {
    	for(LocalDevice device : localdevices) {
    		if(device.contactId.equals(contactId)) {
    			device.flag=flag;
    			return;
    		}
    	}
    }
    
    /**
     * Every contact is reset to -1 first, so a contact not found in this search ends with ipFlag
     * -1.
     */
    private void updateFriendIpFlag() {
    	final List<Contact> lists = FList.getInstance().list();
    	for(Contact contact : lists) {
    		contact.ipFlag = -1;
    	}
    	// update ipFlag for all found ip device.it's for loading local devices.
    	for(LocalDevice device : foundLocalDevices) {
    		for(Contact contact : lists) {
    			if(device.contactId.equals(contact.contactId)) {
    				contact.ipFlag = Integer.parseInt(device.getAddress().getHostAddress().split("\\.")[3]);
    				break;
    			}
    		}
    	}
    	// update contact state
    	Intent refreshContacts = new Intent();
    	refreshContacts.setAction("com.eldetra.GET_FRIENDS_STATE");
    	App.application.sendBroadcast(refreshContacts);
    }
    
    /**
     * Returns the same last-octet value as above, or -1 when the id was not found in the last
     * search.
     */
    public int getIpFlag(String contactId) {
    	for(LocalDevice device : foundLocalDevices) {
    		if(device.contactId.equals(contactId)) {
    			return Integer.parseInt(device.getAddress().getHostAddress().split("\\.")[3]);
    		}
    	}
    	return -1;
    }
    
    /**
     * Reverse lookup that compares the last octet as a string and returns "" when no found device
     * matches.
     */
    public String getDeviceId(String ipFlag) {
    	for(LocalDevice device : foundLocalDevices) {
    		String iFlag = device.getAddress().getHostAddress().split("\\.")[3];
    		if(iFlag.equals(ipFlag))
    			return device.contactId;
    	}
    	return "";
    }
    
    /**
     * Changes memory only, like the other state setters; unknown ids are ignored.
     */
    public void setIpFlag(String contactId , int ipFlag)
    {
    	Contact contact = maps.get(contactId);
    	if(contact != null)
    	{
    		contact.ipFlag = ipFlag;
    	}
    }
    
}
