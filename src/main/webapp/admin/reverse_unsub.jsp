<%-- reverse unsubscribe: reverse_unsub.jsp?bean=provisionServer|telCncReverseUnsubManager&spid=&mobile=&product=&caller= --%>
<%@ page contentType="text/plain;charset=GBK" import="com.brivavex.ms.util.MessageServlet,com.brivavex.ms.authorize.MSISDN,com.brivavex.ms.server.logic.provision.ReverseUnsubManager"%><%
	String bean = request.getParameter("bean");
	ReverseUnsubManager manager = (ReverseUnsubManager) MessageServlet.getComponent(bean == null ? "provisionServer" : bean);
	out.println(manager.reverseUnsubProduct(request.getParameter("spid"), new MSISDN(request.getParameter("mobile")),
			request.getParameter("product"), request.getParameter("caller")));
%>
