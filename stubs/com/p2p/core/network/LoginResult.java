// Stand-in for the account server's login answer (the real sign-in service can't be had here).
package com.p2p.core.network;

public class LoginResult {
	public String error_code;
	public String contactId;
	public String phone;
	public String email;
	public String sessionId;
	public String rCode1;
	public String rCode2;
	public String countryCode;
}
