// Stand-in for the account server's account-info answer (the real sign-in service can't be had here).
package com.p2p.core.network;

public class GetAccountInfoResult {
	public String error_code;
	public String email;
	public String phone;
}
