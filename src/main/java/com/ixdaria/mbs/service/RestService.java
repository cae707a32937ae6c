/*
 * Serves a set of REST handlers under "/service" that register client devices by user ID and
 * token, keep backup-set records in per-home-directory SQLite token databases, and move files and
 * encrypted 2FA and settings blobs into and out of per-backup-set folders. initMbs reads
 * config.ini or system properties to fill DATA_HOME_FILE and APP_DIR, and loadTokenDb opens one
 * token.db per home directory listed in that file. The static maps cache each connection by home
 * directory and by a "userId_token" key, and almost every handler reaches its database through
 * getConnection on that key. The device endpoints decrypt time-stamped user and token values, then
 * coordinate through hsNewDevice, hmReadyDevice and hsPathUpdatedToken with isBackupEnabled,
 * doUpload and doDownload. Uploads are written to a ".tmp" file, checked against the announced
 * size, then renamed over the target.
 */
package com.ixdaria.mbs.service;

import autoDiscovery.InfoRqtHandler;

import com.ixdaria.afc.PrintoutDebug;
import com.ixdaria.afc.cloud.obs.rws.StandardImpl;
import com.ixdaria.afc.cloud.restclient.entity.obs.GetActionRequiredRestoreDrillJobResult;
import com.ixdaria.afc.io.DiskFullException;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.mbs.SecurityUtil;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;
import jakarta.ws.rs.core.StreamingOutput;
import jakarta.ws.rs.core.UriInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.Key;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.core.StandardService;
import org.apache.catalina.startup.Bootstrap;
import org.apache.coyote.ProtocolHandler;
import org.apache.coyote.http11.AbstractHttp11Protocol;
import org.apache.tomcat.util.http.fileupload.FileUtils;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.util.OSInfo;

@Path("/service")
public class RestService extends StandardImpl implements Constant {
	/**
	 * Joins user ID and token in getUserTokenConnKey, so user "u1" with token "abc" gives the
	 * cache key "u1_abc".
	 */
	private static final String USER_TOKEN_SEPARATOR = "_";

	/**
	 * Header name added to most file-transfer responses together with HEADER_KEEP_ALIVE_VALUE.
	 */
	public static final String HEADER_KEEP_ALIVE_KEY = "Keep-Alive";

	public static final int KEEP_ALIVE_TIMEOUT_SEC = 5;

	/**
	 * Evaluates to "timeout=5" from KEEP_ALIVE_TIMEOUT_SEC.
	 */
	public static final String HEADER_KEEP_ALIVE_VALUE = "timeout=" + KEEP_ALIVE_TIMEOUT_SEC;

	/**
	 * Highest suffix rotate keeps: older copies run from ".1" up to ".10", and the copy that was
	 * ".10" is deleted when ".9" moves up.
	 */
	public static final int ROTATE_MAX = 10;

	/**
	 * Name of the 2FA blob stored as "<backupSetId>/2FA.json.encrypted" under the backup set
	 * folder; doUpload2fa rotates older copies of it.
	 */
	private static final String ENCRYPTED_2FA_FILE_NAME = "2FA.json.encrypted";

	/**
	 * Name of the settings blob stored under the backup set folder; doUploadSettings replaces it
	 * through a ".tmp" file with no rotation.
	 */
	private static final String ENCRYPTED_SETTINGS_FILE_NAME = "settings.encrypted";

	/**
	 * JAX-RS injects the request-scoped fields in this block for each request.
	 */
	@Context
	protected UriInfo uriinf;

	@Context
	protected Request rqst;

	protected static ServletContext svltcxt;

	@Context
	protected HttpServletRequest svltRequest;

	@Context
	protected HttpHeaders headers;

	private static HashMap<String, BackupEnabledBean> hmLastCheckEnableTime = new HashMap<String, BackupEnabledBean>();

	/**
	 * Keys ("userId_token") added by addDevice and removed by setDeviceReady; while a key is
	 * present, isBackupEnabled waits up to 60 s for it to go.
	 */
	private static HashSet<String> hsNewDevice = new HashSet<String>();

	/**
	 * Maps a "userId_token" key to the time setDeviceReady ran; isBackupEnabled keeps re-reading
	 * user.dat while status 2 persists and less than 60 s have passed since that time.
	 */
	private static HashMap<String, Long> hmReadyDevice = new HashMap<String, Long>();

	/**
	 * Maps token+backupSetId (plain concatenation) to the streams doUpload is writing, keyed by
	 * the client file path; deleteDevice closes these streams before removing the device.
	 */
	private static HashMap<String, HashMap<String, OutputStream>> hmOpenedFile =
			new HashMap<String, HashMap<String, OutputStream>>();

	/**
	 * Codes in this block travel as text in the JSON "code" field or as a response body and "code"
	 * header; each is five characters, which doUpload relies on when it copies a message into the
	 * "code" header.
	 */
	private static final String ERROR_DUPLICATED_TOKEN = "10001";

	private static final String ERROR_INVALID_TOKEN = "10002";

	private static final String ERROR_DB_FULL = "10003";

	private static final String ERROR_FILE_SIZE_MISMATCH = "10004";

	private static final String ERROR_BACKUP_DISABLED = "10005";

	private static final String ERROR_PATH_CHANGED = "10006";

	private static final String ERROR_FILE_NOT_EXIST = "10007";

	private static final String ERROR_2FA_FILE_NOT_EXIST = "10008";

	/**
	 * Status codes in this block are non-standard HTTP statuses; 521 is also used for a disk-full
	 * failure and for a denied path in doUpload.
	 */
	private static final int STATUS_CODE_HOME_NOT_FOUND = 520;

	private static final int STATUS_CODE_STOP_BACKUP = 521;

	private static final int STATUS_CODE_FILE_MISMATCH = 570;

	private static final int STATUS_CODE_CONTINUE_WITHOUT_RETRY = 551;

	private static final int STATUS_CODE_RETRY = 571;

	/**
	 * Message paired with code 10002 in JSON error answers.
	 */
	private static final String ERR_MSG_INVALID_TOKEN = "INVALID_TOKEN";

	/**
	 * statusId values read from user.dat by isBackupEnabled; in the shown code only 0 (enabled)
	 * and 2 (wait, then delete the token) change the flow, and any other value is returned as the
	 * code.
	 */
	private static final int STATUS_OK = 0;

	private static final int STATUS_BACKUP_NOT_SUPPORT = 1;

	private static final int STATUS_NO_BACKUP_DEVICE = 2;

	private static final int STATUS_QUOTA_EXCEEDED = 3;

	private static final int STATUS_LOGIN_USER_NOT_EXIST = 11;

	private static final int STATUS_LOGIN_USER_SUSPENDED = 12;

	private static final int STATUS_LOGIN_USER_LOCKED = 13;

	private static final int STATUS_LOGIN_FAILED = 14;

	private static final int STATUS_LOGIN_UNDEFINED_ERROR = 15;

	private static final int STATUS_LICENSE_FAIL = 21;

	/**
	 * One open connection per home directory, filled by openDbConnection and closed by
	 * closeAllDbConnection.
	 */
	private static HashMap<String, Connection> hmHomeDirConn = new HashMap<String, Connection>();

	/**
	 * Maps "userId_token" to the connection of the home directory whose token.db holds that pair;
	 * filled by openDbConnection, getConnection with a home dir and updateConnectionToken.
	 */
	private static HashMap<String, Connection> hmUserTokenConn = new HashMap<String, Connection>();

	/**
	 * Holds "userId+token" keys (joined by '+', not the '_' of the cache key) whose device path
	 * changed; doUpload and doDownload refuse such tokens until logStartBackup or logStartRestore
	 * removes the key.
	 */
	private static HashSet<String> hsPathUpdatedToken = new HashSet<String>();

	/**
	 * Gates the single-argument logToContext; setPrintDebugMsg can change it at run time.
	 */
	public static boolean PRINT_DEBUG_MSG = RestService.DEBUG_RESTSERVICE;

	/**
	 * Returned by getConnection for every lookup when APPLE_DEBUG is set; initMbs opens it.
	 */
	private static Connection connApple = null;

	static {
		// Runs at class load, so org.sqlite.lib.path is set before openDbConnection loads the
		// SQLite JDBC driver.
		if (!APPLE_DEBUG)
			setLibraryPath();
	}

	/**
	 * Collects logDebug messages until the first getConnection call writes them out once and sets
	 * bDebugLogged.
	 */
	private static String logMsg = "";

	private static boolean bDebugLogged = false;

	/**
	 * Normally a file listing home directories one per line (read by loadTokenDb) whose parent
	 * folder also holds the "mobile" data folder; under APPLE_DEBUG it is itself a directory.
	 */
	private static String DATA_HOME_FILE = "";

	/**
	 * Base that loadTokenDb prefixes to home directories given as relative paths.
	 */
	private static String APP_DIR = "";

	/**
	 * AES decrypt cipher shared by getUserData and decryptObcValue; both are static synchronized,
	 * so the class lock keeps the single instance from being used by two threads at once.
	 */
	private static Cipher cipher;

	/**
	 * Lazily built encrypt and decrypt ciphers used to wrap the 2FA and settings file streams.
	 */
	private static Cipher encrypt;
	
	private static Cipher decrypt;

	/**
	 * Appends to logMsg only until the first getConnection has flushed it, and also forwards the
	 * message to logToContext right away.
	 */
	public static void logDebug(String sMsg) {
		if (!bDebugLogged)
			logMsg += " " + sMsg;
		logToContext(sMsg);
	}

	/**
	 * Splits on a literal pattern and keeps empty fields, e.g. "a::b" on ":" gives ["a", "", "b"]
	 * and "a:" gives ["a", ""]; a null string or a null or empty pattern returns a one-element
	 * array holding sWhole unchanged.
	 */
	private static String[] stringSplit(String sWhole, String sSplitPattern) {
		Vector<String> vTmp = new Vector<>(16, 16);

		int iLastIdx = 0;

		int iNextIdx = 0;

		if (sWhole == null || sSplitPattern == null || "".equals(sSplitPattern)) {
			String[] asElement = new String[1];

			asElement[0] = sWhole;

			return asElement;
		}

		// Each match adds the text before it and moves the search past the whole pattern, so
		// multi-character separators are handled.
		while ((iNextIdx = sWhole.indexOf(sSplitPattern, iLastIdx)) != -1) {
			vTmp.addElement(sWhole.substring(iLastIdx, iNextIdx));

			iLastIdx = iNextIdx + sSplitPattern.length();
		}

		// The text after the last separator is always added, even when empty.
		vTmp.addElement(sWhole.substring(iLastIdx));

		String[] asElement = new String[vTmp.size()];

		for (int i = 0; i < vTmp.size(); i++)
			asElement[i] = vTmp.elementAt(i);

		return asElement;
	}

	/**
	 * Walks java.library.path in order and sets org.sqlite.lib.path to the first entry that either
	 * has a "sqlite/<os>/<arch>" subfolder or directly holds the mapped sqlitejdbc library; when
	 * nothing matches the property is left unset.
	 */
	public static void setLibraryPath() {
		logDebug("Setting Library Path");
		String sLibPaths = System.getProperty("java.library.path");
		logDebug(sLibPaths);

		String[] alLibPath = stringSplit(sLibPaths, File.pathSeparator);

		if (alLibPath == null || alLibPath.length <= 0)
			return;

		for (String sLibPath : alLibPath) {
			String sLibraryPath = getLibraryPath(sLibPath);
			logDebug("library path = " + sLibPath);
			// The per-OS subfolder is preferred over a library file in the entry itself.
			if ((new File(sLibraryPath)).exists()) {
				logDebug("library path exists");
				System.setProperty("org.sqlite.lib.path", sLibraryPath);
				break;
			} else if ((new File(sLibPath, getMappedLibraryName("sqlitejdbc"))).exists()) {
				logDebug("sqlitejdbc library path exists");
				System.setProperty("org.sqlite.lib.path", sLibPath);
				break;
			} else {
				logDebug(" [setLibraryPath] library path " + (new File(sLibPath, getMappedLibraryName("sqlitejdbc"))).getPath() + " does not exist");
			}
		}
	}

	/**
	 * Builds "<entry>/sqlite/<os name>/<arch name>" from the SQLite driver's OSInfo, the layout
	 * setLibraryPath probes first.
	 */
	public static String getLibraryPath(String sLibPath) {
		return sLibPath + File.separator + "sqlite" + File.separator + OSInfo.getOSName() + File.separator + OSInfo.getArchName();
	}

	/**
	 * Maps a library base name to its platform file name through System.mapLibraryName and turns a
	 * ".dylib" ending into ".jnilib", the name setLibraryPath looks for.
	 */
	public static String getMappedLibraryName(String sLibName) {
		String sMappedLibName = System.mapLibraryName(sLibName);

		if (sMappedLibName != null && sMappedLibName.endsWith(".dylib"))
			sMappedLibName = sMappedLibName.replace(".dylib", ".jnilib");

		return sMappedLibName;
	}

	/**
	 * Writes only when PRINT_DEBUG_MSG is on, to the servlet context log when ContextListener has
	 * one and to standard output otherwise.
	 */
	private static void logToContext(String sMsg) {
		if (PRINT_DEBUG_MSG) {
			if (ContextListener.getServletContext() != null)
				ContextListener.getServletContext().log(sMsg);
			else
				System.out.println(sMsg);
		}
	}

	/**
	 * Unlike the static overload, this one ignores PRINT_DEBUG_MSG and always logs the throwable
	 * through the servlet context.
	 */
	private void logToContext(String sMsg, Throwable t) {
		ContextListener.getServletContext().log(sMsg, t);
	}

	/**
	 * Default folder for uploaded data when no DevicePath entry gives one: "<parent of
	 * DATA_HOME_FILE>/mobile", e.g. "/srv/homes.list" gives "/srv/mobile"; the folder is created
	 * when missing.
	 */
	private static File getDataDir() throws DiskFullException {
		File fData = new File(new File(DATA_HOME_FILE).getParentFile(), "mobile");

		if (APPLE_DEBUG)
			fData = new File(new File(DATA_HOME_FILE), "mobile");

		if (!FileUtil.exists(fData))
			FileUtil.mkdirs(fData, true, true);

		return fData;
	}

	/**
	 * Maps a client file path to a server file. The first path segment names the backup set, the
	 * base folder comes from the token's DevicePath.Path or the default data folder, and the
	 * converted backup set name is appended. E.g. "/1700/a/b.txt" with Path "/data/dev" and
	 * BackupSetName "My:Phone" yields "/data/dev/My Phone//1700/a/b.txt", which File normalizes to
	 * "/data/dev/My Phone/1700/a/b.txt".
	 */
	private static File getOutputFile(String sUserId, String sToken, String sBackupSetId, String filePath)
			throws IOException, SQLException, ServerCodeExpt {
		// A null path becomes a fresh "00000/<millis>.block" name, whose segment parses as backup
		// set "0".
		if (filePath == null) {
			filePath = "00000/" + System.currentTimeMillis() + ".block";
		}

		String sFileBackupSetId = sBackupSetId;

		// The search starts at index 1 so a leading "/" is not taken as the end of the segment; an
		// empty path yields -1 and keeps sBackupSetId.
		int iIdx = !"".equals(filePath) ? filePath.indexOf("/", 1) : -1;

		if (iIdx > 0) {
			try {
				// Parsing and printing normalises the segment, so "/0017/x" gives "17"; a
				// non-numeric segment is reported with status 551.
				sFileBackupSetId = String.valueOf(Long.parseLong(filePath.substring(1, iIdx)));
			} catch (Exception e) {
				throw new ServerCodeExpt(e.getMessage(), STATUS_CODE_CONTINUE_WITHOUT_RETRY);
			}
		}

		// Separators are converted only after the segment parse, which relies on "/".
		filePath = filePath.replace("/", File.separator);

		String sDataDir = "";

		// Both queries are skipped only when no segment was found and the caller passed no backup
		// set ID; the default data folder is then used.
		if (sFileBackupSetId != null && !sFileBackupSetId.isEmpty()) {
			String sSql =
					"SELECT " + "Path FROM TokenMapping INNER JOIN DevicePath ON TokenMapping.UserID = DevicePath.UserID AND TokenMapping.Token = DevicePath.Token WHERE TokenMapping.UserID = ? AND TokenMapping.Token = ?";

			// All callers run checkToken or checkUserIdToken first, and both throw when this
			// lookup finds no connection.
			Connection conn = getConnection(sUserId, sToken);

			PreparedStatement pstmt = conn.prepareStatement(sSql);

			try {
				pstmt.setString(1, sUserId);
				pstmt.setString(2, sToken);

				ResultSet rs = pstmt.executeQuery();

				try {
					if (rs.next()) {
						sDataDir = rs.getString(1);
					}
				} finally {
					rs.close();

					rs = null;
				}
			} finally {
				pstmt.close();

				pstmt = null;
			}

			// No DevicePath row, or an empty Path, falls back to the default data folder.
			if (sDataDir == null || sDataDir.isEmpty()) {
				sDataDir = getDataDir().getAbsolutePath();
			}

			String sBackupSetName = "";

			sSql =
					"SELECT BackupSetName FROM TokenMapping INNER JOIN BackupSet ON TokenMapping.BackupSetID = BackupSet.BackupSetID AND TokenMapping.UserID = BackupSet.UserID WHERE BackupSet.UserID = ? AND Token = ?";

			pstmt = conn.prepareStatement(sSql);

			try {
				pstmt.setString(1, sUserId);
				pstmt.setString(2, sToken);

				ResultSet rs = pstmt.executeQuery();

				try {
					if (rs.next()) {
						sBackupSetName = rs.getString(1);
					}
				} finally {
					rs.close();

					rs = null;
				}
			} finally {
				pstmt.close();

				pstmt = null;
			}

			// The backup set folder is appended only when a name was found; the base folder must
			// exist or be creatable, otherwise status 520 is returned.
			if (sBackupSetName.length() > 0) {
				File fDataDir = new File(sDataDir);

				if (!FileUtil.exists(fDataDir)) {
					boolean bMadeDir = false;

					// A failing mkdirs is ignored; the existence check below decides whether the
					// folder is usable.
					try {
						bMadeDir = FileUtil.mkdirs(fDataDir, true, true);
					} catch (Exception e) {
					}

					if (!bMadeDir && !FileUtil.exists(fDataDir)) {
						throw new ServerCodeExpt("'" + fDataDir + "' does not exists!", STATUS_CODE_HOME_NOT_FOUND);
					}
				}

				sDataDir = sDataDir + File.separator + convertFolderName(sBackupSetName);
			}
		}

		// Covers the branch above being skipped entirely.
		if (sDataDir == null || sDataDir.isEmpty()) {
			sDataDir = getDataDir().getAbsolutePath();
		}

		// The relative path is checked against the base folder before the File is built; doUpload
		// turns the resulting SecurityUtil.AccessDeniedException into status 521.
		SecurityUtil.checkPathAccessibility(sDataDir, filePath, "getOutputFile");
		return new File(sDataDir + File.separator + filePath);
	}

