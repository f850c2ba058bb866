/*
 * Holds one alarm entry as public fields and orders entries by alarmTime read as a number, so
 * sorting puts earlier times first.
 */
package com.eldetra.db;

import java.io.Serializable;

public class AlarmRecord implements Serializable,Comparable {
    public int id;
    public String deviceId;
    public String activeUser;
    public String imageName;
    public int alarmType;
    public String alarmTime;
    public int state;
    public int group;
    public int item;
    @Override
    public int compareTo(Object another) {
        AlarmRecord o = (AlarmRecord)another;
        // Both times must parse as a long, and a null or non-numeric alarmTime throws
        // NumberFormatException; comparing numbers puts "20" before "100", where string order
        // would not.
        long thisTime = Long.parseLong(this.alarmTime);
        long otherTime = Long.parseLong(o.alarmTime);
        return thisTime >otherTime?1:(thisTime <otherTime?-1:0);  
    }
}
