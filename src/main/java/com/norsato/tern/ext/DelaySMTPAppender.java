/*
 * Extends Logback's SMTP appender so that, when asynchronous sending is on, triggered buffers are
 * queued instead of mailed at once, and a daemon thread mails them in batches. append() fills the
 * cyclic buffer for each discriminating value. When the evaluator fires, append() snapshots that
 * buffer into a SenderVo, and put() adds it to m_Items under m_Lock. run() waits on m_Lock for
 * m_Interval ms, or until put() sees more than m_MaxSupport items or stop() clears m_Thread. It
 * then swaps in a fresh list and hands the old one to sendBuffer(List), which sorts the batch by
 * subject and sends one message per run of equal subjects.
 */
package com.norsato.tern.ext;

import ch.qos.logback.classic.net.SMTPAppender;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.boolex.EvaluationException;
import ch.qos.logback.core.helpers.CyclicBuffer;
import ch.qos.logback.core.pattern.PatternLayoutBase;
import ch.qos.logback.core.util.ContentTypeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 会延迟1个周期发送日志
 * 当累积超过100封日志时提前发送
 * 
 * 
 */
public class DelaySMTPAppender extends SMTPAppender implements Runnable {

	/**
	 * One queued snapshot: the copied cyclic buffer plus the triggering event, whose rendered
	 * subject decides the sort order and the grouping in sendBuffer(List).
	 */
	static class SenderVo implements Comparable<SenderVo> {

		Layout<ILoggingEvent> subjectLayout;

		String subjectstr;
		public CyclicBuffer<ILoggingEvent> cb;
		public ILoggingEvent lastEventObject;

		public SenderVo(Layout<ILoggingEvent> subjectLayout, CyclicBuffer<ILoggingEvent> cb, ILoggingEvent lastEventObject) {
			super();
			this.subjectLayout = subjectLayout;
			this.cb = cb;
			this.lastEventObject = lastEventObject;
		}

		/**
		 * Renders the subject once and caches it, so sorting and grouping reuse the same string; a
		 * null layout or a null rendering both give "Undefined subject".
		 */
		public String getSubjectStr() {
			if (subjectstr == null) {
				if (subjectLayout != null) {
					subjectstr = this.subjectLayout.doLayout(lastEventObject);
				}
				if (subjectstr == null) {
					subjectstr = "Undefined subject";
				}
			}
			return subjectstr;
		}

		@Override
		public int compareTo(SenderVo o) {
			// Compares the other object's subject with this one's, which reverses natural order,
			// so Collections.sort puts subjects in descending order ("B" before "A") and equal
			// subjects side by side, as the grouping needs.
			return o.getSubjectStr().compareTo(this.getSubjectStr());
		}
	}

	/**
	 * Guarded by m_Lock and replaced with a new list each time run() takes a batch, so put() never
	 * adds to a list that is being sent.
	 */
	protected volatile List<SenderVo> m_Items;

	/**
	 * 10秒发送周期
	 */
	protected long m_Interval = 5 * 2000;

	/**
	 * Queue size past which put() wakes the sender early: with the default 100, the 101st queued
	 * item triggers a notify instead of waiting out the interval.
	 */
	protected long m_MaxSupport = 100;

	@Override
	public void start() {
		// The queue and m_Thread are set before super.start() and before the thread runs, so put()
		// and run() see a live appender from the first event.
		m_Items = new ArrayList<SenderVo>(128);
		Thread thread = new Thread(this, "DelaySMTPAppender");
		// Daemon, so a pending batch does not keep the JVM alive; items still queued when the JVM
		// exits are not mailed.
		thread.setDaemon(true);
		m_Thread = thread;
		super.start();
		thread.start();
	}

	/**
	 * Non-null while the sender is running; stop() and the end of run() set it to null, after
	 * which put() drops new items.
	 */
	protected Thread m_Thread;

	/**
	 * Clearing m_Thread under the lock and notifying makes the sender thread leave its wait, send
	 * the items still queued and exit.
	 */
	@Override
	public void stop() {
		super.stop();
		synchronized (m_Lock) {
			m_Thread = null;
			m_Lock.notify();
		}
	}