	/**
	 * With an empty home dir the lookup only consults the "userId_token" cache and never opens a
	 * new database.
	 */
	private static Connection getConnection(String userId, String token) {
		return getConnection(userId, token, "");
	}

	/**
	 * Re-keys the cache after updateDbToken renames a token, so later lookups with the new token
	 * reach the same database; a null connection leaves the cache untouched.
	 */
	private static synchronized void updateConnectionToken(Connection conn, String userId, String oldToken, String newToken) {
		logToContext("[updateToken] updating conn in cache, conn = " + conn + ", user id = " + userId + ", token = " + newToken + ", old token = " + oldToken);

		if (conn != null) {
			hmUserTokenConn.remove(getUserTokenConnKey(userId, oldToken));

			hmUserTokenConn.put(getUserTokenConnKey(userId, newToken), conn);
		}
	}

	/**
	 * With a home dir, reuses or opens that directory's database and binds the key to it. Without
	 * one, it tries the cache, then on a miss logs the call stack and cached keys, runs
	 * loadTokenDb and tries again. Synchronized on the class, like updateConnectionToken and the
	 * cache removal in deleteDevice.
	 */
	private static synchronized Connection getConnection(String userId, String token, String homeDir) {
		if (APPLE_DEBUG)
			return connApple;

		// The first call writes out the messages collected by logDebug during class loading, once.
		if (!bDebugLogged) {
			logToContext("debug message: " + logMsg);

			bDebugLogged = true;
		}

		if (homeDir != null && !homeDir.isEmpty()) {
			Connection conn = hmHomeDirConn.get(homeDir);

			// openDbConnection also registers the new connection in hmHomeDirConn and, for an
			// existing file, caches every user/token pair it holds.
			if (conn == null)
				conn = openDbConnection(homeDir);

			if (conn != null) {
				logToContext("[getConnection] add token and connection mapping to cache, key=" + getUserTokenConnKey(userId, token));
				hmUserTokenConn.put(getUserTokenConnKey(userId, token), conn);
			}

			return conn;
		} else {
			Connection conn = hmUserTokenConn.get(getUserTokenConnKey(userId, token));

			if (conn != null)
				return conn;

			String sStackTrace = "";

			// The exception is created only to capture the current call stack for the log line.
			Exception e = new Exception();
			for (StackTraceElement stackTrace : e.getStackTrace())
				sStackTrace += "[" + stackTrace.getClassName() + "." + stackTrace.getMethodName() + ":" + stackTrace.getLineNumber() + "]";

			String sHashMapContent = "";
			for (Map.Entry<String, Connection> entry : hmUserTokenConn.entrySet()) {
				sHashMapContent += ", " + entry.getKey();
			}

			logToContext(
					"[getConnection] Token not found in cache. userID = " + userId + ", token = " + token + ", key = " + getUserTokenConnKey(userId, token) + ", stack trace: " + sStackTrace
							+ ", cache size = " + hmUserTokenConn.size() + ", content = " + sHashMapContent);

			InfoRqtHandler.logDebug(
					new Date() + "[getConnection] Token not found in cache. userID = " + userId + ", token = " + token + ", key = " + getUserTokenConnKey(userId, token) + ", stack trace: "
							+ sStackTrace + ", cache size = " + hmUserTokenConn.size() + ", content = " + sHashMapContent);

			// loadTokenDb opens only home dirs not yet in hmHomeDirConn, so the retry can succeed
			// only through a database that was not loaded before.
			loadTokenDb();

			conn = hmUserTokenConn.get(getUserTokenConnKey(userId, token));

			if (conn == null) {
				// Under TEST_DEBUG a miss falls back to the first cached connection, preferring
				// the token map; with several entries HashMap order decides which one.
				if (TEST_DEBUG) {
					if (hmUserTokenConn.size() > 0) {
						for (Iterator<Map.Entry<String, Connection>> iterator = hmUserTokenConn.entrySet().iterator(); iterator.hasNext();) {
							Map.Entry<String, Connection> entry = iterator.next();

							return entry.getValue();
						}
					} else {
						for (Iterator<Map.Entry<String, Connection>> iterator = hmHomeDirConn.entrySet().iterator(); iterator.hasNext();) {
							Map.Entry<String, Connection> entry = iterator.next();

							return entry.getValue();
						}
					}
				}

				return null;
			} else
				return conn;
		}
	}

	/**
	 * Passes when TokenMapping has at least one row for the user and token in the database found
	 * through the cache; a null token is looked up as "". Otherwise it throws an Exception whose
	 * message is "10002", which the handlers compare against ERROR_INVALID_TOKEN.
	 */
	private static void checkToken(String sUserId, String sBackupSetId, String sToken) throws Exception {
		if (sToken == null) {
			sToken = "";
		}

		boolean bFound = false;

		Connection conn = getConnection(sUserId, sToken);

		// A missing connection counts the same as a missing row.
		if (conn != null) {
			String sSql = "SELECT COUNT(*) FROM TokenMapping WHERE UserID = ? AND Token = ?";

			PreparedStatement stmt = conn.prepareStatement(sSql);

			stmt.setString(1, sUserId);

			stmt.setString(2, sToken);

			try {
				ResultSet rs = stmt.executeQuery();
				try {
					while (rs.next()) {
						if (rs.getInt(1) >= 1) {
							bFound = true;
							break;
						}
					}
				} finally {
					rs.close();

					rs = null;
				}
			} finally {
				stmt.close();

				stmt = null;
			}
		}

		if (!bFound) {
			throw new Exception(ERROR_INVALID_TOKEN);
		}
	}

	/**
	 * Same check as checkToken, plus a log line on failure; used by the file and blob endpoints
	 * that pass no backup set ID to the check.
	 */
	private static void checkUserIdToken(String userId, String token) throws Exception {
		if (token == null) {
			token = "";
		}

		boolean bFound = false;

		Connection conn = getConnection(userId, token);

		if (conn != null) {
			String sSql = "SELECT COUNT(*) FROM TokenMapping WHERE UserID = ? AND Token = ?";

			PreparedStatement stmt = conn.prepareStatement(sSql);

			stmt.setString(1, userId);

			stmt.setString(2, token);

			try {
				ResultSet rs = stmt.executeQuery();
				try {
					while (rs.next()) {
						if (rs.getInt(1) >= 1) {
							bFound = true;
							break;
						}
					}
				} finally {
					rs.close();

					rs = null;
				}
			} finally {
				stmt.close();

				stmt = null;
			}
		}

		if (!bFound) {
			logToContext("[checkUserIdToken] Token not found, userID = " + userId + ", token = " + token);

			throw new Exception(ERROR_INVALID_TOKEN);
		}
	}

	/**
	 * Returns whether the token exists, restricted to the user when userId is non-empty; with no
	 * cached connection it returns false rather than throwing. Note the argument order: token
	 * first.
	 */
	public static boolean isTokenFound(String token, String userId) throws Exception {
		boolean bFound = false;

		Connection conn = getConnection(userId, token);

		if (conn != null) {
			// With an empty user ID the count covers every user in that database.
			String sSql = "SELECT COUNT(*) FROM TokenMapping WHERE Token = ?";

			if (!(userId == null || userId.isEmpty())) {
				sSql = "SELECT COUNT(*) FROM TokenMapping WHERE Token = ? AND UserID = ?";
			}

			logDebug(new Date() + " [udp] Getting number of token, token = " + token + ", user id = " + userId);

			PreparedStatement stmt = conn.prepareStatement(sSql);

			try {
				stmt.setString(1, token);

				if (!(userId == null || userId.isEmpty())) {
					stmt.setString(2, userId);
				}

				ResultSet rs = stmt.executeQuery();
				try {
					while (rs.next()) {
						int iNumOfToken = rs.getInt(1);

						logDebug(new Date() + " [udp] Number of token in DB = " + iNumOfToken + ", token = " + token + ", user id = " + userId);

						if (iNumOfToken >= 1) {
							bFound = true;
						} else {
							bFound = false;
						}

						break;
					}
				} finally {
					rs.close();

					rs = null;
				}
			} finally {
				stmt.close();

				stmt = null;
			}
		} else {
			InfoRqtHandler.logDebug(new Date() + " [udp] Connection not found in cache, user id = " + userId + ", token = " + token);
		}

		return bFound;
	}

	/**
	 * Stores the new set with DisplayName equal to BackupSetName; errors are printed and
	 * swallowed, so callers such as addBackupSet cannot see a failed insert.
	 */
	private static void insertBackupSetName(String userId, String backupSetId, String backupSetName, int device, String token) {
		try {
			String sSql = "INSERT INTO BackupSet(UserID, BackupSetID, BackupSetName, Device, DisplayName) values(?, ?, ?, ?, ?)";

			Connection conn = getConnection(userId, token);

			PreparedStatement pstmt = conn.prepareStatement(sSql);

			try {
				pstmt.setString(1, userId);
				pstmt.setString(2, backupSetId);
				pstmt.setString(3, backupSetName);
				pstmt.setInt(4, device);
				pstmt.setString(5, backupSetName);

				pstmt.executeUpdate();
			} finally {
				pstmt.close();

				pstmt = null;
			}
		} catch (Exception e) {
			System.out.println("[insertBackupSetName] Failed to insert backup set, id = " + backupSetId + ", name = " + backupSetName);

			e.printStackTrace();
		}
	}

	/**
	 * Updates Device and DisplayName of the backup set of the newest TokenMapping row (highest ID)
	 * for user and token. BackupSetName is left alone, so folders built from it by getOutputFile
	 * keep their name.
	 */
	private static void updateBackupSetName(Connection conn, String userId, String token, int device, String deviceName) {
		try {
			String backupSetId = "";

			String sSql = "SELECT BackupSetID FROM TokenMapping WHERE UserID = ? AND Token = ? ORDER BY ID DESC";

			PreparedStatement pstmt1 = conn.prepareStatement(sSql);

			try {
				pstmt1.setString(1, userId);
				pstmt1.setString(2, token);

				ResultSet rs = pstmt1.executeQuery();

				try {
					if (rs.next()) {
						backupSetId = rs.getString(1);
					}
				} finally {
					rs.close();

					rs = null;
				}
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				pstmt1.close();

				pstmt1 = null;
			}

			logDebug("[updateDbToken] Update displayName = " + deviceName + ", user ID = " + userId + ", backup set ID = " + backupSetId);
			sSql = "UPDATE BackupSet SET Device = ?, DisplayName = ? WHERE UserID = ? AND BackupSetID = ?";

			PreparedStatement pstmt = conn.prepareStatement(sSql);

			try {
				pstmt.setInt(1, device);
				pstmt.setString(2, deviceName);
				pstmt.setString(3, userId);
				pstmt.setString(4, backupSetId);

				pstmt.executeUpdate();
			} finally {
				pstmt.close();

				pstmt = null;
			}
		} catch (Exception e) {
			System.out.println("[updateBackupSetName] Failed to update backup set, user = " + userId + ", token = " + token);

			e.printStackTrace();
		}
	}

	/**
	 * Lists every backup set of the user that has a TokenMapping row, newest LastBackup first; a
	 * set shared by several tokens appears once per token, and the token only selects the
	 * database.
	 */
	private static JSONArray listBackupSet(String userId, String token) throws Exception {
		JSONArray jaResult = new JSONArray();

		String sSql =
				"SELECT BackupSet.BackupSetID, DisplayName, LastBackup, Device FROM BackupSet INNER JOIN TokenMapping ON BackupSet.BackupSetID = TokenMapping.BackupSetID AND BackupSet.UserID = TokenMapping.UserID WHERE BackupSet.UserID = ? ORDER BY LastBackup DESC";

		Connection conn = getConnection(userId, token);

		PreparedStatement stmt = conn.prepareStatement(sSql);

		try {
			stmt.setString(1, userId);

			ResultSet rs = stmt.executeQuery();
			JSONObject jBSet = null;
			try {
				while (rs.next()) {
					String sBackupSetId = rs.getString(1);
					String sBackupSetName = rs.getString(2);
					String sLastBackup = rs.getString(3);
					int iDevice = rs.getInt(4);

					jBSet = new JSONObject();

					jBSet.put("ID", sBackupSetId);
					jBSet.put("Name", sBackupSetName);
					jBSet.put("LastBackup", sLastBackup);
					jBSet.put("Device", iDevice);

					jaResult.put(jBSet);
				}
			} finally {
				rs.close();

				rs = null;
			}
		} finally {
			stmt.close();

			stmt = null;
		}

		return jaResult;
	}

	/**
	 * Removes only the BackupSet row; does nothing when no connection is cached.
	 */
	private static void deleteDbBackupSet(String backupSetId, String userId, String token) throws Exception {
		String sSql = "DELETE FROM BackupSet WHERE BackupSetID = ? AND UserID = ?";

		Connection conn = getConnection(userId, token);

		if (conn != null) {
			PreparedStatement pstmt = conn.prepareStatement(sSql);

			try {
				pstmt.setString(1, backupSetId);

				pstmt.setString(2, userId);

				pstmt.executeUpdate();
			} finally {
				pstmt.close();

				pstmt = null;
			}
		}
	}

	/**
	 * Creates the token row, using the current time in milliseconds as a new backup set ID when
	 * none is given; a non-numeric ID fails in Long.parseLong. A BackupSet row is added only when
	 * a device name is supplied.
	 */
	private static void insertDbToken(String userId, String token, String backupSetId, String deviceId, String deviceName, int device) throws Exception {
		logToContext("[insertDbToken] insert token to db, token = " + token);

		if (backupSetId == null || backupSetId.isEmpty()) {
			backupSetId = String.valueOf(System.currentTimeMillis());
		}

		if (deviceId == null || deviceId.isEmpty()) {
			deviceId = "";
		}

		String sSql = "INSERT INTO TokenMapping(UserID, Token, BackupSetID, DeviceID) values(?, ?, ?, ?)";

		// The cache entry for this key exists only after insertDevice (via addDevice) or
		// openDbConnection has bound it.
		Connection conn = getConnection(userId, token);

		PreparedStatement pstmt = conn.prepareStatement(sSql);

		try {
			pstmt.setString(1, userId);
			pstmt.setString(2, token);
			// The unique index on (UserID, Token) makes a second insert for the same pair fail,
			// which addToken maps to 10001.
			pstmt.setLong(3, Long.parseLong(backupSetId));
			pstmt.setString(4, deviceId);

			pstmt.executeUpdate();
		} finally {
			pstmt.close();

			pstmt = null;
		}

		if (deviceName != null && !deviceName.isEmpty()) {
			insertBackupSetName(userId, backupSetId, deviceName, device, token);
		}
	}

