<%@ page language="java" contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<c:forEach items="${flowRequestContext.messageContext.allMessages}" var="message">
    <p>${fn:escapeXml(message.text)}</p>
</c:forEach>
<p><fmt:message key="store_checkout.flow.cartAmount"/> ${payment.cartAmount}</p>
<form:form modelAttribute="shipping" action="${flowExecutionUrl}" method="post">
    <p><form:label path="shippingPricePath"><fmt:message key="store_checkout.flow.shippingPricePath"/></form:label> <form:input path="shippingPricePath"/></p>
    <p><form:label path="shippingAddressUpdated"><fmt:message key="store_checkout.flow.shippingAddressUpdated"/></form:label> <form:checkbox path="shippingAddressUpdated"/></p>
    <button type="submit" name="_eventId_select"><fmt:message key="store_checkout.flow.select"/></button>
    <button type="submit" name="_eventId_cancel"><fmt:message key="store_checkout.flow.cancel"/></button>
</form:form>
