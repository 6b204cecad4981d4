<%@ page language="java" contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<c:forEach items="${flowRequestContext.messageContext.allMessages}" var="message">
    <p>${fn:escapeXml(message.text)}</p>
</c:forEach>
<c:if test="${not empty adminLink}">
    <p><a href="${fn:escapeXml(adminLink)}"><fmt:message key="store_storeSiteSettings.flow.admin.adminLink"/></a></p>
</c:if>
<form:form modelAttribute="adminSettings" action="${flowExecutionUrl}" method="post">
    <p><form:label path="adminUrl"><fmt:message key="store_storeSiteSettings.flow.admin.adminUrl"/></form:label> <form:input path="adminUrl"/></p>
    <p><form:label path="secret"><fmt:message key="store_storeSiteSettings.flow.admin.secret"/></form:label> <form:input path="secret"/></p>
    <button type="submit" name="_eventId_save"><fmt:message key="store_storeSiteSettings.flow.admin.save"/></button>
    <button type="submit" name="_eventId_settings"><fmt:message key="store_storeSiteSettings.flow.admin.settings"/></button>
</form:form>
