/*
 * Checks two rules under Robolectric: how PasswordUpdateResponse, read through JsonUtils, turns
 * the server's errorCode strings into its int constants, and how VLog spreads entries over
 * rotating way2wl_N.log slots that getFullLog joins back in order. The log tests first call
 * startLog, so that VLog is made again inside the current test's storage, then write through the
 * static VLog.error and read the slot files from the full log's folder.
 */
package com.solralio.way2wl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.way2.api.response.PasswordUpdateResponse;
import com.solralio.way2wl.way2.util.JsonUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules under the settings jobs: the password answer's codes and VLog's rotating files.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    @Test
    public void passwordUpdateResponseMapsTheServersCodes() {
        assertEquals(PasswordUpdateResponse.ERROR_ACCOUNT_INVALID_PASSWORD, code("\"ACCOUNT_INVALID_PASSWORD\""));
        assertEquals(PasswordUpdateResponse.ERROR_ACCOUNT_PASSWORD_HISTORY_ERROR, code("\"ACCOUNT_PASSWORD_HISTORY_ERROR\""));
        // An unrecognised code string and a JSON null both fall back to ERROR_ACCOUNT_UNKNOWN.
        assertEquals(PasswordUpdateResponse.ERROR_ACCOUNT_UNKNOWN, code("\"ACCOUNT_INVALID_DATA\""));
        assertEquals(PasswordUpdateResponse.ERROR_ACCOUNT_UNKNOWN, code("null"));
        // The message is read as sent even when the code is not one of the known ones.
        assertEquals("m", JsonUtils.fromJson("{\"errorCode\": \"X\", \"errorMessage\": \"m\"}", PasswordUpdateResponse.class).getErrorMessage());
    }

    private static int code(String json) {
        // Takes a raw JSON value, either a quoted string or null, and wraps it as the only field,
        // so code("null") parses {"errorCode": null}.
        return JsonUtils.fromJson("{\"errorCode\": " + json + "}", PasswordUpdateResponse.class).getErrorCode();
    }

    @Test
    public void logFilesRotateAndTheFullLogHoldsTheLatestInOrder() throws Exception {
        VLog log = startLog();
        log.setMaxLogSize(5); // 1 KiB a file
        StringBuilder padding = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            padding.append('x');
        }
        // 400 entries of over 300 characters each come to more than 120,000 characters, far beyond
        // what the slots hold at the size set above, so writing wraps round and overwrites the
        // oldest slots.
        int count = 400;
        for (int i = 0; i < count; i++) {
            VLog.error("rules", "#" + i + " " + padding);
        }

        File full = log.getFullLog();
        long total = 0;
        for (int i = 0; i < VLog.VFileAppender.MAX_LOC_FILES; i++) {
            long length = new File(full.getParentFile(), "way2wl_" + i + ".log").length();
            assertTrue("slot " + i + " is used once the writing went round", length > 0);
            total += length;
        }
        assertFalse(new File(full.getParentFile(), "way2wl_5.log").exists());
        // Equal lengths show that getFullLog joins the slots without adding or dropping bytes.
        assertEquals("the full log joins every slot", total, full.length());

        String text = new String(Files.readAllBytes(full.toPath()), "UTF-8");
        Matcher numbers = Pattern.compile("#(\\d+) ").matcher(text);
        int last = -1;
        int first = -1;
        while (numbers.find()) {
            int n = Integer.parseInt(numbers.group(1));
            // The first number found sets the start, and every later one must be exactly one more,
            // so a gap or a reordering across slot boundaries fails.
            assertEquals(last == -1 ? n : last + 1, n);
            first = first == -1 ? n : first;
            last = n;
        }
        assertEquals(count - 1, last);
        // Ending at 399 while starting above 0 shows that the newest entries survive and the
        // earliest were dropped.
        assertTrue("the oldest were overwritten", first > 0);
    }

    @Test
    public void aMissingSlotFileKeepsTheLogWritingAndTheMailGoing() throws Exception {
        VLog log = startLog();
        VLog.error("rules", "before");
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "way2wl");
        assertTrue(new File(dir, "way2wl_2.log").delete());
        // With a slot file gone, getFullLog gives null rather than a partial log.
        assertNull(log.getFullLog());
        VLog.error("rules", "after");
        // createNewFile returns true only if the file was absent, so the later write did not
        // recreate slot 2, yet the joined text must still hold both entries.
        assertTrue(new File(dir, "way2wl_2.log").createNewFile());
        String text = new String(Files.readAllBytes(log.getFullLog().toPath()), "UTF-8");
        assertTrue(text, text.contains("before") && text.contains("after"));

        assertTrue(new File(dir, "way2wl_2.log").delete());
        // Slot 2 is missing again, and sending must still start the chooser, which Robolectric
        // records on the application's shadow.
        log.sendToEmail();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    private static VLog startLog() throws Exception {
        // VLog keeps one instance per process, made in an earlier test's storage, while
        // Robolectric gives every test its own: the app starts it again here
        Field single = VLog.class.getDeclaredField("refSingleton");
        single.setAccessible(true);
        single.set(null, null);
        WLApplication.getInstance().loadInstance(RuntimeEnvironment.getApplication());
        return VLog.VLog(RuntimeEnvironment.getApplication());
    }
}
