<%@ page contentType="text/plain; charset=GBK" trimDirectiveWhitespaces="true"
	import="com.brivavex.ms.util.MessageServlet,com.brivavex.ms.util.monitor.StatusPage"
%><%= StatusPage.moQueue(MessageServlet.getComponent("server_mo_core_gateway_server")) %>
