<%@ page contentType="text/html;charset=UTF-8" import="java.net.URLEncoder,org.apache.commons.lang.StringEscapeUtils,com.kaltura.bb.settings.SettingsPersister,com.kaltura.bb.util.BBUtil" %><%--
  The embed HTML that the editor inserts: an iframe on the play wrapper, whose course and content ids
  Learn fills in when the page is shown.
--%><%
    String title = request.getParameter("title");
    String type = request.getParameter("type");
    String src = request.getContextPath() + "/LtiMashupPlayIframeWrapper?playUrl=" + URLEncoder.encode(request.getParameter("playUrl"), "UTF-8")
            + (type == null ? "" : "&type=" + URLEncoder.encode(type, "UTF-8"))
            + "&course_id=" + BBUtil.COURSE_ID_PK_TEMPLATE_VAR + "&content_id=" + BBUtil.CONTENT_ID_PK_TEMPLATE_VAR;
    if (title != null && SettingsPersister.load(session).isShowMediaTitle()) {
%><h3><%= StringEscapeUtils.escapeHtml(title) %></h3><% } %><iframe src="<%= StringEscapeUtils.escapeHtml(src) %>" width="410" height="300" allowfullscreen allow="autoplay *; fullscreen *; encrypted-media *" style="border:0"></iframe>