	/**
	 * Guards m_Items and m_Thread, and carries the wait/notify hand-off between put() or stop()
	 * and run().
	 */
	final protected Object m_Lock = new Object();

	static InternetAddress[] EMPTY_IA_ARRAY = new InternetAddress[0];

	/**
	 * Cap for the status-message delay, which grows 300000, 1200000, 4800000, 19200000, 76800000,
	 * 307200000, 1228800000 ms and then stops, since it is no longer below this cap and still fits
	 * in an int.
	 */
	static final int MAX_DELAY_BETWEEN_STATUS_MESSAGES = 1228800000;

	long lastTrackerStatusPrint = 0;

	int delayBetweenStatusMessages = 300000;

	private int errorCount = 0;

	/**
	 * 发送周期 毫秒 默认 5*2000=10秒
	 * 
	 * @param interval
	 *            毫秒
	 */
	public void setInterval(long interval) {
		m_Interval = interval;
	}

	/**
	 * 一次发送最大支持数量 默认 100
	 * 
	 * @param maxsupport
	 */
	public void setMaxSupport(long maxsupport) {
		m_MaxSupport = maxsupport;
	}

	@Override
	protected void append(ILoggingEvent eventObject) {
		if (!checkEntryConditions()) {
			return;
		}

		// Each discriminating value has its own cyclic buffer in cbTracker, so events for
		// different keys are mailed separately.
		String key = discriminator.getDiscriminatingValue(eventObject);
		long now = System.currentTimeMillis();
		CyclicBuffer<ILoggingEvent> cb = cbTracker.getOrCreate(key, now);
		subAppend(cb, eventObject);

		try {
			if (eventEvaluator.evaluate(eventObject)) {
				// clone the CyclicBuffer before sending out asynchronously
				CyclicBuffer<ILoggingEvent> cbClone = new CyclicBuffer<ILoggingEvent>(cb);
				// The clone is what gets mailed; clearing the live buffer means the next trigger
				// mails only events that came after this one.
				cb.clear();
				if (isAsynchronousSending()) {
					// The SenderVo keeps the triggering event, so the subject and the recipient
					// addresses are both rendered from it later on the sender thread.
					put(new SenderVo(subjectLayout, cbClone, eventObject));
				} else {
					// Without asynchronous sending, the inherited single-buffer sendBuffer mails
					// right away on the logging thread.
					sendBuffer(cbClone, eventObject);
				}

			}
		} catch (EvaluationException ex) {
			errorCount++;
			// Only the first three evaluator failures are reported; later ones are just counted.
			if (errorCount < 4) {
				addError("SMTPAppender's EventEvaluator threw an Exception-", ex);
			}
		}

		if (eventMarksEndOfLife(eventObject)) {
			cbTracker.endOfLife(key);
		}

		// Stale buffers are pruned on every append, not only when the evaluator fires.
		cbTracker.removeStaleComponents(now);

		if (lastTrackerStatusPrint + delayBetweenStatusMessages < now) {
			addInfo("SMTPAppender [" + name + "] is tracking [" + cbTracker.getComponentCount() + "] buffers");
			lastTrackerStatusPrint = now;
			// quadruple status print interval, capped by
			// MAX_DELAY_BETWEEN_STATUS_MESSAGES
			if (delayBetweenStatusMessages < MAX_DELAY_BETWEEN_STATUS_MESSAGES) {
				delayBetweenStatusMessages *= 4;
			}
		}
	}

	/**
	 * Drops the item once the sender has stopped or was never started; otherwise only a queue
	 * longer than m_MaxSupport wakes run() early, and shorter queues wait for the interval.
	 */
	private void put(SenderVo vo) {
		synchronized (m_Lock) {
			if (m_Thread == null || m_Items == null) {
				return;
			}

			m_Items.add(vo);

			if (m_Items.size() > m_MaxSupport) {
				m_Lock.notify();
			}

		}
	}

