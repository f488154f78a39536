/*
 * Creates or renews the random key a mobile device uses to authenticate, with a single row per
 * login and device uid in MobileAuthKey.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.security.SecureRandom;
import java.util.HexFormat;

/** Keys of the mobile app: one per login and device uid. */
public class MobileAuthKeyUtil {

    /**
     * One shared SecureRandom serves all calls; the synchronized method also serializes its use.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Gives the login a fresh key for this device: the key row of the login and device uid is
     * updated when it exists, otherwise added. Returns the DataObject holding the MobileAuthKey row.
     */
    public static synchronized DataObject addOrUpdateMobileAppKey(Long loginId, String deviceUid) throws Exception {
        // The static synchronized method keeps concurrent calls in this JVM from both finding no
        // row and inserting two rows for the same login and device.
        Criteria criteria = new Criteria(Column.getColumn("MobileAuthKey", "LOGIN_ID"), loginId, 0)
                .and(new Criteria(Column.getColumn("MobileAuthKey", "DEVICE_UID"), deviceUid, 0));
        DataObject dobj = DataAccessUtil.getInstance().get("MobileAuthKey", criteria);
        Row row = dobj.getRow("MobileAuthKey");
        boolean isNew = row == null;
        if (isNew) {
            row = new Row("MobileAuthKey");
            row.set("LOGIN_ID", loginId);
            row.set("DEVICE_UID", deviceUid);
        }
        // 20 random bytes, formatted by HexFormat.of() as 40 lowercase hex characters.
        byte[] key = new byte[20];
        RANDOM.nextBytes(key);
        row.set("MOBILE_AUTH_KEY", HexFormat.of().formatHex(key));
        // CREATEDTIME is reset on renewal too, so it records when the current key was issued.
        row.set("CREATEDTIME", System.currentTimeMillis());
        if (isNew) {
            dobj.addRow(row);
            DataAccessUtil.getInstance().add(dobj);
        } else {
            dobj.updateRow(row);
            DataAccessUtil.getInstance().update(dobj);
        }
        // The returned DataObject holds the row with the new key, whether it was added or updated.
        return dobj;
    }
}
