/*
 * Sends one mail with a file attachment through Utils.sendAsyncMail to the test mail server, then
 * checks the subject, the attachment name and the logged event.
 */
package com.pelvenor.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvenor.AppTest;
import com.pelvenor.Utils;

import java.io.File;
import java.io.FileWriter;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class MailTest extends AppTest {

	@Test
	public void mailWithAttachmentArrives() throws Exception {
		startMail();
		// Tasks run inline and idle() follows the send, so the mail has arrived before the
		// received messages are read.
		runTasksInline();
		File picture = new File(Utils.getPelveNorMediaFolder(), "1.jpg");
		try (FileWriter w = new FileWriter(picture)) { w.write("jpeg"); }
		Utils.sendAsyncMail(app, "Picture", "Body", picture.getAbsolutePath());
		idle();
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Picture", received[0].getSubject());
		Multipart parts = (Multipart) received[0].getContent();
		assertEquals("1.jpg", parts.getBodyPart(1).getFileName());
		assertTrue(events().contains("Sent mail, subject Picture"));
	}
}
