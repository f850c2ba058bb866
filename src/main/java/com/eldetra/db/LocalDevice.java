package com.eldetra.db;

import java.net.InetAddress;

/**
 * A device that answered the LAN search. Two replies with the same contactId are the same device.
 */
public class LocalDevice {
	public String contactId;
	/** 0 = the device has no password set, 1 = it has one. */
	public int flag;
	public int type;
	public InetAddress address;

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setType(int type) {
		this.type = type;
	}

	public InetAddress getAddress() {
		return address;
	}

	public void setAddress(InetAddress address) {
		this.address = address;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LocalDevice)) {
			return false;
		}
		String other = ((LocalDevice) o).contactId;
		return contactId == null ? other == null : contactId.equals(other);
	}

	@Override
	public int hashCode() {
		return contactId == null ? 0 : contactId.hashCode();
	}
}
