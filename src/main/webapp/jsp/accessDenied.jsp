<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Access denied</title></head>
<body><p id="accessDenied">This course is not open to you, so its media can't be shown.</p></body>
</html>