	/**
	 * Builds one message per run of equal subjects, wrapping each item's text in the layout's file
	 * and presentation headers and footers. A single MimeMessage is reused, with subject,
	 * recipients and content set again for each group. Any exception is logged once and ends the
	 * whole batch, so later groups in that batch are not sent.
	 */
	protected void sendBuffer(List<SenderVo> items) {

		if (items.isEmpty()) {
			return;
		}
		try {

			// Sorting brings equal subjects together; any subject not yet cached is rendered here
			// on the sender thread.
			Collections.sort(items);
			MimeMessage mimeMsg = new MimeMessage(session);
			if (getFrom() != null) mimeMsg.setFrom(new InternetAddress(getFrom())); else mimeMsg.setFrom();
			String subject = null;
			// Last item added to the current group; the recipient layouts are rendered against its
			// event.
			SenderVo last = null;
			StringBuffer sbuf = new StringBuffer();
			for (SenderVo vo : items) {
				// 一次发送的buf
				// //////////////////////////////////////////////////////////////////
				// Construct SMTP message.
				// //////////////////////////////////////////////////////////////////
				if (subject == null) {
					subject = vo.getSubjectStr();
				}

				// On a subject change the text built so far is sent under the old subject, to the
				// recipients worked out from the old group's last event.
				if (!subject.equals(vo.getSubjectStr())) {
					// 主题变化，先发送已累积的内容

					mimeMsg.setSubject(subject, this.getCharsetEncoding());

					// 需要满足destinationAddress段直接读取日志中关键信息来确定目标地址
					// 否则请调用双参
					List<InternetAddress> destinationAddresses = parseAddress(last.lastEventObject);

					// An empty address list skips this group only; the groups that follow are still sent.
					if (destinationAddresses.isEmpty()) {
						addInfo("Empty destination address. Skipping subject \"" + subject + "\"");
					} else {
						InternetAddress[] toAddressArray = destinationAddresses.toArray(EMPTY_IA_ARRAY);
						mimeMsg.setRecipients(Message.RecipientType.TO, toAddressArray);

						// ////////////////////////////////////////////////////////////////
						// Create the body of the message.
						// ////////////////////////////////////////////////////////////////

						// First part is just a simple text string. Good news is
						// that this will be visible from a browser!
						MimeBodyPart part = new MimeBodyPart();
						String contentType = layout.getContentType();
						if (ContentTypeUtil.isTextual(contentType)) {
							part.setText(sbuf.toString(), this.getCharsetEncoding(), ContentTypeUtil.getSubType(contentType));
						} else {
							part.setContent(sbuf.toString(), layout.getContentType());
						}

						// Create a multi-part to combine the parts
						Multipart mp = new MimeMultipart();
						mp.addBodyPart(part);

						mimeMsg.setContent(mp);
						mimeMsg.setSentDate(new Date());

						Transport.send(mimeMsg);

						addInfo("Sent out SMTP message \"" + subject + "\" to " + Arrays.toString(toAddressArray));
					}

					// 开始处理下一个同主题发送
					subject = vo.getSubjectStr();
					sbuf = new StringBuffer();

				}

				CyclicBuffer<ILoggingEvent> cb = vo.cb;
				String header = layout.getFileHeader();
				if (header != null) {
					sbuf.append(header);
				}
				String presentationHeader = layout.getPresentationHeader();
				if (presentationHeader != null) {
					sbuf.append(presentationHeader);
				}
				fillBuffer(cb, sbuf);
				String presentationFooter = layout.getPresentationFooter();
				if (presentationFooter != null) {
					sbuf.append(presentationFooter);
				}
				String footer = layout.getFileFooter();
				if (footer != null) {
					sbuf.append(footer);
				}
				// The separator follows every item, including the last one of a group.
				sbuf.append("----------------------------------\n\r");
				last = vo;

			}

			// For a non-empty batch, last is always set by the loop, so this sends the final
			// group.
			if (last != null) {
				// 最后发送
				mimeMsg.setSubject(subject, this.getCharsetEncoding());

				// 需要满足destinationAddress段直接读取日志中关键信息来确定目标地址
				// 否则请调用双参
				List<InternetAddress> destinationAddresses = parseAddress(last.lastEventObject);
				// Returning here skips only the final group, since every earlier group was already
				// handled inside the loop.
				if (destinationAddresses.isEmpty()) {
					addInfo("Empty destination address. Aborting email transmission");
					return;
				}

				InternetAddress[] toAddressArray = destinationAddresses.toArray(EMPTY_IA_ARRAY);
				mimeMsg.setRecipients(Message.RecipientType.TO, toAddressArray);

				// ////////////////////////////////////////////////////////////////
				// Create the body of the message.
				// ////////////////////////////////////////////////////////////////

				// First part is just a simple text string. Good news is
				// that this will be visible from a browser!
				MimeBodyPart part = new MimeBodyPart();
				String contentType = layout.getContentType();
				if (ContentTypeUtil.isTextual(contentType)) {
					part.setText(sbuf.toString(), this.getCharsetEncoding(), ContentTypeUtil.getSubType(contentType));
				} else {
					part.setContent(sbuf.toString(), layout.getContentType());
				}

				// Create a multi-part to combine the parts
				Multipart mp = new MimeMultipart();
				mp.addBodyPart(part);

				mimeMsg.setContent(mp);
				mimeMsg.setSentDate(new Date());

				Transport.send(mimeMsg);

				addInfo("Sent out SMTP message \"" + subject + "\" to " + Arrays.toString(toAddressArray));
			}

		} catch (Exception e) {
			addError("Error occurred while sending ILoggingEvent-mail notification.", e);
		}

	}

