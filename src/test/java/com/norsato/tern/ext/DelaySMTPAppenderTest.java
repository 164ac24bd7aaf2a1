/*
 * Runs the delayed SMTP log appender against an in-process GreenMail server on a free port. Each
 * error event sets its recipient through the MDC key to. The appender gathers events and sends one
 * mail per subject, either on its interval or at stop, with the logger's short name as the
 * subject. received waits for the mails and sums each up as recipient, first body section and
 * event count.
 */
package com.norsato.tern.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Map;
import java.util.TreeMap;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;

public class DelaySMTPAppenderTest {
	GreenMail mail;
	LoggerContext context = new LoggerContext();
	DelaySMTPAppender appender = new DelaySMTPAppender();

	@BeforeEach
	public void start() throws Exception {
		int port;
		// Binding port 0, then closing the socket, finds a free port for GreenMail.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		PatternLayout layout = new PatternLayout();
		layout.setContext(context);
		layout.setPattern("%m%n");
		layout.start();
		appender.setContext(context);
		appender.setLayout(layout);
		appender.setSmtpHost("127.0.0.1");
		appender.setSmtpPort(port);
		appender.setFrom("tern@localhost");
		// Recipient and subject are evaluated per event: the MDC value to, and the last segment of
		// the logger name, so a.Alpha gives Alpha.
		appender.addTo("%X{to}");
		appender.setSubject("%logger{0}");
		appender.setAsynchronousSending(true);
		// 300 ms gathers the events logged in one test into a single send per subject.
		// Asynchronous sending keeps the logging call from waiting on SMTP.
		appender.setInterval(300);
		appender.start();
	}

	@AfterEach
	public void stop() {
		appender.stop();
		mail.stop();
	}

	void error(String logger, String to, String message) {
		Logger log = context.getLogger(logger);
		log.addAppender(appender);
		MDC.put("to", to);
		log.error(message);
		// Removing the key keeps one event's recipient out of the next event logged on this
		// thread.
		MDC.remove("to");
	}

	/** Subject to recipients and body of each mail received. */
	Map<String, String> received(int count) throws Exception {
		assertTrue(mail.waitForIncomingEmail(10000, count));
		Map<String, String> mails = new TreeMap<>();
		for (MimeMessage m : mail.getReceivedMessages()) {
			String body = ((MimeMultipart) m.getContent()).getBodyPart(0).getContent().toString();
			// Events in one mail are divided by the dashed line. Two events give three sections,
			// so the count is sections minus one.
			String[] buffers = body.split("----------------------------------");
			mails.put(m.getSubject(), m.getRecipients(Message.RecipientType.TO)[0] + " " + buffers[0].trim() + " " + (buffers.length - 1));
		}
		return mails;
	}

	@Test
	public void oneMailASubject() throws Exception {
		error("a.Alpha", "a@localhost", "first");
		error("a.Alpha", "a@localhost", "second");
		error("c.Gamma", "c@localhost", "third");
		// No recipient for this subject: it is skipped, the others still go out.
		error("b.Beta", "", "lost");
		Map<String, String> mails = received(2);
		assertEquals(2, mails.size(), mails.toString());
		assertEquals("a@localhost first 2", mails.get("Alpha"));
		assertEquals("c@localhost third 1", mails.get("Gamma"));
	}

	@Test
	public void stopSendsWhatIsQueued() throws Exception {
		// With a one-minute interval, only stop can send the queued event within the 10-second
		// wait.
		appender.setInterval(60000);
		error("a.Alpha", "a@localhost", "first");
		appender.stop();
		assertEquals("a@localhost first 1", received(1).get("Alpha"));
	}
}
