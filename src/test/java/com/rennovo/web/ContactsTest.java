/*
 * Checks the NoidContacts bridge. A list request from the page reads device contacts through a
 * registered provider and replies with JSON. Refused, malformed, concurrent or outdated requests
 * get an error reply or none. Replies land in the list Host.post returns and are waited for with
 * Host.await, since they can arrive after the post returns.
 */
package com.rennovo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /** The device's contacts provider, the host's part: its data rows in display-name order. */
    public static final class Provider extends ContentProvider {
        /**
         * Each row is contact id, display name, MIME type and number, matching the replies below.
         * Ada's duplicate number and her name row collapse into one contact with two numbers.
         * Bob's name-only row gives an empty number list, and Cy's note row is never selected.
         */
        private static final Object[][] ROWS = {
                {"1", "Ada", Phone.CONTENT_ITEM_TYPE, "+1 555"}, {"1", "Ada", StructuredName.CONTENT_ITEM_TYPE, null},
                {"1", "Ada", Phone.CONTENT_ITEM_TYPE, "+1 777"}, {"1", "Ada", Phone.CONTENT_ITEM_TYPE, "+1 555"},
                {"2", "Bob", StructuredName.CONTENT_ITEM_TYPE, null}, {"3", "Cy", "vnd.android.cursor.item/note", "+1 999"}};

        /**
         * The selection arguments are taken as the wanted MIME types. The cursor uses the caller's
         * projection, and MatrixCursor.addRow rejects rows of another width, so the app must ask
         * for exactly four columns.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) if (Arrays.asList(arguments).contains(row[2])) cursor.addRow(row);
            return cursor;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }

    private static MainActivity signedIn() throws Exception {
        // Registered under the contacts authority before launch so that the activity's queries
        // reach this provider.
        Robolectric.setupContentProvider(Provider.class, "com.android.contacts");
        MainActivity activity = Host.ready();
        Host.post(activity, "NoidAndroid", MainActivityTest.OPEN);
        return activity;
    }

    /**
     * Returns the same list whether or not a reply arrived within Host.await's limit; an empty
     * list means no reply.
     */
    private static List<String> awaitReply(List<String> replies) throws InterruptedException {
        Host.await(() -> !replies.isEmpty());
        return replies;
    }

    @Test public void listRepliesWithTheContactsOfThisInstall() throws Exception {
        MainActivity activity = signedIn();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        List<String> replies = awaitReply(Host.post(activity, "NoidContacts", "{\"type\":\"list\",\"id\":\"r1\"}"));
        // Contact ids are the per-install source id from preferences, then -android-, then the
        // provider's contact id.
        String source = activity.getSharedPreferences("phone-contact-source", Context.MODE_PRIVATE).getString("id", null);
        assertEquals(Collections.singletonList("{\"id\":\"r1\",\"ok\":true,\"contacts\":["
                + "{\"id\":\"" + source + "-android-1\",\"name\":[\"Ada\"],\"tel\":[\"+1 555\",\"+1 777\"]},"
                + "{\"id\":\"" + source + "-android-2\",\"name\":[\"Bob\"],\"tel\":[]}],\"error\":\"\"}"), replies);
    }

    @Test public void refusedInvalidBusyOrStaleRequestsGetTheirAnswer() throws Exception {
        MainActivity activity = signedIn();
        // Without READ_CONTACTS, r1 starts a permission request and r2 arrives while it is
        // pending. Denying everything answers r1 with the refusal message, and r2 gets no reply,
        // as the last assertion checks.
        List<String> refused = Host.post(activity, "NoidContacts", "{\"type\":\"list\",\"id\":\"r1\"}");
        List<String> busy = Host.post(activity, "NoidContacts", "{\"type\":\"list\",\"id\":\"r2\"}");
        Host.answerPermissions(activity);
        assertEquals(Collections.singletonList("{\"id\":\"r1\",\"ok\":false,\"contacts\":[],"
                + "\"error\":\"Allow Contacts access to choose phone contacts, or import a contacts file.\"}"), refused);
        // An id containing a space, an id of 81 characters and an unknown request type all get no
        // reply.
        for (String request : new String[] {"{\"type\":\"list\",\"id\":\"r 1\"}", "{\"type\":\"list\",\"id\":\"" + "r".repeat(81) + "\"}",
                "{\"type\":\"delete\",\"id\":\"r3\"}"})
            assertTrue(awaitReply(Host.post(activity, "NoidContacts", request)).isEmpty());
        // r4 waits on a fresh permission request; a page start before the answer makes it stale,
        // so even a granted permission yields no reply.
        List<String> stale = Host.post(activity, "NoidContacts", "{\"type\":\"list\",\"id\":\"r4\"}");
        Host.client(activity).onPageStarted(activity.webView, MainActivity.HOME, null);
        Host.answerPermissions(activity, Manifest.permission.READ_CONTACTS);
        assertTrue(awaitReply(stale).isEmpty() && busy.isEmpty());
    }
}
