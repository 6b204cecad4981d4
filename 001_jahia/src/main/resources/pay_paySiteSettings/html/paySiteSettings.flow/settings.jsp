<%@ page language="java" contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<c:forEach items="${flowRequestContext.messageContext.allMessages}" var="message">
    <p>${fn:escapeXml(message.text)}</p>
</c:forEach>
<form:form modelAttribute="siteSettings" action="${flowExecutionUrl}" method="post">
    <p><form:label path="baseUrl"><fmt:message key="pay_paySiteSettings.flow.settings.baseUrl"/></form:label> <form:input path="baseUrl"/></p>
    <p><form:label path="merchantId"><fmt:message key="pay_paySiteSettings.flow.settings.merchantId"/></form:label> <form:input path="merchantId"/></p>
    <p><form:label path="secretKey"><fmt:message key="pay_paySiteSettings.flow.settings.secretKey"/></form:label> <form:input path="secretKey"/></p>
    <p><form:label path="cookieSessionName"><fmt:message key="pay_paySiteSettings.flow.settings.cookieSessionName"/></form:label> <form:input path="cookieSessionName"/></p>
    <p><form:label path="billPageFormat"><fmt:message key="pay_paySiteSettings.flow.settings.billPageFormat"/></form:label> <form:input path="billPageFormat"/></p>
    <p><form:label path="fromEmail"><fmt:message key="pay_paySiteSettings.flow.settings.fromEmail"/></form:label> <form:input path="fromEmail"/></p>
    <p><form:label path="fromName"><fmt:message key="pay_paySiteSettings.flow.settings.fromName"/></form:label> <form:input path="fromName"/></p>
    <p><form:label path="loginPage"><fmt:message key="pay_paySiteSettings.flow.settings.loginPage"/></form:label> <form:input path="loginPage"/></p>
    <p><form:label path="createUserPage"><fmt:message key="pay_paySiteSettings.flow.settings.createUserPage"/></form:label> <form:input path="createUserPage"/></p>
    <p><form:label path="emailValidationPage"><fmt:message key="pay_paySiteSettings.flow.settings.emailValidationPage"/></form:label> <form:input path="emailValidationPage"/></p>
    <p><form:label path="myAccountPage"><fmt:message key="pay_paySiteSettings.flow.settings.myAccountPage"/></form:label> <form:input path="myAccountPage"/></p>
    <p><form:label path="wishlistPage"><fmt:message key="pay_paySiteSettings.flow.settings.wishlistPage"/></form:label> <form:input path="wishlistPage"/></p>
    <button type="submit" name="_eventId_save"><fmt:message key="pay_paySiteSettings.flow.settings.save"/></button>
    <button type="submit" name="_eventId_admin"><fmt:message key="pay_paySiteSettings.flow.settings.admin"/></button>
</form:form>
