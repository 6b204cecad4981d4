<%@ page language="java" contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<c:forEach items="${flowRequestContext.messageContext.allMessages}" var="message">
    <p>${fn:escapeXml(message.text)}</p>
</c:forEach>
<%-- The pay server sends the buyer back to the flow with the verify event, paid or not --%>
<c:set var="returnUrl" value="${renderContext.URLGenerator.server}${flowExecutionUrl}&_eventId=verify"/>
<form:form modelAttribute="payment" action="${payment.transactionSubmitUrl}" method="post">
    <form:hidden path="transaction_id"/>
    <form:hidden path="transaction_amount"/>
    <input type="hidden" name="returnUrl" value="${fn:escapeXml(returnUrl)}"/>
    <p><fmt:message key="store_checkout.flow.cartAmount"/> ${payment.cartAmount}</p>
    <p><fmt:message key="store_checkout.flow.shippingAmount"/> ${payment.shippingAmount}</p>
    <p><fmt:message key="store_checkout.flow.transaction_amount"/> ${payment.transaction_amount}</p>
    <button type="submit"><fmt:message key="store_checkout.flow.pay"/></button>
</form:form>
<form action="${flowExecutionUrl}" method="post">
    <button type="submit" name="_eventId_cancel"><fmt:message key="store_checkout.flow.cancel"/></button>
</form>
