package com.pelvenor.email;

/**
 * The address and password that EmailAuthenticator signs in with.
 */
public class EmailAccount {
	public String emailAddress;
	public String password;

	public EmailAccount(String emailAddress, String password) {
		this.emailAddress = emailAddress;
		this.password = password;
	}
}