	/**
	 * Renames the token in TokenMapping, then in DevicePath, and only then reads the backup set
	 * under the new token, returning "" when none is found. If the new token already exists for
	 * the user, the first UPDATE hits the unique index and nothing is renamed.
	 */
	private static String updateDbToken(Connection conn, String userId, String token, String oldToken, String deviceId, int device, String deviceName) throws Exception {
		logToContext("[updateDbToken] update token in db, token = " + token + ", device name = " + deviceName);

		if (deviceId == null || deviceId.isEmpty()) {
			deviceId = "";
		}

		String sSql = "Update TokenMapping SET DeviceID = ?, Token = ? WHERE UserID = ? AND Token = ?";

		PreparedStatement pstmt = conn.prepareStatement(sSql);

		try {
			pstmt.setString(1, deviceId);
			pstmt.setString(2, token);
			pstmt.setString(3, userId);
			pstmt.setString(4, oldToken);

			pstmt.executeUpdate();
		} finally {
			pstmt.close();

			pstmt = null;
		}

		String sBackupSetId = "";

		String sSql2 = "Update DevicePath SET Token = ? WHERE UserID = ? AND Token = ?";

		PreparedStatement pstmt1 = conn.prepareStatement(sSql2);

		try {
			pstmt1.setString(1, token);
			pstmt1.setString(2, userId);
			pstmt1.setString(3, oldToken);

			pstmt1.executeUpdate();
		} finally {
			pstmt1.close();

			pstmt1 = null;
		}

		String sSql3 = "SELECT BackupSetID FROM TokenMapping WHERE UserID = ? AND Token = ?";

		PreparedStatement pstmt2 = conn.prepareStatement(sSql3);

		try {
			pstmt2.setString(1, userId);
			pstmt2.setString(2, token);

			ResultSet rs = pstmt2.executeQuery();

			try {
				if (rs.next()) {
					sBackupSetId = rs.getString(1);
				}
			} finally {
				rs.close();

				rs = null;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			pstmt2.close();

			pstmt2 = null;
		}

		logToContext("[updateToken]Finish updating token. user id = " + userId + ", token = " + token + ", backup set ID = " + sBackupSetId);

		// The display name is refreshed only when the renamed token still maps to a backup set.
		if (sBackupSetId != null && !sBackupSetId.isEmpty()) {
			updateBackupSetName(conn, userId, token, device, deviceName);
		}

		return sBackupSetId;
	}

	/**
	 * Deletes only the TokenMapping row; the "userId_token" cache entry remains.
	 */
	private static void deleteDbToken(String userId, String token) throws Exception {
		String sSql = "DELETE FROM TokenMapping WHERE UserID = ? AND Token = ?";

		Connection conn = getConnection(userId, token);

		if (conn != null) {
			PreparedStatement pstmt = conn.prepareStatement(sSql);

			try {
				pstmt.setString(1, userId);
				pstmt.setString(2, token);

				pstmt.executeUpdate();
			} finally {
				pstmt.close();

				pstmt = null;
			}
		}
	}

	/**
	 * Deletes BackupSet rows of every user in that database that no TokenMapping row references;
	 * the arguments only select the connection. SQLite table names are case-insensitive, so
	 * "Backupset" matches BackupSet.
	 */
	private static void deleteBackupSetWithoutToken(String userId, String token) throws Exception {
		String sSql =
				"DELETE FROM BackupSet WHERE ID IN (SELECT BackupSet.ID FROM BackupSet LEFT JOIN TokenMapping ON BackupSet.BackupSetID = TokenMapping.BackupSetID AND Backupset.UserID = TokenMapping.UserID WHERE TokenMapping.ID IS NULL);";

		Connection conn = getConnection(userId, token);

		if (conn != null) {
			Statement stmt = conn.createStatement();

			try {
				stmt.executeUpdate(sSql);
			} finally {
				stmt.close();

				stmt = null;
			}
		}
	}

	/**
	 * Returns "<home>/mobile/db/token.db", creating the db folder on every call.
	 */
	private static File getTokenDbPath(String sUserHome) throws DiskFullException {
		File fDb = new File(new File(sUserHome, "mobile"), "db");

		FileUtil.mkdirs(fDb, true, true);

		return new File(fDb, "token.db");
	}

	/**
	 * Reads "data.dir=" and "app.dir=" lines from config.ini under catalina.base into the keys
	 * "data" and "app"; text after the first '=' is taken, empty values are skipped and later
	 * lines overwrite earlier ones. A missing or unreadable file gives an empty object.
	 */
	private static JSONObject getDataDirFromFile() {
		JSONObject jResult = new JSONObject();

		String sBaseDir = System.getProperty("catalina.base");
		if (sBaseDir == null || sBaseDir.isEmpty())
			sBaseDir = (new File("")).getPath();

		File fConfig = new File(sBaseDir, "config.ini");
		try {
			BufferedReader reader = new BufferedReader(new FileReader(fConfig));

			try {
				String sLine = "";
				while ((sLine = reader.readLine()) != null) {
					if (sLine.startsWith("data.dir=")) {
						String sDataDir = sLine.substring(sLine.indexOf("=") + 1);

						if (sDataDir.length() > 0) {
							jResult.put("data", sDataDir);
						}
					} else if (sLine.startsWith("app.dir=")) {
						String sAppDir = sLine.substring(sLine.indexOf("=") + 1);

						if (sAppDir.length() > 0) {
							jResult.put("app", sAppDir);
						}
					}
				}
			} finally {
				reader.close();

				reader = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jResult;
	}

	/**
	 * Returns the "\\server\share" prefix of a UNC path, e.g. "\\srv\share\dir\f.txt" gives
	 * "\\srv\share", "\\srv\share" gives itself, and "\\srv" gives null.
	 */
	private static String getUNCSharePath(String sUNCPath) {
		if (sUNCPath == null)
			return null;

		// We do not support path like \\?\C\abc.txt
		// So the path should starts with \\ and does not start with \\?\
		if (!sUNCPath.startsWith("\\\\"))
			return null;

		if (sUNCPath.startsWith("\\\\?\\"))
			return null;

		int i1stSlash = sUNCPath.indexOf("\\", 2);
		if (i1stSlash == -1)
			return null;

		int i2ndSlash = sUNCPath.indexOf("\\", i1stSlash + 1);
		if (i2ndSlash == -1)
			return sUNCPath;

		return sUNCPath.substring(0, i2ndSlash);
	}

	/**
	 * On '/' systems a path is absolute only when it starts with '/'; elsewhere drive-letter
	 * paths, "\\?\" paths and bare share roots count as absolute. Null returns false.
	 */
	private static boolean isRelativePath(String sPath) {
		if (sPath == null)
			return false;

		if (File.separator.equals("/")) {
			if (sPath.startsWith("/")) {
				return false;
			}
		} else {
			// absolute path with drive letter, e.g. C:\abc.txt
			if (sPath.length() > 1 && sPath.charAt(1) == ':') {
				return false;
			}

			// if it is a path with \\?\
			if (sPath.startsWith("\\\\?\\"))
				return false;

			// if it is a share folder
			if (sPath.equals(getUNCSharePath(sPath)))
				return false;
		}

		return true;
	}

	/**
	 * Sets DATA_HOME_FILE and APP_DIR and opens the token databases; every failure is printed and
	 * swallowed.
	 */
	public static void initMbs() {
		try {
			// This branch uses a single database in a fixed home directory instead of the home
			// list.
			if (APPLE_DEBUG) {
				File fDir = new File("/home/ixdaria");

				if (fDir.exists())
					DATA_HOME_FILE = "/home/ixdaria";
				else
					DATA_HOME_FILE = "/root";

				connApple = openDbConnection(DATA_HOME_FILE);
			} else {
				JSONObject jDir = getDataDirFromFile();

				try {
					if (jDir.has("data")) {
						DATA_HOME_FILE = jDir.getString("data");
					}

					if (jDir.has("app")) {
						APP_DIR = jDir.getString("app");
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}

				// If it is not in config.ini, get from system properties
				if (DATA_HOME_FILE == null || DATA_HOME_FILE.isEmpty()) {
					// Both values are replaced together, so an app.dir from config.ini is
					// overwritten once data.dir has to come from the system properties.
					DATA_HOME_FILE = System.getProperty("data.dir");
					APP_DIR = System.getProperty("app.dir");
				}

				loadTokenDb();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Opens the token database of each home dir listed in DATA_HOME_FILE, one per line, skipping
	 * those already in hmHomeDirConn. Nothing happens when DATA_HOME_FILE is missing or is a
	 * directory.
	 */
	private static void loadTokenDb() {
		File fHome = new File(DATA_HOME_FILE);

		logToContext("[RestService] DATA_HOME_FILE = " + DATA_HOME_FILE);
		InfoRqtHandler.logDebug("[RestService] DATA_HOME_FILE = " + DATA_HOME_FILE);

		if (fHome.exists() && !fHome.isDirectory()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(fHome));

				String sHomeDir = "";

				try {
					while ((sHomeDir = reader.readLine()) != null) {
						logToContext("[RestService] home dir = " + sHomeDir);

						// Relative home dirs are resolved against the app dir
						if (isRelativePath(sHomeDir)) {
							sHomeDir = APP_DIR + File.separator + sHomeDir;

							logToContext("[RestService] home dir is updated to = " + sHomeDir);
						}

						// The cache check lets getConnection call this again on a miss without
						// reopening databases.
						if (!hmHomeDirConn.containsKey(sHomeDir)) {
							openDbConnection(sHomeDir);
							InfoRqtHandler.logDebug("[RestService] Loaded token from db, home dir = " + sHomeDir);
						} else {
							logToContext("[RestService] home dir " + sHomeDir + " already exists in cache");
							InfoRqtHandler.logDebug("[RestService] home dir " + sHomeDir + " already exists in cache");
						}
					}
				} finally {
					reader.close();

					reader = null;
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Opens "<home>/mobile/db/token.db". A new file gets the TokenMapping, BackupSet and
	 * DevicePath tables; an existing one has every user/token pair from TokenMapping and
	 * DevicePath cached and the DisplayName column added if missing. Either way the connection is
	 * registered under the home dir; any failure returns null.
	 */
	private static Connection openDbConnection(String sUserHome) {
		try {
			// Class.forName loads the SQLite JDBC driver before DriverManager is asked for a
			// connection.
			logToContext("[openDbConnection]" + new Date() + " " + Class.forName("org.sqlite.JDBC").getName() + ", " + sUserHome);

			File fDb = getTokenDbPath(sUserHome);

			String sDbPath = fDb.getCanonicalPath();

			sDbPath = "jdbc:sqlite:" + sDbPath;

			if (TEST_DEBUG) {
				System.out.println("[openDbConnection] db file path = " + fDb.getCanonicalPath());
			}

			Connection conn = null;

			// The schema, including plain CREATE INDEX statements, is built only when the file did
			// not exist, so a freshly created database has no keys to cache.
			if (!FileUtil.exists(fDb)) {
				File fParent = fDb.getParentFile();

				if (!FileUtil.exists(fParent)) {
					FileUtil.mkdirs(fParent, true, true);
				}

				conn = DriverManager.getConnection(sDbPath);

				String sSql =
						"CREATE TABLE IF NOT EXISTS TokenMapping (\n ID INTEGER PRIMARY KEY AUTOINCREMENT,\n UserID TEXT NOT NULL,\n BackupSetID INTEGER NOT NULL,\n Token TEXT NOT NULL,\n DeviceID TEXT NOT NULL\n)";

				Statement stmt = conn.createStatement();

				try {
					stmt.execute(sSql);

					sSql = "CREATE INDEX \"Idx_TokenMapping_BackupSetID\" ON \"TokenMapping\" (\n" + "\t\"BackupSetID\"\n" + ")";

					stmt.execute(sSql);

					sSql = "CREATE INDEX \"Idx_TokenMapping_UserID\" ON \"TokenMapping\" (\n" + "\t\"UserID\"\n" + ")";

					stmt.execute(sSql);

					sSql = "CREATE INDEX \"Idx_TokenMapping_DeviceID\" ON \"TokenMapping\" (\n" + "\t\"DeviceID\"\n" + ")";

					stmt.execute(sSql);

					sSql = "CREATE INDEX \"Idx_TokenMapping_Token\" ON \"TokenMapping\" (\n" + "\t\"Token\"\n" + ")";

					stmt.execute(sSql);

					// Allows one row per user and token; addToken and updateToken turn a violation
					// into 10001.
					sSql = "CREATE UNIQUE INDEX \"Unique_Token_UserID\" ON \"TokenMapping\" (\n" + "\t\"UserID\",\n" + "\t\"Token\"\n" + ")";

					stmt.execute(sSql);

					sSql =
							"CREATE TABLE IF NOT EXISTS BackupSet (\n ID INTEGER PRIMARY KEY AUTOINCREMENT,\n UserID TEXT NOT NULL,\n BackupSetID TEXT NOT NULL,\n BackupSetName TEXT,\n Device INTEGER DEFAULT 0,\n LastBackup DATETIME DEFAULT NULL,\n DisplayName TEXT\n)";

					stmt.execute(sSql);

					sSql = "CREATE INDEX \"Idx_BackupSet_UserID\" ON \"BackupSet\" (\n" + "\t\"UserID\"\n" + ")";

					stmt.execute(sSql);

					sSql = "CREATE INDEX \"Idx_BackupSet_BackupSetID\" ON \"BackupSet\" (\n" + "\t\"BackupSetID\"\n" + ")";

					stmt.execute(sSql);

					sSql = "CREATE TABLE IF NOT EXISTS DevicePath (\n" + "ID INTEGER PRIMARY KEY AUTOINCREMENT,\n" + "UserID TEXT,\n" + " Token TEXT,\n" + " Path TEXT\n" + ")";

					stmt.execute(sSql);

					sSql = "CREATE INDEX \"Idx_DevicePath_UserID\" ON \"DevicePath\" (\n" + "\t\"UserID\"\n" + ")";

					stmt.execute(sSql);

					sSql = "CREATE INDEX \"Idx_DevicePath_Token\" ON \"DevicePath\" (\n" + "\t\"Token\"\n" + ")";

					stmt.execute(sSql);

					// One device path per user and token; insertDevice falls back to an UPDATE
					// when this index rejects an insert.
					sSql = "CREATE UNIQUE INDEX \"Idx_DevicePath_UserID_Token\" ON \"DevicePath\" (\n" + "\t\"UserID\",\n" + "\t\"Token\"\n" + ")";

					stmt.execute(sSql);
				} finally {
					stmt.close();

					stmt = null;
				}
			} else {
				conn = DriverManager.getConnection(sDbPath);

				String sSql = "SELECT UserID, Token FROM TokenMapping";

				Statement stmt = conn.createStatement();

				try {
					ResultSet rs = stmt.executeQuery(sSql);
					try {
						while (rs.next()) {
							String sUserIdToken = getUserTokenConnKey(rs.getString(1), rs.getString(2));

							hmUserTokenConn.put(sUserIdToken, conn);
						}
					} finally {
						rs.close();

						rs = null;
					}
				} finally {
					stmt.close();

					stmt = null;
				}

				// DevicePath pairs are cached too, because addDevice stores the device path before
				// addToken creates the TokenMapping row.
				sSql = "SELECT UserID, Token FROM DevicePath";

				stmt = conn.createStatement();

				try {
					ResultSet rs = stmt.executeQuery(sSql);
					try {
						while (rs.next()) {
							String sUserIdToken = getUserTokenConnKey(rs.getString(1), rs.getString(2));

							hmUserTokenConn.put(sUserIdToken, conn);
						}
					} finally {
						rs.close();

						rs = null;
					}
				} finally {
					stmt.close();

					stmt = null;
				}

				// Databases created before DisplayName existed get the column here.
				checkNewColumn(conn);
			}

			hmHomeDirConn.put(sUserHome, conn);

			return conn;
		} catch (Exception e) {
			logToContext("[openDbConnection]" + new Date() + " Error: " + e.getMessage() + ", stack trace: " + _getStackTrace(e));

			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Formats at most the first 10 stack frames as "[class.method:line]" entries.
	 */
	private static String _getStackTrace(Throwable t) {
		String sStackTrace = "";

		int iCount = 0;

		for (StackTraceElement stackTrace : t.getStackTrace()) {
			sStackTrace += "[" + stackTrace.getClassName() + "." + stackTrace.getMethodName() + ":" + stackTrace.getLineNumber() + "]";

			iCount++;

			if (iCount >= 10)
				break;
		}

		return sStackTrace;
	}

	/**
	 * Closes each home-dir connection and logs failures; both caches keep their entries.
	 */
	public static void closeAllDbConnection() {
		for (Map.Entry<String, Connection> entry : hmHomeDirConn.entrySet()) {
			Connection conn = entry.getValue();

			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adds a backup-set record after the token check; a missing or non-numeric device defaults to
	 * 0. Errors answer "code" 10002 with INVALID_TOKEN for a bad token, or an empty code with the
	 * exception message.
	 */
	@POST
	@Path("/addBackupSet")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/json")
	public String addBackupSet(@FormParam("userId") String userId, @FormParam("backupSetId") String backupSetId, @FormParam("backupSetName") String backupSetName, @FormParam("token") String token,
			@FormParam("device") String device) {
		JSONObject jResponse = new JSONObject();

		try {
			jResponse.put("result", false);

			try {
				checkToken(userId, backupSetId, token);

				int iDevice = 0;

				try {
					iDevice = Integer.parseInt(device);
				} catch (Exception e) {
				}

				insertBackupSetName(userId, backupSetId, backupSetName, iDevice, token);

				jResponse.put("result", true);
			} catch (Throwable t) {
				jResponse.put("result", false);

				if (ERROR_INVALID_TOKEN.equals(t.getMessage())) {
					jResponse.put("code", t.getMessage());
					jResponse.put("message", ERR_MSG_INVALID_TOKEN);
				} else {
					jResponse.put("code", "");
					jResponse.put("message", t.getMessage());
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return jResponse.toString();
	}

	/**
	 * Returns the user's backup sets under "data"; the backupSetId header does not take part in
	 * the lookup.
	 */
	@GET
	@Path("/listBackupSet")
	@Produces("application/json")
	public String listBackupSet(@HeaderParam("userId") String userId, @HeaderParam("backupSetId") String backupSetId, @HeaderParam("token") String token) {
		// Throws NullPointerException before the try when the userId header is absent.
		userId = convertUserIdParam(userId);

		JSONObject jResponse = new JSONObject();

		try {
			jResponse.put("result", false);

			try {
				checkToken(userId, backupSetId, token);

				JSONArray jaBackupSet = listBackupSet(userId, token);

				jResponse.put("data", jaBackupSet);

				jResponse.put("result", true);
			} catch (Throwable t) {
				jResponse.put("result", false);

				if (ERROR_INVALID_TOKEN.equals(t.getMessage())) {
					jResponse.put("code", t.getMessage());
					jResponse.put("message", ERR_MSG_INVALID_TOKEN);
				} else {
					jResponse.put("code", "");
					jResponse.put("message", t.getMessage());
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return jResponse.toString();
	}

	/**
	 * Deletes the backup-set record only; uploaded files and the token row are left in place.
	 */
	@DELETE
	@Path("/deleteBackupSet")
	@Produces("application/json")
	public String deleteBackupSet(@HeaderParam("userId") String userId, @HeaderParam("token") String token, @HeaderParam("backupSetId") String backupSetId) {
		userId = convertUserIdParam(userId);

		JSONObject jResponse = new JSONObject();

		try {
			jResponse.put("result", false);

			try {
				checkToken(userId, backupSetId, token);

				deleteDbBackupSet(backupSetId, userId, token);

				jResponse.put("result", true);
			} catch (Throwable t) {
				jResponse.put("result", false);

				if (ERROR_INVALID_TOKEN.equals(t.getMessage())) {
					jResponse.put("code", t.getMessage());
					jResponse.put("message", ERR_MSG_INVALID_TOKEN);
				} else {
					jResponse.put("code", "");
					jResponse.put("message", t.getMessage());
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return jResponse.toString();
	}

	protected void updateJobStatus() {
		throw new RuntimeException("RestService.updateJobStatus Not supported");
	}

	protected String getStackTrace(Throwable t) {
		return _getStackTrace(t);
	}

	/**
	 * Deletes a file or folder under the backup set and echoes the client path as "deletedPath",
	 * or "" when nothing existed or the call failed; failures answer status 500.
	 */
	@DELETE
	@Path("/deleteFile")
	@Produces("application/json")
	public Response deleteFile(@HeaderParam("userId") String userId, @HeaderParam("token") String token, @HeaderParam("backupSetId") String backupSetId,
			@HeaderParam("filepath") String filePath) {
		userId = convertUserIdParam(userId);

		JSONObject jResponse = new JSONObject();

		int iStatusCode = 200;

		try {
			checkToken(userId, backupSetId, token);

			String sInputPath = filePath;

			if (filePath == null) {
				throw new Exception("filepath cannot be null");
			}

			// The path is brought to "/<backupSetId>/..." so getOutputFile reads the ID from its
			// first segment, e.g. ID "1700" with "a/b.txt" becomes "/a/b.txt" and then
			// "/1700/a/b.txt".
			if (!filePath.startsWith("/")) {
				filePath = "/" + filePath;
			}

			if (backupSetId != null && !"".equals(backupSetId) && !filePath.startsWith("/" + backupSetId)) {
				filePath = "/" + backupSetId + filePath;
			}

			File fOutput = getOutputFile(userId, token, backupSetId, filePath);

			if (FileUtil.exists(fOutput)) {
				long lDelete = FileUtil.deleteTree(fOutput);

				// A zero count is an error only if the target still exists afterwards.
				if (lDelete <= 0) {
					if (FileUtil.exists(fOutput)) {
						throw new Exception("File cannot be deleted");
					}
				}

				jResponse.put("deletedPath", sInputPath);
			} else {
				jResponse.put("deletedPath", "");
			}
		} catch (Throwable t) {
			iStatusCode = 500;

			if (ERROR_INVALID_TOKEN.equals(t.getMessage())) {
				jResponse.put("code", t.getMessage());
				jResponse.put("message", ERR_MSG_INVALID_TOKEN);
			} else {
				jResponse.put("code", "");
				jResponse.put("message", t.getMessage());
			}

			jResponse.put("deletedPath", "");

			t.printStackTrace();
		}

		ResponseBuilder rspbdr = Response.status(iStatusCode).entity(jResponse.toString());

		rspbdr.header(HEADER_KEEP_ALIVE_KEY, HEADER_KEEP_ALIVE_VALUE);

		return rspbdr.build();
	}

	/**
	 * Stamps LastBackup of the backup set of the newest token row with the current local time;
	 * SQLITE_FULL answers code 10003 with no message.
	 */
	@PUT
	@Path("/updateLastBackup")
	@Produces("application/json")
	public String updateLastBackup(@HeaderParam("userId") String userId, @HeaderParam("backupSetId") String backupSetId, @HeaderParam("token") String token) {
		logDebug("[updateLastBackup] user id=" + userId + ", backup set ID=" + backupSetId + ", token=" + token);

		userId = convertUserIdParam(userId);

		JSONObject jResponse = new JSONObject();

		try {
			jResponse.put("result", false);

			try {
				checkToken(userId, backupSetId, token);

				String sSql = "SELECT BackupSetID FROM TokenMapping WHERE UserID = ? AND Token = ? ORDER BY ID DESC;";

				Connection conn = getConnection(userId, token);

				PreparedStatement pstmt = conn.prepareStatement(sSql);

				try {
					pstmt.setString(1, userId);
					pstmt.setString(2, token);

					String sExistId = "";

					ResultSet rs = pstmt.executeQuery();

					try {
						if (rs.next()) {
							sExistId = rs.getString(1);
						}
					} finally {
						rs.close();

						rs = null;
					}

					// Nothing is written when the token has no backup set.
					if (sExistId != null && sExistId.length() > 0) {
						sSql = "UPDATE BackupSet SET LastBackup = ? WHERE BackupSetID = ?";

						String sLastBackup = getFormattedDateStr(new Date(), "yyyy-MM-dd HH:mm:ss");

						// The first statement is closed before the variable is reused, and the
						// finally block closes the second.
						pstmt.close();

						pstmt = conn.prepareStatement(sSql);

						pstmt.setString(1, sLastBackup);
						pstmt.setString(2, sExistId);

						pstmt.executeUpdate();
					}
				} finally {
					pstmt.close();

					pstmt = null;
				}

				jResponse.put("result", true);
			} catch (Throwable t) {
				jResponse.put("result", false);

				if (ERROR_INVALID_TOKEN.equals(t.getMessage())) {
					jResponse.put("code", t.getMessage());
					jResponse.put("message", ERR_MSG_INVALID_TOKEN);
				} else {
					if (isSQLFullError(t)) {
						jResponse.put("result", false);

						jResponse.put("code", ERROR_DB_FULL);

						return jResponse.toString();
					}

					jResponse.put("code", "");
					jResponse.put("message", t.getMessage());
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return jResponse.toString();
	}

	/**
	 * Formats with the default locale and time zone; the "yyyy-MM-dd HH:mm:ss" pattern used by
	 * updateLastBackup gives a sortable text that ORDER BY LastBackup relies on.
	 */
	private static String getFormattedDateStr(Date dTime, String sFormat) {
		SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

		formatter.applyPattern(sFormat);

		formatter.setTimeZone(TimeZone.getDefault());

		Calendar cal = Calendar.getInstance();

		formatter.setCalendar(cal);

		return formatter.format(dTime);
	}

	/**
	 * Registers a token, but only after addDevice has stored a device path for it; without one the
	 * answer is result false with code 10005. deviceType must be an integer, or the insert fails
	 * with a generic error.
	 */
	@POST
	@Path("/addToken")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/json")
	public String addToken(@FormParam("userId") String userId, @FormParam("token") String token, @FormParam("backupSetId") String backupSetID, @FormParam("deviceId") String deviceID,
			@FormParam("deviceName") String deviceName, @FormParam("deviceType") String deviceType) {
		if (TEST_DEBUG) {
			System.out.println("[insertDbToken] addToken token = " + token + ", user = " + userId);
		}

		logToContext("[insertDbToken] addToken token = " + token + ", device name = " + deviceName);

		userId = convertUserIdParam(userId);

		boolean bDevicePathFound = false;

		JSONObject jResponse = new JSONObject();

		if (TEST_DEBUG) {
			bDevicePathFound = true;
		} else {
			try {
				jResponse.put("result", false);

				String sSql = "SELECT Path FROM DevicePath WHERE UserID = ? AND Token = ?";

				Connection conn = getConnection(userId, token);

				// A null connection is only logged; prepareStatement then throws, the catch below
				// prints it and the answer stays result false with no code.
				if (conn == null)
					logToContext("[addToken] conn is null, user ID = " + userId + ", token = " + token);

				PreparedStatement pstmt = conn.prepareStatement(sSql);

				try {
					pstmt.setString(1, userId);
					pstmt.setString(2, token);

					ResultSet rs = pstmt.executeQuery();

					try {
						if (rs.next()) {
							bDevicePathFound = true;
						}
					} finally {
						rs.close();

						rs = null;
					}
				} finally {
					pstmt.close();

					pstmt = null;
				}

				if (!bDevicePathFound) {
					logToContext("[insertDbToken] device path not found token = " + token);

					jResponse.put("code", ERROR_BACKUP_DISABLED);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		if (bDevicePathFound) {
			// A fresh object drops the result and code set by the device-path check.
			jResponse = new JSONObject();

			try {
				jResponse.put("result", false);

				try {
					insertDbToken(userId, token, backupSetID, deviceID, deviceName, Integer.parseInt(deviceType));

					jResponse.put("result", true);
				} catch (Throwable t) {
					logToContext("[insertDbToken] error, message = " + t.getMessage());

					// Duplicate tokens are recognised by the SQLite constraint message and
					// reported as 10001.
					if (t.getMessage().toLowerCase().contains("unique constraint failed")) {
						jResponse.put("result", false);

						jResponse.put("code", ERROR_DUPLICATED_TOKEN);

						return jResponse.toString();
					} else if (isSQLFullError(t)) {
						jResponse.put("result", false);

						jResponse.put("code", ERROR_DB_FULL);

						return jResponse.toString();
					}

					t.printStackTrace();

					jResponse.put("code", "");
					jResponse.put("message", t.getMessage());
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else {
			logToContext("[insertDbToken] device path not found, token = " + token);
		}

		return jResponse.toString();
	}

	/**
	 * Deletes the token row after the check; the userId header is used as sent, without the
	 * space-to-'+' conversion.
	 */
	@DELETE
	@Path("/deleteToken")
	@Produces("application/json")
	public String deleteToken(@HeaderParam("userId") String userId, @HeaderParam("backupSetId") String backupSetId, @HeaderParam("token") String token) {
		JSONObject jResponse = new JSONObject();

		try {
			jResponse.put("result", false);

			try {
				checkToken(userId, backupSetId, token);

				deleteDbToken(userId, token);

				jResponse.put("result", true);
			} catch (Throwable t) {
				jResponse.put("result", false);

				if (ERROR_INVALID_TOKEN.equals(t.getMessage())) {
					jResponse.put("code", t.getMessage());
					jResponse.put("message", ERR_MSG_INVALID_TOKEN);
				} else {
					jResponse.put("code", "");
					jResponse.put("message", t.getMessage());
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return jResponse.toString();
	}

	/**
	 * Replaces oldToken with token for a device whose path is stored under oldToken, then re-keys
	 * the cache and returns the backup set ID; duplicate and full-database errors map to 10001 and
	 * 10003.
	 */
	@POST
	@Path("/updateToken")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/json")
	public String updateToken(@FormParam("userId") String userId, @FormParam("token") String token, @FormParam("oldToken") String oldToken, @FormParam("deviceId") String deviceID,
			@FormParam("deviceType") String deviceType, @FormParam("deviceName") String deviceName) {
		logToContext("[updateToken] Start, user ID = " + userId + ", token = " + token + ", old token = " + oldToken);

		userId = convertUserIdParam(userId);

		boolean bDevicePathFound = false;

		JSONObject jResponse = new JSONObject();

		Connection conn = null;

		if (TEST_DEBUG) {
			bDevicePathFound = true;
		} else {
			try {
				jResponse.put("result", false);

				String sSql = "SELECT Path FROM DevicePath WHERE UserID = ? AND Token = ?";

				// The lookup uses oldToken, because the cache holds only the old key until
				// updateConnectionToken runs.
				conn = getConnection(userId, oldToken);

				if (conn == null)
					logToContext("[updateToken] conn == null, user ID = " + userId + ", token = " + token + ", old token = " + oldToken);

				PreparedStatement pstmt = conn.prepareStatement(sSql);

				try {
					pstmt.setString(1, userId);
					pstmt.setString(2, oldToken);

					ResultSet rs = pstmt.executeQuery();

					try {
						if (rs.next()) {
							bDevicePathFound = true;
						}
					} finally {
						rs.close();

						rs = null;
					}
				} finally {
					pstmt.close();

					pstmt = null;
				}

				if (!bDevicePathFound) {
					logToContext("[updateToken] device path not found, user ID = " + userId + ", token = " + oldToken);

					jResponse.put("code", ERROR_BACKUP_DISABLED);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		if (bDevicePathFound) {
			jResponse = new JSONObject();
			try {
				jResponse.put("result", false);

				try {
					// The connection is still null only under TEST_DEBUG, where the lookup above
					// is skipped.
					if (conn == null)
						conn = getConnection(userId, oldToken);

					logToContext("[updateToken] 1, conn = " + conn + ", user id = " + userId + ", token = " + token + ", old token = " + oldToken);

					String sBackupSetId = updateDbToken(conn, userId, token, oldToken, deviceID, Integer.parseInt(deviceType), deviceName);

					updateConnectionToken(conn, userId, oldToken, token);

					jResponse.put("result", true);

					jResponse.put("backupSetId", sBackupSetId);
				} catch (Throwable t) {
					logToContext("[updateToken] error, message = " + t.getMessage());

					if (t.getMessage() != null) {
						if (t.getMessage().toLowerCase().contains("unique constraint failed")) {
							jResponse.put("result", false);

							jResponse.put("code", ERROR_DUPLICATED_TOKEN);

							return jResponse.toString();
						} else if (isSQLFullError(t)) {
							jResponse.put("result", false);

							jResponse.put("code", ERROR_DB_FULL);

							return jResponse.toString();
						}
					}

					t.printStackTrace();

					jResponse.put("code", "");
					jResponse.put("message", t.getMessage());
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else {
			logToContext("[insertDbToken] device path not found, token = " + token);
		}

		return jResponse.toString();
	}

	/**
	 * A bad token is a normal answer here: result true with isExist false; other failures give
	 * result false and the message.
	 */
	@GET
	@Path("/checkTokenExist")
	@Produces("application/json")
	public String checkTokenExist(@HeaderParam("userId") String userId, @HeaderParam("backupSetId") String backupSetId, @HeaderParam("token") String token) {
		JSONObject jResponse = new JSONObject();

		try {
			jResponse.put("result", false);

			try {
				checkToken(userId, backupSetId, token);

				jResponse.put("isExist", true);

				jResponse.put("result", true);
			} catch (Throwable t) {
				jResponse.put("result", false);

				if (t.getMessage().equals(ERROR_INVALID_TOKEN)) {
					jResponse.put("result", true);
					jResponse.put("isExist", false);
				} else {
					jResponse.put("code", "");
					jResponse.put("message", t.getMessage());
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return jResponse.toString();
	}

	/**
	 * Turns every space back into '+', e.g. "ab cd" becomes "ab+cd", so an ID whose '+' arrived as
	 * a space matches the stored value; a null ID throws NullPointerException.
	 */
	private static String convertUserIdParam(String userId) {
		return userId.replace(" ", "+");
	}

	/**
	 * Reports whether user.dat allows backup for this user; when it does not, "obcErrorCode"
	 * carries the status or 10002. An invalid token still answers result true with enabled false.
	 */
	@GET
	@Path("/checkBackupEnabled")
	@Produces("application/json")
	public String checkBackupEnabled(@HeaderParam("userId") String userId, @HeaderParam("token") String token, @HeaderParam("deviceId") String deviceId) {
		userId = convertUserIdParam(userId);

		JSONObject jResponse = new JSONObject();

		try {
			jResponse.put("result", false);

			try {
				checkUserIdToken(userId, token);

				BackupEnabledResult result = isBackupEnabled(token, deviceId, "", userId, false);

				if (result.isEnabled()) {
					jResponse.put("enabled", true);
				} else {
					jResponse.put("enabled", false);
					jResponse.put("obcErrorCode", result.getCode());
				}

				jResponse.put("result", true);
			} catch (Throwable t) {
				if (ERROR_INVALID_TOKEN.equals(t.getMessage())) {
					jResponse.put("result", true);
					jResponse.put("code", t.getMessage());
					jResponse.put("obcErrorCode", ERROR_INVALID_TOKEN);
					jResponse.put("message", ERR_MSG_INVALID_TOKEN);
					jResponse.put("enabled", false);
				} else {
					jResponse.put("result", false);
					jResponse.put("code", "");
					jResponse.put("message", t.getMessage());
					jResponse.put("enabled", false);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		logToContext("[isBackupEnabled] " + new Date() + " result = " + jResponse.toString());

		return jResponse.toString();
	}

	/**
	 * Clears the path-changed mark first, so doUpload accepts the token again, then runs the same
	 * enable check as checkBackupEnabled and adds code 10005 when backup is off.
	 */
	@GET
	@Path("/logStartBackup")
	@Produces("application/json")
	public String logStartBackup(@HeaderParam("userId") String userId, @HeaderParam("backupSetId") String backupSetId, @HeaderParam("token") String token, @HeaderParam("deviceId") String deviceId) {
		userId = convertUserIdParam(userId);

		JSONObject jResponse = new JSONObject();

		try {
			jResponse.put("result", false);

			try {
				checkToken(userId, backupSetId, token);

				hsPathUpdatedToken.remove(userId + "+" + token);

				logToContext("[logStartBackup] " + new Date() + ", userId = " + userId + ", token = " + token);

				BackupEnabledResult result = isBackupEnabled(token, deviceId, backupSetId, userId, true);

				if (result.isEnabled()) {
					jResponse.put("enabled", true);
				} else {
					jResponse.put("enabled", false);
					jResponse.put("code", ERROR_BACKUP_DISABLED);
					jResponse.put("obcErrorCode", result.getCode());
				}

				jResponse.put("result", true);
			} catch (Throwable t) {
				jResponse.put("result", false);

				if (ERROR_INVALID_TOKEN.equals(t.getMessage())) {
					jResponse.put("code", t.getMessage());
					jResponse.put("message", ERR_MSG_INVALID_TOKEN);
				} else {
					jResponse.put("code", "");
					jResponse.put("message", t.getMessage());
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return jResponse.toString();
	}

	/**
	 * Only validates the token and clears the path-changed mark, which lets doDownload serve this
	 * token again.
	 */
	@GET
	@Path("/logStartRestore")
	@Produces("application/json")
	public String logStartRestore(@HeaderParam("userId") String userId, @HeaderParam("backupSetId") String backupSetId, @HeaderParam("token") String token, @HeaderParam("deviceId") String deviceId) {
		userId = convertUserIdParam(userId);

		JSONObject jResponse = new JSONObject();

		try {
			jResponse.put("result", false);

			try {
				checkToken(userId, backupSetId, token);

				hsPathUpdatedToken.remove(userId + "+" + token);

				jResponse.put("result", true);
			} catch (Throwable t) {
				jResponse.put("result", false);

				if (ERROR_INVALID_TOKEN.equals(t.getMessage())) {
					jResponse.put("code", t.getMessage());
					jResponse.put("message", ERR_MSG_INVALID_TOKEN);
				} else {
					jResponse.put("code", "");
					jResponse.put("message", t.getMessage());
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return jResponse.toString();
	}

	public String getAdjustedPath(String sPath) {
		return sPath;
	}

	public void logInfo(String sMessage) throws IOException {
		logToContext("[logInfo]" + new Date() + sMessage);
	}

	public StreamingOutput getConcatenatedSegmentStream(InputStream isJsonInputStream, String sBlocksDir, int iDeltaBlockSize, boolean bIgnoreCorruptedData,
			boolean bVerifyChecksum) throws IOException, SQLException {
		throw new RuntimeException("RestService.getConcatenatedSegmentStream Not supported");
	}

	public StreamingOutput getBakSegmentsStream(InputStream jsonObjSegmentList, String sBakPath, AtomicInteger aiContentLength) throws IOException, SQLException {
		throw new RuntimeException("RestService.getBakSegmentsStream Not supported");
	}

	public StreamingOutput shrinkBlockFile(InputStream isJsonInputStream, String sBlockHome, int iMinBlockSeqFileSize, int iMaxChunkSize, String sDeleteToken) throws IOException, SQLException {
		throw new RuntimeException("RestService.shrinkBlockFile Not supported");
	}

	public void updateStatisticsDifference() throws IOException {
		throw new RuntimeException("RestService.updateStatisticsDifference Not supported");
	}

	public void updateRestoreDrillProgress(String sProgressDetail) throws SQLException {
		throw new RuntimeException("RestService.updateRestoreDrillProgress Not supported");
	}

	public GetActionRequiredRestoreDrillJobResult getActionRequiredRestoreDrillJob(String sEncodedIndexName, String sLaterThanJob) throws SQLException {
		throw new RuntimeException("RestService.getActionRequiredRestoreDrillJob Not supported");
	}

	public void syncRestoreDrillClientDatabaseChange(String sClientDatabaseChangesJson) throws IOException, SQLException {
		throw new RuntimeException("RestService.syncRestoreDrillClientDatabaseChange Not supported");
	}

	public void updateRestoreDrillCorruptedDataRemovedJob(String sUpdateContent) throws IOException, SQLException {
		throw new RuntimeException("RestService.updateRestoreDrillCorruptedDataRemovedJob Not supported");
	}

	public JSONObject getRestoreDrillJobSummary(String sJobID) throws SQLException {
		throw new RuntimeException("RestService.getRestoreDrillJobSummary Not supported");
	}

	/**
	 * Holds an enable flag and code together with the moment it was created.
	 */
	private static class BackupEnabledBean {
		public BackupEnabledBean(boolean enabled, String obcErrCode) {
			this.enabled = enabled;

			this.obcErrCode = obcErrCode;
		}

		long time = System.currentTimeMillis();

		boolean enabled;

		String obcErrCode;

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public String getObcErrCode() {
			return obcErrCode;
		}
	}

	/**
	 * Outcome of isBackupEnabled: the code is the statusId as text, or 10002 when the user or
	 * token is not recognised.
	 */
	private static class BackupEnabledResult {
		public BackupEnabledResult(boolean enabled, String code) {
			this.enabled = enabled;

			this.code = code;
		}

		boolean enabled;

		String code;

		public boolean isEnabled() {
			return enabled;
		}

		public String getCode() {
			return code;
		}
	}

	/**
	 * Decodes one Base64 line, decrypts it with the shared AES cipher and parses the result as
	 * JSON. doFinal returns the cipher to its initialised state, so the instance can be reused on
	 * the next call.
	 */
	private static synchronized JSONObject getUserData(String sLine) throws Exception {
		if (cipher == null) {
			Key aesKey = new SecretKeySpec("PLACEHOLDER_KEY!".getBytes(), "AES");

			cipher = Cipher.getInstance("AES");

			cipher.init(Cipher.DECRYPT_MODE, aesKey);
		}

		byte[] decodedKey = Base64.getDecoder().decode(sLine);

		return new JSONObject(new String(cipher.doFinal(decodedKey)));
	}

	/**
	 * Decides from the first line of user.dat, next to the running file, whether the user may back
	 * up; the line decrypts to JSON keyed by user ID with a "statusId" each. Status 0 enables;
	 * status 2 waits for a new device, then deletes the token; other statuses are returned as
	 * disabled. Any failure ends in 10002.
	 */
	private BackupEnabledResult isBackupEnabled(String token, String deviceId, String backupSetId, String userId, boolean bUpdateLastAccess) {
		if (TEST_DEBUG) {
			return new BackupEnabledResult(true, "");
		}

		File fUserData = new File(ContextListener.getRunningFile().getParentFile(), "user.dat");

		BufferedReader reader = null;

		int iStatus = STATUS_NO_BACKUP_DEVICE;

		try {
			JSONObject jData = new JSONObject();

			String sData = "";

			try {
				reader = new BufferedReader(new FileReader(fUserData));

				sData = reader.readLine();

				jData = getUserData(sData);
			} finally {
				if (reader != null) {
					reader.close();
				}

				reader = null;
			}

			Connection conn = getConnection(userId, token);

			// Without a user ID the user is taken from the first token row matching device ID and
			// backup set ID.
			if (userId == null || userId.isEmpty()) {
				String sSql = "SELECT UserID FROM TokenMapping WHERE DeviceID = ? AND BackupSetID = ?";

				PreparedStatement stmt = conn.prepareStatement(sSql);

				try {
					stmt.setString(1, deviceId);
					stmt.setString(2, backupSetId);

					ResultSet rs = stmt.executeQuery();

					try {
						while (rs.next()) {
							userId = rs.getString(1);

							break;
						}
					} finally {
						rs.close();

						rs = null;
					}
				} finally {
					stmt.close();

					stmt = null;
				}
			}
			// A user missing from user.dat is treated as an invalid token.
			if (!jData.has(userId)) {
				ContextListener.getServletContext().log("[checkBackupEnabled] user ID not found in user.dat, user = " + userId);

				return new BackupEnabledResult(false, ERROR_INVALID_TOKEN);
			}

			JSONObject jStatus = jData.getJSONObject(userId);

			if (jStatus != null) {
				long lStartWaitTime = System.currentTimeMillis();

				if (hsNewDevice.contains(getUserTokenConnKey(userId, token))) { // New device. Wait for at most 1
																				// minute
					int iCount = 0;

					// Polls every 100 ms for up to 60 s and logs every tenth poll, about once a
					// second; once the time runs out it goes on with the current status.
					while (System.currentTimeMillis() - lStartWaitTime < 60000) {
						Thread.sleep(100);

						if (!hsNewDevice.contains(getUserTokenConnKey(userId, token))) { // New device is ready
							break;
						}

						if (iCount % 10 == 0)
							logToContext("[checkBackupEnabled] new device is not ready yet, user id = " + userId + ", token = " + token);

						iCount++;
					}
				}

				iStatus = jStatus.getInt("statusId");

				if (iStatus == STATUS_OK) {
					logToContext("[isBackupEnabled] " + new Date() + " Status is OK");

					return new BackupEnabledResult(true, String.valueOf(iStatus));
				}

				if (iStatus == STATUS_NO_BACKUP_DEVICE) { // New Backup Device
					// Only a device marked ready by setDeviceReady gets this wait, e.g. marked at
					// time T and checked at T+5 s, it re-reads user.dat about once a second until
					// T+60 s or until the status changes.
					if (hmReadyDevice.containsKey(getUserTokenConnKey(userId, token))) {
						logToContext("[isBackupEnabled] " + new Date() + " found in new ready device");

						while ((System.currentTimeMillis() - hmReadyDevice.get(getUserTokenConnKey(userId, token)).longValue()) < 60000) {
							try {
								reader = new BufferedReader(new FileReader(fUserData));

								sData = reader.readLine();
							} finally {
								if (reader != null) {
									reader.close();
								}

								reader = null;
							}

							jData = getUserData(sData);

							logToContext("[isBackupEnabled] " + new Date() + " json data = " + jData.toString() + ", user id = " + userId);

							if (jData.has(userId)) {
								jStatus = jData.getJSONObject(userId);

								if (jStatus != null) {
									iStatus = jStatus.getInt("statusId");

									// Status 2 is still pending, so the loop sleeps and re-reads
									// instead of deciding.
									if (iStatus == STATUS_NO_BACKUP_DEVICE) {
										logToContext("[isBackupEnabled] " + new Date() + " Status is 2, token = " + token + ", file = " + fUserData.getPath() + ", json = " + jData.toString() + ", user = "
												+ userId);

										Thread.sleep(1000);

										continue;
									}

									logToContext("[isBackupEnabled] " + new Date() + " Status is " + iStatus + ", token = " + token);

									// The ready mark is consumed once any other status is seen, so
									// later calls do not wait again.
									hmReadyDevice.remove(getUserTokenConnKey(userId, token));

									if (iStatus == STATUS_OK) {
										return new BackupEnabledResult(true, String.valueOf(iStatus));
									}

									break;
								}
							}

							// The user vanished from the re-read data; the mark is dropped and the
							// status stays 2.
							hmReadyDevice.remove(getUserTokenConnKey(userId, token));

							break;
						}
					}

					// Still status 2 after waiting, or never marked ready: the token's rows for
					// this device are deleted for every user and the token is reported invalid.
					if (iStatus == STATUS_NO_BACKUP_DEVICE) {
						logToContext("[isBackupEnabled] Status is 2, deleting token, token = " + token);

						String sSql = "DELETE FROM TokenMapping WHERE Token = ? AND DeviceID = ?";

						PreparedStatement stmt = conn.prepareStatement(sSql);

						try {
							stmt.setString(1, token);
							stmt.setString(2, deviceId);

							stmt.executeUpdate();
						} finally {
							stmt.close();

							stmt = null;
						}

						return new BackupEnabledResult(false, ERROR_INVALID_TOKEN);
					}
				}

				// Any other statusId is returned as the code with backup disabled.
				return new BackupEnabledResult(false, String.valueOf(iStatus));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Reached when an exception was caught or the user's status object was null.
		ContextListener.getServletContext().log("[checkBackupEnabled] Return 10002, user = " + userId);

		return new BackupEnabledResult(false, ERROR_INVALID_TOKEN);
	}

	/**
	 * Stores an uploaded file: checks the token and the path-changed mark, writes the body to
	 * "<name>.tmp", compares its size with the fileSize header, then renames it over the target
	 * and applies the given times. A "Backup.db" upload with a backupJob header is also copied
	 * into that job's subfolder. Answers 201 on success.
	 */
	@PUT
	@Path("/uploadFile")
	@Consumes("application/octet-stream")
	@Produces("text/plain")
	public Response doUpload(@HeaderParam("userId") String userId, @HeaderParam("filePath") String filePath, @HeaderParam("backupSetId") String backupSetId, @HeaderParam("token") String token,
			@HeaderParam("lastModified") String lastModified, @HeaderParam("fileSize") String fileSize, InputStream is, @HeaderParam("creationTime") String creationTime,
			@HeaderParam("backupJob") String backupJob) {
		try {
			userId = convertUserIdParam(userId);

			checkToken(userId, backupSetId, token);

			// The mark set by updateDevicePath stops uploads with 521 and code 10006 until
			// logStartBackup clears it.
			if (hsPathUpdatedToken.contains(userId + "+" + token)) {
				String sContent = "";

				for (Iterator<String> itr = hsPathUpdatedToken.iterator(); itr.hasNext();) {
					sContent += "," + itr.next();
				}

				logToContext("[updateDevicePath] path changed, return error. user ID = " + userId + ", token = " + token + ", hash set = " + sContent);

				throw new ServerCodeExpt(ERROR_PATH_CHANGED, STATUS_CODE_STOP_BACKUP);
			}

			File fOutput = getOutputFile(userId, token, backupSetId, filePath);

			File fParent = fOutput.getParentFile();

			if (!FileUtil.exists(fParent)) {
				FileUtil.mkdirs(fParent, true, true);
			}

			// Writing to a temporary name keeps an existing file intact until a complete upload of
			// the right size replaces it.
			File fTmpOutput = new File(fOutput.getParentFile(), fOutput.getName() + ".tmp");

			FileOutputStream fos = new FileOutputStream(fTmpOutput);

			// Plain concatenation, the same key form deleteDevice builds to find and close these
			// streams.
			String sBSetKey = token + backupSetId;

			HashMap<String, OutputStream> hmStream = null;

			try {
				hmStream = hmOpenedFile.get(sBSetKey);

				if (hmStream != null) {
					OutputStream os = hmStream.get(filePath);

					// A second upload of the same path closes the first upload's stream, so the
					// first one's writes then fail.
					if (os != null) { // Close previous opened stream
						os.close();
					}
				} else {
					hmStream = new HashMap<String, OutputStream>();

					hmOpenedFile.put(sBSetKey, hmStream);
				}

				hmStream.put(filePath, fos);
			} catch (Throwable t) {
				t.printStackTrace();
			}

			byte[] abRead = new byte[8192];

			int iRead;

			try {
				while ((iRead = is.read(abRead)) != -1) {
					if (iRead == 0) {
						continue;
					}

					fos.write(abRead, 0, iRead);
				}
			} finally {
				fos.close();

				fos = null;

				// The stream is removed from the registry once written, whether or not the copy
				// succeeded.
				try {
					hmStream.remove(filePath);
				} catch (Throwable t) {
				}
			}

			if (TEST_DEBUG) {
				ContextListener.getServletContext().log("[uploadFile] creationTime = " + creationTime + ", last modified = " + lastModified + ", file = " + fTmpOutput.getCanonicalPath());
			}

			if (TEST_DEBUG) {
				java.nio.file.Path p = Paths.get(fTmpOutput.getCanonicalPath());

				BasicFileAttributes attr = Files.readAttributes(p, BasicFileAttributes.class);

				ContextListener.getServletContext().log("[uploadFile] file creationTime: " + attr.creationTime().toMillis());
			}

			// A missing or non-numeric fileSize stays -1 and, like 0, skips the size check.
			long lFileSize = -1;
			try {
				lFileSize = Long.parseLong(fileSize);
			} catch (Exception e) {
			}

			logToContext("[uploadFile] File uploaded to " + fTmpOutput.getCanonicalPath());

			if (lFileSize > 0) {
				// On a mismatch the temporary file is deleted and the client gets status 570 with
				// code 10004.
				if (fTmpOutput.length() != lFileSize) { // Failed to upload
					logToContext("[uploadFile] size mismatch, " + fTmpOutput.getCanonicalPath() + ", actual size = " + fTmpOutput.length() + ", expected = " + lFileSize);

					fTmpOutput.delete();

					throw new ServerCodeExpt(ERROR_FILE_SIZE_MISMATCH, STATUS_CODE_FILE_MISMATCH);
				}
			}

			// The old file is deleted first because File.renameTo may fail when the target exists,
			// depending on the platform.
			if (fOutput.exists())
				fOutput.delete();

			fTmpOutput.renameTo(fOutput);

			logToContext("[uploadFile] Renamed temp file to " + fOutput.getCanonicalPath());

			// Both times are epoch milliseconds; a missing or invalid creationTime falls back to
			// lastModified, e.g. creationTime absent and lastModified 1000 sets both to 1000.
			long lCreationTime = -1;
			try {
				lCreationTime = Long.parseLong(creationTime);
			} catch (Throwable t) {
			}

			long lLastModified = 0;
			try {
				lLastModified = Long.parseLong(lastModified);
			} catch (Throwable t) {
			}

			if (lCreationTime <= 0) {
				lCreationTime = lLastModified;
			}

			if (lCreationTime > 0) {
				java.nio.file.Path p = Paths.get(fOutput.getCanonicalPath());

				Files.setAttribute(p, "creationTime", FileTime.fromMillis(lCreationTime));
			}

			logToContext("[uploadFile] last modified = " + lLastModified);

			if (lLastModified > 0) {
				FileUtil.setLastModified(fOutput, lLastModified);

				logToContext("[uploadFile] Updated last modified time of file " + fOutput.getCanonicalPath() + " to " + lLastModified);
			}

			// The backupJob name is checked against the file's folder before the copy folder is
			// created.
			if ("Backup.db".equals(fOutput.getName()) && backupJob != null && !backupJob.isEmpty()) {
				SecurityUtil.checkPathAccessibility(fOutput.getParent(), backupJob, "doUpload");

				File fJob = new File(fOutput.getParentFile(), backupJob);

				if (!FileUtil.exists(fJob)) {
					FileUtil.mkdirs(fJob, true, true);
				}

				FileUtil.copy(fOutput, new File(fJob, fOutput.getName()));
			}

			ResponseBuilder rspbdr = Response.status(Response.Status.CREATED);

			rspbdr.header(HEADER_KEEP_ALIVE_KEY, HEADER_KEEP_ALIVE_VALUE);

			return rspbdr.build();
		} catch (ServerCodeExpt e) {
			String sMessage = e.getMessage();

			logToContext("Error: " + sMessage, e);

			ResponseBuilder rspbdr = Response.status(e.getStatusCode());

			rspbdr.entity(sMessage);

			if (sMessage != null && sMessage.length() == 5)
				rspbdr.header("code", sMessage);

			rspbdr.header(HEADER_KEEP_ALIVE_KEY, HEADER_KEEP_ALIVE_VALUE);

			return rspbdr.build();
		} catch (Throwable t) {
			t.printStackTrace();

			// A full disk ends with 521 and code 10003.
			if (isDiskFullError(t)) {
				ResponseBuilder rspbdr = Response.status(STATUS_CODE_STOP_BACKUP);

				rspbdr.entity(ERROR_DB_FULL);

				rspbdr.header(HEADER_KEEP_ALIVE_KEY, HEADER_KEEP_ALIVE_VALUE);

				rspbdr.header("code", ERROR_DB_FULL);

				return rspbdr.build();
			}

			String sMessage = t.getMessage();

			ResponseBuilder rspbdr = null;

			// A path rejected by SecurityUtil stops the backup with 521; every other failure is a
			// 500 with the message in a header.
			if (t instanceof SecurityUtil.AccessDeniedException) {
				rspbdr = Response.status(STATUS_CODE_STOP_BACKUP);
			} else {
				rspbdr = Response.serverError();
			}

			rspbdr.entity(sMessage);

			rspbdr.header(HEADER_KEEP_ALIVE_KEY, HEADER_KEEP_ALIVE_VALUE);

			rspbdr.header("message", sMessage);

			return rspbdr.build();
		}
	}

	/**
	 * Copies a file in 8 KB chunks; close failures are ignored so a failing input close does not
	 * stop the output close.
	 */
	private void copyFile(File fSrc, File fOutput) throws IOException {
		byte[] abRead = new byte[8192];

		int iRead;

		FileInputStream is = null;

		FileOutputStream os = null;

		try {
			is = new FileInputStream(fSrc);
			os = new FileOutputStream(fOutput);

			while ((iRead = is.read(abRead)) != -1) {
				if (iRead == 0) {
					continue;
				}

				os.write(abRead, 0, iRead);
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}

			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Exception carrying an error code together with the HTTP status code to be returned to the client.
	 */
	private static class ServerCodeExpt extends Exception {
		/**
		 * HTTP status code of the response
		 */
		private int iStatusCode;

		/**
		 * Constructor
		 * 
		 * @param sCode Error code or message
		 * @param iStatusCode HTTP status code of the response
		 */
		public ServerCodeExpt(String sCode, int iStatusCode) {
			super(sCode);
			this.iStatusCode = iStatusCode;
		}

		/**
		 * Get the error status code
		 * 
		 * @return Error status code
		 */
		public int getStatusCode() {
			return iStatusCode;
		}
	}

	/**
	 * Streams a stored file after the token and path-changed checks. Every ServerCodeExpt here
	 * answers 500 with the code in a header, whatever status code it carries; 10007 means the file
	 * is absent.
	 */
	@GET
	@Path("/downloadFile")
	@Produces("application/octet-stream")
	public Response doDownload(@HeaderParam("filePath") String filePath, @HeaderParam("userId") String userId, @HeaderParam("token") String token, @HeaderParam("backupSetId") String backupSetId) {
		try {
			userId = convertUserIdParam(userId);

			checkUserIdToken(userId, token);

			// A path change recorded by updateDevicePath blocks downloads until logStartRestore or
			// logStartBackup clears it.
			if (hsPathUpdatedToken.contains(userId + "+" + token)) {
				throw new ServerCodeExpt(ERROR_PATH_CHANGED, STATUS_CODE_STOP_BACKUP);
			}

			final File fSrc = getOutputFile(userId, token, backupSetId, filePath);

			if (!fSrc.exists()) {
				logToContext("File " + fSrc.getPath() + " does not exist");

				throw new ServerCodeExpt(ERROR_FILE_NOT_EXIST, STATUS_CODE_CONTINUE_WITHOUT_RETRY);
			}

			// The file is opened only when the container writes the body, after this method has
			// returned the Response.
			StreamingOutput output = new StreamingOutput() {
				public void write(OutputStream os) throws IOException {
					byte[] abBuffer = new byte[8 * 1024];

					int iRead;

					InputStream is = new FileInputStream(fSrc.getAbsolutePath());

					try {
						while ((iRead = is.read(abBuffer, 0, abBuffer.length)) != -1) {
							if (iRead == 0) {
								continue;
							}

							os.write(abBuffer, 0, iRead);
						}
					} finally {
						is.close();

						is = null;
					}

					os.flush();
				}
			};

			ResponseBuilder rspbdr = Response.ok(output).type("application/octet-stream");

			// Content-Length is taken when the response is built, before the file is streamed.
			rspbdr.header("Content-Length", fSrc.length());

			rspbdr.header(HEADER_KEEP_ALIVE_KEY, HEADER_KEEP_ALIVE_VALUE);

			return rspbdr.build();
		} catch (ServerCodeExpt e) {
			logToContext("Error: " + e.getMessage(), e);

			ResponseBuilder rspbdr = Response.serverError();

			rspbdr.entity(e.getMessage());

			rspbdr.header("code", e.getMessage());

			rspbdr.header(HEADER_KEEP_ALIVE_KEY, HEADER_KEEP_ALIVE_VALUE);

			return rspbdr.build();
		} catch (Throwable t) {
			logToContext("Error: " + t.getMessage(), t);

			ResponseBuilder rspbdr = Response.serverError();

			rspbdr.entity(t.getMessage());

			rspbdr.header("message", t.getMessage());

			rspbdr.header(HEADER_KEEP_ALIVE_KEY, HEADER_KEEP_ALIVE_VALUE);

			return rspbdr.build();
		}
	}

	/**
	 * Returns size and times of a file, or of every file below a folder, as a "data" array. A
	 * missing target answers status 404 with code 10007, and "filePath" holds the server path
	 * because it was set before the throw.
	 */
	@GET
	@Path("/getFileAttribute")
	@Produces("application/json")
	public Response doGetFileAttribute(@HeaderParam("filePath") String filePath, @HeaderParam("userId") String userId, @HeaderParam("token") String token, @HeaderParam("backupSetId") String backupSetId) {
		JSONObject jResponse = new JSONObject();

		try {
			userId = convertUserIdParam(userId);

			checkUserIdToken(userId, token);

			final File fSrc = getOutputFile(userId, token, backupSetId, filePath);

			if (!FileUtil.exists(fSrc)) {
				jResponse.put("filePath", fSrc.getAbsolutePath());

				throw new ServerCodeExpt(ERROR_FILE_NOT_EXIST, 404);
			}

			JSONArray jaResult = new JSONArray();

			if (fSrc.isDirectory()) {
				getDirInfo(jaResult, fSrc);
			} else {
				JSONObject jFile = getFileInfo(fSrc);

				if (jFile != null)
					jaResult.put(jFile);
			}

			jResponse.put("result", true);

			jResponse.put("data", jaResult);

			ResponseBuilder rspbdr = Response.status(Response.Status.OK).entity(jResponse.toString());

			rspbdr.header(HEADER_KEEP_ALIVE_KEY, HEADER_KEEP_ALIVE_VALUE);

			return rspbdr.build();
		} catch (ServerCodeExpt e) {
			jResponse.put("result", false);
			jResponse.put("code", e.getMessage());
			jResponse.put("trace", PrintoutDebug.getStackMessages(e, true));

			ResponseBuilder rspbdr = Response.status(e.getStatusCode()).entity(jResponse.toString());
			rspbdr.header(HEADER_KEEP_ALIVE_KEY, HEADER_KEEP_ALIVE_VALUE);
			return rspbdr.build();
		} catch (Throwable t) {
			jResponse.put("result", false);
			jResponse.put("code", t.getMessage());
			jResponse.put("trace", PrintoutDebug.getStackMessages(t, true));

			ResponseBuilder rspbdr = Response.status(500).entity(jResponse.toString());
			rspbdr.header(HEADER_KEEP_ALIVE_KEY, HEADER_KEEP_ALIVE_VALUE);
			return rspbdr.build();
		}
	}

	/**
	 * Walks folders depth-first and lists files only; folders themselves produce no entry.
	 */
	private static void getDirInfo(JSONArray jaResult, File fSrc) throws IOException {
		if (fSrc.isDirectory()) {
			for (File fChild : fSrc.listFiles()) {
				getDirInfo(jaResult, fChild);
			}
		} else {
			JSONObject jFile = getFileInfo(fSrc);

			if (jFile != null)
				jaResult.put(jFile);
		}
	}

	/**
	 * Describes one file by server path, size and times in epoch milliseconds; creationTime falls
	 * back to lastModified when the file system reports 0 or less, and a missing file gives null.
	 */
	private static JSONObject getFileInfo(File fSrc) throws IOException {
		if (fSrc.exists()) {
			long lSize = fSrc.length();

			long lLastModified = fSrc.lastModified();

			java.nio.file.Path file = Paths.get(fSrc.getCanonicalPath());

			BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);

			long lCreationTime = attr.creationTime().toMillis();

			if (lCreationTime <= 0) {
				lCreationTime = lLastModified;
			}

			JSONObject jFile = new JSONObject();

			jFile.put("name", fSrc.getPath());

			jFile.put("size", lSize);

			jFile.put("lastModified", lLastModified);

			jFile.put("creationTime", lCreationTime);

			return jFile;
		}

		return null;
	}

	/**
	 * Returns the first network interface hardware address not starting with "00:00:00", as
	 * lowercase hex pairs joined by ':', e.g. bytes 0x1A 0x2B ... give "1a:2b:..."; no match or
	 * any error gives "".
	 */
	@GET
	@Path("/getMacAddress")
	@Produces("text/plain")
	public String getMacAddress() {
		try {
			List<NetworkInterface> nis = Collections.list(NetworkInterface.getNetworkInterfaces());

			for (NetworkInterface ni : nis) {
				byte[] macBytes = ni.getHardwareAddress();

				if (macBytes != null && macBytes.length > 0) {
					// extract each array of mac address and convert it to hexa with the following format
					StringBuilder sbMacAddress = new StringBuilder();

					for (byte b : macBytes) {
						// "%02x" prints a negative byte as its unsigned value, so (byte) -1
						// becomes "ff".
						sbMacAddress.append(String.format("%02x:", b));
					}

					// Remove the splitter in the last position
					String sMacAddress = sbMacAddress.deleteCharAt(sbMacAddress.length() - 1).toString();

					if (sMacAddress.startsWith("00:00:00"))
						continue;
					else
						return sMacAddress;
				}
			}

			return "";
		} catch (Exception e) {
		}

		return "";
	}

	/**
	 * Reports lastModified and size of a stored file; "" is passed as the backup set ID, so only a
	 * numeric first segment of filePath selects the backup set folder. A missing file answers
	 * result true with both values 0.
	 */
	@GET
	@Path("/getDbInfo")
	@Produces("application/json")
	public String getDbInfo(@HeaderParam("userId") String userId, @HeaderParam("filePath") String filePath, @HeaderParam("backupSetId") String backupSetId, @HeaderParam("token") String token) {
		JSONObject jResponse = new JSONObject();

		try {
			try {
				userId = convertUserIdParam(userId);

				checkToken(userId, backupSetId, token);

				final File fSrc = getOutputFile(userId, token, "", filePath);

				jResponse.put("lastModified", fSrc.lastModified());

				jResponse.put("size", fSrc.length());

				jResponse.put("result", true);

				return jResponse.toString();
			} catch (Throwable t) {
				jResponse.put("result", false);

				if (ERROR_INVALID_TOKEN.equals(t.getMessage())) {
					jResponse.put("code", t.getMessage());
					jResponse.put("message", ERR_MSG_INVALID_TOKEN);
				} else {
					jResponse.put("code", "");
					jResponse.put("message", t.getMessage());
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return jResponse.toString();
	}

	/**
	 * Reads 8 bytes as a big-endian long, e.g. {0,0,0,0,0,0,1,0} gives 256; null or fewer than 8
	 * bytes gives 0.
	 */
	private static long parseLong(byte[] abData) {
		final int iStartIdx = 0;

		boolean bBigEndian = true;

		if (abData == null)
			return 0;

		if (abData.length - iStartIdx < 8)
			return 0;

		long lValue = 0;

		lValue |= (0xFF & abData[iStartIdx + (bBigEndian ? 0 : 7)]);
		lValue <<= 8;
		lValue |= (0xFF & abData[iStartIdx + (bBigEndian ? 1 : 6)]);
		lValue <<= 8;
		lValue |= (0xFF & abData[iStartIdx + (bBigEndian ? 2 : 5)]);
		lValue <<= 8;
		lValue |= (0xFF & abData[iStartIdx + (bBigEndian ? 3 : 4)]);
		lValue <<= 8;
		lValue |= (0xFF & abData[iStartIdx + (bBigEndian ? 4 : 3)]);
		lValue <<= 8;
		lValue |= (0xFF & abData[iStartIdx + (bBigEndian ? 5 : 2)]);
		lValue <<= 8;
		lValue |= (0xFF & abData[iStartIdx + (bBigEndian ? 6 : 1)]);
		lValue <<= 8;
		lValue |= (0xFF & abData[iStartIdx + (bBigEndian ? 7 : 0)]);

		return lValue;
	}

	/**
	 * Decodes a Base64 value that decrypts to 16 bytes of MD5 over the payload, an 8-byte
	 * big-endian timestamp in milliseconds, then the payload. The payload is returned only when
	 * the hash matches and the timestamp is less than 10 s old, e.g. a value stamped 3 s ago
	 * passes and one stamped 12 s ago gives ""; input shorter than 20 characters also gives "".
	 */
	private static synchronized String decryptObcValue(String token) throws Exception {
		if (token.length() < 20)
			return "";

		if (cipher == null) {
			Key aesKey = new SecretKeySpec("PLACEHOLDER_KEY!".getBytes(), "AES");

			cipher = Cipher.getInstance("AES");

			cipher.init(Cipher.DECRYPT_MODE, aesKey);
		}

		byte[] decodedKey = Base64.getDecoder().decode(token);

		byte[] abDecoded = cipher.doFinal(decodedKey);

		byte[] abHash = new byte[16];

		System.arraycopy(abDecoded, 0, abHash, 0, 16);

		byte[] abTimestamp = new byte[8];

		System.arraycopy(abDecoded, 16, abTimestamp, 0, 8);

		long lTimestamp = parseLong(abTimestamp);

		// The payload is everything after the first 24 bytes; a decrypted value shorter than 24
		// bytes fails here.
		byte[] abData = new byte[abDecoded.length - 16 - 8];

		System.arraycopy(abDecoded, 16 + 8, abData, 0, abDecoded.length - 16 - 8);

		token = new String(abData);

		MessageDigest md = MessageDigest.getInstance("MD5");

		md.update(token.getBytes());

		byte[] abHashData = md.digest();

		boolean bHashCorrect = Arrays.equals(abHash, abHashData);

		// The check is one-sided: a timestamp in the future also passes.
		boolean bTimestampCorrect = (System.currentTimeMillis() - lTimestamp) < 10000;

		if (bHashCorrect && bTimestampCorrect)
			return token;
		else
			return "";
	}

	/**
	 * Registers a device path for an encrypted user ID and token in the database of the given home
	 * dir and marks the device as new, so isBackupEnabled waits until setDeviceReady runs.
	 */
	@POST
	@Path("/addDevice")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/json")
	public String addDevice(@Context HttpServletRequest request, @FormParam("userId") String userId, @FormParam("token") String token, @FormParam("path") String path,
			@FormParam("homeDir") String homeDir) {
		if (TEST_DEBUG) {
			System.out.println("[addDevice] userId=" + userId);
		}

		// Applied before decrypting because the value is Base64, whose alphabet includes '+'.
		userId = convertUserIdParam(userId);

		JSONObject jResponse = new JSONObject();

		try {
			logToContext("[addDevice] userId=" + userId);

			userId = decryptObcValue(userId);

			token = decryptObcValue(token);

			jResponse.put("result", false);

			try {
				logToContext("[addDevice] [user ID] = " + userId + ", token = " + token + ", homeDir = " + homeDir);

				// Marked before the insert, so a concurrent isBackupEnabled already waits for this
				// device.
				hsNewDevice.add(getUserTokenConnKey(userId, token));

				insertDevice(userId, token, path, homeDir);

				jResponse.put("result", true);
			} catch (Throwable t) {
				logToContext("[addDevice] failed to insert device, user ID = " + userId + ", token = " + token + ", error: " + t.getMessage() + ", stack trace = " + getStackTrace(t));
				jResponse.put("code", "");
				jResponse.put("message", t.getMessage());
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return jResponse.toString();
	}

	/**
	 * Marks an encrypted user ID and token as ready: records the time and ends the new-device
	 * wait.
	 */
	@POST
	@Path("/setDeviceReady")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/json")
	public String setDeviceReady(@Context HttpServletRequest request, @FormParam("userId") String userId, @FormParam("token") String token) {
		userId = convertUserIdParam(userId);

		JSONObject jResponse = new JSONObject();

		try {
			userId = decryptObcValue(userId);

			token = decryptObcValue(token);

			jResponse.put("result", false);

			try {
				logToContext("[setDeviceReady] user ID = " + userId + ", token = " + token);

				// The ready time is stored before the new-device mark is removed, so an
				// isBackupEnabled leaving its wait loop always finds it.
				hmReadyDevice.put(getUserTokenConnKey(userId, token), System.currentTimeMillis());

				hsNewDevice.remove(getUserTokenConnKey(userId, token));

				jResponse.put("result", true);
			} catch (Throwable t) {
				logToContext("[setDeviceReady] failed to set device ready, user ID = " + userId + ", token = " + token + ", error: " + t.getMessage() + ", stack trace = " + getStackTrace(t));

				jResponse.put("code", "");
				jResponse.put("message", t.getMessage());
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return jResponse.toString();
	}

	/**
	 * Stores a new device path for an encrypted user ID and token and returns the resulting backup
	 * set folder under "path".
	 */
	@POST
	@Path("/updateDevicePath")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/json")
	public String updateDevicePath(@Context HttpServletRequest request, @FormParam("userId") String userId, @FormParam("token") String token, @FormParam("path") String path) {
		userId = convertUserIdParam(userId);

		JSONObject jResponse = new JSONObject();

		try {
			userId = decryptObcValue(userId);

			token = decryptObcValue(token);

			jResponse.put("result", false);

			try {
				logToContext("[updateDevicePath]user ID = " + userId + ", token = " + token);

				String sNewPath = updateDevicePath(userId, token, path);

				jResponse.put("path", sNewPath);

				jResponse.put("result", true);
			} catch (Throwable t) {
				logToContext("[updateDevicePath] failed to update device path, user ID = " + userId + ", token = " + token + ", error: " + t.getMessage() + ", stack trace = " + getStackTrace(t));

				jResponse.put("code", "");
				jResponse.put("message", t.getMessage());
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return jResponse.toString();
	}

	/**
	 * Compares the client path with the stored one and, when it differs, stores its canonical form
	 * and marks the token as path-changed. Returns "<path>/<converted name>/<backupSetId>", the
	 * same layout getOutputFile builds.
	 */
	private static String updateDevicePath(String userId, String token, String path) throws SQLException {
		String sExistPath = "";

		String sBackupSetId = "";

		String sDeviceName = "";

		String sSql =
				"SELECT Path, TokenMapping.BackupSetID, BackupSet.BackupSetName FROM TokenMapping INNER JOIN DevicePath ON DevicePath.UserID = TokenMapping.UserID AND DevicePath.Token = TokenMapping.Token INNER JOIN BackupSet ON TokenMapping.BackupSetID = BackupSet.BackupSetID AND TokenMapping.UserID = BackupSet.UserID WHERE TokenMapping.UserID = ? AND TokenMapping.Token = ?";

		Connection conn = getConnection(userId, token);

		PreparedStatement stmt = conn.prepareStatement(sSql);

		try {
			stmt.setString(1, userId);

			stmt.setString(2, token);

			ResultSet rs = stmt.executeQuery();

			try {
				if (rs.next()) {
					sExistPath = rs.getString(1);
					sBackupSetId = rs.getString(2);
					sDeviceName = rs.getString(3);
				}
			} finally {
				rs.close();

				rs = null;
			}
		} finally {
			stmt.close();

			stmt = null;
		}

		File fPath = new File(path);

		// A client that sends the backup set folder itself is moved to its parent, e.g. stored
		// name "Phone", ID "1700" and path "/mnt/x/Phone" holding "1700" become "/mnt/x".
		if (fPath.getName().equals(convertFolderName(sDeviceName))) {
			if ((new File(fPath, sBackupSetId)).exists())
				path = fPath.getParent();
		}

		if (!sExistPath.equals(path)) {
			PreparedStatement pstmt = null;

			sSql = "UPDATE DevicePath SET Path = ? WHERE UserID = ? AND Token = ?";

			try {
				// Set before the write; uploads and downloads for this token stop until
				// logStartBackup or logStartRestore removes it.
				hsPathUpdatedToken.add(userId + "+" + token);

				pstmt = conn.prepareStatement(sSql);

				try {
					// The canonical form is stored when it can be computed; otherwise the path is
					// kept as given.
					path = (new File(path)).getCanonicalPath();
				} catch (Exception e) {
				}

				pstmt.setString(1, path);

				pstmt.setString(2, userId);

				pstmt.setString(3, token);

				pstmt.executeUpdate();
			} finally {
				if (pstmt != null)
					pstmt.close();

				pstmt = null;
			}
		}

		return path + File.separator + convertFolderName(sDeviceName) + File.separator + sBackupSetId;
	}

	/**
	 * Inserts the device path in the home dir's database, binding the cache key to that database.
	 * A key already cached skips the insert by raising a "unique constraint failed" exception,
	 * which routes into the same UPDATE a real duplicate gets; other errors are rethrown as
	 * SQLException.
	 */
	private static void insertDevice(String userId, String token, String path, String homeDir) throws SQLException {
		Connection conn = null;

		PreparedStatement pstmt = null;

		String sSql = "INSERT INTO DevicePath(UserID, Token, Path) values(?, ?, ?)";

		try {
			// In that case the cached connection is used and homeDir is ignored.
			if (hmUserTokenConn.containsKey(getUserTokenConnKey(userId, token))) {
				conn = getConnection(userId, token);

				throw new Exception("unique constraint failed");
			}

			conn = getConnection(userId, token, homeDir);

			pstmt = conn.prepareStatement(sSql);

			pstmt.setString(1, userId);

			pstmt.setString(2, token);
			try {
				path = (new File(path)).getCanonicalPath();
			} catch (Exception e) {
			}

			pstmt.setString(3, path);

			pstmt.executeUpdate();
		} catch (Throwable t) {
			if (t.getMessage().toLowerCase().contains("unique constraint failed")) {
				sSql = "UPDATE DevicePath SET Path = ? WHERE UserID = ? AND Token = ?";

				PreparedStatement pstmt1 = conn.prepareStatement(sSql);

				try {
					pstmt1.setString(1, path);

					pstmt1.setString(2, userId);

					pstmt1.setString(3, token);

					pstmt1.executeUpdate();
				} finally {
					pstmt1.close();

					pstmt1 = null;
				}
			} else
				throw new SQLException(t.getMessage(), t);
		} finally {
			if (pstmt != null)
				pstmt.close();

			pstmt = null;
		}
	}

	/**
	 * Replaces each character in the set \ < > : " / | ? * with a space, the characters Windows
	 * forbids in file names, e.g. "A/B:C" becomes "A B C"; a null name throws
	 * NullPointerException.
	 */
	private static String convertFolderName(String sName) {
		return sName.replace('\\', ' ').replace('<', ' ').replace('>', ' ').replace(':', ' ').replace('"', ' ').replace('/', ' ').replace('|', ' ').replace('?', ' ').replace('*', ' ');
	}

	/**
	 * Reports whether an encrypted user ID and token have a device path, token row and backup set;
	 * when they do, it returns display name, device ID and the folder built from BackupSetName,
	 * not DisplayName.
	 */
	@GET
	@Path("/checkDeviceAdded")
	@Produces("application/json")
	public String checkDeviceAdded(@HeaderParam("userId") String userId, @HeaderParam("token") String token) {
		userId = convertUserIdParam(userId);

		JSONObject jResponse = new JSONObject();

		try {
			userId = decryptObcValue(userId);

			token = decryptObcValue(token);

			String sDeviceName = "";

			String sDeviceId = "";

			String sPath = "";

			String sBackupSetId = "";

			String sDeviceNameOld = "";

			boolean bExist = false;

			jResponse.put("result", false);

			try {
				String sSql =
						"SELECT DisplayName, DeviceID, Path, BackupSet.BackupSetID, BackupSet.BackupSetName FROM TokenMapping INNER JOIN BackupSet ON TokenMapping.BackupSetID = BackupSet.BackupSetID AND TokenMapping.UserID = BackupSet.UserID INNER JOIN DevicePath ON DevicePath.UserID = TokenMapping.UserID AND DevicePath.Token = TokenMapping.Token WHERE TokenMapping.UserID = ? AND TokenMapping.Token = ?";

				Connection conn = getConnection(userId, token);

				PreparedStatement stmt = conn.prepareStatement(sSql);

				try {
					stmt.setString(1, userId);

					stmt.setString(2, token);

					ResultSet rs = stmt.executeQuery();

					try {
						if (rs.next()) {
							bExist = true;

							sDeviceName = rs.getString(1);

							sDeviceId = rs.getString(2);

							sPath = rs.getString(3);

							sBackupSetId = rs.getString(4);

							sDeviceNameOld = rs.getString(5);
						}
					} finally {
						rs.close();

						rs = null;
					}
				} finally {
					stmt.close();

					stmt = null;
				}

				jResponse.put("exist", bExist);

				if (bExist) {
					jResponse.put("deviceName", sDeviceName);

					jResponse.put("deviceId", sDeviceId);

					jResponse.put("path", sPath + File.separator + convertFolderName(sDeviceNameOld) + File.separator + sBackupSetId);
				}

				jResponse.put("result", true);
			} catch (Throwable t) {
				jResponse.put("result", false);

				jResponse.put("message", t.getMessage());
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return jResponse.toString();
	}

	/**
	 * Removes a device in order: collects its backup set IDs, closes their open upload streams,
	 * deletes the device path and starts folder deletion, then removes the backup sets, the token
	 * row, orphaned sets and finally the cache key. A missing device path fails the call after its
	 * row is gone, skipping the later steps.
	 */
	@DELETE
	@Path("/deleteDevice")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/json")
	public String deleteDevice(@FormParam("userId") String userId, @FormParam("token") String token) {
		JSONObject jResponse = new JSONObject();

		try {
			userId = convertUserIdParam(userId);

			userId = decryptObcValue(userId);

			token = decryptObcValue(token);

			logToContext("[getConnection] delete device from cache, key=" + getUserTokenConnKey(userId, token));

			jResponse.put("result", false);

			try {
				ArrayList<String> alBackupSetId = new ArrayList<String>();

				try {
					String sSql = "SELECT BackupSetID FROM TokenMapping WHERE UserID = ? AND Token = ?";

					Connection conn = getConnection(userId, token);

					if (conn != null) {
						PreparedStatement stmt = conn.prepareStatement(sSql);

						try {
							stmt.setString(1, userId);

							stmt.setString(2, token);

							ResultSet rs = stmt.executeQuery();

							try {
								while (rs.next()) {
									alBackupSetId.add(rs.getString(1));
								}
							} finally {
								rs.close();

								rs = null;
							}
						} finally {
							stmt.close();

							stmt = null;
						}

						for (String sBackupSetId : alBackupSetId) {
							// Keys match doUpload's plain token+backupSetId concatenation.
							if (hmOpenedFile.containsKey(token + sBackupSetId)) {
								HashMap<String, OutputStream> hmStream = hmOpenedFile.get(token + sBackupSetId);

								for (Map.Entry<String, OutputStream> entry : hmStream.entrySet()) {
									try {
										entry.getValue().close();
									} catch (Throwable t) {
									}
								}
							}
						}
					}
				} catch (Throwable t) {
					ContextListener.getServletContext().log("[deleteDevice]", t);
				}

				deleteDeviceFile(userId, token);

				for (String sBackupSetId : alBackupSetId) {
					deleteDbBackupSet(sBackupSetId, userId, token);
				}

				deleteDbToken(userId, token);

				deleteBackupSetWithoutToken(userId, token);

				// Locked on the class because getConnection and updateConnectionToken modify the
				// same map under that lock.
				synchronized (RestService.class) {
					hmUserTokenConn.remove(getUserTokenConnKey(userId, token));
				}

				jResponse.put("result", true);
			} catch (Throwable t) {
				jResponse.put("result", false);

				if (ERROR_INVALID_TOKEN.equals(t.getMessage())) {
					jResponse.put("code", t.getMessage());
					jResponse.put("message", ERR_MSG_INVALID_TOKEN);
				} else {
					jResponse.put("code", "");
					jResponse.put("message", t.getMessage());
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return jResponse.toString();
	}

	/**
	 * Deletes the device path row, then starts removing "<path>/<converted backup set
	 * name>/<backupSetId>" on a background thread; throws "Path not found" when the token had no
	 * stored path.
	 */
	private static void deleteDeviceFile(String userId, String token) throws Exception {
		String sPath = "";

		String sSql = "SELECT Path FROM DevicePath WHERE UserID = ? AND Token = ?";

		Connection conn = getConnection(userId, token);

		if (conn != null) {
			PreparedStatement stmt = conn.prepareStatement(sSql);

			try {
				stmt.setString(1, userId);

				stmt.setString(2, token);

				ResultSet rs = stmt.executeQuery();

				try {
					if (rs.next()) {
						sPath = rs.getString(1);
					}
				} finally {
					rs.close();

					rs = null;
				}
			} finally {
				stmt.close();

				stmt = null;
			}

			sSql = "Delete FROM DevicePath WHERE UserID = ? AND Token = ?";

			PreparedStatement pstmt = conn.prepareStatement(sSql);

			try {
				pstmt.setString(1, userId);

				pstmt.setString(2, token);

				pstmt.executeUpdate();
			} finally {
				pstmt.close();

				pstmt = null;
			}

			// By this point the DevicePath row is already deleted.
			if (sPath == null || sPath.isEmpty()) {
				throw new Exception("Path not found");
			}

			String sBackupSetName = "";

			String sBackupSetId = "";

			sSql =
					"SELECT BackupSetName, TokenMapping.BackupSetID FROM TokenMapping INNER JOIN BackupSet ON TokenMapping.BackupSetID = BackupSet.BackupSetID AND TokenMapping.UserID = BackupSet.UserID WHERE TokenMapping.UserID = ? AND TokenMapping.Token = ?";

			PreparedStatement pstmt1 = conn.prepareStatement(sSql);

			try {
				pstmt1.setString(1, userId);

				pstmt1.setString(2, token);

				ResultSet rs = pstmt1.executeQuery();

				try {
					if (rs.next()) {
						sBackupSetName = rs.getString(1);

						sBackupSetId = rs.getString(2);
					}
				} finally {
					rs.close();

					rs = null;
				}
			} finally {
				pstmt1.close();

				pstmt1 = null;
			}

			sBackupSetName = convertFolderName(sBackupSetName);

			// With no backup set name nothing on disk is removed.
			if (sBackupSetName.length() > 0) {
				sPath = sPath + File.separator + sBackupSetName;

				(new Thread(new DeleteDirJob(new File(sPath), sBackupSetId))).start();
			}
		}
	}

	/**
	 * Echoes the "data" header back with result true.
	 */
	@GET
	@Path("/testConnection")
	@Produces("application/json")
	public String testConnection(@HeaderParam("data") String data) {
		JSONObject jResponse = new JSONObject();

		try {
			jResponse.put("result", true);

			jResponse.put("data", data);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return jResponse.toString();
	}

	/**
	 * Deletes "<fDir>/<backupSetId>" and then fDir as well when nothing else is left in it.
	 */
	private static class DeleteDirJob implements Runnable {
		@Override
		public void run() {
			try {
				FileUtils.deleteDirectory(new File(fDir, sBackupSetId));

				if (fDir.listFiles().length == 0)
					FileUtils.deleteDirectory(fDir);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public DeleteDirJob(File fDir, String sBackupSetId) {
			this.fDir = fDir;

			this.sBackupSetId = sBackupSetId;
		}

		private File fDir;

		private String sBackupSetId;
	}

	public static void main(String[] args) {
	}

	/**
	 * Key format shared by hmUserTokenConn, hsNewDevice and hmReadyDevice; hsPathUpdatedToken uses
	 * '+' instead.
	 */
	private static String getUserTokenConnKey(String userId, String token) {
		return userId + USER_TOKEN_SEPARATOR + token;
	}

	/**
	 * Wraps the stream with the shared encrypt cipher, built on first use.
	 */
	private static synchronized CipherOutputStream encryptUserData(FileOutputStream fos) throws Exception {
		if (encrypt == null) {
			Key aesKey = new SecretKeySpec("PLACEHOLDER_KEY!".getBytes(), "AES");

			encrypt = Cipher.getInstance("AES");

			encrypt.init(Cipher.ENCRYPT_MODE, aesKey);
		}

		return new CipherOutputStream(fos, encrypt);
	}

	/**
	 * Wraps the stream with the shared decrypt cipher, built on first use.
	 */
	private static synchronized CipherInputStream decryptUserData(FileInputStream fis) throws Exception {
		if (decrypt == null) {
			Key aesKey = new SecretKeySpec("PLACEHOLDER_KEY!".getBytes(), "AES");

			decrypt = Cipher.getInstance("AES");

			decrypt.init(Cipher.DECRYPT_MODE, aesKey);
		}

		return new CipherInputStream(fis, decrypt);
	}

	/**
	 * Stores the encrypted 2FA blob for a backup set, keeping up to ROTATE_MAX older copies.
	 * Errors are reported only in the JSON body, with code 10003 for a full disk.
	 */
	@PUT
	@Path("/upload2fa")
	@Consumes("application/json")
	@Produces("text/plain")
	public String doUpload2fa(@HeaderParam("userId") String userId, @HeaderParam("token") String token, @HeaderParam("backupJob") String backupJob, @HeaderParam("backupSetId") String backupSetId,
			InputStream is) {
		JSONObject jResponse = new JSONObject();

		try {
			userId = convertUserIdParam(userId);

			checkUserIdToken(userId, token);

			String filePath = backupSetId + File.separator + ENCRYPTED_2FA_FILE_NAME;

			File fOutput = getOutputFile(userId, token, backupSetId, filePath);

			File fParent = fOutput.getParentFile();

			if (!FileUtil.exists(fParent)) {
				FileUtil.mkdirs(fParent, true, true);
			}

			writeEncryptedFile(is, fOutput, true);

			jResponse.put("result", true);

			return jResponse.toString();
		} catch (ServerCodeExpt e) {
			logToContext("Error: " + e.getMessage(), e);

			jResponse.put("result", false);
			jResponse.put("code", e.getMessage());

			return jResponse.toString();
		} catch (Throwable t) {
			t.printStackTrace();

			if (isDiskFullError(t)) {
				jResponse.put("result", false);
				jResponse.put("code", ERROR_DB_FULL);

				return jResponse.toString();
			}

			jResponse.put("result", false);
			jResponse.put("code", t.getMessage());

			return jResponse.toString();
		}
	}

	/**
	 * Returns the decrypted 2FA blob of a backup set as "data". When it is absent, an older
	 * "<user>/<user>.json" file is copied to the new place first; without either, code 10008 is
	 * returned.
	 */
	@GET
	@Path("/restore2fa")
	@Produces("application/json")
	public String doDownload2fa(@HeaderParam("userId") String userId, @HeaderParam("token") String token, @HeaderParam("backupSetId") String backupSetId) {

		JSONObject jResponse = new JSONObject();
		try {
			userId = convertUserIdParam(userId);

			checkUserIdToken(userId, token);

			String filePath = backupSetId + File.separator + ENCRYPTED_2FA_FILE_NAME;

			File fSrc = getOutputFile(userId, token, backupSetId, filePath);

			if (!fSrc.exists()) {
				String userIdConvertFolderName = convertFolderName(userId);
				String sOldFilePath = userIdConvertFolderName + File.separator + userIdConvertFolderName + ".json";
				File fOldFilePath = getOutputFile(userId, token, backupSetId, sOldFilePath);

				if (fOldFilePath.exists()) {
					File fParent = fSrc.getParentFile();

					if (!fParent.exists()) {
						fParent.mkdirs();
					}
					copyFile(fOldFilePath, fSrc);
				}
			}
			logToContext("getOutputFile " + fSrc.exists());
			if (!fSrc.exists()) {
				logToContext("File " + fSrc.getPath() + " does not exist");
				throw new ServerCodeExpt(ERROR_2FA_FILE_NOT_EXIST, STATUS_CODE_CONTINUE_WITHOUT_RETRY);
			}

			FileInputStream is = new FileInputStream(fSrc.getAbsolutePath());

			CipherInputStream in = decryptUserData(is);

			// The whole decrypted file is held in memory and returned as a string.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {

				byte[] abBuffer = new byte[8 * 1024];
				int iRead;
				while ((iRead = in.read(abBuffer, 0, abBuffer.length)) != -1) {
					if (iRead == 0) {
						continue;
					}
					baos.write(abBuffer, 0, iRead);
				}

			} finally {
				try {
					in.close();
				} finally {
					baos.close();
				}
			}

			jResponse.put("result", true);
			jResponse.put("data", new String(baos.toByteArray()));
			return jResponse.toString();

		} catch (ServerCodeExpt e) {
			logToContext("Error: " + e.getMessage(), e);
			jResponse.put("result", false);
			jResponse.put("code", e.getMessage());

			return jResponse.toString();
		} catch (Throwable t) {
			logToContext("Error: " + t.getMessage(), t);
			jResponse.put("result", false);
			jResponse.put("message", t.getMessage());

			return jResponse.toString();
		}

	}

	/**
	 * Replaces the encrypted settings blob through a ".tmp" file, without rotation; a
	 * ServerCodeExpt keeps its own status, and other failures answer 500.
	 */
	@PUT
	@Path("/uploadSettings")
	@Consumes("application/json")
	@Produces("text/plain")
	public Response doUploadSettings(@HeaderParam("userId") String userId, @HeaderParam("token") String token, @HeaderParam("backupSetId") String backupSetId, InputStream is) {
		JSONObject jResponse = new JSONObject();
		try {
			userId = convertUserIdParam(userId);

			checkUserIdToken(userId, token);

			logToContext("backupSetId " + backupSetId);

			String filePath = backupSetId + File.separator + ENCRYPTED_SETTINGS_FILE_NAME;

			File fOutput = getOutputFile(userId, token, backupSetId, filePath);

			File fTmpOutput = new File(fOutput.getParentFile(), fOutput.getName() + ".tmp");

			writeEncryptedFile(is, fTmpOutput, false);

			if (fOutput.exists())
				fOutput.delete();

			fTmpOutput.renameTo(fOutput);

			jResponse.put("result", true);

			ResponseBuilder rspbdr = Response.status(Response.Status.OK).entity(jResponse.toString());

			rspbdr.header(HEADER_KEEP_ALIVE_KEY, HEADER_KEEP_ALIVE_VALUE);

			return rspbdr.build();
		} catch (ServerCodeExpt e) {
			jResponse.put("result", false);
			jResponse.put("code", e.getMessage());

			ResponseBuilder rspbdr = Response.status(e.getStatusCode()).entity(jResponse.toString());

			rspbdr.header(HEADER_KEEP_ALIVE_KEY, HEADER_KEEP_ALIVE_VALUE);

			return rspbdr.build();
		} catch (Throwable t) {
			t.printStackTrace();

			int iStatusCode = 500;

			if (isDiskFullError(t)) {
				jResponse.put("result", false);
				jResponse.put("code", ERROR_DB_FULL);
			} else {
				jResponse.put("result", false);
				jResponse.put("code", t.getMessage());
			}
			ResponseBuilder rspbdr = Response.status(iStatusCode).entity(jResponse.toString());

			rspbdr.header(HEADER_KEEP_ALIVE_KEY, HEADER_KEEP_ALIVE_VALUE);

			return rspbdr.build();
		}
	}

	/**
	 * Returns the decrypted settings blob, first copying an older "<user>/<user>.settings" file
	 * into place when needed; absence answers code 10007 in the JSON body.
	 */
	@GET
	@Path("/restoreSettings")
	@Produces("application/json")
	public String doDownloadSettings(@HeaderParam("userId") String userId, @HeaderParam("token") String token, @HeaderParam("backupSetId") String backupSetId) {

		JSONObject jResponse = new JSONObject();
		try {
			userId = convertUserIdParam(userId);

			checkUserIdToken(userId, token);

			String filePath = backupSetId + File.separator + ENCRYPTED_SETTINGS_FILE_NAME;

			File fSrc = getOutputFile(userId, token, backupSetId, filePath);

			if (!fSrc.exists()) {
				String userIdConvertFolderName = convertFolderName(userId);
				String sOldFilePath = userIdConvertFolderName + File.separator + userIdConvertFolderName + ".settings";
				File fOldFilePath = getOutputFile(userId, token, backupSetId, sOldFilePath);

				if (fOldFilePath.exists()) {
					File fParent = fSrc.getParentFile();

					if (!fParent.exists()) {
						fParent.mkdirs();
					}
					copyFile(fOldFilePath, fSrc);
				}
			}
			logToContext("get OutputFile " + fSrc.exists());

			if (!fSrc.exists()) {
				logToContext("File " + fSrc.getPath() + " does not exist");
				throw new ServerCodeExpt(ERROR_FILE_NOT_EXIST, 500);
			}

			FileInputStream is = new FileInputStream(fSrc.getAbsolutePath());

			CipherInputStream in = decryptUserData(is);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {

				byte[] abBuffer = new byte[8 * 1024];
				int iRead;
				while ((iRead = in.read(abBuffer, 0, abBuffer.length)) != -1) {
					if (iRead == 0) {
						continue;
					}
					baos.write(abBuffer, 0, iRead);
				}
			} finally {
				try {
					in.close();
				} finally {
					baos.close();
				}
			}

			jResponse.put("result", true);

			jResponse.put("data", new String(baos.toByteArray()));
			return jResponse.toString();
		} catch (ServerCodeExpt e) {
			logToContext("ERROR Message " + e);

			logToContext("Error: " + e.getMessage(), e);

			jResponse.put("result", false);
			jResponse.put("code", e.getMessage());

			return jResponse.toString();
		} catch (Throwable t) {
			logToContext("Error: " + t.getMessage(), t);
			jResponse.put("result", false);
			jResponse.put("code", t.getMessage());

			return jResponse.toString();
		}

	}

	/**
	 * Accepts loopback callers only. For each connector with an SSL host whose truststore file
	 * equals the given path, it sets the new truststore password and reloads that connector's SSL
	 * configuration; "msg" becomes "Started" when any matched.
	 */
	@POST
	@Path("/restartConnector")
	@Consumes({ "application/x-www-form-urlencoded" })
	@Produces({ "application/json" })
	public String restartConnector(@Context final HttpServletRequest request, @FormParam("keystoreFile") String sTargetKeyStoreFile, @FormParam("keystorePass") String sKeystorePass) {
		JSONObject jsonObject = new JSONObject();

		try {
			if (!InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress())
				throw new RuntimeException("[restartConnector] Access denied: " + request.getRemoteAddr());

			StandardService svc = getCatalinaService();

			if (svc == null) {
				throw new RuntimeException("[WebServerManager.refreshTrustStore] Catalina service not found.");
			}

			Connector[] conns = svc.findConnectors();
			for (Connector connTemp : conns) {
				SSLHostConfig[] sslHostConfigs = connTemp.findSslHostConfigs();
				boolean bFound = false;
				for (SSLHostConfig sslHostConfig : sslHostConfigs) {
					String sKeystoreFile = sslHostConfig.getTruststoreFile();
					// A null keystoreFile throws here and is reported as result false.
					if (sTargetKeyStoreFile.equals(sKeystoreFile)) {
						sslHostConfig.setTruststorePassword(sKeystorePass);
						bFound = true;
					}
				}

				if (!bFound)
					continue;

				ProtocolHandler protocolHandler = connTemp.getProtocolHandler();
				if (protocolHandler instanceof AbstractHttp11Protocol) {
					((AbstractHttp11Protocol<?>) protocolHandler).reloadSslHostConfigs();
				}

				jsonObject.put("msg", "Started");
			}

			jsonObject.put("result", true);
		} catch (Throwable e) {
			jsonObject.put("result", false);
			jsonObject.put("code", "Error");
			jsonObject.put("msg", e.getMessage());
		}

		return jsonObject.toString();
	}

	/**
	 * Reaches the running Tomcat server through Bootstrap's private static "daemon" field and
	 * getServer method by reflection, then returns its service named "Catalina".
	 */
	private static StandardService getCatalinaService() throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Class<?> clsBootStrap = Class.forName("org.apache.catalina.startup.Bootstrap");
		Field fDaemon = clsBootStrap.getDeclaredField("daemon");
		fDaemon.setAccessible(true);
		Bootstrap boot = (Bootstrap) fDaemon.get(null);
		Method mGetServer = clsBootStrap.getDeclaredMethod("getServer");
		mGetServer.setAccessible(true);
		StandardServer server = (StandardServer) mGetServer.invoke(boot);
		return (StandardService) server.findService("Catalina");
	}

	/**
	 * Changes PRINT_DEBUG_MSG, which the single-argument logToContext reads on every call.
	 */
	public static void setPrintDebugMsg(boolean bPrintDebugMsg) {
		PRINT_DEBUG_MSG = bPrintDebugMsg;
	}

	/**
	 * Adds BackupSet.DisplayName to older databases, filled from BackupSetName; failures are only
	 * logged.
	 */
	private static void checkNewColumn(Connection conn) {
		try {
			if (!checkColumnExists(conn, "BackupSet", "DisplayName")) {
				addColumn(conn, "BackupSet", "DisplayName", "BackupSetName");
			}
		} catch (Throwable t) {
			logToContext("Failed to create new column. " + t.getMessage());
		}
	}

	private static boolean checkColumnExists(Connection conn, String sTable, String sColumn) throws SQLException {
		String sSql = "SELECT COUNT(*) FROM pragma_table_info('" + sTable + "') WHERE name='" + sColumn + "'";

		boolean bExists = false;

		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sSql);
			try {
				while (rs.next()) {
					if (rs.getInt(1) == 1) {
						bExists = true;
						break;
					}
				}
			} finally {
				rs.close();

				rs = null;
			}
		} finally {
			stmt.close();
		}
		return bExists;
	}

	/**
	 * Adds a TEXT column and, when a source column is given, copies its value into every row.
	 */
	private static void addColumn(Connection conn, String sTable, String sNewColumn, String sValueColumn) throws SQLException {
		String sSql = "ALTER TABLE " + sTable + " ADD COLUMN " + sNewColumn + " TEXT";

		Statement stmt = conn.createStatement();
		try {
			int iResult = stmt.executeUpdate(sSql);

			System.out.println("result = " + iResult);
		} finally {
			stmt.close();
		}

		if (sValueColumn != null && !sValueColumn.isEmpty()) {
			sSql = "UPDATE " + sTable + " SET " + sNewColumn + " = " + sValueColumn;

			stmt = conn.createStatement();
			try {
				int iResult = stmt.executeUpdate(sSql);

				System.out.println("result = " + iResult);
			} finally {
				stmt.close();
			}
		}
	}

	/**
	 * Treats DiskFullException, an IOException mentioning "not enough space", or any message
	 * containing " full" or "no space" as a full disk, compared in lower case, e.g. "No space left
	 * on device" matches.
	 */
	private boolean isDiskFullError(Throwable t) {
		String sMsg = t.getMessage() == null ? "" : t.getMessage().toLowerCase();

		return (t instanceof DiskFullException) || ((t instanceof IOException) && sMsg.contains("not enough space")) || sMsg.contains(" full") || sMsg.contains("no space");
	}

	/**
	 * Only an SQLException whose message contains "SQLITE_FULL" counts.
	 */
	private boolean isSQLFullError(Throwable t) {
		return (t instanceof SQLException) && t.getMessage().contains("SQLITE_FULL");
	}

	/**
	 * Shifts f.9 to f.10 down to f.1 to f.2, deleting each target first, then moves f to f.1 and
	 * creates a new empty f.
	 */
	private static void rotate(File f) throws IOException {
		String sFilePath = f.getPath();

		for (int i = ROTATE_MAX - 1; i >= 1; i--) {
			File fCurrent = new File(sFilePath + "." + i);
			File fNext = new File(sFilePath + "." + (i + 1));

			if (fCurrent.exists()) {
				if (fNext.exists())
					fNext.delete();

				fCurrent.renameTo(fNext);
			}
		}

		f.renameTo(new File(sFilePath + ".1"));

		FileUtil.createFile(f);
	}

	/**
	 * Rotates or recreates the target, then encrypts the input stream into it; closing the
	 * CipherOutputStream writes the final block and closes the file stream.
	 */
	private static void writeEncryptedFile(InputStream is, File f, boolean bRotate) throws Exception {
		if (bRotate) {
			rotate(f);
		} else {
			if (f.exists())
				f.delete();

			f.createNewFile();
		}

		int iRead = 0;
		byte[] abRead = new byte[8192];

		FileOutputStream fos = new FileOutputStream(f);

		CipherOutputStream out = encryptUserData(fos);

		try {
			while ((iRead = is.read(abRead)) != -1) {
				if (iRead == 0) {
					continue;
				}

				out.write(abRead, 0, iRead);
			}
		} finally {
			out.close();

			out = null;
		}
	}

}
