/*
 * Signs HTTP requests to the server with Digest authentication and runs them, retrying when the
 * server answers 401. A request first goes out through prepareRequest. If a client nonce under 15
 * minutes old is held, the request is signed at once; otherwise it carries only a username and the
 * server replies with a WWW-Authenticate challenge. prepareRequestAuth reads realm, nonce, qop and
 * salt from that challenge, starts a new nonce count and client nonce, and signs again through
 * GetDigestHeader. HA1 is stored in SecurePreferences under "token", so later signatures reuse it
 * instead of the password. Challenge values, the counter and the client nonce are instance fields
 * shared by every caller, and the synchronized methods lock on the instance.
 */
package ru.rennezo.beat24.api;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.firstenter.LoginActivity;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.utils.SecurePreferences;

/**
 * Digest-аутентификация запросов к серверу.
 */

public class DigestAuth extends Application {

	/**
	 * Replaced by the stored user in GetDigestHeader once a token is saved; the password is read
	 * only while no token is stored.
	 */
	private String _user;
	private String _password;
	private String _realm;
	/**
	 * Set from the latest WWW-Authenticate challenge by prepareRequestAuth or
	 * ProcessGetResultStream.
	 */
	private String _nonce;
	/**
	 * Seven digits from 0000000 to 9999998, regenerated after each challenge and reused for
	 * signing while _cnonceDate is under 15 minutes old.
	 */
	private String _cnonce;
	private String _qop;
	private String _salt;
	/**
	 * Nonce count: reset to 0 on each challenge and raised by one in every GetDigestHeader call,
	 * so the first signed request after a challenge sends nc=00000001.
	 */
	private int _nc;
	/**
	 * Initial repeatsLeft for getResponse; a call with 1 stops without a request, so at most 14
	 * rounds are made.
	 */
	private final int numberOfRepeat = 15;
	/**
	 * When true, the first GetDigestHeader call wipes the stored token and the "first_time"
	 * preferences, then sets this back to false.
	 */
	private boolean clear;
	private Date _cnonceDate;
	/**
	 * Lets logOut open the login screen only once per instance.
	 */
	public boolean kick = true;
	/**
	 * Header that carries Urls.versionOfApi on every request built here.
	 */
	public static final String headerOfApi = "X-Version";
	private final Context context;

	public DigestAuth(Context _context, String user, String password, boolean clear) {
		context = _context;
		_user = user;
		_password = password;
		_nc = 0;
		this.clear = clear;
	}

	/**
	 * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex digits, or an empty string if MD5 or
	 * UTF-8 is unavailable.
	 */
	private String CalculateMd5Hash(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(input.getBytes("UTF-8"));
			byte[] messageDigest = md.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// 0xFF removes the sign, so the byte -1 gives "ff"; the byte 0x0A gives "a", which
				// the loop pads to "0a".
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Fetches a GET body as a stream through the shared client. On a 401 it parses the challenge,
	 * re-signs and retries exactly once, then returns the second response's content whatever its
	 * status. A challenge without realm, nonce, qop or salt throws to the caller.
	 */
	public InputStream ProcessGetResultStream(HttpGet httpGet) throws IOException {
		Date now = new Date();
		String dir = httpGet.getURI().toString();

		HttpClient httpclient = MainApplication.getThreadSafeClient();

		Header[] headers = new Header[4];

		// Minutes are whole numbers, so a client nonce 14 min 59 s old counts as 14 and is still
		// reused; at 15 the placeholder header is sent.
		if (!TextUtils.isEmpty(_cnonce) && ((now.getTime() - _cnonceDate.getTime()) / (1000 * 60)) < 15) { // оба параметра (_cnonce && _nc) записаны в класс.
			headers[3] = new BasicHeader("Authorization", GetDigestHeader(dir, ""));
		} else {
			// Unsigned placeholder holding only the username; the 401 branch below then supplies
			// the real signature.
			headers[3] = new BasicHeader("Authorization", "Digiest username=\"" + _user + "\"");
		}

		headers[0] = new BasicHeader("Accept", "application/json");
		headers[1] = new BasicHeader("Content-type", "application/json; charset=UTF-8");
		headers[2] = new BasicHeader(headerOfApi, Urls.versionOfApi);

		httpGet.setHeaders(headers);

		// STEP 1 получаем то что нам присылает сервер (www-authentificate) и сохраняем 
		HttpResponse response = httpclient.execute(httpGet);

		InputStream is;

		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
			Header authenticateHeader = response.getHeaders("WWW-Authenticate")[0];
			_realm = GrabHeaderVar("realm", authenticateHeader.getValue());
			_nonce = GrabHeaderVar("nonce", authenticateHeader.getValue());
			_qop = GrabHeaderVar("qop", authenticateHeader.getValue());
			_salt = GrabHeaderVar("salt", authenticateHeader.getValue());
			// Restarting the count with the new nonce makes the next header send nc=00000001.
			_nc = 0;

			SecureRandom rand = new SecureRandom();
			// nextInt(9999999) yields 0 to 9999998, and %07d pads to seven digits, so 42 becomes
			// 0000042.
			_cnonce = String.format("%07d", rand.nextInt(9999999));
			_cnonceDate = new Date();

			headers[0] = new BasicHeader("Accept", "application/json");
			headers[1] = new BasicHeader("Content-type", "application/json; charset=UTF-8");
			// Signed with an empty body, so HA2 hashes GET.
			headers[2] = new BasicHeader("Authorization", GetDigestHeader(dir, ""));
			headers[3] = new BasicHeader(headerOfApi, Urls.versionOfApi);

			httpGet.setHeaders(headers);
			response = httpclient.execute(httpGet);
			is = response.getEntity().getContent();
			if (is != null) {
				return is;
			}
		}else {
			is = response.getEntity().getContent();
			if(is != null) {
				return is;
			}
		}
		// Reached only when the entity content is null.
		return null;
	}

