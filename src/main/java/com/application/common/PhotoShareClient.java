/*
 * Each public request records its type and sets status to pending in start, then runs on a new
 * thread. The thread does one HTTP exchange through send and maps the reply's HTTP code to an app
 * result code. done stores that code and posts it to the listener through the main-looper handler.
 * A successful log-in or register stores the static session token, which send then adds to every
 * later request, and also writes the credentials to private files. One instance holds a single
 * status and request type, so a new request overwrites those of the previous one.
 */
package com.application.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.application.fotodanzPlus.fotodanzApplication;
import com.application.listener.StatusListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the app's photo-share server at AppPaths.serverUrl. Each request runs on its own
 * thread: getStatus() is 2 while it is pending, then the result code, which also goes to the
 * attached StatusListener on the main thread. The log-in session is kept for the whole process.
 *
 * Wire format (plain text, form-encoded requests):
 *   POST /account/login, /account/register (email, password): 200 session token; 400 "email" or
 *        "password" invalid; 403 wrong password; 404 unknown e-mail; 409 e-mail taken
 *   POST /account/recover (email): 200 sent; 404 unknown e-mail
 *   GET /latest: 200 URL of the latest page
 *   GET /photo/GUID: 200 "short URL\ncaption"; 404 not uploaded
 *   PUT /photo/GUID?title=T (gif bytes), PUT /photo/GUID/sound (wav bytes), DELETE /photo/GUID:
 *        with header X-Session; 413 too large; 404 not found
 */
public class PhotoShareClient {
    // request types (7 is the delete, which AlbumActivity tells apart)
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_REGISTER = 2;
    private static final int REQUEST_RECOVER = 3;
    private static final int REQUEST_LATEST = 4;
    private static final int REQUEST_INFO = 5;
    private static final int REQUEST_URL = 6;
    private static final int REQUEST_DELETE = 7;
    private static final int REQUEST_SHARE = 8;

    /**
     * Used for both the connect and the read timeout, in milliseconds, so one exchange can take
     * longer than 15 s in total.
     */
    private static final int TIMEOUT = 15000;

    /** Session token of the logged-in account, for the whole process. */
    private static volatile String session;

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever request
     * thread calls done.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * These are volatile because request threads write them while the UI thread reads them.
     */
    private volatile StatusListener listener;
    private volatile int status;
    private volatile int requestType;

    public PhotoShareClient() {
    }

    /**
     * getFileStreamPath(...).length() is 0 for a missing file, so true only when both files exist
     * and are non-empty.
     */
    public static boolean hasSavedAccount(Context ctx) {
        return ctx.getFileStreamPath("ACCOUNTEMAIL").length() > 0
                && ctx.getFileStreamPath("ACCOUNTPASS").length() > 0;
    }

    public static boolean isRegisterLater(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("RegisterLater", false);
    }

    public static void setRegisterLater() {
        PreferenceManager.getDefaultSharedPreferences(fotodanzApplication.getContext()).edit()
                .putBoolean("RegisterLater", true).commit();
    }

    /**
     * Reflects only a log-in made in this process; the saved credential files do not restore the
     * session.
     */
    public static boolean isLoggedIn() {
        return session != null;
    }

    public int getStatus() {
        return status;
    }

    public int getRequestType() {
        return requestType;
    }

    public void attachListener(StatusListener l) {
        listener = l;
    }

    /** Drops the listener; a running request still finishes (and a log-in still keeps its session). */
    public void detach() {
        listener = null;
    }

    /**
     * The extra argument is unused; login and register differ only in path and request type.
     */
    public void login(String email, String password, String extra) {
        account(REQUEST_LOGIN, "/account/login", email, password);
    }

    public void register(String email, String password, String extra) {
        account(REQUEST_REGISTER, "/account/register", email, password);
    }

