/*
 * Integration tests that drive the running backup service over HTTP with java.net.http, checking
 * JSON replies, status codes, a "code" response header and the files written under DATA. Most
 * tests first call register with their own user id, and ids, backup set ids and folders are all
 * derived from that id, so tests do not share state. The encoded ids and the encrypted user.dat
 * that the service expects are built locally by encode and writeUserData. One test instead starts
 * RestService directly inside the test JVM.
 */
package com.ixdaria.mbs.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaria.afc.util.FileUtil;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class RestServiceIT {
	/**
	 * Base service URL, overridable with the mbs.url system property; each request path is
	 * appended to it.
	 */
	private static final String URL = System.getProperty("mbs.url", "http://localhost:8080/mbs/service");

	/**
	 * Scratch root for device and home folders, made absolute so that paths sent to the service
	 * name the same place in both processes.
	 */
	private static final File DATA = new File(System.getProperty("mbs.data", "target/mbs-data"), "it").getAbsoluteFile();

	/**
	 * user.dat inside the deployed web application's WEB-INF, which writeUserData replaces to set
	 * per-user status.
	 */
	private static final File USER_DATA = new File(System.getProperty("mbs.webinf", "target/cargo/configurations/tomcat11x/webapps/mbs/WEB-INF"), "user.dat");

	/**
	 * Device name sent by register and expected as a folder level under each device path.
	 */
	private static final String DEVICE_NAME = "Pixel 8";

	/**
	 * One shared client for all requests, including the asynchronous one.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeAll
	public static void clearData() throws Exception {
		FileUtil.deleteTree(DATA);
	}

	// The data home file is read at start, relative homes against app.dir; a home listed later is found on a cache miss
	@Test
	public void startUpLoadsTokenDatabases() throws Exception {
		// register writes the token database under DATA/home3001 before the service code is
		// started here in the test JVM.
		register("3001", "tok3001");

		File fList = new File(DATA, "home.list");

		Files.writeString(fList.toPath(), "home3001\n");

		// data.dir names the home list file itself, and app.dir lets the relative entry home3001
		// resolve to DATA/home3001.
		System.setProperty("data.dir", fList.getPath());

		System.setProperty("app.dir", DATA.getPath());

		RestService.initMbs();

		assertTrue(RestService.isTokenFound("tok3001", "3001"));

		// A known user with an unknown token must still be rejected.
		assertFalse(RestService.isTokenFound("other", "3001"));

		// User 3002 is added after start-up and listed by absolute path, so no app.dir resolution
		// is involved.
		register("3002", "tok3002");

		Files.writeString(fList.toPath(), "home3001\n" + new File(DATA, "home3002").getPath() + "\n");

		assertTrue(RestService.isTokenFound("tok3002", "3002"));
	}

	@Test
	public void testConnectionEchoesData() throws Exception {
		// get sends its pairs as request headers, not query parameters, so data=hi travels as a
		// header.
		JSONObject jReply = get("/testConnection", "data", "hi");

		assertTrue(jReply.getBoolean("result"));

		assertEquals("hi", jReply.getString("data"));
	}

	@Test
	public void getMacAddressAnswersALocalInterface() throws Exception {
		// Collects each local MAC as lowercase colon-separated hex; the check assumes the service
		// runs on this machine.
		List<String> alMac = new ArrayList<String>();

		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] abMac = ni.getHardwareAddress();

			if (abMac != null && abMac.length > 0) {
				StringBuilder sbMac = new StringBuilder();

				for (byte b : abMac)
					sbMac.append(sbMac.length() > 0 ? ":" : "").append(String.format("%02x", b));

				alMac.add(sbMac.toString());
			}
		}

		String sReply = new String(send("GET", "/getMacAddress", BodyPublishers.noBody(), null).body());

		// An empty reply passes only when every local MAC starts with 00:00:00; with no hardware
		// addresses at all, allMatch on the empty stream is true.
		assertTrue(alMac.contains(sReply) || (sReply.isEmpty() && alMac.stream().allMatch(s -> s.startsWith("00:00:00"))), sReply);
	}

	@Test
	public void devicesAreAddedMovedAndDeleted() throws Exception {
		File fDevice = register("3003", "tok3003");

		assertTrue(new File(DATA, "home3003/mobile/db/token.db").exists());

		// Plain, unencoded ids must not match; optBoolean gives false when exist is absent.
		assertFalse(get("/checkDeviceAdded", "userId", "3003", "token", "tok3003").optBoolean("exist"));

		JSONObject jReply = get("/checkDeviceAdded", "userId", obc("3003"), "token", obc("tok3003"));

		assertTrue(jReply.getBoolean("exist"));

		assertEquals(DEVICE_NAME, jReply.getString("deviceName"));

		assertEquals("dev3003", jReply.getString("deviceId"));

		// The device path is the registered folder, then the device name, then the backup set id.
		assertEquals(new File(fDevice, DEVICE_NAME + "/17000003003").getPath(), jReply.getString("path"));

		File fMoved = new File(DATA, "moved3003");

		jReply = form("POST", "/updateDevicePath", "userId", obc("3003"), "token", obc("tok3003"), "path", fMoved.getPath());

		assertEquals(new File(fMoved, DEVICE_NAME + "/17000003003").getPath(), jReply.getString("path"));

		// This upload comes before logStartBackup and is expected to be refused with 521 and code
		// header 10006.
		HttpResponse<byte[]> response = upload("3003", "tok3003", "/17000003003/a.txt", "data".getBytes(), 4);

		assertEquals(521, response.statusCode());

		assertEquals("10006", response.headers().firstValue("code").orElse(""));

		get("/logStartBackup", ids("3003", "tok3003", "deviceId", "dev3003"));

		// After logStartBackup, whose reply is not checked, the same upload succeeds and lands
		// under the moved path.
		assertEquals(201, upload("3003", "tok3003", "/17000003003/a.txt", "data".getBytes(), 4).statusCode());

		File fBackup = new File(fMoved, DEVICE_NAME + "/17000003003");

		assertTrue(new File(fBackup, "a.txt").exists());

		assertTrue(form("DELETE", "/deleteDevice", "userId", obc("3003"), "token", obc("tok3003")).getBoolean("result"));

		assertFalse(get("/checkTokenExist", ids("3003", "tok3003")).getBoolean("isExist"));

		// The backup folder may be removed after the reply, so the test polls up to 50 times at
		// 100 ms, about five seconds, before asserting.
		for (int i = 0; i < 50 && fBackup.exists(); i++)
			Thread.sleep(100);

		assertFalse(fBackup.exists());

		File fPlain = new File(DATA, "plain.txt");

		Files.writeString(fPlain.toPath(), "x");

		// The home folder lies under a regular file, so it can never be created and addDevice is
		// expected to fail.
		jReply = form("POST", "/addDevice", "userId", obc("3019"), "token", obc("tok3019"), "path", new File(DATA, "device3019").getPath(), "homeDir", new File(fPlain, "home").getPath());

		assertFalse(jReply.getBoolean("result"));
	}

	@Test
	public void tokensAreAddedUpdatedAndDeleted() throws Exception {
		register("3004", "tok3004");

		assertTrue(get("/checkTokenExist", ids("3004", "tok3004")).getBoolean("isExist"));

		// updateToken swaps tok3004 for new3004 and replies with the set id that ids() derives,
		// 17000003004.
		JSONObject jReply = form("POST", "/updateToken", "userId", "3004", "token", "new3004", "oldToken", "tok3004", "deviceId", "dev3004", "deviceType", "1", "deviceName", "Pixel 9");

		assertEquals("17000003004", jReply.getString("backupSetId"));

		assertTrue(get("/checkTokenExist", ids("3004", "new3004")).getBoolean("isExist"));

		assertFalse(get("/checkTokenExist", ids("3004", "tok3004")).getBoolean("isExist"));

		assertEquals(200, send("DELETE", "/deleteToken", BodyPublishers.noBody(), null, ids("3004", "new3004")).statusCode());

		assertFalse(get("/checkTokenExist", ids("3004", "new3004")).getBoolean("isExist"));
	}

	@Test
	public void backupSetsAreListedDatedAndDeleted() throws Exception {
		// Users 3005 and 3020 share the home folder home3005, and unlike register neither calls
		// setDeviceReady.
		form("POST", "/addDevice", "userId", obc("3005"), "token", obc("tok3005"), "path", new File(DATA, "device3005").getPath(), "homeDir", new File(DATA, "home3005").getPath());

		form("POST", "/addDevice", "userId", obc("3020"), "token", obc("tok3020"), "path", new File(DATA, "device3020").getPath(), "homeDir", new File(DATA, "home3005").getPath());

		form("POST", "/addToken", "userId", "3020", "token", "tok3020", "backupSetId", "17000003020", "deviceId", "dev3020", "deviceName", DEVICE_NAME, "deviceType", "1");

		// User 3005's token is added with an empty device name.
		form("POST", "/addToken", "userId", "3005", "token", "tok3005", "backupSetId", "17000003005", "deviceId", "dev3005", "deviceName", "", "deviceType", "1");

		assertTrue(form("POST", "/addBackupSet", "userId", "3005", "token", "tok3005", "backupSetId", "17000003005", "backupSetName", "Tablet", "device", "2").getBoolean("result"));

		JSONObject jSet = get("/listBackupSet", ids("3005", "tok3005")).getJSONArray("data").getJSONObject(0);

		assertEquals("17000003005", jSet.getString("ID"));

		assertEquals("Tablet", jSet.getString("Name"));

		assertEquals(2, jSet.getInt("Device"));

		// LastBackup is absent until updateLastBackup has run.
		assertFalse(jSet.has("LastBackup"));

		assertTrue(new JSONObject(new String(send("PUT", "/updateLastBackup", BodyPublishers.noBody(), null, ids("3005", "tok3005")).body())).getBoolean("result"));

		jSet = get("/listBackupSet", ids("3005", "tok3005")).getJSONArray("data").getJSONObject(0);

		// LastBackup is parsed as local time in yyyy-MM-dd HH:mm:ss and must lie within one minute
		// of now.
		long lLastBackup = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jSet.getString("LastBackup")).getTime();

		assertTrue(Math.abs(System.currentTimeMillis() - lLastBackup) < 60000, jSet.toString());

		// Explicit headers are used because ids() would supply 3005's own set id; 3005's token is
		// expected not to delete 3020's set, which stays listed.
		send("DELETE", "/deleteBackupSet", BodyPublishers.noBody(), null, "userId", "3005", "token", "tok3005", "backupSetId", "17000003020");

		assertEquals(1, get("/listBackupSet", ids("3020", "tok3020")).getJSONArray("data").length());

		// Through ids() the set id is 17000003005, so this deletes 3005's own set and its list
		// ends empty.
		send("DELETE", "/deleteBackupSet", BodyPublishers.noBody(), null, ids("3005", "tok3005"));

		assertTrue(get("/listBackupSet", ids("3005", "tok3005")).getJSONArray("data").isEmpty());
	}

	@Test
	public void backupPermissionFollowsUserData() throws Exception {
		register("3006", "tok3006");

		register("3007", "tok3007");

		// statusId 0 enables backup for 3006; statusId 3 disables it for 3007, and both
		// checkBackupEnabled and logStartBackup report that as obcErrorCode "3".
		writeUserData("{\"3006\":{\"statusId\":0},\"3007\":{\"statusId\":3}}");

		// checkBackupEnabled is sent without a backupSetId header, while logStartBackup gets one
		// through ids().
		assertTrue(get("/checkBackupEnabled", "userId", "3006", "token", "tok3006", "deviceId", "dev3006").getBoolean("enabled"));

		assertTrue(get("/logStartBackup", ids("3006", "tok3006", "deviceId", "dev3006")).getBoolean("enabled"));

		JSONObject jReply = get("/checkBackupEnabled", "userId", "3007", "token", "tok3007", "deviceId", "dev3007");

		assertFalse(jReply.getBoolean("enabled"));

		assertEquals("3", jReply.getString("obcErrorCode"));

		jReply = get("/logStartBackup", ids("3007", "tok3007", "deviceId", "dev3007"));

		assertFalse(jReply.getBoolean("enabled"));

		assertEquals("3", jReply.getString("obcErrorCode"));

		assertTrue(get("/logStartRestore", ids("3006", "tok3006")).getBoolean("result"));
	}

	@Test
	public void filesAreUploadedListedAndDeleted() throws Exception {
		File fBackup = new File(register("3008", "tok3008"), DEVICE_NAME + "/17000003008");

		byte[] abData = "backup data".getBytes();

		// lastModified and creationTime travel as extra headers after fileSize, and the stored
		// file's modification time must equal lastModified.
		assertEquals(201, upload("3008", "tok3008", "/17000003008/docs/a.txt", abData, abData.length, "lastModified", "1600000000000", "creationTime", "1500000000000").statusCode());

		// A second file in docs makes the folder listing below return two entries; this upload's
		// reply is not checked.
		upload("3008", "tok3008", "/17000003008/docs/b.txt", abData, abData.length);

		File fFile = new File(fBackup, "docs/a.txt");

		assertEquals(1600000000000L, fFile.lastModified());

		assertArrayEquals(abData, send("GET", "/downloadFile", BodyPublishers.noBody(), null, ids("3008", "tok3008", "filePath", "/17000003008/docs/a.txt")).body());

		JSONArray jaFile = new JSONObject(new String(send("GET", "/getFileAttribute", BodyPublishers.noBody(), null, ids("3008", "tok3008", "filePath", "/17000003008/docs/a.txt")).body())).getJSONArray("data");

		assertEquals(1, jaFile.length());

		assertEquals(abData.length, jaFile.getJSONObject(0).getLong("size"));

		assertEquals(1600000000000L, jaFile.getJSONObject(0).getLong("lastModified"));

		// Asked for a folder, getFileAttribute lists its entries, here a.txt and b.txt.
		jaFile = new JSONObject(new String(send("GET", "/getFileAttribute", BodyPublishers.noBody(), null, ids("3008", "tok3008", "filePath", "/17000003008/docs")).body())).getJSONArray("data");

		assertEquals(2, jaFile.length());

		JSONObject jReply = get("/getDbInfo", ids("3008", "tok3008", "filePath", "/17000003008/docs/a.txt"));

		assertEquals(abData.length, jReply.getLong("size"));

		assertEquals(1600000000000L, jReply.getLong("lastModified"));

		// The header is named filepath here; HTTP header names are case-insensitive, so it carries
		// the same field as filePath.
		jReply = new JSONObject(new String(send("DELETE", "/deleteFile", BodyPublishers.noBody(), null, ids("3008", "tok3008", "filepath", "/17000003008/docs/a.txt")).body()));

		assertEquals("/17000003008/docs/a.txt", jReply.getString("deletedPath"));

		assertFalse(fFile.exists());
	}

	@Test
	public void twoFactorDataIsRestored() throws Exception {
		register("3009", "tok3009");

		String sJson = "{\"accounts\":[\"mail\"]}";

		// The 2FA JSON goes as the request body, and restore2fa must hand back exactly the same
		// text in data.
		assertTrue(put("/upload2fa", sJson, ids("3009", "tok3009")).getBoolean("result"));

		assertEquals(sJson, get("/restore2fa", ids("3009", "tok3009")).getString("data"));
	}

	@Test
	public void settingsAreRestored() throws Exception {
		register("3010", "tok3010");

		// The reply to this upload is not checked before the settings are stored.
		upload("3010", "tok3010", "/17000003010/a.txt", "data".getBytes(), 4);

		String sJson = "{\"wifiOnly\":true}";

		assertTrue(put("/uploadSettings", sJson, ids("3010", "tok3010")).getBoolean("result"));

		assertEquals(sJson, get("/restoreSettings", ids("3010", "tok3010")).getString("data"));
	}

	@Test
	public void restartConnectorReachesCatalinaService() throws Exception {
		// From localhost, a keystore path that does not exist is still expected to give result
		// true and no msg field.
		JSONObject jReply = form("POST", "/restartConnector", "keystoreFile", new File(DATA, "none.jks").getPath(), "keystorePass", "secret");

		assertTrue(jReply.getBoolean("result"), jReply.toString());

		assertFalse(jReply.has("msg"));

		// Each up, non-loopback IPv4 address of this machine is tried in turn, and each such
		// request must be refused with result false.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(ni.getInetAddresses())) {
				if (ni.isUp() && !address.isLoopbackAddress() && address instanceof Inet4Address) {
					// replace only changes the URL when it contains localhost, as the default
					// does; this body is hand-encoded with a relative keystore name.
					HttpRequest request = HttpRequest.newBuilder(URI.create(URL.replace("localhost", address.getHostAddress()) + "/restartConnector"))
							.header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString("keystoreFile=none.jks&keystorePass=secret")).build();

					assertFalse(new JSONObject(CLIENT.send(request, BodyHandlers.ofString()).body()).getBoolean("result"));
				}
			}
		}
	}

	@Test
	public void unknownTokenIsInvalid() throws Exception {
		// User 3011 is never registered, so its token is unknown to every call below.
		JSONObject jReply = get("/listBackupSet", ids("3011", "unknown"));

		assertFalse(jReply.getBoolean("result"));

		assertEquals("10002", jReply.getString("code"));

		assertEquals("INVALID_TOKEN", jReply.getString("message"));

		assertEquals("10002", get("/logStartBackup", ids("3011", "unknown")).getString("code"));

		// checkBackupEnabled differs from the other calls: result stays true, enabled is false and
		// the token failure comes back as obcErrorCode 10002.
		jReply = get("/checkBackupEnabled", "userId", "3011", "token", "unknown");

		assertTrue(jReply.getBoolean("result"));

		assertFalse(jReply.getBoolean("enabled"));

		assertEquals("10002", jReply.getString("obcErrorCode"));
	}

	@Test
	public void tokensAreAddedOnlyOnceAndOnlyForAddedDevices() throws Exception {
		register("3012", "tok3012");

		// register already added this token, so a repeat must give code 10001.
		JSONObject jReply = form("POST", "/addToken", "userId", "3012", "token", "tok3012", "backupSetId", "17000003012", "deviceId", "dev3012", "deviceName", DEVICE_NAME, "deviceType", "1");

		assertEquals("10001", jReply.getString("code"));

		// The token never was not passed to addDevice, so addToken must fail for it.
		jReply = form("POST", "/addToken", "userId", "3012", "token", "never", "backupSetId", "17000003012", "deviceId", "dev3012", "deviceName", DEVICE_NAME, "deviceType", "1");

		assertFalse(jReply.getBoolean("result"));
	}

	@Test
	public void badUploadsLeaveNoFile() throws Exception {
		File fDevice = register("3013", "tok3013");

		// fileSize claims 10 bytes but only 4 are sent; the service must answer 570 with code
		// 10004 and leave neither the file nor its .tmp.
		HttpResponse<byte[]> response = upload("3013", "tok3013", "/17000003013/short.txt", "data".getBytes(), 10);

		assertEquals(570, response.statusCode());

		assertEquals("10004", response.headers().firstValue("code").orElse(""));

		File fBackup = new File(fDevice, DEVICE_NAME + "/17000003013");

		assertFalse(new File(fBackup, "short.txt").exists());

		assertFalse(new File(fBackup, "short.txt.tmp").exists());

		// File paths resolve under the device path plus the device name, so
		// /17000003013/../../outside.txt would climb to fDevice/outside.txt; the test expects 521
		// and no such file.
		assertEquals(521, upload("3013", "tok3013", "/17000003013/../../outside.txt", "data".getBytes(), 4).statusCode());

		assertFalse(new File(fDevice, "outside.txt").exists());
	}

	@Test
	public void missingFilesHaveTheirCodes() throws Exception {
		register("3014", "tok3014");

		// A missing download is reported in a code header, 10007, while restore2fa with nothing
		// uploaded reports 10008 in JSON.
		HttpResponse<byte[]> response = send("GET", "/downloadFile", BodyPublishers.noBody(), null, ids("3014", "tok3014", "filePath", "/17000003014/none.txt"));

		assertEquals("10007", response.headers().firstValue("code").orElse(""));

		assertEquals("10008", get("/restore2fa", ids("3014", "tok3014")).getString("code"));
	}

	@Test
	public void uploadsKeepJobCopyAndPrevious2fa() throws Exception {
		File fBackup = new File(register("3015", "tok3015"), DEVICE_NAME + "/17000003015");

		// The backupJob header value names a subfolder of the backup folder that must receive a
		// copy of the upload.
		assertEquals(201, upload("3015", "tok3015", "/17000003015/Backup.db", "db".getBytes(), 2, "backupJob", "2026-12-12-10-00-00").statusCode());

		assertArrayEquals("db".getBytes(), Files.readAllBytes(new File(fBackup, "2026-12-12-10-00-00/Backup.db").toPath()));

		// A job name containing ../../ must be refused with 521, and nothing may be written
		// outside the backup folder.
		assertEquals(521, upload("3015", "tok3015", "/17000003015/Backup.db", "db".getBytes(), 2, "backupJob", "../../escaped").statusCode());

		assertFalse(new File(fBackup, "../../escaped/Backup.db").exists());

		// After two 2FA uploads the first must remain as 2FA.json.encrypted.1, while restore2fa
		// returns the newer text.
		put("/upload2fa", "{\"n\":1}", ids("3015", "tok3015"));

		put("/upload2fa", "{\"n\":2}", ids("3015", "tok3015"));

		assertTrue(new File(fBackup, "2FA.json.encrypted.1").exists());

		assertEquals("{\"n\":2}", get("/restore2fa", ids("3015", "tok3015")).getString("data"));
	}

	// A just-readied device with status 2 waits for user.dat to change; a device no longer waiting loses its token
	@Test
	public void noBackupDeviceStatusDeletesToken() throws Exception {
		register("3016", "tok3016");

		writeUserData("{\"3016\":{\"statusId\":2}}");

		// Sent asynchronously so the request can wait on the server while user.dat is rewritten.
		CompletableFuture<HttpResponse<byte[]>> future = CLIENT.sendAsync(request("GET", "/checkBackupEnabled", BodyPublishers.noBody(), null, "userId", "3016", "token", "tok3016", "deviceId", "dev3016"), BodyHandlers.ofByteArray());

		// The pause lets the request reach the service and start waiting before the status changes
		// to 0.
		Thread.sleep(1000);

		writeUserData("{\"3016\":{\"statusId\":0}}");

		assertTrue(new JSONObject(new String(future.get().body())).getBoolean("enabled"));

		// At status 2 again, with no request waiting, the check must answer enabled false with
		// code 10002, and the token must be gone.
		writeUserData("{\"3016\":{\"statusId\":2}}");

		JSONObject jReply = get("/checkBackupEnabled", "userId", "3016", "token", "tok3016", "deviceId", "dev3016");

		assertFalse(jReply.getBoolean("enabled"));

		assertEquals("10002", jReply.getString("obcErrorCode"));

		assertFalse(get("/checkTokenExist", ids("3016", "tok3016")).getBoolean("isExist"));
	}

	@Test
	public void encodedIdsExpireAfterTenSeconds() throws Exception {
		// A 24-character token gives an encoded buffer of 16 + 8 + 24 = 48 bytes before
		// encryption.
		String sToken = "ABCDEFGHIJKLMNOPQRSTUVWX";

		String sPath = new File(DATA, "device3017").getPath();

		// User 3017 is added with fresh stamps and no setDeviceReady call, and its addToken must
		// still succeed.
		form("POST", "/addDevice", "userId", obc("3017"), "token", obc(sToken), "path", sPath, "homeDir", new File(DATA, "home3017").getPath());

		assertTrue(form("POST", "/addToken", "userId", "3017", "token", sToken, "backupSetId", "17000003017", "deviceId", "dev3017", "deviceName", DEVICE_NAME, "deviceType", "1").getBoolean("result"));

		String sOldToken = "BCDEFGHIJKLMNOPQRSTUVWXY";

		// Only 3018's token stamp is backdated, by 11000 ms; its user id is fresh, the device path
		// is the same as 3017's, and addToken is expected to fail.
		form("POST", "/addDevice", "userId", obc("3018"), "token", encode(sOldToken, System.currentTimeMillis() - 11000), "path", sPath, "homeDir", new File(DATA, "home3018").getPath());

		assertFalse(form("POST", "/addToken", "userId", "3018", "token", sOldToken, "backupSetId", "17000003018", "deviceId", "dev3018", "deviceName", DEVICE_NAME, "deviceType", "1").getBoolean("result"));
	}

	// addDevice, setDeviceReady and addToken, as the backup server and the phone do; returns the device path
	private static File register(String sUserId, String sToken) throws Exception {
		// The ids follow the scheme that ids() shares: the backup set is 1700000 plus the user id,
		// so 3001 gives 17000003001, the device id is dev plus the user id, and the home is
		// DATA/home plus the user id.
		File fDevice = new File(DATA, "device" + sUserId);

		// addDevice and setDeviceReady send encoded ids, while addToken sends them plain.
		form("POST", "/addDevice", "userId", obc(sUserId), "token", obc(sToken), "path", fDevice.getPath(), "homeDir", new File(DATA, "home" + sUserId).getPath());

		form("POST", "/setDeviceReady", "userId", obc(sUserId), "token", obc(sToken));

		// A failed addToken fails the calling test here rather than in a later step.
		assertTrue(form("POST", "/addToken", "userId", sUserId, "token", sToken, "backupSetId", "1700000" + sUserId, "deviceId", "dev" + sUserId, "deviceName", DEVICE_NAME, "deviceType", "1").getBoolean("result"));

		return fDevice;
	}

	private static String[] ids(String sUserId, String sToken, String... asMore) {
		// Fills the first six slots with userId, token and backupSetId, then appends asMore;
		// ids("3004", "t", "deviceId", "dev3004") gives eight entries ending in deviceId, dev3004.
		String[] asHeader = Arrays.copyOf(new String[] { "userId", sUserId, "token", sToken, "backupSetId", "1700000" + sUserId }, 6 + asMore.length);

		System.arraycopy(asMore, 0, asHeader, 6, asMore.length);

		return asHeader;
	}

	private static HttpResponse<byte[]> upload(String sUserId, String sToken, String sFilePath, byte[] abData, long lFileSize, String... asMore) throws Exception {
		// filePath and fileSize always come first, and the extra pairs are appended after them.
		String[] asHeader = ids(sUserId, sToken, "filePath", sFilePath, "fileSize", String.valueOf(lFileSize));

		asHeader = Arrays.copyOf(asHeader, asHeader.length + asMore.length);

		System.arraycopy(asMore, 0, asHeader, asHeader.length - asMore.length, asMore.length);

		return send("PUT", "/uploadFile", BodyPublishers.ofByteArray(abData), "application/octet-stream", asHeader);
	}

	private static JSONObject get(String sPath, String... asHeader) throws Exception {
		// The body must be JSON, or the JSONObject constructor throws.
		return new JSONObject(new String(send("GET", sPath, BodyPublishers.noBody(), null, asHeader).body()));
	}

	private static JSONObject put(String sPath, String sJson, String... asHeader) throws Exception {
		return new JSONObject(new String(send("PUT", sPath, BodyPublishers.ofString(sJson), "application/json", asHeader).body()));
	}

	private static JSONObject form(String sMethod, String sPath, String... asField) throws Exception {
		StringBuilder sbForm = new StringBuilder();

		// Values are URL-encoded but names are not, so fields a and "b c" give a=b+c; an odd field
		// count throws on asField[i + 1].
		for (int i = 0; i < asField.length; i += 2)
			sbForm.append(i > 0 ? "&" : "").append(asField[i]).append("=").append(URLEncoder.encode(asField[i + 1], StandardCharsets.UTF_8));

		// Form fields go only in the body, and no extra headers are sent.
		return new JSONObject(new String(send(sMethod, sPath, BodyPublishers.ofString(sbForm.toString()), "application/x-www-form-urlencoded").body()));
	}

	private static HttpRequest request(String sMethod, String sPath, BodyPublisher body, String sType, String... asHeader) {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(URL + sPath)).method(sMethod, body);

		// With sType null, no Content-Type header is set.
		if (sType != null)
			builder.header("Content-Type", sType);

		// headers takes alternating names and values, so asHeader must have an even length.
		if (asHeader.length > 0)
			builder.headers(asHeader);

		return builder.build();
	}

	private static HttpResponse<byte[]> send(String sMethod, String sPath, BodyPublisher body, String sType, String... asHeader) throws Exception {
		// Blocks until the whole body is read as bytes; callers decode or parse it themselves.
		return CLIENT.send(request(sMethod, sPath, body, sType, asHeader), BodyHandlers.ofByteArray());
	}

	private static byte[] encrypt(byte[] abData) throws Exception {
		// The transformation is only "AES", so mode and padding are the provider's defaults; the
		// key string's bytes are the key, so their count must be a valid AES key length.
		Cipher cipher = Cipher.getInstance("AES");

		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("PLACEHOLDER_KEY!".getBytes(), "AES"));

		return cipher.doFinal(abData);
	}

	// user.dat as the backup server writes it, replaced in one move so that the service never reads half of it
	private static void writeUserData(String sJson) throws Exception {
		// The temporary file sits beside user.dat, so the move stays on one file store, where
		// ATOMIC_MOVE can work.
		File fTmp = new File(USER_DATA.getPath() + ".tmp");

		// The content is the Base64 text of the encrypted JSON, followed by a newline.
		Files.writeString(fTmp.toPath(), Base64.getEncoder().encodeToString(encrypt(sJson.getBytes())) + "\n");

		Files.move(fTmp.toPath(), USER_DATA.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	// The backup server's encoded id: MD5 of the value, the time in milliseconds and the value, AES encrypted
	private static String encode(String sValue, long lTime) throws Exception {
		// getBytes uses the platform charset; for the ASCII ids used here, the byte count equals
		// the length.
		byte[] abValue = sValue.getBytes();

		// The layout is a 16-byte MD5 digest, an 8-byte big-endian time and then the value, so
		// "3001" gives 28 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(16 + 8 + abValue.length);

		buffer.put(MessageDigest.getInstance("MD5").digest(abValue)).putLong(lTime).put(abValue);

		return Base64.getEncoder().encodeToString(encrypt(buffer.array()));
	}

	private static String obc(String sValue) throws Exception {
		// The stamp is the current time, so the id counts as fresh when sent right away.
		return encode(sValue, System.currentTimeMillis());
	}
}
