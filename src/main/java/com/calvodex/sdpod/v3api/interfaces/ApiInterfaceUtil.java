/*
 * Gives the v3 framework one shared ApiInterface, which finds the option entity of selectable
 * dynamic fields and encrypts and decrypts stored values. Encrypted text is tagged with a prefix
 * so that decrypt can tell it apart from older plain values.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;

/**
 * Services the v3 framework takes from the application.
 */
public class ApiInterfaceUtil {

    private static final ApiInterface INSTANCE = new ApiInterface();

    public static ApiInterface getApiInterfaceImpl() {
        return INSTANCE;
    }

    public static class ApiInterface {

        /**
         * Changing this prefix would make every value already stored with the old prefix read back
         * as its cipher text.
         */
        private static final String PREFIX = "enc:";

        /**
         * The entity holding the options of a selectable dynamic field: the option entity of the
         * field's category, or "option".
         */
        public Entity getOptionEntityByUDFField(Field field) {
            String name = "option";
            // Plain fields, and dynamic fields with no category, keep the default "option" entity.
            String category = field instanceof DynamicField ? ((DynamicField) field).getCategory() : null;
            if (category != null) {
                try {
                    name = (String) AdditionalFieldUtil.getConfig(category, "option_entity");
                } catch (Exception e) {
                    // A failing configuration lookup surfaces as an unchecked exception, so the
                    // method declares none.
                    throw new IllegalStateException(e);
                }
            }
            return Entity.getByName(name);
        }

        /** "enc:" + the persistence platform's AES-GCM text of the value. */
        public String encrypt(String plain) {
            // A null value stays null instead of becoming an encrypted "enc:" string.
            return plain == null ? null : PREFIX + RelationalAPI.crypt(true, plain);
        }

        /**
         * Plain text of a value written by encrypt. null, "null" and values stored before the
         * field was encrypted (without the prefix) come back unchanged, "null" as null.
         */
        public String decrypt(String value) {
            if (value == null || "null".equals(value)) {
                return null;
            }
            return value.startsWith(PREFIX) ? RelationalAPI.crypt(false, value.substring(PREFIX.length())) : value;
        }
    }
}
