package com.pelvenor.email;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.FlagTerm;

/**
 * Reads the unread mail of an IMAP account over SSL.
 */
public class EmailManager {
	private EmailAccount mAccount;
	private String mImapHost;
	private Store mStore;
	private Folder mFolder;

	public EmailManager(String username, String password, String urlName, String smtpHost, String imapHost) {
		mAccount = new EmailAccount(username, password);
		mImapHost = imapHost;
	}

	/**
	 * Returns the unread messages of INBOX, oldest first. The folder stays open read-write, so the
	 * caller can mark a message read; close() closes it.
	 */
	public Message[] getUnreadMailsSinceDate() throws MessagingException {
		Session session = Session.getInstance(new Properties(System.getProperties()), new EmailAuthenticator(mAccount));
		mStore = session.getStore("imaps");
		mStore.connect(mImapHost, null, null);
		mFolder = mStore.getFolder("INBOX");
		mFolder.open(Folder.READ_WRITE);
		return mFolder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
	}

	public void close(boolean expunge) throws MessagingException {
		mFolder.close(expunge);
		mStore.close();
	}
}
