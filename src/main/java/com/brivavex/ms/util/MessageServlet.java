/*
 * Spring DispatcherServlet that logs the WEB-INF real path at start-up and publishes itself in a
 * static field, so getComponent can look up beans by name from anywhere.
 */
package com.brivavex.ms.util;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.DispatcherServlet;

public class MessageServlet extends DispatcherServlet{
	
	protected static MessageServlet m_self = null;
	
	protected static final Logger LOG = Logger.getLogger(MessageServlet.class);

	public MessageServlet(){
	}

	@Override
	public void init(ServletConfig config) throws ServletException{
		LOG.info("SmsServlet Initializing...");
		String home  = config.getServletContext().getRealPath("WEB-INF");
		LOG.info("Home directory="+home);

		super.init(config);
		// Set only after super.init succeeds, so getComponent works only once this servlet has
		// been initialized.
		m_self = this;
	}
	
	@Override
	public void doDispatch(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		super.doDispatch(req, resp);
	}
	
	public static Object getComponent(String beanName){
		// Looks in the root web application context found through the servlet context, not in the
		// servlet's own child context.
		return WebApplicationContextUtils.getWebApplicationContext(m_self.getServletContext()).getBean(beanName);
	}

}