    public void recoverPassword(final String email) {
        start(REQUEST_RECOVER, new Runnable() {
            public void run() {
                Reply r = send("POST", "/account/recover", form(email, null), null);
                // 200 maps to 23, 404 to 24, no connection to 8, and any other code to 7.
                done(r.code == 200 ? 23 : r.code == 404 ? 24 : r.fail(7), null);
            }
        });
    }

    public void fetchLatestPhotos() {
        start(REQUEST_LATEST, new Runnable() {
            public void run() {
                Reply r = send("GET", "/latest", null, null);
                // The trimmed body is passed even on failure; it is empty when there was no
                // response.
                done(r.code == 200 ? 12 : r.fail(13), r.body.trim());
            }
        });
    }

    public void fetchPhotoInfo(final String guid) {
        start(REQUEST_INFO, new Runnable() {
            public void run() {
                Reply r = send("GET", "/photo/" + guid, null, null);
                // Example: body "URL\nMy title" gives caption "My title" and status 18 with
                // {"Caption":"My title"}. An empty caption or a 404 gives 19, any other code 20,
                // and no connection 8.
                if (r.code == 200 && caption(r).length() > 0) {
                    String json;
                    try {
                        json = new JSONObject().put("Caption", caption(r)).toString();
                    } catch (Exception e) {
                        json = null;
                    }
                    done(18, json);
                } else {
                    done(r.code == 200 || r.code == 404 ? 19 : r.fail(20), null);
                }
            }
        });
    }

    public void fetchPhotoUrl(final String guid) {
        start(REQUEST_URL, new Runnable() {
            public void run() {
                Reply r = send("GET", "/photo/" + guid, null, null);
                // 200 gives 14 or 16 through photoUrl, 404 gives 17, no connection 8, and any
                // other code -1.
                photoUrl(r, r.code == 404 ? 17 : r.fail(-1));
            }
        });
    }

    public void share(final String guid, final String title, final String gifPath, final String wavPath) {
        // State 4 is posted on the main thread before the upload thread starts.
        handler.post(new Runnable() {
            public void run() {
                StatusListener l = listener;
                if (l != null) l.onStateChanged(4);
            }
        });
        start(REQUEST_SHARE, new Runnable() {
            public void run() {
                Reply r = send("PUT", "/photo/" + guid + "?title=" + enc(title == null ? "" : title),
                        null, new File(gifPath));
                // The sound is sent only after the gif was accepted and the wav file exists; a
                // failed sound upload replaces the reply, so e.g. gif 200 then sound 413 ends with
                // 9.
                if (r.code == 200 && wavPath != null && new File(wavPath).isFile()) {
                    Reply s = send("PUT", "/photo/" + guid + "/sound", null, new File(wavPath));
                    if (s.code != 200) r = s;
                }
                // 200 gives the short URL with 14 or 16, 413 gives 9, no connection 8, and any
                // other code 15.
                photoUrl(r, r.code == 413 ? 9 : r.fail(15));
            }
        });
    }

    public void deletePhoto(final String guid) {
        start(REQUEST_DELETE, new Runnable() {
            public void run() {
                // 200 gives 21, no connection 8, and any other code -1; a 404 only resets status
                // to 0 and never reaches the listener.
                Reply r = send("DELETE", "/photo/" + guid, null, null);
                // a photo that was never uploaded has nothing to delete: no answer to show
                if (r.code == 404) status = 0;
                else done(r.code == 200 ? 21 : r.fail(-1), null);
            }
        });
    }

    private void account(int type, final String path, final String email, final String password) {
        start(type, new Runnable() {
            public void run() {
                Reply r = send("POST", path, form(email, password), null);
                if (r.code == 200) {
                    // The session is stored before done, so isLoggedIn is already true when the
                    // listener runs.
                    session = r.body.trim();
                    saveAccount(email, password);
                    done(1, null);
                } else if (r.code == 400) {
                    // A 400 whose body is "email" maps to 4, and any other 400 maps to 6.
                    done(r.body.trim().equals("email") ? 4 : 6, null);
                } else {
                    // 403 maps to 5, 404 to 4 (the same code as an invalid e-mail), 409 to 3, no
                    // connection to 8, and anything else to 7.
                    done(r.code == 403 ? 5 : r.code == 404 ? 4 : r.code == 409 ? 3 : r.fail(7), null);
                }
            }
        });
    }

