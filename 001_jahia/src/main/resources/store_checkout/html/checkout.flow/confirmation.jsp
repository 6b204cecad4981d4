<%@ page language="java" contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<p><fmt:message key="store_checkout.flow.confirmation"/> ${fn:escapeXml(payment.transaction_id)}</p>
