/*
 * Static helpers for Blackboard pages and LTI launches. They cover session receipt messages, user
 * and course lookups, guest, enrollment and login checks, and reading the plugin version from the
 * bundled manifest. createAllCoursesEnrollmentJson walks the user's course memberships and maps
 * each role to LTI roles through the settings. It then attaches a serialized course list to the
 * launcher as the custom parameter publishData. getCourse, isGuest and isEnrolled feed
 * isAccessPermittedToCourse, which turns any failure into a denial.
 */
package com.kaltura.bb.util;

import blackboard.data.ReceiptOptions;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.blti.BasicLTILauncher;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.authentication.HttpAuthManager;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerService;
import blackboard.platform.session.BbSessionManagerServiceFactory;

import com.norretro.common.KalturaBbException;
import com.norretro.json.JsonBooleanNode;
import com.norretro.json.JsonListNode;
import com.norretro.json.JsonMapNode;
import com.norretro.json.JsonStringNode;
import com.kaltura.bb.server2serverLTI.KalturaLtiLauncher;
import com.kaltura.bb.settings.RolesMapping;
import com.kaltura.bb.settings.Settings;
import com.kaltura.bb.settings.SettingsPersister;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BBUtil {

	public static final String COURSE_ID_PK_TEMPLATE_VAR = "@X@course.pk_string@X@";
	public static final String CONTENT_ID_PK_TEMPLATE_VAR = "@X@content.pk_string@X@";

	/**
	 * Show a message in a GREEN popup.
	 * @param request
	 * @param message
	 */
	public static void showGreenLine(HttpServletRequest request, String message) {
		// showGreenLine and showRedLine both write the same session key, so whichever runs last
		// replaces the other's receipt.
		ReceiptOptions ro = new ReceiptOptions();
		ro.addSuccessMessage(message);
		request.getSession().setAttribute("inline_receipt_options", ro);
	}

	/**
	 * Show a message in a RED popup.
	 * @param request
	 * @param message
	 */
	public static void showRedLine(HttpServletRequest request, String message, Exception ex) {
		ReceiptOptions ro = new ReceiptOptions();
		ro.addErrorMessage(message, ex);
		request.getSession().setAttribute("inline_receipt_options", ro);
	}

	/**
	 * Adds one entry per loadable course the user belongs to. Courses dropped by the availability
	 * rule below, and courses that fail to load or encode, are left out. The result has the shape
	 * {"courses":[{courseName,courseId,available,roles},...]}.
	 */
	public static void createAllCoursesEnrollmentJson(Settings settings, BasicLTILauncher launcher, User user) throws ServletException, PersistenceException, KalturaBbException {
		JsonListNode coursesJson = new JsonListNode();
		Calendar now = Calendar.getInstance();

		RolesMapping rolesMapping = settings.getRolesMapping();

		for (CourseMembership membership : CourseMembershipDbLoader.Default.getInstance().loadByUserId(user.getId())) {
			try {
				Course course = CourseDbLoader.Default.getInstance().loadById(membership.getCourseId());
				// A course counts as available only if it is marked available and is either
				// CONTINUOUS, or DATE_RANGE with no start or a start before now and no end or an
				// end after now. Other duration types are always unavailable. Example: DATE_RANGE,
				// start yesterday, end null, available flag true gives true.
				boolean available = course.getIsAvailable() &&
								(course.getDurationType() == Course.Duration.CONTINUOUS ||
									(course.getDurationType() == Course.Duration.DATE_RANGE &&
											(course.getStartDate() == null || course.getStartDate().before(now)) &&
											(course.getEndDate() == null || course.getEndDate().after(now))
									)
								);

				Map<RolesMapping.LtiRole, Boolean> ltiRoles;
				// The membership role identifier keys the configured mapping. An unmapped role
				// gets an empty map, so both role lookups below return null and count as false.
				ltiRoles = rolesMapping.getCourseRoleMapping().get(membership.getRole().getIdentifier());
				ltiRoles = ltiRoles != null ? ltiRoles : new HashMap();

				// A course is skipped only when all three hold: it is unavailable, the setting
				// does not allow publishing to unavailable courses, and the user is neither
				// Instructor nor TeachingAssistant. Example: an unavailable course with a TA
				// mapping is still listed, with available=false.
				if (!available && !settings.isAllowStudentsUnavailablePublish() &&
								!(ltiRoles.get(RolesMapping.LtiRole.Instructor) == null ? false : ltiRoles.get(RolesMapping.LtiRole.Instructor)) &&
								!(ltiRoles.get(RolesMapping.LtiRole.TeachingAssistant) == null ? false : (ltiRoles.get(RolesMapping.LtiRole.TeachingAssistant)))) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				KalturaLtiLauncher.concatenateRoles(sb, ltiRoles);
				// Removes the last character of the joined roles, which the code treats as a
				// trailing separator. An empty builder is left unchanged.
				if (sb.length() > 0) {
					sb.deleteCharAt(sb.length() - 1);
				}
				JsonMapNode courseJson = new JsonMapNode();
				// Don't send non encoded title!!
				String encodedTitle = URLEncoder.encode(course.getTitle(), "UTF-8");
				courseJson.getChildren().put("courseName", new JsonStringNode(encodedTitle));

				courseJson.getChildren().put("courseId", new JsonStringNode(course.getCourseId()));
				courseJson.getChildren().put("available", new JsonBooleanNode(available));
				courseJson.getChildren().put("roles", new JsonStringNode(sb.toString()));

				coursesJson.getChildren().add(courseJson);
			} catch (PersistenceException ex) {
				KLog.debug("User (" + user.getId() + ") is a member in the course (" + membership.getCourseId() + ") but the course doesn't exist. keep going with other courses.");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				KLog.debug("Failed to encode course title");
			}
		}

		JsonMapNode json = new JsonMapNode();
		json.getChildren().put("courses", coursesJson);

		// The whole course list travels as a single serialized JSON string under the custom tool
		// parameter publishData.
		Map<String, String> customParamMap = new HashMap();
		customParamMap.put("publishData", json.serialise());
		launcher.addCustomToolParameters(customParamMap);
	}

	public static Context getContext(HttpServletRequest request) {
		// Binds the Blackboard context to this request and returns it. isEnrolled reads the
		// current context instead of setting one.
		return ContextManagerFactory.getInstance().setContext(request);
	}

	public static User userByName(String userName) throws ServletException {
		try {
			UserDbLoader loader = UserDbLoader.Default.getInstance();
			return loader.loadByUserName(userName);
		} catch (PersistenceException ex) {
			return null;
		}
	}

	/**
	 * Never returns null. A null user gives "Unknown", and empty or null given and family names
	 * fall back to the user name. The trim applies only to the emptiness test: given "Ana" and
	 * family null returns "Ana " with the trailing space.
	 */
	public static String createLongName(User user)
	{
		if (user == null){
			return "Unknown";
		}
		String gn = user.getGivenName() == null ? "" : user.getGivenName();
		String fn = user.getFamilyName() == null ? "" : user.getFamilyName();
		String fullName = gn + " " + fn;
		fullName = fullName.trim().length() == 0 ? user.getUserName() : fullName;
		return fullName;
	}

	public static Course getCourse(String courseId) throws ServletException {
		KLog.debug("CourseData.getCourse - courseId(" + courseId + ")");
		try {
			// The course_id string is turned into a Course Id before loading. Load failures come
			// back wrapped in ServletException.
			Course course = CourseDbLoader.Default.getInstance().loadById(Id.generateId(Course.DATA_TYPE, courseId));
			KLog.debug("CourseData.getCourse - course found (internal id) id(" + course.getCourseId() + ") title (" + course.getTitle() + ")");
			return course;
		} catch (PersistenceException ex) {
			throw new ServletException(ex);
		}
	}

	/**
	 * Tests if the user is guest or non-guest.
	 * @param request - Http Request.
	 * @return - True if user is guest, false if user is non-guest.
	 */
	public static boolean isGuest(HttpServletRequest request) {
		BbSessionManagerService sessionService = BbSessionManagerServiceFactory.getInstance();
		BbSession bbSession = sessionService.getSession(request);
		String userName = bbSession.getUserName();

		User user;
		try {
			UserDbLoader loader = UserDbLoader.Default.getInstance();
			user = loader.loadByUserName(userName);
		} catch (PersistenceException ex) {
			return true;
		}

		return user.isGuest();
	}

	public static boolean isEnrolled(HttpServletRequest request) {
		// course_id must be present, since trim on a missing parameter throws. Its value appears
		// only in the log message; the course checked comes from the context.
		String courseId = request.getParameter("course_id").trim();

		ContextManager contextManager = ContextManagerFactory.getInstance();
		Context ctx = contextManager.getContext();
		User sessionUser = ctx.getUser();
		// System administrators count as enrolled without any membership lookup.
		if (User.SystemRole.SYSTEM_ADMIN == sessionUser.getSystemRole()) {
			return true;
		}

		Course course = ctx.getCourse();

		try {
			// Enrollment means the membership load succeeds. Any exception, including a missing
			// course or user in the context, counts as not enrolled.
			CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(course.getId(), sessionUser.getId());
			return true;
		} catch (Exception e) {
			KLog.debug("BlackboardRole.add: Check on role for " + courseId + " " + sessionUser.getId() + " failed. " + e.getMessage());
			return false;
		}
	}

	/**
	 * Tests if the user is permitted to access the page.<br/>
	 * User must be enrolled to the course or the course has 'allow guests'.
	 * @param request - HttpRequest.
	 * @return true if user permitted to access page, false if not permitted.
	 */
	public static boolean isAccessPermittedToCourse(HttpServletRequest request) {
		try {
			String courseId = request.getParameter("course_id").trim();
			Course course = getCourse(courseId);

			boolean isGuest = isGuest(request);
			// isEnrolled runs only for non-guests. A guest's access therefore depends only on the
			// course allowing guests.
			boolean isEnrolled = isGuest ? false : isEnrolled(request);

			KLog.debug("course.getAllowGuests - " + course.getAllowGuests());
			KLog.debug("BBUtil.isGuest - " + isGuest);
			KLog.debug("BBUtil.isEnrolled - " + isEnrolled);

			// Example: a non-guest enrolled user on a course without guest access gets true; a
			// guest on the same course gets false.
			if (course.getAllowGuests() || (!isGuest && isEnrolled)) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			KLog.debug("isAccessPermitted - user not allowed to access page");
			return false;
		}
	}

	public static boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws IOException {
		BbSessionManagerService sessionService = BbSessionManagerServiceFactory.getInstance();
		BbSession bbSession = sessionService.getSession(request);

		if (!bbSession.isAuthenticated()) {
			// The login page receives the current URI and query, URL-encoded as new_loc. It
			// returns false after the redirect so the caller can stop rendering.
			HttpAuthManager.sendRedirect(request, response, "/webapps/login?new_loc=" + URLEncoder.encode(request.getRequestURI() + "?" + request.getQueryString(), "UTF-8"));
			return false;
		}
		return true;
	}

	public static String getListOfTeachersForCourse(Course course) throws PersistenceException {
		// Instructors, teaching assistants and course builders count as content owners.
		List<CourseMembership.Role> courseManagers = new ArrayList();
		courseManagers.add(CourseMembership.Role.INSTRUCTOR); // i.e. lecturer
		courseManagers.add(CourseMembership.Role.TEACHING_ASSISTANT);
		courseManagers.add(CourseMembership.Role.COURSE_BUILDER);

		List<CourseMembership> memberships = CourseMembershipDbLoader.Default.getInstance().loadByCourseIdAndRoles(course.getId(), courseManagers);

		UserDbLoader userDbLoader = UserDbLoader.Default.getInstance();
		StringBuilder sb = new StringBuilder();
		User user;
		CourseMembership.Role role;

		KLog.debug("BBUtil.getListOfTeachersForCourse() - Memberships :");
		for (CourseMembership membership : memberships) {
			role = membership.getRole();
			try {
				user = userDbLoader.loadById(membership.getUserId());
				KLog.debug("BBUtil.getListOfTeachersForCourse() - USER :");
				KLog.debug("BBUtil.getListOfTeachersForCourse() \tuserId :  " + user.getUserName());
				KLog.debug("BBUtil.getListOfTeachersForCourse() \trole :  " + role);

				// Members whose user record fails to load are skipped. The others are joined by
				// commas, so two instructors a and b give "a,b". No matching members give an empty
				// string.
				sb.append(user.getUserName()).append(",");

			} catch (PersistenceException e) {
				KLog.debug("BBUtil.getListOfTeachersForCourse() - ERROR  when loading teacher - " + membership.getUserId());
				e.printStackTrace();
			}
		}

		if (sb.length() > 0) {
			// Strips the comma appended after the last user name.
			sb.deleteCharAt(sb.length() - 1);
		}

		KLog.debug("BBUtil.getListOfTeachersForCourse() - owners to be copied are : " + sb);

		return sb.toString();
	}

	public static void printRequest(HttpServletRequest request) {
		// Logs every request parameter with all of its values, in the map's iteration order.
		Map<String, String[]> map = request.getParameterMap();
		Set<String> keys = map.keySet();
		Iterator<String> iterator = keys.iterator();
		String key;
		String[] param;

		while (iterator.hasNext()) {
			key = iterator.next();
			param = map.get(key);
			KLog.debug("BBUtil(printRequest) - request[" + key + "] = " + Arrays.toString(param));
		}
	}

	// Reads the plugin version from the bundled manifest resource
	private static String loadB2Version () {
		try {
			// The manifest is read as a class-path resource, resolved five package levels above
			// SettingsPersister's package.
			InputStream is = SettingsPersister.class.getResourceAsStream("../../../../../bb-manifest.xml");
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource inputSource = new InputSource(is);
			Document doc = builder.parse(inputSource);
			KLog.debug("BBUtil.loadB2Version() - doc - " + doc);
			doc.getDocumentElement().normalize();
			// getElementsByTagName searches all descendants of the root, so the first version
			// element anywhere in the manifest is used.
			NodeList versionElements = doc.getDocumentElement().getElementsByTagName("version");
			if (null != versionElements && versionElements.getLength() > 0) {
				return versionElements.item(0).getAttributes().getNamedItem("value").getTextContent();
			}
			return null;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			KLog.debug("SettingsPersister.loadB2Version() - ParserConfigurationException - " + e.getMessage());
			return null;
		} catch (SAXException e) {
			KLog.debug("SettingsPersister.loadB2Version() - SAXException - " + e.getMessage());
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			KLog.debug("SettingsPersister.loadB2Version() - IOException - " + e.getMessage());
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			KLog.debug("SettingsPersister.loadB2Version() - Exception - " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	
	public static void printVersion() {
		String b2Version = loadB2Version();
		KLog.debug("BBUtil.printVersion() - B2 VERSION - " + b2Version);

	}
	
	/**
	 * Unlike BBLockVersion, nothing is cached: each call re-reads and re-parses the manifest.
	 */
	public static String getB2Version() {
		return loadB2Version();
	}
}