    private void photoUrl(Reply r, int failure) {
        // The first body line is the short URL; 14 means a caption follows it, 16 means none does.
        if (r.code == 200) done(caption(r).length() > 0 ? 14 : 16, r.body.split("\n", 2)[0].trim());
        else done(failure, null);
    }

    private static String caption(Reply r) {
        // The limit of 2 keeps any later newlines inside the caption.
        String[] lines = r.body.split("\n", 2);
        return lines.length > 1 ? lines[1].trim() : "";
    }

    /**
     * Overwrites both private files; an IOException is only printed, so the log-in still reports
     * success.
     */
    private static void saveAccount(String email, String password) {
        Context ctx = fotodanzApplication.getContext();
        try {
            write(ctx.openFileOutput("ACCOUNTEMAIL", Context.MODE_PRIVATE), email);
            write(ctx.openFileOutput("ACCOUNTPASS", Context.MODE_PRIVATE), password);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Status 2 is set before the thread starts, so getStatus shows the request as pending as soon
     * as this returns.
     */
    private void start(int type, Runnable request) {
        requestType = type;
        status = 2;
        new Thread(request).start();
    }

    /** Sets the result code and hands it to the listener on the main thread. */
    private void done(final int code, final String param) {
        // status is set on the request thread before the post, so a caller polling it can see the
        // code before the listener runs.
        status = code;
        handler.post(new Runnable() {
            public void run() {
                StatusListener l = listener;
                if (l != null) l.onStatus(code, param);
            }
        });
    }

    /**
     * A null password sends only the e-mail, as the recover request does.
     */
    private static String form(String email, String password) {
        String body = "email=" + enc(email);
        return password == null ? body : body + "&password=" + enc(password);
    }

    /**
     * Null becomes ""; the encoding exception is an IOException and cannot occur for UTF-8.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One HTTP exchange; code 0 when the server could not be reached. */
    private static Reply send(String method, String path, String form, File file) {
        // body starts as "", so callers can trim or split it without a null check when no stream
        // was read.
        Reply reply = new Reply();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(AppPaths.serverUrl + path).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(method);
            if (session != null) conn.setRequestProperty("X-Session", session);
            if (form != null || file != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", form != null
                        ? "application/x-www-form-urlencoded" : "application/octet-stream");
                // Sends a Content-Length of the file size and streams the file without buffering
                // all of it in memory.
                if (file != null) conn.setFixedLengthStreamingMode(file.length());
                OutputStream out = conn.getOutputStream();
                if (form != null) {
                    out.write(form.getBytes("UTF-8"));
                } else {
                    InputStream in = new FileInputStream(file);
                    copy(in, out);
                    in.close();
                }
                out.close();
            }
            reply.code = conn.getResponseCode();
            // For error codes getInputStream throws, so the error body comes from getErrorStream,
            // which may be null.
            InputStream in = reply.code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                copy(in, buf);
                in.close();
                reply.body = buf.toString("UTF-8");
            }
        } catch (IOException e) {
            // Any IOException, timeouts included, gives code 0, and the body stays "" because it
            // is set only after a full read.
            reply.code = 0;
        } finally {
            if (conn != null) conn.disconnect();
        }
        return reply;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    private static final class Reply {
        int code;
        String body = "";

        /** The caller's failure code for an answer it does not expect, 8 when unreachable. */
        int fail(int failure) {
            // Code 0 (no connection) always maps to 8, whatever failure code the caller passed in.
            return code == 0 ? 8 : failure;
        }
    }
}
