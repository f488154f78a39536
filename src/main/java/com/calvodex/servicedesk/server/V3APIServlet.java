/*
 * Dispatches every /api/v3 HTTP request. service resets the per-request APIContext and routes
 * "login" to login. Everything else goes to serve, which parses the path with requestFor, collects
 * parameters, resolves the authtoken header to a user, and hands the APIRequest to the entity's
 * handler. The handler's APIResult is then written back either as a downloaded file or as JSON
 * with a status taken from its first error. Any exception becomes an error response from service.
 */
package com.calvodex.servicedesk.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The v3 API at /api/v3/*: "login", and /api/v3/&lt;entity plural or name&gt;[/&lt;id&gt;][/&lt;operation&gt;]
 * (or &lt;parent&gt;/&lt;parent id&gt;/&lt;parent's field&gt; in place of the entity)
 * with the operation from the HTTP method (GET without id lists), the input_data parameter and
 * the user of the "authtoken" header.
 */
public class V3APIServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(V3APIServlet.class.getName());

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // APIContext is cleared both before and after each request, so values set for one request
        // never reach the next one served on the same thread.
        APIContext.clear();
        APIContext.setClientIP(request.getRemoteAddr());
        APIContext.setUserAgent(request.getHeader("User-Agent"));
        try {
            // Login is routed before any authtoken lookup because the caller has no key yet.
            if ("login".equals(AuthenticationUtil.getOperationName(request))) {
                login(request, response);
            } else {
                serve(request, response);
            }
        } catch (SDPAPIException e) {
            // An SDPAPIException carries its own code and is written as is.
            AuthenticationUtil.writeResponse(response, e);
        } catch (Exception e) {
            // Any other failure is logged with its stack trace, and the client receives only the
            // generic code 4000.
            LOGGER.log(Level.SEVERE, "Failure serving " + request.getRequestURI(), e);
            AuthenticationUtil.writeResponse(response, new SDPAPIException(4000));
        } finally {
            APIContext.clear();
        }
    }

    private void login(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject input = AuthenticationUtil.ensureAndGetJson(request, "input_data");
        AuthenticationUtil.authenticateUser(input, request);
        String username = AuthenticationUtil.ensureAndGetString(input, "username");
        String domain = AuthenticationUtil.getDomainFromInputJson(input);
        JSONObject result = AuthenticationUtil.populateKeyAndRoles(username, domain, AuthenticationUtil.isRequestFromMobileApp(request), request);
        AuthenticationUtil.writeResponse(response, result);
    }

    private void serve(HttpServletRequest request, HttpServletResponse response) throws Exception {
        APIRequest apiRequest = requestFor(request.getPathInfo(), request.getMethod());
        // input_data is optional here; when it is present it must be valid JSON, otherwise
        // ensureAndGetJson fails the request.
        JSONObject input = request.getParameter("input_data") == null ? null : AuthenticationUtil.ensureAndGetJson(request, "input_data");
        Map<String, Object> params = new HashMap<>();
        request.getParameterMap().forEach((k, v) -> {
            if (!"input_data".equals(k)) {
                // A parameter with one value is stored as a String and one with several values as
                // the String[] itself, so handlers have to accept both types.
                params.put(k, v.length == 1 ? v[0] : v);
            }
        });
        apiRequest.inputData = new InputData(apiRequest.entity, apiRequest.entityId, input, params, null);
        apiRequest.reqPath = request.getRequestURI();
        apiRequest.requestPolicy.fromClient = true;
        // userId stays null when the header is missing or matches no key; the handler then gets a
        // request without a user.
        apiRequest.userId = userForKey(request.getHeader("authtoken"));
        APIContext.setAPIRequest(apiRequest);
        APIContext.setLoggedInUserId(apiRequest.userId);

        APIHandler handler = apiRequest.entity.getHandlerInstance();
        // The license check runs before handleAPICall, so a refused request never reaches the
        // handler.
        if (!handler.isApiAllowedForCurrentLicense(apiRequest)) {
            throw new SDPAPIException(4002, new JSONObject().put("message", SDPAPIUtil.getI18NString("sdp.api.errormessage.license")));
        }
        handler.handleAPICall(apiRequest);
        APIResult result = apiRequest.result;
        // A file result is streamed as an attachment and bypasses the JSON body.
        if (result.fileResponse != null) {
            sendFile(response, result.fileResponse);
            return;
        }
        EntityMessages messages = result.er.getMessages();
        // When any message failed, the HTTP status is derived from the first error code; otherwise
        // the status is 200, even for a result that carries warnings.
        int status = messages.hasFailures() ? APIFrameworkUtil.getHttpStatusCode(messages.getFirstErrorCode()) : 200;
        APIFrameworkUtil.writeResponse(response, result.er.getResultJSON(apiRequest.operation).toString(), "application/json", status);
    }

    /** The entity, id, operation and, under a parent's field, the navigation that the path names; 4007 for no entity. */
    public static APIRequest requestFor(String path, String method) throws SDPAPIException {
        List<String> parts = new ArrayList<>();
        // Empty segments are dropped, so "/requests//5/" parses the same as "/requests/5".
        for (String part : (path == null ? "" : path).split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        Entity entity = parts.isEmpty() ? null : Entity.getByName(parts.get(0));
        EntityOperation operation = operationOf(method);
        APIRequest apiRequest = new APIRequest();
        // A numeric second segment followed by a field name of the entity means navigation. With
        // "requests/12/notes/7", where notes is a field, the request targets the field's
        // referenced entity, id 7, under parent 12. The 1 to 18 digit limit keeps Long.valueOf
        // from overflowing.
        Field field = entity != null && parts.size() > 2 && parts.get(1).matches("\\d{1,18}") ? entity.getFieldByName(parts.get(2)) : null;
        if (field != null) {
            apiRequest.navigationInfo = new NavigationInfo(entity, Long.valueOf(parts.get(1)), field, null);
            entity = field.getRefEntity();
            // After navigation parts starts at the field name, so the id and operation sit at the
            // same indexes as in a plain path.
            parts = parts.subList(2, parts.size());
        }
        if (entity == null || operation == null || parts.size() > 3) {
            throw new SDPAPIException(4007);
        }
        Long id = null;
        int next = 1;
        // A non-numeric second segment is not an id but the operation name: "requests/close" gives
        // id null and convenience operation "close".
        if (parts.size() > 1 && parts.get(1).matches("\\d{1,18}")) {
            id = Long.valueOf(parts.get(1));
            next = 2;
        }
        // At most one segment may follow the id, or the entity when there is no id. "requests/a/b"
        // has three parts with next = 1 and is rejected here.
        if (parts.size() > next + 1) {
            throw new SDPAPIException(4007);
        }
        apiRequest.entity = entity;
        apiRequest.entityId = id;
        apiRequest.operation = operation;
        apiRequest.convenienceOperationName = parts.size() > next ? parts.get(next) : null;
        return apiRequest;
    }

    private static EntityOperation operationOf(String method) {
        // Methods other than these four, such as PATCH or HEAD, give null and lead to 4007 in
        // requestFor.
        switch (method) {
            case "GET":
                return EntityOperation.GET;
            case "POST":
                return EntityOperation.ADD;
            case "PUT":
                return EntityOperation.UPDATE;
            case "DELETE":
                return EntityOperation.DELETE;
            default:
                return null;
        }
    }

    /** The user whose technician key (or mobile key) is the token; null without a match. */
    private static Long userForKey(String token) throws Exception {
        if (token == null || token.isEmpty()) {
            return null;
        }
        // Technician keys are searched before mobile keys, and the first table with a match
        // decides the user.
        for (String[] keyTable : new String[][]{{"TechnicianKeyDefinition", "TECHNICIANKEY"}, {"MobileAuthKey", "MOBILE_AUTH_KEY"}}) {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable(keyTable[0]));
            // The inner join with AaaLogin brings in the login row, whose USER_ID is the result.
            query.addJoin(new Join(keyTable[0], "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            query.addSelectColumn(Column.getColumn(keyTable[0], "*"));
            query.setCriteria(new Criteria(Column.getColumn(keyTable[0], keyTable[1]), token, 0));
            DataObject dobj = DataAccessUtil.getInstance().get(query);
            if (!dobj.isEmpty() && dobj.getRow("AaaLogin") != null) {
                return dobj.getRow("AaaLogin").getLong("USER_ID");
            }
        }
        return null;
    }

    private static void sendFile(HttpServletResponse response, FileResponse file) throws IOException {
        response.setStatus(200);
        response.setContentType(file.getContentType() == null ? "application/octet-stream" : file.getContentType());
        // Double quotes are removed from the file name so that it cannot end the quoted header
        // value early.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getFileName().replace("\"", "") + "\"");
        response.setContentLengthLong(file.getFile().length());
        // try-with-resources closes the response stream once the file has been copied.
        try (OutputStream out = response.getOutputStream()) {
            Files.copy(file.getFile().toPath(), out);
        }
    }
}
