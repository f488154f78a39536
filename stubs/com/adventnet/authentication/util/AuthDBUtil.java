/*
 * Stand-in for the authentication platform's database helper. The stand-in has a single service,
 * "System", for every web context. It also holds the login lookup and the salted SHA-256 password
 * hash that the PAM stand-in and the application share.
 */
package com.adventnet.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Iterator;

public class AuthDBUtil {

    public static final String NOT_IN_DOMAIN = "Not in Domain";

    public static String getServiceNameForContext(String contextPath) {
        return "System";
    }

    /**
     * The AaaLogin row of this login name (case-insensitive) in this domain. A null, empty, "-" or
     * "Not in Domain" domain means a login without domain; when no such login exists and exactly one
     * login has the name, that one is taken. Null when none matches.
     */
    public static Row getLoginRow(String name, String domain) throws Exception {
        if (name == null) {
            return null;
        }
        DataObject dobj = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), name, 0, false));
        boolean noDomain = isNoDomain(domain);
        Row only = null;
        int count = 0;
        for (Iterator<?> it = dobj.getRows("AaaLogin"); it.hasNext(); count++) {
            Row row = (Row) it.next();
            String rowDomain = row.getString("DOMAINNAME");
            if (noDomain ? isNoDomain(rowDomain) : domain.equalsIgnoreCase(rowDomain)) {
                return row;
            }
            only = row;
        }
        return noDomain && count == 1 ? only : null;
    }

    private static boolean isNoDomain(String domain) {
        return domain == null || domain.isEmpty() || "-".equals(domain) || NOT_IN_DOMAIN.equalsIgnoreCase(domain);
    }

    public static String hashPassword(String password, String salt) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(salt.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(md.digest(password.getBytes(StandardCharsets.UTF_8)));
    }
}
