/*
 * Checks an outgoing message's text against prohibited words. When the manager reports a hit, the
 * message is rejected with ProhibitWordException; otherwise the manager may substitute words, and
 * the result is written back. The checked text is the title for WAP push, the subject for MMS, and
 * the decoded body for other messages. Binary messages skip the filter.
 */
package com.brivavex.ms.server.mt.core.filter;

import com.brivavex.ms.authorize.ProhibitWordManager;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.ProhibitWordException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.message.mms.MmsMTMessage;
import com.brivavex.ms.message.sms.mt.MTBinaryMessage;
import com.brivavex.ms.message.sms.mt.MTWapushMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.mt.core.MTFilter;
import com.brivavex.tools.text.StringUtil;

import org.apache.log4j.Logger;

/**
 * 用于屏蔽内容过滤
 * 
 *
 */
public class ProhibitWordFilter implements MTFilter {
	
	protected Logger logger = Logger.getLogger(ProhibitWordFilter.class);
	

	public MTMessage doMTFilter(MTMessage message, FeeCode feecode) throws MSException {
		
		/**
		 * 二进制短信不需要经过屏蔽词检查
		 */
		if(message instanceof MTBinaryMessage){
			return message;
		}
		
		String content = null;
		String encoding = message.getContentEncoding();
		if(message instanceof MTWapushMessage){
			content = ((MTWapushMessage)message).getTitle();
		}else if(message instanceof MmsMTMessage){
			content = ((MmsMTMessage)message).getSubject();
		}else{
			byte[] contents = message.getContent();
			try {
				// An unsupported or invalid encoding falls back to the platform default charset.
				content = new String(contents, encoding);
			} catch (Exception e) {
				content = new String(contents);
			}
		}
		
		ProhibitWordManager pwm = ProhibitWordManager.getInstance();
		
		ProhibitWordManager.ProhibitResult pr = pwm.hasProhibitWordEx(content);
		// Any nonzero code rejects the message, so replacement runs only on text that passed the
		// check.
		if (pr.getResultCode() != 0) {
			String rw = pr.getResultWord();
			if(rw != null){
				// Carriage returns and line feeds are escaped so the log entry stays on one line.
				rw = StringUtil.replace(rw, "\r", "\\r");
				rw = StringUtil.replace(rw, "\n", "\\n");
			}
			logger.info("[hasProhibitWord] [resultCode:" + pr.getResultCode() + "] [prohibitWord:" + pr.getProhibitWord() + "] [resultWord:" + rw + "] " + MessageLogFormatter.format(message));
			throw new ProhibitWordException("msg include ProhibitWord content:" + content + " pword:" + pr.getResultWord());
		}
		pr = pwm.replaceProhibitWordEx(content);
		if(pr.getResultCode() != 0){
			// Only a nonzero code swaps in the replaced text. Otherwise the original content is
			// still written back below.
			content = pr.getResultWord();
			String rw = content;
			if(rw != null){
				rw = StringUtil.replace(rw, "\r", "\\r");
				rw = StringUtil.replace(rw, "\n", "\\n");
			}
			logger.info("[replaceProhibitWord] [resultCode:" + pr.getResultCode() + "] [prohibitWord:" + pr.getProhibitWord() + "] [resultWord:" + rw + "] " + MessageLogFormatter.format(message));
		}
		
		if(message instanceof MTWapushMessage){
			((MTWapushMessage)message).setTitle(content);
		}else if(message instanceof MmsMTMessage){
			((MmsMTMessage)message).setSubject(content);
		}else{
			byte[] bs = null;
			try {
				// The same fallback applies when encoding, but setContent still receives the
				// original encoding name.
				bs = content.getBytes(encoding);
			} catch (Exception e) {
				bs = content.getBytes();
			}
			message.setContent(bs, encoding);
		}

		return message;
	}

	public String getMTFilterName() {
		return "ProhibitWordFilter";
	}

}