	/**
	 * Renders each configured To layout against the event and parses the result strictly, skipping
	 * layouts that render null or empty; one rendering may hold several comma-separated addresses,
	 * all of which are added. A parse failure is logged and returns the addresses collected so
	 * far, so layouts after the failing one are not used.
	 */
	private List<InternetAddress> parseAddress(ILoggingEvent event) {
		int len = this.getToList().size();
		List<InternetAddress> iaList = new ArrayList<InternetAddress>();
		for (int i = 0; i < len; i++) {
			try {
				@SuppressWarnings("unchecked")
				PatternLayoutBase<ILoggingEvent> emailPL = (PatternLayoutBase<ILoggingEvent>) this.getToList().get(i);
				String email = emailPL.doLayout(event);
				if (email == null || email.length() == 0) {
					continue;
				}

				InternetAddress[] tmp = InternetAddress.parse(email, true);

				iaList.addAll(Arrays.asList(tmp));

			} catch (AddressException e) {
				addError("Could not parse email address for [" + this.getToList().get(i) + "] for event [" + event + "]", e);
				return iaList;
			}
		}
		return iaList;

	}

	@Override
	public void run() {
		try {
			while (true) {
				List<SenderVo> vos;
				synchronized (m_Lock) {
					try {
						// Waits up to m_Interval ms, or less if woken by put() or stop(); a stop() that
						// came before the wait is not waited out.
						if (m_Thread != null) {
							m_Lock.wait(m_Interval);
						}
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						return;
					}

					vos = m_Items;

					// An empty queue ends the thread only after stop(); otherwise the loop goes
					// back to waiting.
					if (vos == null || vos.size() == 0) {
						if (m_Thread == null) {
							return;
						}
						continue;
					}

					// Swapping the list under the lock lets sendBuffer run outside it, so append()
					// is not blocked while mail is sent.
					m_Items = new ArrayList<SenderVo>(128);
				}

				sendBuffer(vos);
			}
		} catch (Throwable t) {
			// Any unexpected throwable ends the sender thread, and the finally block then clears
			// m_Thread so put() stops queuing.
			addError("运行出错", t);
		} finally {
			m_Thread = null;
		}
	}

	/****** test interface */
	public static void main(String[] args) {
		// Manual driver that logs a parsing exception three times every 100 ms from two loggers,
		// for watching batching under whatever logging configuration is on the classpath.
		Logger _Logger1 = LoggerFactory.getLogger(DelaySMTPAppender.class);
		Logger _Logger2 = LoggerFactory.getLogger(Thread.class);

		for (int i = 1; i < 100000; i++) {
			try {
				Integer.parseInt("sss");
			} catch (Throwable e) {
				_Logger1.error("出错了", e);
				_Logger1.error("出错了2", e);
				_Logger2.error("另一个错", e);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}

	}
}
