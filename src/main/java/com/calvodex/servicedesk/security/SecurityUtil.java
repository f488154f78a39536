/*
 * Holds the server's login key material under conf/security. getSecretKey gives a random 32-byte
 * key per file name, written once and then read back. getPublicKeyFile creates the RSA key pair
 * the first time it is called and returns the PEM public key for clients. getPrivateKey reads the
 * private half from the same folder and caches it for decryptDataWithRSA.
 * removeDirectoryTraversalChars is separate and strips a name down to a single path element.
 */
package com.calvodex.servicedesk.security;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class SecurityUtil {

    /**
     * Public so other code can name the key file handed to clients; the private key file name
     * stays private.
     */
    public static final String PUBLIC_KEY_FILE = "login_public_key.pem";
    private static final String PRIVATE_KEY_FILE = "login_private_key.der";
    private static final SecurityUtil INSTANCE = new SecurityUtil();
    /**
     * Loaded lazily by getPrivateKey and kept for the life of the singleton, so regenerating the
     * key files on disk takes effect only after a restart.
     */
    private PrivateKey privateKey;

    public static SecurityUtil getInstance() {
        return INSTANCE;
    }

    /** Folder of the login key pair: conf/security under the server home. */
    public static File getKeyDir() {
        return new File(SDDataManager.getInstance().getRootDir(), "conf" + File.separator + "security");
    }

    /** A random 32-byte key kept in the file of that name in getKeyDir(), made on first use. */
    public static synchronized byte[] getSecretKey(String fileName) throws Exception {
        // The class-level synchronization means two threads asking for a new file cannot both
        // generate and write different keys; the second thread finds the file and reads the first
        // thread's bytes.
        Path file = getKeyDir().toPath().resolve(fileName);
        if (!Files.exists(file)) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            // The key folder may not exist on a fresh install, and Files.write would fail without
            // it.
            Files.createDirectories(file.getParent());
            Files.write(file, key);
        }
        // The result is whatever the file holds, so a key file edited to another length is
        // returned at that length.
        return Files.readAllBytes(file);
    }

    /**
     * Decrypts base64 RSA (PKCS#1 v1.5) cipher text made with the public key in
     * conf/security/login_public_key.pem. The 2048-bit key pair is created there on first use.
     */
    public String decryptDataWithRSA(String base64CipherText) throws Exception {
        // A new Cipher is built on every call because Cipher instances are not thread-safe, while
        // the cached PrivateKey can be shared.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, getPrivateKey());
        // trim() removes surrounding whitespace and newlines; the basic Base64 decoder still
        // rejects line breaks inside the text. The plaintext is read as UTF-8.
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64CipherText.trim())), StandardCharsets.UTF_8);
    }

    /** The PEM public key file for clients that encrypt the login password; made on first use. */
    public synchronized File getPublicKeyFile() throws Exception {
        Path dir = getKeyDir().toPath();
        Path privateFile = dir.resolve(PRIVATE_KEY_FILE);
        // The private key file acts as the marker that the pair exists, so only its presence
        // decides whether a new pair is generated.
        if (!Files.exists(privateFile)) {
            Files.createDirectories(dir);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            // getEncoded() of an RSA public key is the X.509 SubjectPublicKeyInfo form, wrapped
            // here as PEM with 64-character lines.
            String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(pair.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n";
            // The public file is written before the private marker file, so a run interrupted
            // between the two writes regenerates both next time.
            Files.writeString(dir.resolve(PUBLIC_KEY_FILE), pem);
            try {
                // On POSIX file systems the file is created readable and writable by the owner
                // only, before any key bytes reach it.
                Files.createFile(privateFile, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            } catch (UnsupportedOperationException notPosix) {
                Files.createFile(privateFile);
            }
            // An RSA private key encodes as PKCS#8, which is the format getPrivateKey parses back
            // with PKCS8EncodedKeySpec.
            Files.write(privateFile, pair.getPrivate().getEncoded());
        }
        return dir.resolve(PUBLIC_KEY_FILE).toFile();
    }

    private synchronized PrivateKey getPrivateKey() throws Exception {
        if (privateKey == null) {
            // Calling getPublicKeyFile first makes sure the pair exists; resolveSibling then
            // points to the private file in the same folder.
            Path privateFile = getPublicKeyFile().toPath().resolveSibling(PRIVATE_KEY_FILE);
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateFile)));
        }
        return privateKey;
    }

    /** The name without path separators, parent references and NUL characters, so it stays one path element. */
    public String removeDirectoryTraversalChars(String name) {
        if (name == null) {
            return null;
        }
        String cleaned = name;
        String previous;
        // The replacements repeat until nothing changes, because one pass can form new "..". For
        // example "..././" becomes ".." after the first pass and "" after the second, while single
        // dots as in "a.b" stay.
        do {
            previous = cleaned;
            cleaned = cleaned.replace("..", "").replace("/", "").replace("\\", "").replace("\0", "");
        } while (!cleaned.equals(previous));
        return cleaned;
    }
}
