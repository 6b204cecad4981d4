<%@ page language="java" contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<c:forEach items="${flowRequestContext.messageContext.allMessages}" var="message">
    <p>${fn:escapeXml(message.text)}</p>
</c:forEach>
<form:form modelAttribute="siteSettings" action="${flowExecutionUrl}" method="post">
    <p><form:label path="baseUrl"><fmt:message key="store_storeSiteSettings.flow.settings.baseUrl"/></form:label> <form:input path="baseUrl"/></p>
    <p><form:label path="storeCode"><fmt:message key="store_storeSiteSettings.flow.settings.storeCode"/></form:label> <form:input path="storeCode"/></p>
    <p><form:label path="securityToken"><fmt:message key="store_storeSiteSettings.flow.settings.securityToken"/></form:label> <form:input path="securityToken"/></p>
    <p><form:label path="trackingName"><fmt:message key="store_storeSiteSettings.flow.settings.trackingName"/></form:label> <form:input path="trackingName"/></p>
    <p><form:label path="onlyXLeftThreshold"><fmt:message key="store_storeSiteSettings.flow.settings.onlyXLeftThreshold"/></form:label> <form:input path="onlyXLeftThreshold"/></p>
    <p><form:label path="countryCode"><fmt:message key="store_storeSiteSettings.flow.settings.countryCode"/></form:label> <form:input path="countryCode"/></p>
    <p><form:label path="currencyCode"><fmt:message key="store_storeSiteSettings.flow.settings.currencyCode"/></form:label> <form:input path="currencyCode"/></p>
    <p><form:label path="creationDateMinChoose"><fmt:message key="store_storeSiteSettings.flow.settings.creationDateMinChoose"/></form:label> <form:input path="creationDateMinChoose"/></p>
    <p><form:label path="number"><fmt:message key="store_storeSiteSettings.flow.settings.number"/></form:label> <form:input path="number"/></p>
    <p><form:label path="type"><fmt:message key="store_storeSiteSettings.flow.settings.type"/></form:label> <form:input path="type"/></p>
    <p><form:label path="creationDateMin"><fmt:message key="store_storeSiteSettings.flow.settings.creationDateMin"/></form:label> <form:input path="creationDateMin"/></p>
    <p><form:label path="settingsPage"><fmt:message key="store_storeSiteSettings.flow.settings.settingsPage"/></form:label> <form:input path="settingsPage"/></p>
    <p><form:label path="cartPage"><fmt:message key="store_storeSiteSettings.flow.settings.cartPage"/></form:label> <form:input path="cartPage"/></p>
    <p><form:label path="checkoutPage"><fmt:message key="store_storeSiteSettings.flow.settings.checkoutPage"/></form:label> <form:input path="checkoutPage"/></p>
    <p><form:label path="searchResultsPage"><fmt:message key="store_storeSiteSettings.flow.settings.searchResultsPage"/></form:label> <form:input path="searchResultsPage"/></p>
    <button type="submit" name="_eventId_save"><fmt:message key="store_storeSiteSettings.flow.settings.save"/></button>
    <button type="submit" name="_eventId_admin"><fmt:message key="store_storeSiteSettings.flow.settings.admin"/></button>
</form:form>
