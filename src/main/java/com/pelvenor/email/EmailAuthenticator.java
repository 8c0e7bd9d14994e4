package com.pelvenor.email;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class EmailAuthenticator extends Authenticator{

    private EmailAccount account = null;

    public EmailAuthenticator(EmailAccount account) {
        this.account = account;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication(){
        return new PasswordAuthentication(account.emailAddress, account.password);
    }        
}
