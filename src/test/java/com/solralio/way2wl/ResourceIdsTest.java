/*
 * Reads the symbol list aapt writes (path from the aapt.symbols property, target/aapt/R.txt
 * otherwise) and checks every entry against the same field in both committed R classes. Each line
 * splits into kind, nested class, field name and value. Arrays compare element by element and
 * plain ids compare by value. The final count makes a missing or nearly empty symbol list fail
 * instead of passing with nothing checked.
 */
package com.solralio.way2wl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Every resource that aapt compiles keeps the id of the committed R classes, which are the ones
 * the code is compiled against.
 */
public class ResourceIdsTest {

    @Test
    public void compiledIdsMatchCommittedR() throws Exception {
        File symbols = new File(System.getProperty("aapt.symbols", "target/aapt/R.txt"));
        int checked = 0;
        for (String line : Files.readAllLines(symbols.toPath(), StandardCharsets.UTF_8)) {
            // The limit of four keeps an array value such as "{ 0x7f010000, 0x7f010001 }" whole in
            // the last part despite its spaces.
            String[] parts = line.split(" ", 4);
            String value = parts[3].trim();
            for (Class<?> r : new Class<?>[] {R.class, biz.tortetec.raleightaxi.R.class}) {
                Object committed = Class.forName(r.getName() + "$" + parts[1]).getField(parts[2]).get(null);
                if (committed instanceof int[]) {
                    String[] ids = value.replaceAll("[{} ]", "").split(",");
                    int[] compiled = new int[ids.length];
                    for (int i = 0; i < ids.length; i++) {
                        // Integer.decode reads the 0x prefix, so hex ids compare equal to the int
                        // fields.
                        compiled[i] = Integer.decode(ids[i]);
                    }
                    assertTrue(line, Arrays.equals(compiled, (int[]) committed));
                } else {
                    assertEquals(line, (int) Integer.decode(value), committed);
                }
            }
            checked++;
        }
        assertTrue(checked > 100);
    }
}
