/*
 * Starts its own office with a registry other than the default and checks which program a sign
 * dispatch leads to. With only the second line of stubs/registry.txt, that line's install is
 * started; with an empty registry, an alert appears and nothing starts.
 */
package com.meltaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The install lookup with other registries; the Executive entry first is seen in JobsIT */
public class LookupIT {

    @Test
    public void essentialIsStartedWhenItAloneIsInstalled() throws Exception {
        // Index 1 is the second line of the default registry, which becomes the entire registry
        // here.
        String essential = Files.readAllLines(Paths.get("stubs/registry.txt")).get(1) + "\n";
        try (Office office = new Office(essential)) {
            Thread dispatch = office.dispatch(office.load("doc.txt", "doc"), "sign");
            assertTrue(office.answer(dispatch, JobsIT.SAVE_TITLE, "Return"));
            // Only the quoted program path before the tab is checked.
            assertTrue(office.launched(dispatch).startsWith("\"C:\\Apps\\Essential\\Almetis Essential.exe\"\t"));
        }
    }

    @Test
    public void noInstallShowsTheAlertAndStartsNothing() throws Exception {
        // An empty string, unlike null, makes Office write an empty registry file.
        try (Office office = new Office("")) {
            Thread dispatch = office.dispatch(office.load("doc.txt", "doc"), "sign");
            assertTrue(office.answer(dispatch, "alert", "Return"));
            // Keeps answering until no further alert comes within answer's wait or the dispatch
            // ends.
            while (office.answer(dispatch, "alert", "Return")) {
                // the dispatch's own check repeats the alert
            }
            assertEquals("", office.launched(dispatch));
        }
    }
}
