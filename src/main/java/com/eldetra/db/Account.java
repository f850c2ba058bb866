package com.eldetra.db;

/**
 * The signed-in account. A new Account() (every field null) is what logout stores.
 */
public class Account {
	public String three_number;
	public String phone;
	public String email;
	public String sessionId;
	public String rCode1;
	public String rCode2;
	public String countryCode;
}
