/*
 * Answers a web page's "list" message with the device's contacts as JSON. The message listener
 * checks the sender and page and records a single pending request id and reply proxy. It then
 * reads contacts at once or asks for READ_CONTACTS, and the permission callback resumes the same
 * pending request. read queries name and phone rows on one worker thread and merges them with
 * collect. The result comes back on the UI thread through finish, which answers only if that id is
 * still pending. close turns everything off.
 */
package com.rennovo.web;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bounded one-way import of Android contacts into the trusted web page. */
final class PhoneContactsBridge {
    /**
     * The order is fixed: collect reads index 0 as contact id, 1 as display name, 2 as MIME type
     * and 3 as number.
     */
    static final String[] COLUMNS = {
            ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.NUMBER
    };
    private final MainActivity activity;
    private final WebView webView;
    private final BooleanSupplier allowed;
    /**
     * A single thread runs reads one at a time off the UI thread; shutdownNow in close interrupts
     * it, and collect checks for that on each row.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ActivityResultLauncher<String> permission;
    private final String contactSource;
    /**
     * Non-null while a request is in flight; only one may be pending, and finish and cancel clear
     * it.
     */
    private String pendingId;
    private JavaScriptReplyProxy pendingReply;
    private boolean closed;

    PhoneContactsBridge(MainActivity activity, WebView webView, BooleanSupplier allowed) {
        this.activity = activity;
        this.webView = webView;
        this.allowed = allowed;
        // A random id created once and kept in preferences. It prefixes every contact id so ids
        // stay the same across reads on this install. Contact 42 becomes "<source>-android-42".
        SharedPreferences preferences = activity.getSharedPreferences("phone-contact-source", Context.MODE_PRIVATE);
        String source = preferences.getString("id", null);
        if (source == null) {
            source = UUID.randomUUID().toString();
            preferences.edit().putString("id", source).apply();
        }
        contactSource = source;
        // If cancel or close cleared the pending id before the dialog returned, the result is
        // ignored.
        permission = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            String id = pendingId;
            if (id == null) return;
            if (granted) read();
            else finish(id, null, "Allow Contacts access to choose phone contacts, or import a contacts file.");
        });
        WebViewCompat.addWebMessageListener(webView, "NoidContacts", Collections.singleton("https://www.app-host.example"),
                (view, message, sourceUri, main, reply) -> {
                    // Messages that arrive after close, from a subframe or another host, while the
                    // page URL fails MainActivity.trusted, or while allowed returns false are
                    // dropped without any reply.
                    if (closed || !main || !"https".equals(sourceUri.getScheme())
                            || !"www.app-host.example".equals(sourceUri.getHost())
                            || !MainActivity.trusted(Uri.parse(view.getUrl() == null ? "" : view.getUrl()))
                            || !allowed.getAsBoolean()) return;
                    String id = null;
                    try {
                        String raw = message.getData();
                        // Oversized or empty payloads are dropped before parsing.
                        if (raw == null || raw.length() > 256) return;
                        JSONObject request = new JSONObject(raw);
                        // optString gives "" when id is missing, and "" fails the pattern below.
                        id = request.optString("id");
                        // A second request while one is pending is dropped, not queued, and it
                        // gets no reply.
                        if (!"list".equals(request.optString("type")) || !id.matches("[A-Za-z0-9-]{1,80}")
                                || pendingId != null) return;
                        pendingId = id;
                        pendingReply = reply;
                        if (activity.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                                == PackageManager.PERMISSION_GRANTED) read();
                        else permission.launch(Manifest.permission.READ_CONTACTS);
                    } catch (RuntimeException | JSONException ignored) {
                        // An error reply goes out only if this message had already become the
                        // pending request; a parse failure before that point stays silent.
                        if (id != null && id.equals(pendingId)) finish(id, null, "Phone contacts could not be opened.");
                    }
                });
    }

    private void read() {
        String id = pendingId;
        if (id == null || closed) return;
        // allowed is checked again because time may have passed in the permission dialog.
        if (!allowed.getAsBoolean()) {
            finish(id, null, "Open Phonebook again after your current activity.");
            return;
        }
        worker.execute(() -> {
            JSONArray contacts = null;
            // This stays the error unless every step succeeds, in which case it becomes empty.
            String error = "Phone contacts could not be read. Try again or import a contacts file.";
            try (Cursor cursor = activity.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI, COLUMNS,
                    ContactsContract.CommonDataKinds.Phone.MIMETYPE + " IN (?,?)",
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
                    ContactsContract.Data.DISPLAY_NAME_PRIMARY + " ASC")) {
                if (cursor == null) throw new IllegalStateException("Contacts unavailable");
                contacts = collect(cursor);
                for (int index = 0; index < contacts.length(); index++) {
                    JSONObject contact = contacts.getJSONObject(index);
                    // Ids from collect, such as "android-42", are prefixed with the install
                    // source.
                    contact.put("id", contactSource + "-" + contact.getString("id"));
                }
                // The cap is 8 MiB of JSON characters. A larger list is sent as a failure with the
                // default error.
                if (contacts.toString().length() > 8 * 1024 * 1024)
                    throw new IllegalStateException("Contacts too large");
                error = "";
            } catch (Exception ignored) { contacts = null; }
            JSONArray result = contacts;
            String finalError = error;
            // finish reads and clears the pending fields, so it runs on the UI thread, like the
            // listener and the permission callback.
            activity.runOnUiThread(() -> finish(id, result, finalError));
        });
    }

    /**
     * A contact has one row per data item. Rows are merged by contact id, and LinkedHashMap keeps
     * the order in which each contact first appears in the cursor.
     */
    static JSONArray collect(Cursor cursor) throws JSONException {
        LinkedHashMap<String, JSONObject> contacts = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            if (Thread.currentThread().isInterrupted()) throw new IllegalStateException("Cancelled");
            String id = "android-" + cursor.getString(0);
            String name = cursor.getString(1);
            JSONObject contact = contacts.get(id);
            if (contact == null) {
                contact = new JSONObject().put("id", id).put("name", new JSONArray()).put("tel", new JSONArray());
                contacts.put(id, contact);
            }
            // Only the first non-blank display name is kept.
            if (contact.getJSONArray("name").length() == 0 && name != null && !name.trim().isEmpty())
                contact.getJSONArray("name").put(name);
            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(2))) {
                String number = cursor.getString(3);
                if (number != null && !number.trim().isEmpty()) {
                    JSONArray tel = contact.getJSONArray("tel");
                    boolean duplicate = false;
                    // Only exact string matches count as duplicates, so "555 1234" and "5551234"
                    // are both kept.
                    for (int index = 0; index < tel.length(); index++)
                        if (number.equals(tel.optString(index))) { duplicate = true; break; }
                    if (!duplicate) tel.put(number);
                }
            }
        }
        JSONArray result = new JSONArray();
        for (JSONObject contact : contacts.values()) result.put(contact);
        return result;
    }

    private void finish(String id, JSONArray contacts, String error) {
        // Results for a cancelled or replaced request are dropped here.
        if (closed || !id.equals(pendingId)) return;
        JavaScriptReplyProxy reply = pendingReply;
        // Clearing before posting frees the bridge for the next request, even if the reply fails.
        cancel();
        // If the page has navigated away, the request is still cleared but no reply is sent.
        if (!MainActivity.trusted(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()))) return;
        try {
            reply.postMessage(new JSONObject().put("id", id).put("ok", contacts != null)
                    .put("contacts", contacts == null ? new JSONArray() : contacts).put("error", error).toString());
        } catch (RuntimeException | JSONException ignored) {}
    }

    /**
     * A read already running is not stopped, but its later finish is ignored because the id is no
     * longer pending.
     */
    void cancel() { pendingId = null; pendingReply = null; }
    void close() {
        // Set first so that the listener, read and finish all ignore any work still under way.
        closed = true;
        cancel();
        worker.shutdownNow();
        permission.unregister();
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            WebViewCompat.removeWebMessageListener(webView, "NoidContacts");
    }
}
