package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Services the v3 framework takes from the application.
 */
public class ApiInterfaceUtil {

    private static final ApiInterface INSTANCE = new ApiInterface();

    public static ApiInterface getApiInterfaceImpl() {
        return INSTANCE;
    }

    public static class ApiInterface {

        private static final String PREFIX = "enc:";
        private volatile SecretKeySpec key;

        /**
         * The entity holding the options of a selectable dynamic field: the option entity of the
         * field's category, or "option".
         */
        public Entity getOptionEntityByUDFField(Field field) {
            String name = "option";
            String category = field instanceof DynamicField ? ((DynamicField) field).getCategory() : null;
            if (category != null) {
                try {
                    name = (String) AdditionalFieldUtil.getConfig(category, "option_entity");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return Entity.getByName(name);
        }

        /**
         * AES-GCM with a random key kept in GlobalConfig (FIELD_ENCRYPTION_KEY, SECURITY_SETTINGS).
         * The result is "enc:" + base64(iv + cipher text).
         */
        public String encrypt(String plain) {
            if (plain == null) {
                return null;
            }
            try {
                byte[] iv = new byte[12];
                new SecureRandom().nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
                byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
                return PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + enc.length).put(iv).put(enc).array());
            } catch (Exception e) {
                throw new IllegalStateException("Encryption failed", e);
            }
        }

        /**
         * Plain text of a value written by encrypt. null, "null" and values stored before the
         * field was encrypted (without the prefix) come back unchanged, "null" as null.
         */
        public String decrypt(String value) {
            if (value == null || "null".equals(value)) {
                return null;
            }
            if (!value.startsWith(PREFIX)) {
                return value;
            }
            try {
                byte[] all = Base64.getDecoder().decode(value.substring(PREFIX.length()));
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, all, 0, 12));
                return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IllegalStateException("Decryption failed", e);
            }
        }

        private SecretKeySpec getKey() throws Exception {
            if (key == null) {
                synchronized (this) {
                    if (key == null) {
                        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
                        String stored = config.getGlobalConfigValue("FIELD_ENCRYPTION_KEY", "SECURITY_SETTINGS");
                        if (stored == null) {
                            byte[] raw = new byte[16];
                            new SecureRandom().nextBytes(raw);
                            stored = Base64.getEncoder().encodeToString(raw);
                            config.addOrUpdateGlobalConfig("FIELD_ENCRYPTION_KEY", "SECURITY_SETTINGS", stored);
                        }
                        key = new SecretKeySpec(Base64.getDecoder().decode(stored), "AES");
                    }
                }
            }
            return key;
        }
    }
}
