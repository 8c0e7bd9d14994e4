package com.pelvenor.email;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import com.pelvenor.Globals;

/**
 * A mail sent over SMTP with the server settings that Globals holds.
 */
public class Mail {
	private String mUser;
	private String mPassword;
	private String[] mTo = {};
	private String mFrom = "";
	private String mSubject = "";
	private String mBody = "";
	private Multipart mMultipart = new MimeMultipart();

	public Mail(String user, String password) {
		mUser = user;
		mPassword = password;
	}

	public void addAttachment(String filename) throws Exception {
		MimeBodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setDataHandler(new DataHandler(new FileDataSource(filename)));
		messageBodyPart.setFileName(new File(filename).getName());
		mMultipart.addBodyPart(messageBodyPart);
	}

	/**
	 * Returns false when there is no sender or recipient; a failure to send throws.
	 */
	public boolean send() throws Exception {
		if (mFrom.length() == 0 || mTo.length == 0 || mTo[0].length() == 0) {
			return false;
		}
		String protocol = Globals.PREF_EMAIL_USE_SSL ? "smtps" : "smtp";
		Properties props = new Properties(System.getProperties());
		props.put("mail.transport.protocol", protocol);
		props.put("mail." + protocol + ".host", Globals.PREF_EMAIL_SERVER_NAME);
		props.put("mail." + protocol + ".port", Globals.PREF_EMAIL_SERVER_PORT);
		props.put("mail." + protocol + ".auth", String.valueOf(Globals.PREF_REQUIRE_SIGN_IN));
		Session session = Session.getInstance(props, new EmailAuthenticator(new EmailAccount(mUser, mPassword)));

		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(mFrom));
		InternetAddress[] addressTo = new InternetAddress[mTo.length];
		for (int i = 0; i < mTo.length; i++) {
			addressTo[i] = new InternetAddress(mTo[i]);
		}
		msg.setRecipients(MimeMessage.RecipientType.TO, addressTo);
		msg.setSubject(mSubject);
		msg.setSentDate(new Date());

		MimeBodyPart text = new MimeBodyPart();
		text.setText(mBody);
		mMultipart.addBodyPart(text, 0);
		msg.setContent(mMultipart);
		Transport.send(msg);
		return true;
	}

	public void setTo(String[] to) {
		mTo = to;
	}

	public void setFrom(String from) {
		mFrom = from;
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	public void setBody(String body) {
		mBody = body;
	}
}
