<%@ page contentType="text/plain; charset=GBK" trimDirectiveWhitespaces="true"
	import="com.brivavex.ms.util.MessageServlet,com.brivavex.ms.util.monitor.StatusPage"
%><%= StatusPage.moGateway(MessageServlet.getComponent(request.getParameter("bean"))) %>
