/*
 * Stand-in for the web service, which can't be had here: a small working server, kept in memory, for
 * what the app calls. Port 80 serves the headband's debug reports; port 443 serves account creation
 * and port 8080 the sleeper API (uploads of 1680-byte night records and the JSON actions, with Basic
 * auth), both over TLS. The hosts the app names are pointed at this machine by the test JVM's hosts
 * file; the TLS key is the test JVM's trust store, made by the build with one self-signed certificate.
 */
package com.melmevo.peers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.melmevo.zeo.utility.Crc;
import com.melmevo.zeo.utility.HypnogramCodec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class WebService {
    private static final String API = "/zeows/api/v1/sleeperService/";
    private static final int RECORD_SIZE = 1680;
    private static final String[] STAGES = { "UNDEFINED", "WAKE", "REM", "LIGHT", "DEEP" };

    /** A night as uploaded; times are wall-clock seconds as the record holds them. */
    public static class Night {
        public long startOfNight;
        public long endOfNight;
        public long displayStart;
        public int awakenings;
        public int deep;
        public int light;
        public int rem;
        public int wake;
        public int timeToZ;
        public int totalZ;
        public int zq;
        public byte[] baseHypnogram;
        public long airplaneOn;
        public long rtcChangeValue;
        public long updatedOn;
    }

    private static class Account {
        final String password;
        final Map<Long, Night> nights = new LinkedHashMap<Long, Night>();

        Account(String password) {
            this.password = password;
        }
    }

    private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
    public final List<String> debugMessages = Collections.synchronizedList(new ArrayList<String>());
    private final List<HttpServer> mServers = new ArrayList<HttpServer>();

    public void start() throws IOException {
        HttpServer debug = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        debug.createContext("/debugMessage.cfm", this::debugMessage);
        HttpServer site = secure(443);
        site.createContext("/admin/createAccount.cfm", this::createAccount);
        HttpServer api = secure(8080);
        api.createContext(API, this::api);
        for (HttpServer server : new HttpServer[] { debug, site, api }) {
            server.start();
            mServers.add(server);
        }
    }

    /** A TLS server keyed with the trust store's certificate. */
    private static HttpsServer secure(int port) throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            return server;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        for (HttpServer server : mServers) {
            server.stop(0);
        }
        mServers.clear();
    }

    /** Creates the account; false when the email is taken. */
    public synchronized boolean createAccount(String email, String password) {
        if (mAccounts.containsKey(email)) {
            return false;
        }
        mAccounts.put(email, new Account(password));
        return true;
    }

    /** The account's nights by their start, or null for no account. */
    public synchronized List<Night> nights(String email) {
        Account account = mAccounts.get(email);
        return account == null ? null : new ArrayList<Night>(account.nights.values());
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        return params(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void createAccount(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String email = params.get("email");
        String password = params.get("password");
        boolean created = email != null && password != null && createAccount(email, password);
        answer(exchange, 200, created ? "OK" : "ERROR");
    }

    private void debugMessage(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        debugMessages.add(params.get("facility") + ": " + params.get("message"));
        answer(exchange, 200, "OK");
    }

    /** The account whose Basic credentials the request carries, or null. */
    private synchronized Account authenticate(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        Account account = colon < 0 ? null : mAccounts.get(pair.substring(0, colon));
        return account != null && account.password.equals(pair.substring(colon + 1)) ? account : null;
    }

    private void api(HttpExchange exchange) throws IOException {
        Account account = authenticate(exchange);
        if (account == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"sleeperService\"");
            answer(exchange, 401, "Unauthorized");
            return;
        }
        String action = exchange.getRequestURI().getPath().substring(API.length());
        try {
            if ("uploadDatFile".equals(action) && "POST".equals(exchange.getRequestMethod())) {
                byte[] record = datafile(exchange);
                if (record == null || record.length != RECORD_SIZE) {
                    answer(exchange, 400, "No datafile of " + RECORD_SIZE + " bytes");
                    return;
                }
                Night night = parse(record);
                if (night == null) {
                    answer(exchange, 400, "Bad record checksum");
                    return;
                }
                synchronized (this) {
                    account.nights.put(night.startOfNight, night);
                }
                answer(exchange, 200, "OK");
            } else if ("getOverallAverageZQScore".equals(action)) {
                int sum = 0;
                List<Night> nights;
                synchronized (this) {
                    nights = new ArrayList<Night>(account.nights.values());
                }
                for (Night night : nights) {
                    sum += night.zq;
                }
                JSONObject response = new JSONObject().put("value", nights.isEmpty() ? 0 : sum / nights.size());
                answer(exchange, 200, new JSONObject().put("response", response).toString());
            } else if ("getUpdatedSleepRecordsForMobile".equals(action)) {
                String date = query(exchange).get("date");
                JSONArray list = new JSONArray();
                synchronized (this) {
                    for (Night night : account.nights.values()) {
                        String updated = new SimpleDateFormat("yyyy-MM-dd").format(night.updatedOn);
                        if (date == null || "0".equals(date) || updated.compareTo(date) >= 0) {
                            list.put(toJson(night));
                        }
                    }
                }
                JSONObject records = new JSONObject().put("sleepRecordMobile", list);
                JSONObject response = new JSONObject().put("sleepRecords", records);
                answer(exchange, 200, new JSONObject().put("response", response).toString());
            } else {
                answer(exchange, 404, "Unknown action " + action);
            }
        } catch (JSONException e) {
            answer(exchange, 500, e.toString());
        }
    }

    /** The bytes of the multipart part named "datafile". */
    private static byte[] datafile(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        byte[] body = readAll(exchange.getRequestBody());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(boundary); start >= 0; ) {
            int next = text.indexOf("\r\n" + boundary, start + boundary.length());
            if (next < 0) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", start);
            if (headersEnd > 0 && headersEnd < next
                    && text.substring(start, headersEnd).contains("name=\"datafile\"")) {
                return text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next + 2;
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Reads the little-endian night record; null when its CRC (field zeroed, seed 0) does not match. */
    private static Night parse(byte[] record) {
        ByteBuffer in = ByteBuffer.wrap(record.clone()).order(ByteOrder.LITTLE_ENDIAN);
        long crc = in.getInt(12) & 0xFFFFFFFFL;
        in.putInt(12, 0);
        if (Crc.crc16(0, in, RECORD_SIZE) != crc) {
            return null;
        }
        Night night = new Night();
        night.airplaneOn = in.getInt(24) & 0xFFFFFFFFL;
        night.rtcChangeValue = in.getInt(580) & 0xFFFFFFFFL;
        night.awakenings = in.getShort(652) & 0xFFFF;
        night.endOfNight = in.getInt(656) & 0xFFFFFFFFL;
        night.startOfNight = in.getInt(660) & 0xFFFFFFFFL;
        night.deep = in.getShort(664) & 0xFFFF;
        night.light = in.getShort(670) & 0xFFFF;
        night.rem = in.getShort(674) & 0xFFFF;
        night.wake = in.getShort(680) & 0xFFFF;
        night.timeToZ = in.getShort(684) & 0xFFFF;
        night.totalZ = in.getShort(688) & 0xFFFF;
        night.zq = in.getShort(694) & 0xFFFF;
        night.displayStart = in.getInt(704) & 0xFFFFFFFFL;
        int count = Math.min(in.getInt(716), 1920);
        night.baseHypnogram = new byte[count];
        for (int i = 0; i < count; i++) {
            int packed = record[720 + i / 2];
            night.baseHypnogram[i] = (byte) ((i % 2 == 0 ? packed : packed >> 4) & 0xF);
        }
        night.updatedOn = System.currentTimeMillis();
        return night;
    }

    /** A wall-clock time in seconds as the API's date-time object. */
    private static JSONObject dateTime(long seconds) throws JSONException {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(seconds * 1000);
        return new JSONObject().put("year", c.get(Calendar.YEAR)).put("month", c.get(Calendar.MONTH) + 1)
                .put("day", c.get(Calendar.DAY_OF_MONTH)).put("hour", c.get(Calendar.HOUR_OF_DAY))
                .put("minute", c.get(Calendar.MINUTE)).put("second", c.get(Calendar.SECOND));
    }

    private static JSONObject toJson(Night night) throws JSONException {
        // The 5 min graph takes the stage most of each ten 30 s entries hold.
        JSONArray graph = new JSONArray();
        for (int slot = 0; slot * 10 < night.baseHypnogram.length; slot++) {
            int[] counts = new int[STAGES.length];
            for (int i = slot * 10; i < Math.min(slot * 10 + 10, night.baseHypnogram.length); i++) {
                int stage = night.baseHypnogram[i];
                counts[stage < STAGES.length ? stage : 3]++;
            }
            int best = 0;
            for (int stage = 1; stage < STAGES.length; stage++) {
                if (counts[stage] > counts[best]) {
                    best = stage;
                }
            }
            graph.put(STAGES[best]);
        }
        return new JSONObject()
                .put("bedTime", dateTime(night.startOfNight))
                .put("riseTime", dateTime(night.endOfNight))
                .put("zq", night.zq).put("totalZ", night.totalZ).put("timeInDeep", night.deep)
                .put("timeInLight", night.light).put("timeInRem", night.rem).put("timeInWake", night.wake)
                .put("timeToZ", night.timeToZ).put("awakenings", night.awakenings)
                .put("sleepGraph", graph)
                .put("sleepGraphStartTime", dateTime(night.displayStart == 0 ? night.startOfNight : night.displayStart))
                .put("baseHypnogram", HypnogramCodec.pack(night.baseHypnogram));
    }
}
