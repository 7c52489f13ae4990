/*
 * Sends MT messages through the inherited BEEP transport and retries failures that look transient,
 * keeping a warning flag that callers can poll and clear. send hands the message to the
 * superclass. For a full connection pool, window-full or takeoutConnection errors, socket
 * timeouts, BEEP errors and refused or reset connections, it sleeps, raises a retry counter stored
 * as a message property, and calls itself again. A success clears the flag, and every failure path
 * sets it.
 */
package com.brivavex.ms.server.mt.outer;

import com.brivavex.ms.client.mt.concrete.BeepMTTransport;
import com.brivavex.ms.exception.AllConnectionAreUsingException;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.server.mt.MTMessageTransport;

import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;
import org.beepcore.beep.core.BEEPException;

public class AbstractMTTransport extends BeepMTTransport implements MTMessageTransport {

	protected static Logger logger = Logger.getLogger("server.mt.outer.transport");
	
	/**
	 * Retry cap: the counter starts at 0 and attempts run at counts 0 through 15, so super.send is
	 * tried at most 16 times before the next call throws.
	 */
	protected static final int MAX_RESENDTIMES = 16;

	/**
	 * The counter is stored on the message itself, so it carries across the recursive calls, and
	 * any later send of the same message continues from the stored count.
	 */
	protected static final String RESENDTIME_KEY = "RESENDTIME_KEY.times";

	protected boolean outerGatewayWarning = false;

	public boolean isOuterGatewayWarning() {
		return this.outerGatewayWarning;
	}

	public void clearOuterGatewayWarning() {
		this.outerGatewayWarning = false;
	}

	public void send(MTMessage message) throws Exception {
		// startTime is taken per call, so each logged duration covers one attempt, not the whole
		// retry chain.
		long startTime = System.currentTimeMillis();
		// A missing property reads as 0, so a fresh message starts with no retries counted.
		int resendTimes = message.getPropertyAsInteger(RESENDTIME_KEY, 0);

		if (resendTimes >= MAX_RESENDTIMES) {
			this.outerGatewayWarning = true;
			Exception e =  new Exception("reach max resend times [" + MAX_RESENDTIMES + "]");
			logger.info("[send_failed] [" + (System.currentTimeMillis() - startTime) + "ms] " + format(message), e);
			throw e;
		}

		try {
			super.send(message);
			logger.info("[send_succ] [" + (System.currentTimeMillis() - startTime) + "ms] " + format(message));
			this.outerGatewayWarning = false;
		} catch (AllConnectionAreUsingException e) {
			this.outerGatewayWarning = true;
			logger.info("[resend_by_all_connection_using] [" + (System.currentTimeMillis() - startTime) + "ms] " + format(message),e);
			// Pause before retrying; the recursive send then checks the cap again, and the stack
			// grows by one frame per retry.
			Thread.sleep(500);
			message.setProperty(RESENDTIME_KEY, String.valueOf(resendTimes + 1));
			// 将消息重发，
			send(message);
		} catch (MSException e) {
			this.outerGatewayWarning = true;
			String errMessage = e.getMessage();
			// Only MSException messages containing WindowFullException or takeoutConnection are
			// retried; a null message goes to the rethrow branch.
			if (errMessage != null && (errMessage.indexOf("WindowFullException") >= 0 ||
					errMessage.indexOf("takeoutConnection") >= 0)) {
				logger.info("[resend_by_window_full] [" + (System.currentTimeMillis() - startTime) + "ms] " + format(message),e);
				Thread.sleep(500);
				message.setProperty(RESENDTIME_KEY, String.valueOf(resendTimes + 1));
				// 将消息重发，
				send(message);
			} else {
				// Any other MSException is logged and rethrown to the caller.
				logger.info("[send_failed] [" + (System.currentTimeMillis() - startTime) + "ms] " + format(message), e);
				throw e;
			}
		} catch (SocketTimeoutException e) {
			this.outerGatewayWarning = true;
			logger.info("[resend_by_socket_timeout] [" + (System.currentTimeMillis() - startTime) + "ms] " + format(message), e);
			Thread.sleep(500);
			message.setProperty(RESENDTIME_KEY, String.valueOf(resendTimes + 1));
			// 将消息重发，
			send(message);
		} catch (BEEPException e) {
			this.outerGatewayWarning = true;
			logger.info("[resend_by_beep_exception] [" + (System.currentTimeMillis() - startTime) + "ms] " + format(message), e);
			Thread.sleep(500);
			message.setProperty(RESENDTIME_KEY, String.valueOf(resendTimes + 1));
			// 将消息重发，
			send(message);
		}  catch (Exception e) {
			this.outerGatewayWarning = true;
			String errMessage = e.getMessage();
			// The catch-all matches on message text. Refused or reset connections get a longer
			// 5000 ms pause before retrying; any other exception waits 1000 ms and is rethrown.
			if (errMessage != null && (errMessage.indexOf("Connection refused") >= 0 ||
					errMessage.indexOf("Connection reset") >= 0)) {
				logger.info("[resend_by_server_not_available] [" + (System.currentTimeMillis() - startTime) + "ms] " + format(message),e);
				Thread.sleep(5000);
				message.setProperty(RESENDTIME_KEY, String.valueOf(resendTimes + 1));
				// 将消息重发，
				send(message);
			} else {
				logger.info("[send_failed] [" + (System.currentTimeMillis() - startTime) + "ms] " + format(message), e);
				Thread.sleep(1000);
				throw e;
			}
		}
	}

	
	/**
	 * Shared log rendering of a message, used in every log line of send.
	 */
	public static String format(MTMessage message) {
		return MessageLogFormatter.format(message);
	}
}
