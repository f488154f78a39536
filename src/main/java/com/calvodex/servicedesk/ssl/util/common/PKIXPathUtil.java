/*
 * Checks whether a remote TLS host's certificate chain is trusted and, per module, builds a custom
 * truststore holding that host's certificate. A handshake runs with an SDPTrustManager wrapping
 * the default trust manager, directly or through an HTTP proxy; the outcome is either turned into
 * a status JSON or the chain it captured is written into a keystore file. Each module's file name
 * and password are kept in CustomTrustStore rows linked to ModuleDefinition, read back through the
 * CUSTOMTRUSTSTORE cache, and used to build socket factories, trust managers or a registered
 * commons-httpclient Protocol named after the module. Every add, update or remove also writes a
 * CustomTrustStoreHistory row.
 */
package com.calvodex.servicedesk.ssl.util.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.setup.util.SDPTrustManager;
import com.calvodex.servicedesk.ssl.framework.server.fileaccess.FileAccessAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.protocol.Protocol;
import org.json.JSONObject;

/**
 * Stateless apart from the lazily created singleton and the JVM-wide effects of
 * Protocol.registerProtocol and Authenticator.setDefault.
 */
public class PKIXPathUtil {

	private static PKIXPathUtil pkixPathUtil = null;

	private static Logger logger = Logger.getLogger(PKIXPathUtil.class.getName());

	/**
	 * Base folder for custom truststores, <root>/conf/ssl/ with a trailing separator; it is built
	 * once when the class loads.
	 */
	public static final String CUSTOM_TRUSTSTORE_PATH = SDDataManager.getInstance().getRootDir()+ File.separator + "conf" + File.separator + "ssl" + File.separator;

	private PKIXPathUtil() throws Exception {
	}

	/**
	 * The int values are what status JSON objects carry under "code".
	 */
	public enum ErrorCode {
		UNKNOWN_ERROR(4000), PKIX_FAILED(4001), UNTRUSTED_SAN(4002), PROXY_UNREACHABLE(4003);

		private int errorCode;

		ErrorCode(int errorCode) {

			this.errorCode = errorCode;

		}

		public int getErrorCode() {
			return errorCode;
		}
	}

	public enum ProtocolName {
		HTTPS("HTTPS");

		private String protocol;

		ProtocolName(String protocol) {

			this.protocol = protocol;

		}

		public String getProtocolName() {
			return protocol;
		}
	}

	/**
	 * Creates the single instance on first call and returns that same instance afterwards.
	 */
	public static PKIXPathUtil getInstance() throws Exception {
		if (pkixPathUtil == null) {
			pkixPathUtil = new PKIXPathUtil();
		}
		return pkixPathUtil;
	}

	/**
	 * Runs a verify-only handshake against the JRE's own trust material; it never returns null,
	 * since every failure, including a missing or unreadable keystore, becomes a "failed" status
	 * with UNKNOWN_ERROR.
	 */
	@SuppressWarnings("unchecked") 
	public JSONObject getHandshakeStatus(String host, int port , JSONObject proxyJson) {

		logger.log(Level.INFO, "Getting Handshake Status for {0}:{1}...", new Object[] { maskHost(host), port });

		logger.log(Level.FINE, "Getting Handshake Status for {0}:{1}...", new Object[] { host,port});

		// The JRE security folder under the product root, not the running JVM's java.home,
		// supplies the trust anchors.
		String keyStoreFilePath = SDDataManager.getInstance().getRootDir() + File.separator + "jre" + File.separator
				+ "lib" + File.separator + "security" + File.separator;

		File file = new File(keyStoreFilePath + "jssecacerts");

		// jssecacerts takes priority over cacerts when both exist, matching the JSSE default
		// lookup order.
		if (file.exists()) {

			keyStoreFilePath += "jssecacerts";

		} else {

			keyStoreFilePath += "cacerts";

		}


		JSONObject validationStatus = null;

		try (FileInputStream fin = new FileInputStream(keyStoreFilePath)) {

			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// The password must match the one the JRE store was saved with, or load throws and the
			// result is UNKNOWN_ERROR.
			keyStore.load(fin, "changeit".toCharArray());

			validationStatus = performHandshake(keyStore, host, port, proxyJson);

		} catch (Exception ex) {

			validationStatus = constructHandshakeStatus("failed", "error", ErrorCode.UNKNOWN_ERROR);

		}

		return validationStatus;
	}