	/**
	 * Returns the first quoted value of varName, so realm from realm="x", nonce="y" gives x.
	 * Throws a RuntimeException when the value is absent, and ProcessResult turns that into a
	 * failure.
	 */
	private synchronized String GrabHeaderVar(String varName, String header) {
		Pattern pattern = Pattern.compile(varName + "=\"(.+?)\"");
		Matcher matcher = pattern.matcher(header);
		if (matcher.find()) {
			return matcher.group(1);
		} else throw new RuntimeException("Header " + varName + " not found");
	}

	/**
	 * Builds the Authorization value with response = MD5(HA1:nonce:nc:cnonce:qop:HA2), raising _nc
	 * first. It reads the challenge fields, so a challenge must have been parsed before it is
	 * called.
	 */
	public synchronized String GetDigestHeader(String dir, String body) {
		String ha1, response;
		String ha2 = CalculateMd5Hash(dir);
		_nc++;
		if (clear) {
			SecurePreferences pref = new SecurePreferences(context, "token", MainApplication.key, true);
			pref.clear();
			SharedPreferences sPref1;
			sPref1 = context.getSharedPreferences("first_time",
					MODE_PRIVATE);
			SharedPreferences.Editor sPrefEditor1;
			sPrefEditor1 = sPref1.edit();
			sPrefEditor1.clear();
			sPrefEditor1.apply();
			clear = false;
		}
		// HA1 берётся из сохранённого токена, иначе вычисляется и сохраняется
		SecurePreferences preferencesToken = new SecurePreferences(context, "token", MainApplication.key, true);
		String token = preferencesToken.getString("token");
		String user = preferencesToken.getString("user");
		String realm = preferencesToken.getString("realm");
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(user) || TextUtils.isEmpty(realm)) {
			// HA1 = MD5(user:realm:MD5(password{salt})); it is stored with the user and realm so
			// later calls skip the password and salt.
			ha1 = CalculateMd5Hash(String.format("%s:%s:%s", _user, _realm, CalculateMd5Hash(_password + "{" + _salt + "}")));
			preferencesToken.put("token", ha1);
			preferencesToken.put("user", _user);
			preferencesToken.put("realm", _realm);
		} else {
			// A stored token overrides _user and _realm so the header matches the stored HA1.
			ha1 = token;
			_user = user;
			_realm = realm;
		}
		// An empty body hashes GET:uri and any other body hashes POST:uri:MD5(body), whatever the
		// request's actual method.
		if (TextUtils.isEmpty(body)) {
			ha2 = CalculateMd5Hash(String.format("%s:%s", "GET", dir));
		} else {
			String md5body = CalculateMd5Hash(body);
			ha2 = CalculateMd5Hash(String.format("%s:%s:%s", "POST", dir, md5body));
		}
		// nc as eight decimal digits, so 1 becomes 00000001; the hash input formats _nc the same
		// way.
		String nc = String.format("%08d", _nc);
		String qop = _qop; // read once: a request starting on another thread sets _qop outside the lock
		response = CalculateMd5Hash(String.format("%s:%s:%08d:%s:%s:%s", ha1, _nonce, _nc, _cnonce, qop, ha2));
		LOG.d("DIGEST RESULT", String.format("Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", algorithm=MD5, response=\"%s\", qop=%s, nc=%s, cnonce=\"%s\"", _user, _realm, _nonce, dir, response, qop, nc, _cnonce));
		return String.format("Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", algorithm=MD5, response=\"%s\", qop=%s, nc=%s, cnonce=\"%s\"", _user, _realm, _nonce, dir, response, qop, nc, _cnonce);
	}

	public enum METHOD {
		POST, GET, PUT, DELETE
	}

	/**
	 * Stream form of ProcessResult. It returns the body stream, or null when repeats run out,
	 * after an exception, or when the signed retry gets a status other than 200 or 401. Unlike
	 * ProcessResult it never calls logOut.
	 */
	public InputStream ProcessResultInp(HttpRequestBase request, String dir, String jParams, int repeatsLeft) {
		// A call with 1 ends without a request, so repeatsLeft counts the rounds left plus one.
		if (repeatsLeft == 1) {
			return null;
		}

		// Only the first call builds the request; retries pass the same object back with its
		// entity, and qop chosen here lasts until a challenge replaces it.
		if (request == null) {
			if (TextUtils.isEmpty(jParams)) {
				request = new HttpGet(dir);
				_qop = "auth";
			} else {
				HttpPost post = new HttpPost(dir);
				_qop = "auth-int";
				try {
					post.setEntity(new StringEntity(jParams, HTTP.UTF_8));
				} catch (java.nio.charset.UnsupportedCharsetException e) {
					e.printStackTrace();
				}
				request = post;
			}

		}
		LOG.d("DigestAuth", "processPostResult(" + request.getURI().toString() + ");");
		InputStream response;
		try {
			HttpClient httpclient;
			// This filter URL gets the client built with 300.
			if (dir.contains("GetCashflowFilter")) {
				httpclient = HTTPClient.getHttpClient(300);
			} else {
				httpclient = HTTPClient.getHttpClient();
			}
			// Either signs ahead of time with the held client nonce or sends the username-only
			// header.
			prepareRequest(request, jParams);
			Header[] headers = request.getAllHeaders();
			for (Header h : headers) {
				EMP.i("DigestAuth", h.getName() + ":" + h.getValue());
			}
			HttpResponse res = httpclient.execute(request);
			int statusCode = res.getStatusLine().getStatusCode();
			EMP.d(this, "statusCode: " + statusCode + ", status line: " + res.getStatusLine().toString());
			// Any status other than 401, errors included, returns its body at once.
			if (statusCode != HttpStatus.SC_UNAUTHORIZED) {
				response = res.getEntity().getContent();
				return response;

			} else {
				prepareRequestAuth(request, res, jParams);
				res = httpclient.execute(request);
				if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					if (res.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) { //  вынужденная мера!
						int t = 50;
						// Waits 50/repeatsLeft + 50 ms in integer math: 53 ms at 15 and 75 ms at
						// 2.
						Thread.sleep(t / repeatsLeft + t);
						return ProcessResultInp(request, dir, jParams, repeatsLeft - 1);
					}
				} else {
					response = res.getEntity().getContent();
					return response;
				}

			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the body as a UTF-8 string. Each failure path calls logOut and returns
	 * {"success":false} instead of null: repeats used up, an exception, or a retry ending in
	 * neither 200 nor 401.
	 */
	public String ProcessResult(HttpRequestBase request, String dir, String jParams, int repeatsLeft) {
		if (repeatsLeft == 1) {
			logOut(dir);
			return "{\"success\":false}";
		}

		if (request == null) {
			if (TextUtils.isEmpty(jParams)) {
				request = new HttpGet(dir);
				_qop = "auth";
			} else {
				HttpPost post = new HttpPost(dir);
				_qop = "auth-int";
				try {
					post.setEntity(new StringEntity(jParams, HTTP.UTF_8));
				} catch (java.nio.charset.UnsupportedCharsetException e) {
					e.printStackTrace();
				}
				request = post;
			}
		}
		LOG.d("DigestAuth", "processPostResult(" + request.getURI().toString() + ");");
		String response;
		try {
			HttpClient httpclient;
			// Both filter URLs get the client built with 300 here.
			if (!dir.contains("GetCashflowFilter") && !dir.contains("GetTransactionsFilter")) {
				httpclient = HTTPClient.getHttpClient();
			} else {
				httpclient = HTTPClient.getHttpClient(300);
			}
			prepareRequest(request, jParams);
			Header[] headers = request.getAllHeaders();
			for (Header h : headers) {
				if (h != null)
					EMP.i("DigestAuth", h.getName() + ":" + h.getValue());
			}
			HttpResponse res = httpclient.execute(request);
			int statusCode = res.getStatusLine().getStatusCode();
			EMP.d(this, "statusCode: " + statusCode + ", status line: " + res.getStatusLine().toString());
			// Non-401 statuses, errors included, are returned as the result without logOut.
			if (statusCode != HttpStatus.SC_UNAUTHORIZED) {
				response = EntityUtils.toString(res.getEntity(), HTTP.UTF_8);
				LOG.d("DigestAuth", "processResult: " + response);
				return response;

			} else {

				// Parses the challenge and re-signs the same request object in place.
				prepareRequestAuth(request, res, jParams);
				res = httpclient.execute(request);
				if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					if (res.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) { //  вынужденная мера!
						int t = 50;
						Thread.sleep(t / repeatsLeft + t);
						// The next round rebuilds the headers through prepareRequest, so it may
						// sign ahead of time with the new client nonce.
						return ProcessResult(request, dir, jParams, repeatsLeft - 1);
					}
				} else {
					response = EntityUtils.toString(res.getEntity(), HTTP.UTF_8);
					return response;
				}

			}
		} catch (IOException e1) {
			// An I/O failure is not retried.
			e1.printStackTrace();
			logOut(dir);
			return "{\"success\":false}";
		} catch (Exception e) {
			e.printStackTrace();
		}
		logOut(dir);
		return "{\"success\":false}";
	}

	/**
	 * A null request lets ProcessResult build a GET when params is empty, or a POST carrying
	 * params as its JSON body.
	 */
	public String getResponse(String url, String params) {
		LOG.d("DigestAuth", "getResponse(" + url + ", " + params + ");");
		String response = ProcessResult(null, url, params, numberOfRepeat);
		LOG.d("DigestAuth", "response: " + response);
		return response;
	}

	/**
	 * Replaces every header on the request, so headers set earlier are lost. params must match the
	 * entity being sent, because it is hashed into HA2.
	 */
	public synchronized void prepareRequest(HttpRequestBase request, String params) {
		Date now = new Date();
		String dir = request.getURI().toString();
		Header[] headers = new Header[4];

		if (!TextUtils.isEmpty(_cnonce) && ((now.getTime() - _cnonceDate.getTime()) / (1000 * 60)) < 15) { // оба параметра (_cnonce && _nc) записаны в класс.
			headers[3] = new BasicHeader("Authorization", GetDigestHeader(dir, params));
		} else {
			headers[3] = new BasicHeader("Authorization", "Digiest username=\"" + _user + "\"");
		}

		headers[0] = new BasicHeader("Accept", "application/json");
		headers[1] = new BasicHeader("Content-type", "application/json; charset=UTF-8");
		headers[2] = new BasicHeader(headerOfApi, Urls.versionOfApi);
		request.setHeaders(headers);
	}

	/**
	 * Needs a 401 response whose first WWW-Authenticate header holds realm, nonce, salt and qop; a
	 * missing header or value throws.
	 */
	public synchronized void prepareRequestAuth(HttpRequestBase request, HttpResponse res, String params) {
		Header authenticateHeader = res.getHeaders("WWW-Authenticate")[0];
		_realm = GrabHeaderVar("realm", authenticateHeader.getValue());
		_nonce = GrabHeaderVar("nonce", authenticateHeader.getValue());
		_salt = GrabHeaderVar("salt", authenticateHeader.getValue());
		// The server's qop replaces the auth or auth-int chosen when the request was built.
		_qop = GrabHeaderVar("qop", authenticateHeader.getValue());
		_nc = 0;
		SecureRandom rand = new SecureRandom();
		_cnonce = String.format("%07d", rand.nextInt(9999999));
		_cnonceDate = new Date();
		String dir = request.getURI().toString();

		Header[] headers = {new BasicHeader("Accept", "application/json"),
				new BasicHeader("Content-type", "application/json; charset=UTF-8"),
				new BasicHeader("Authorization", GetDigestHeader(dir, params)),
				new BasicHeader(headerOfApi, Urls.versionOfApi)};
		request.setHeaders(headers);
	}

	/**
	 * Signs a DownloadManager request with the current challenge state and raises _nc; it neither
	 * checks the client nonce's age nor handles a 401.
	 */
	public void prepareDownloadRequest(DownloadManager.Request request, String dir) {
		request.addRequestHeader("Authorization", GetDigestHeader(dir, ""));
	}

	/**
	 * Opens the login screen in a new, cleared task with the extra logout=true, only for URLs
	 * containing login/login and only the first time per instance.
	 */
	public synchronized void logOut(String dir) {
		if (!TextUtils.isEmpty(dir) && dir.contains("login/login") && kick) {
			kick = false;
			Intent i = new Intent(context, LoginActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
					.putExtra("logout", true);
			context.startActivity(i);
		}
	}
}
