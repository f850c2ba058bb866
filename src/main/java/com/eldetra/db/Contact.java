/*
 * Holds one contact's stored fields and current status, and asks FList for an IP flag keyed by
 * contactId to choose the visitor id and the local-area answer; instances sort by id, highest
 * first.
 */
package com.eldetra.db;

import com.eldetra.p2p.FList;

import java.io.Serializable;
import java.net.InetAddress;

public class Contact implements Serializable, Comparable {
    public int id;
    public String activeUser;
    public String contactId;
    public String contactPassword;
    public String contactName;
    public int contactType;
    public int openDoorMode;
    public int onLineState = 0;
    public int defenceState = 2;
    public int sdcardState = 2;
    public int messageCount;
    public boolean isClickGetDefenceState = false;
    public InetAddress ipadressAddress;
    /**
     * Neither method below reads this field; both query FList again on each call.
     */
    public int ipFlag = -1;

    /**
     * When the lookup gives a flag such as 7 the result is "7"; when it gives -1 the contactId
     * itself is returned.
     */
    public String getVisitorID() {
        int flag = FList.getInstance().getIpFlag(contactId);
        return (flag != -1 ? String.valueOf(flag) : contactId);
    }

    /**
     * Uses the same -1 test as getVisitorID, so the two always agree for the same FList state.
     */
    public boolean isLocalArea() {
        return (FList.getInstance().getIpFlag(contactId) != -1);
    }

    // Sorts by id, descending.
    @Override
    public int compareTo(Object arg0) {
        Contact o = (Contact) arg0;
        return o.id > id ? 1 : (o.id < id ? -1 : 0);
    }

}
