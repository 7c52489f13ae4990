<%@ page contentType="text/plain; charset=GBK" trimDirectiveWhitespaces="true"
	import="com.brivavex.ms.beep.BeepServer,com.brivavex.ms.util.MessageServlet,com.brivavex.ms.util.monitor.StatusPage"
%><%= StatusPage.beepServer((BeepServer) MessageServlet.getComponent(request.getParameter("bean"))) %>