	/**
	 * Uses the proxy settings configured for the HTTP client; when none are returned the
	 * connection is made directly.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getHandshakeStatus(String host, int port) {
		HashMap<?, ?> httpProxy = HttpClientUtil.fetchProxyDetails();
		JSONObject proxyJson = null;
		// The map is copied into a JSONObject so the handshake can read keys such as proxyHost,
		// proxyPort, proxyUsername and proxyPassword.
		if(httpProxy != null){
			proxyJson = new JSONObject((Map<?, ?>) httpProxy.entrySet().stream()
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
		}
		return getHandshakeStatus(host, port, proxyJson);
	}


	/**
	 * A "success" object has only "status"; "type" and "code" are added only for "failed", so
	 * errorCode may be null just on success.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject constructHandshakeStatus(String status, String type, ErrorCode errorCode) {
		logger.log(Level.INFO, "Constructing Handshake Status JSONObject...");

		JSONObject handshakeStatus = new JSONObject();
		handshakeStatus.put("status", status);

		// For example ("failed", "warning", PKIX_FAILED) gives
		// {"status":"failed","type":"warning","code":4001}.
		if ("failed".equals(status)) {

			handshakeStatus.put("type", type);
			handshakeStatus.put("code", errorCode.getErrorCode());

		}
		return handshakeStatus;
	}

	/**
	 * Maps the outcome of a strict handshake, where returnTrustManager is false so any failure is
	 * thrown, onto a status JSON.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject performHandshake(KeyStore keyStore, String host, int port,  JSONObject proxyJson) {

		JSONObject handshakeStatus = new JSONObject();
		try {
			// The returned trust manager is discarded here; only whether the handshake threw
			// matters.
			performHandshake(keyStore, host, port, proxyJson, false);
			handshakeStatus = constructHandshakeStatus("success", null, null);
		} catch (SSLHandshakeException ex) {

			// An untrusted chain is reported as a warning, while a host name missing from the
			// certificate's SANs is an error; both are matched by the JSSE exception text.
			if (ex.getMessage().contains("PKIX path building failed")) {

				handshakeStatus = constructHandshakeStatus("failed", "warning", ErrorCode.PKIX_FAILED);

			} else if (ex.getMessage().contains("No subject alternative DNS name")) {

				handshakeStatus = constructHandshakeStatus("failed", "error", ErrorCode.UNTRUSTED_SAN);

			} else {

				handshakeStatus = constructHandshakeStatus("failed", "error", ErrorCode.UNKNOWN_ERROR);

			}

		} catch (SocketException ex) {

			// Any SocketException, including one on a direct connection with no proxy, is reported
			// as PROXY_UNREACHABLE.
			handshakeStatus = constructHandshakeStatus("failed", "error", ErrorCode.PROXY_UNREACHABLE);

		} catch (Exception ex) {

			handshakeStatus = constructHandshakeStatus("failed", "error", ErrorCode.UNKNOWN_ERROR);

		}
		return handshakeStatus;
	}

	/**
	 * Connects to host:port and runs one TLS handshake, closing the socket in every case. With
	 * returnTrustManager false a handshake failure is rethrown; with true it is only logged so the
	 * caller can still read the chain held by the returned trust manager. Failures while opening
	 * the connection, before the handshake, always propagate.
	 */
	private SDPTrustManager performHandshake(KeyStore keyStore, String host, int port, JSONObject proxyJson,
			Boolean returnTrustManager) throws Exception {

		SSLContext context = SSLContext.getInstance("TLS");

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

		tmf.init(keyStore);

		// The first trust manager from the default factory is the X509 one for the given keystore;
		// the SDPTrustManager wraps it and is the only trust manager in the context.
		X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

		SDPTrustManager tm = new SDPTrustManager(defaultTrustManager);

		context.init(null, new TrustManager[] { tm }, null);
		SSLSocketFactory factory = context.getSocketFactory();
		SSLSocket socket;

		// A proxy is used only when both host and port are present and non-null; otherwise the
		// direct branch runs.
		if(proxyJson != null && proxyJson.has("proxyHost") && proxyJson.has("proxyPort") && !proxyJson.isNull("proxyHost") && !proxyJson.isNull("proxyPort")){
			Proxy proxy = new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(proxyJson.getString("proxyHost"),proxyJson.getInt("proxyPort")));
			// Authenticator.setDefault sets the credentials for the whole JVM, so they remain in
			// place for later connections after this call returns.
			if(proxyJson.has("proxyUsername") && proxyJson.has("proxyPassword") && !proxyJson.isNull("proxyUsername") && !proxyJson.isNull("proxyPassword")){
				Authenticator authenticator = new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(
								proxyJson.getString("proxyUsername"), (proxyJson.getString("proxyPassword")).toCharArray());
					}
				};
				Authenticator.setDefault(authenticator);
			}
			logger.log(Level.INFO, "Opening connection to {0}:{1} via proxy...", new Object[] { maskHost(host), port });

			logger.log(Level.FINE, "Opening connection to {0}:{1} via proxy...", new Object[] { host, port });

			Socket proxySocket = new Socket(proxy);
		    proxySocket.connect(new InetSocketAddress(host, port));
		    
		    // The TLS layer is laid over the already connected proxy tunnel; autoClose true makes
		    // closing the SSL socket also close proxySocket.
		    socket = (SSLSocket) factory.createSocket(proxySocket, host, port, true);
		    
		    
		}else{
			logger.log(Level.INFO, "Opening connection to {0}:{1}...", new Object[] { maskHost(host), port });

			logger.log(Level.FINE, "Opening connection to {0}:{1}...", new Object[] { host, port });
			
			socket = (SSLSocket) factory.createSocket(host, port);
		}
		
		SSLParameters sslParams = new SSLParameters();
		// Setting the "HTTPS" identification algorithm makes JSSE check the host name against the
		// certificate, which is what produces the SAN error that performHandshake classifies.
		sslParams.setEndpointIdentificationAlgorithm(ProtocolName.HTTPS.getProtocolName());
		socket.setSSLParameters(sslParams);
		
		// Reads during the handshake time out after 10000 ms, that is 10 seconds.
		socket.setSoTimeout(10000);
	

		try {
			logger.log(Level.INFO, "Starting SSL handshake...");

			socket.startHandshake();
			
			logger.log(Level.INFO, "No errors, certificate is already trusted");

		} catch (Exception ex) {

			logger.log(Level.WARNING, "Exception in Handshake {0}", ex);

			// Only the strict mode rethrows; the finally block still closes the socket before
			// either the exception or tm leaves the method.
			if (!returnTrustManager) {
				throw ex;
			}
		} finally {
			socket.close();
		}

		return tm;

	}

	/**
	 * Loads or starts a keystore, captures the host's chain with a lenient handshake, stores its
	 * first certificate under certificateAlias and writes the file. When isDeleteWhenExist is true
	 * an existing file's old entries are dropped. Any failure is logged and rethrown, removing the
	 * file only if this call created it and no certificate was written.
	 */
	private void handleKeystoreFile(String host, int port, String keyStoreFilePath, char[] keyStorePassPhrase,
			String certificateAlias, JSONObject proxyJson, boolean isDeleteWhenExist) throws Exception {

		OutputStream out = null;
		FileInputStream fin = null;
		Boolean keystoreCreated = false;
		Boolean certificateUpdated = false;
		try {

			File file = new File(keyStoreFilePath);

			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// An empty (zero-length) file is treated like a missing one and goes to the create
			// branch, since it cannot be loaded as a keystore.
			if (file.exists() && file.length() != 0 && isDeleteWhenExist) {
				// the new keystore replaces the old file only once it is stored
				keyStore.load(null, keyStorePassPhrase);
			} else if (file.exists() && file.length() != 0 && !isDeleteWhenExist) {
				fin = new FileInputStream(keyStoreFilePath);
				keyStore.load(fin, keyStorePassPhrase);
				fin.close();
			} else {
				// keystoreCreated marks that this call owns the new file, which decides whether
				// the catch block may delete it.
				FileAccessAPI.getInstance().createNewFile(keyStoreFilePath);
				keystoreCreated = true;
				keyStore.load(null, keyStorePassPhrase);
			}

			// Passing the keystore being built means its entries, not the JRE store, back the
			// default trust manager inside the handshake.
			SDPTrustManager tm = performHandshake(keyStore, host, port, proxyJson, true);

			X509Certificate[] chain = tm.getCertificateChain();

			// Only the first certificate of the captured chain is stored; a null or empty chain
			// throws here and goes through the catch path.
			X509Certificate cert = chain[0];

			keyStore.setCertificateEntry(certificateAlias, cert);

			// The file is overwritten only after the certificate entry is set, so a failed
			// handshake leaves an existing file's bytes unchanged.
			out = new FileOutputStream(keyStoreFilePath);
			keyStore.store(out, keyStorePassPhrase);

			keyStore.aliases();

			certificateUpdated = true;
			logger.log(Level.INFO, "Added certificate to keystore using alias {0}", certificateAlias);
		} catch (Exception ex) {

			logger.log(Level.SEVERE, "Exception while creating keystore file {0}", ex.getMessage());
			File file = new File(keyStoreFilePath);
			// Files that existed before this call are never deleted here, even if the store step
			// failed.
			if (file.exists() && keystoreCreated && !certificateUpdated) {
				
				FileAccessAPI.getInstance().deleteFile(keyStoreFilePath);
				logger.log(Level.INFO, "Reverted the keystore file {0} created upon exception", file.getName());
				logger.log(Level.FINE, "Reverted the keystore file on path : " + keyStoreFilePath);
			}

			// The exception is rethrown after clean-up so the caller aborts before touching the
			// database.
			throw ex;
		} finally {
			if (out != null) {
				out.close();
			}
			if (fin != null) {
				fin.close();
			}
		}

	}

	/**
	 * Resolves fileName inside the per-instance truststore folder, creating that folder if needed,
	 * and returns the canonical path. Asset builds share one folder; otherwise the folder is named
	 * by the current thread's help desk id, or esm_directory when none is set.
	 */
	private String getInstanceSpecificDirectory(String fileName) throws Exception {

		String current_trust_store_path;
        
        if (MDHSettings.getInstance().isAssetBuild()) {
            current_trust_store_path = CUSTOM_TRUSTSTORE_PATH + File.separator;
        } else {
            Long currentHelpDeskID = MDHThreadLocal.getHelpdesk();
            current_trust_store_path = CUSTOM_TRUSTSTORE_PATH + (currentHelpDeskID == null ? "esm_directory" : currentHelpDeskID.toString()) + File.separator;
        }

		if (!FileAccessAPI.getInstance().isDirectory(current_trust_store_path)) {
			FileAccessAPI.getInstance().createDirectory(current_trust_store_path);
		}
		
		// The folder is canonicalised first so the comparison below is made between canonical
		// paths on both sides.
		String canonicalPath = new File(current_trust_store_path).getCanonicalPath() + File.separator;
		
		File keystoreFile = new File(canonicalPath + fileName);
		
		// Accepts only a file that resolves directly inside the folder; for example
		// "../x.keystore" or "sub/x.keystore" canonicalises to a path other than folder +
		// "x.keystore" and throws.
		if (!keystoreFile.getCanonicalPath().equals(canonicalPath + keystoreFile.getName())) {
			logger.log(Level.SEVERE, "Attempt For Path Traversal, undesired custom truststore canonical path :: "+keystoreFile.getCanonicalPath()+"\n Obtained file Name :: "+fileName);
			throw new RuntimeException("Attempt For Path Traversal, undesired custom truststore path :: "+keystoreFile.getCanonicalPath()+"\n Obtained file Name :: "+fileName);
		}
		
		return keystoreFile.getCanonicalPath();
	}

	/**
	 * Order matters: the keystore file is written first, then the database row, then the protocol
	 * registration, then the history row, so a handshake or file failure leaves the database and
	 * protocols untouched.
	 */
	@SuppressWarnings("unchecked")
	public void addorUpdateCustomTrustStoreForModule(String module, String host, int port, boolean isAddNewCST , JSONObject proxyJson, JSONObject paramMap)
			throws Exception {

		String fileName = module + ".keystore";

		String keystorePass;

		// A new truststore gets a fresh random password; an update reuses the cached one, and
		// getString throws if the module has no cached entry.
		if (isAddNewCST) {
			keystorePass = UUID.randomUUID().toString();
		} else {
			keystorePass = fetchValuesForModuleName(module).getString("password");
		}


		// The host name is used as the certificate alias, and isAddNewCST doubles as the flag that
		// discards any existing keystore contents.
		handleKeystoreFile(host, port, getInstanceSpecificDirectory(fileName), keystorePass.toCharArray(), host, proxyJson, isAddNewCST);

		// Runs with the help desk id of the current thread, so the row is tagged with the instance
		// that called.
		Row customTrustStoreRow = addorUpdateCustomTrustStoreRow(module, fileName, keystorePass);

		registerAsProtocol(module, port, fileName, keystorePass);
		String description = "Module=" + module +","+ "Host=" + host + ":" + port;
		String operation;
		if(isAddNewCST){
			operation = "add_custom_truststore";
		}else{
			operation = "update_custom_truststore";
		}
		// TRUSTSTOREID and MODULEID come from the row just saved, so the history entry points at
		// it.
		addHistoryForCustomTrustStoreOperation(customTrustStoreRow.getLong("TRUSTSTOREID"), ServiceDeskUtil.getInstance().getUserId(), description, operation,customTrustStoreRow.getLong("MODULEID"), paramMap);

	}

	@SuppressWarnings("unchecked")
	public void addorUpdateCustomTrustStoreForModule(String module, String host, int port, boolean isAddNewCST , JSONObject paramMap)
			throws Exception {
		HashMap<?, ?> httpProxy = HttpClientUtil.fetchProxyDetails();
		JSONObject proxyJson = null;
		if(httpProxy != null){
			proxyJson = new JSONObject((Map<?, ?>) httpProxy.entrySet().stream()
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
		}
		addorUpdateCustomTrustStoreForModule(module, host, port, isAddNewCST, proxyJson, paramMap);
	}


	/**
	 * commons-httpclient's Protocol.getProtocol throws IllegalStateException for an unknown id,
	 * which is read here as "not registered".
	 */
	private boolean isProtocolRegistered(String protocolName) throws Exception {

		try {
			Protocol.getProtocol(protocolName);
			return true;
		} catch (IllegalStateException e) {
			return false;
		}
	}

	/**
	 * Registers or replaces the JVM-wide protocol id protocolName, whose socket factory is built
	 * from the module's keystore file and password, with port as its default port.
	 */
	private void registerAsProtocol(String protocolName, int port, String custom_truststore_name,
			String custom_truststore_password) throws Exception {

		Protocol custom_https = new Protocol(protocolName, new CommonSSLProtocolSocketFactory(getInstanceSpecificDirectory(custom_truststore_name),
				custom_truststore_password), port);

		Protocol.registerProtocol(protocolName, custom_https);
	}

	/**
	 * Wraps the four-argument overload with the help desk id read from MDHThreadLocal, which may
	 * be null.
	 */
	private Row addorUpdateCustomTrustStoreRow(String module, String fileName, String password) throws Exception {

			Long currentHelpDeskID = MDHThreadLocal.getHelpdesk();

			return addorUpdateCustomTrustStoreRow(module, fileName, password, currentHelpDeskID);

	}

	/**
	 * Returns the MODULEID of the module's ModuleDefinition row, inserting the row first when none
	 * matches the name, so repeated calls reuse one row.
	 */
	private Long addModuleDefinition(String module) throws Exception {
		Criteria cr = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, 0);
		DataObject dob = ResourcesUtil.getInstance().get("ModuleDefinition", cr);

		if (dob.isEmpty()) {

			logger.log(Level.INFO, "Adding Entry to ModuleDefinition table...");

			Row row = new Row("ModuleDefinition");
			row.set("MODULE", module);

			DataObject addDO = ResourcesUtil.getInstance().constructDataObject();

			addDO.addRow(row);

			// The id is read from the data object returned by add, which carries the stored row.
			return ResourcesUtil.getInstance().add(addDO).getFirstRow("ModuleDefinition").getLong("MODULEID");
		} else {

			return dob.getFirstRow("ModuleDefinition").getLong("MODULEID");

		}

	}

	private void removeModuleDefinition(String module) throws Exception {

		Criteria cr = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, 0);

		ResourcesUtil.getInstance().delete(cr);

	}

	/**
	 * Returns null rather than throwing when no ModuleDefinition row has this name.
	 */
	private Long getModuleId(String module) throws Exception {

		Criteria cr = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, 0);
		DataObject dob = ResourcesUtil.getInstance().get("ModuleDefinition", cr);

		if (dob.isEmpty()) {

			return null;

		} else {

			return dob.getFirstRow("ModuleDefinition").getLong("MODULEID");

		}

	}

	/**
	 * Inserts or updates the module's CustomTrustStore row, joined through ModuleDefinition by
	 * module name, and returns it as held in the data object after the update.
	 */
	private Row addorUpdateCustomTrustStoreRow(String module, String fileName, String password, Long helpdeskId)
			throws Exception {

		boolean isModuleRowPresent = true;

		// Runs first so a ModuleDefinition row, and its id, always exist before a CustomTrustStore
		// row is created.
		Long moduleID = addModuleDefinition(module);

		Criteria fetchRowCriteria = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module,
				0);

		DataObject custom_truststore_Dobj = ResourcesUtil.getInstance().get(
				Arrays.asList(new String[] { "CustomTrustStore", "ModuleDefinition" }), fetchRowCriteria);

		// A null row means no truststore yet for this module, so a new row is added instead of
		// updated.
		Row customTrustStoreRow = custom_truststore_Dobj.getRow("CustomTrustStore");

		if (customTrustStoreRow == null) {

			customTrustStoreRow = new Row("CustomTrustStore");
			isModuleRowPresent = false;

		} else {

			// An existing row keeps the MODULEID it already references.
			moduleID = customTrustStoreRow.getLong("MODULEID");

		}

		customTrustStoreRow.set("MODULEID", moduleID);
		customTrustStoreRow.set("FILENAME", fileName);
		customTrustStoreRow.set("PASSWORD", password);
		// HELPDESKID is overwritten on each save, so the row always reflects the instance that
		// last wrote it.
		customTrustStoreRow.set("HELPDESKID", helpdeskId);

		if (!isModuleRowPresent) {

			custom_truststore_Dobj.addRow(customTrustStoreRow);

		} else {

			custom_truststore_Dobj.updateRow(customTrustStoreRow);

		}

		ResourcesUtil.getInstance().update(custom_truststore_Dobj);

		// The row is read back after update so the caller sees the values the store assigned, such
		// as TRUSTSTOREID.
		return custom_truststore_Dobj.getRow("CustomTrustStore");

	}

	public void removeCustomTrustStore(String module, JSONObject paramMap) throws Exception {

			removeCustomTrustStore(module, null, paramMap);

	}

	/**
	 * Deletes the module's keystore file, its CustomTrustStore row and logs a history entry; an
	 * unknown module does nothing. The help desk id argument is not read, and the file is located
	 * in the folder of the current thread's instance.
	 */
	public void removeCustomTrustStore(String module, Long helpdeskId, JSONObject paramMap) throws Exception {

		// All joined rows are loaded with no criteria and the module's row is picked out in memory
		// below.
		DataObject custom_truststore_Dobj = ResourcesUtil.getInstance().get(
				Arrays.asList(new String[] { "CustomTrustStore", "ModuleDefinition" }), (Criteria) null);

		Criteria removalCriteria = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module,
				0);

		// Matches on the ModuleDefinition name column and returns null when no CustomTrustStore
		// row belongs to that module.
		Row customTrustStoreRow = custom_truststore_Dobj.getRow("CustomTrustStore", removalCriteria);

		if (customTrustStoreRow != null) {
			String keyStoreFilePath = getInstanceSpecificDirectory(customTrustStoreRow.getString("FILENAME"));

			File file = new File(keyStoreFilePath);

			// A missing file is skipped so the database row is still removed.
			if (file.exists()) {
				FileAccessAPI.getInstance().deleteFile(keyStoreFilePath);
			}

			custom_truststore_Dobj.deleteRow(customTrustStoreRow);

			ResourcesUtil.getInstance().update(custom_truststore_Dobj);
			
			// The deleted row object still carries its ids, which are reused for the history
			// entry.
			addHistoryForCustomTrustStoreOperation(customTrustStoreRow.getLong("TRUSTSTOREID"), ServiceDeskUtil.getInstance().getUserId(), "Module=" + module, "remove_custom_truststore",customTrustStoreRow.getLong("MODULEID"), paramMap);

		}

	}

	/**
	 * Builds a TLS socket factory whose key and trust material both come from the given keystore;
	 * any failure is logged and null is returned instead of an exception.
	 */
	private SSLSocketFactory getSSLSocketFactory(String keyStoreFilePath, char[] keyStorePassPhrase) throws Exception {

		SSLSocketFactory sdpSSLSocketFactory = null;
		FileInputStream fin = null;
		try {

			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			fin = new FileInputStream(keyStoreFilePath);
			keyStore.load(fin, keyStorePassPhrase);

			// The same password opens the store and its key entries; a store with only certificate
			// entries yields no keys.
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, keyStorePassPhrase);

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);

			TrustManager[] tm = tmf.getTrustManagers();
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), tm, null);

			sdpSSLSocketFactory = sslContext.getSocketFactory();

		} catch (Exception ex) {

			// Callers must handle a null result, since the exception is not rethrown.
			logger.log(Level.WARNING, "Exception in initating SSL socket factory");
			ex.printStackTrace();

		} finally {
			if (fin != null) {
				fin.close();
			}
		}
		return sdpSSLSocketFactory;

	}

	/**
	 * Returns a JSON keyed by module name holding each module's CustomTrustStore row JSON,
	 * reloading all rows from the database when the cache is missing or empty.
	 */
	private JSONObject getAllCustomTruststoreFromCache() throws Exception {

		String cacheName = "CUSTOMTRUSTSTORE";

		JSONObject customTrustStoreJson = (JSONObject) CacheUtil.getFromCache(cacheName);

		// An empty result is also reloaded, so with no truststores configured every call queries
		// the database.
		if (customTrustStoreJson == null || customTrustStoreJson.isEmpty()) {

			Criteria c = null;
			DataObject customTrustStoreDO = ResourcesUtil.getInstance().get(
					Arrays.asList(new String[] { "CustomTrustStore", "ModuleDefinition" }), c);

			customTrustStoreJson = convertCustomTrustStoreDOToJSON(customTrustStoreDO);

			// The cache entry is registered against both tables it was built from.
			CacheUtil.addToCache(cacheName, customTrustStoreJson,
					Arrays.asList(new String[] { "CustomTrustStore", "ModuleDefinition" }));

		}
		return customTrustStoreJson;

	}

	/**
	 * Builds the module-name map by looking up, for each ModuleDefinition row, the
	 * CustomTrustStore row with the same MODULEID.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject convertCustomTrustStoreDOToJSON(DataObject customTrustoreDObj) throws Exception {

		JSONObject customTrustStoreJson = new JSONObject();

		Iterator rowIterator = customTrustoreDObj.getRows("ModuleDefinition");

		while (rowIterator.hasNext()) {

			Row moduleDefRow = (Row) rowIterator.next();

			Criteria moduleCriteria = new Criteria(Column.getColumn("CustomTrustStore", "MODULEID"),
					moduleDefRow.get("MODULEID"), 0);

			Row customTrustStoreRow = customTrustoreDObj.getRow("CustomTrustStore", moduleCriteria);

			// Callers read the keys "filename" and "password" from these row JSON objects.
			customTrustStoreJson.put(moduleDefRow.getString("MODULE"), customTrustStoreRow.getAsJSON());

		}

		return customTrustStoreJson;

	}

	/**
	 * Looks up one module in the cached map; callers test isEmpty on the result to see whether a
	 * custom truststore is configured.
	 */
	private JSONObject fetchValuesForModuleName(String module) throws Exception {

		JSONObject allCustomTrustStoreJson = getAllCustomTruststoreFromCache();

		if (allCustomTrustStoreJson.has(module)) {

			return allCustomTrustStoreJson.getJSONObject(module);
		}

		// An empty object, never null, stands for "no custom truststore".
		return new JSONObject();
	}

	/**
	 * Returns a socket factory backed by the module's keystore, or null when the module has none
	 * or the factory could not be built.
	 */
	public SSLSocketFactory getSocketFactoryForModule(String moduleName) throws Exception {

		JSONObject moduleDetails = fetchValuesForModuleName(moduleName);

		if (!moduleDetails.isEmpty()) {

			String customTrustorePath = getInstanceSpecificDirectory(moduleDetails.getString("filename"));

			String keystorePassword = moduleDetails.getString("password");

			return getSSLSocketFactory(customTrustorePath, keystorePassword.toCharArray());

		}

		return null;

	}

	/**
	 * True when the cache or database holds a CustomTrustStore row for the module; the keystore
	 * file itself is not checked.
	 */
	public boolean isCustomTrustStoreConfigured(String moduleName) throws Exception {
		return !fetchValuesForModuleName(moduleName).isEmpty();
	}

	public String checkAndGetConvertedUrlForModule(String moduleName, String url) throws Exception {
		return checkAndGetConvertedUrlForModule(moduleName, 443,url);
	}

	/**
	 * For a configured module, registers the module's protocol if needed and replaces the URL's
	 * scheme with the module name; unconfigured modules get the URL back unchanged.
	 */
	public String checkAndGetConvertedUrlForModule(String moduleName, int port, String url) throws Exception {
		JSONObject moduleDetails = fetchValuesForModuleName(moduleName);

		if (!moduleDetails.isEmpty()) {

			// Registration happens at most once per protocol id here, so a later port value for
			// the same module is not applied.
			if (!isProtocolRegistered(moduleName)) {
				registerAsProtocol(moduleName, port, moduleDetails.getString("filename"),
						moduleDetails.getString("password"));
			}

			if (!url.startsWith(moduleName)) {
				url = moduleName +":" + url.split(":", 2)[1];
			}

		}

		return url;

	}

	/**
	 * Writes one CustomTrustStoreHistory row and returns it as JSON. Values in paramMap override
	 * the defaults: org.json's optString yields an empty string for a missing ip_address or
	 * user_agent, and user_id replaces the given owner.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject addHistoryForCustomTrustStoreOperation(Long truststore_id, Long operationownerid, String description, String operation, Long moduleId, JSONObject paramMap) throws Exception {
		String ipaddress = null;
		String useragent = null;
		if(paramMap != null){
			ipaddress = paramMap.optString("ip_address");
			useragent = paramMap.optString("user_agent");
			if (paramMap.has("user_id")) {
				operationownerid = paramMap.optLong("user_id");
			}
		}
		// A null or zero owner, for example user_id 0 in paramMap, falls back to the system user.
		operationownerid = (operationownerid != null && operationownerid != 0) ? operationownerid : ServiceDeskUtil.getInstance().getSystemUser();

		DataObject historyDobj = ResourcesUtil.getInstance().constructDataObject();
		Row historyRow = new Row("CustomTrustStoreHistory");
		historyRow.set("TRUSTSTOREID", truststore_id);
		historyRow.set("OPERATIONOWNERID", operationownerid);
		historyRow.set("DESCRIPTION", description);
		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		historyRow.set("OPERATION", operation);
		historyRow.set("MODULEID", moduleId);
		historyRow.set("IPADDRESS", ipaddress);
		historyRow.set("USERAGENT", useragent);
		historyDobj.addRow(historyRow);
		ResourcesUtil.getInstance().add(historyDobj);
		return historyDobj.getFirstRow("CustomTrustStoreHistory").getAsJSON();
	}


	/**
	 * Returns an X509 trust manager built from the module's keystore, or null when the module has
	 * none or loading fails.
	 */
	public X509TrustManager getTrustStoreForModule(String moduleName) throws Exception {

		X509TrustManager defaultTrustManager = null;
		JSONObject moduleDetails = fetchValuesForModuleName(moduleName);
		FileInputStream fin = null;

		if (!moduleDetails.isEmpty()) {

			try {

			String customTrustorePath = getInstanceSpecificDirectory(moduleDetails.getString("filename"));

				String keystorePassword = moduleDetails.getString("password");

				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				fin = new FileInputStream(customTrustorePath);
				keyStore.load(fin, keystorePassword.toCharArray());

				SSLContext.getInstance("TLS");

				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

				tmf.init(keyStore);

				// The first trust manager from the default factory is the X509 one, as in
				// performHandshake.
				defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

			} catch (Exception ex) {

				logger.log(Level.WARNING, "Exception in initating SSL socket factory");
				ex.printStackTrace();

			} finally {
				if (fin != null) {
					fin.close();
				}
			}

		}
		// Failures are only logged, so null here means either "not configured" or "could not
		// load".
		return defaultTrustManager;

	}

	/**
	 * Hides the start of the host name for INFO logs, while the FINE log line keeps the full name.
	 */
	private String maskHost(String host) {

		if (host == null) {
			return null;
		}

		// The count is truncated: "example.com" has 11 characters, 0.4 × 11 = 4.4, so 4 are
		// masked, giving "****ple.com".
		StringBuilder maskedHost = new StringBuilder(host);

		// masks the leading 40% of the host name
		for (int i = 0; i < (int) (0.4 * host.length()); i++) {
			maskedHost.setCharAt(i, '*');
		}

		return maskedHost.toString();
	}

	/**
	 * Only the exact string "true" uses the configured HTTP client proxy; any other value,
	 * including null, connects directly.
	 */
	public JSONObject getHandshakeStatus(String isProxyenabled, String host, int port) {
		if (isProxyenabled != null && isProxyenabled.equals("true")) {

			return getHandshakeStatus(host, port);

		}
		return getHandshakeStatus(host, port, null);
	}
	/**
	 * Same proxy choice as the string overload of getHandshakeStatus: "true" uses the configured
	 * proxy, anything else passes a null proxy and connects directly.
	 */
	public void addorUpdateCustomTrustStoreForModule(String isProxyEnabled, String module, String host, int port,
		boolean isAddNewCST, JSONObject paramMap) throws Exception{
				if (isProxyEnabled != null && isProxyEnabled.equals("true")) {
					addorUpdateCustomTrustStoreForModule(module, host, port, isAddNewCST, paramMap);
					return;
				}
				addorUpdateCustomTrustStoreForModule(module, host, port, isAddNewCST, null, paramMap);
				
		}
	
}
