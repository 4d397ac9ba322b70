/*
 * Checks AddonMain inside the test JVM, with no office running. It covers which command URLs the
 * dispatch lookup answers, how a file name gets a new extension, and that the save dialog lists
 * only PDF files. For the dialog test, INIT runs before SaveAs, and SaveAs runs on a second thread
 * so the test can find and close the dialog.
 */
package com.meltaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.star.frame.DispatchDescriptor;
import com.sun.star.frame.XDispatch;
import com.sun.star.util.URL;

import java.awt.FileDialog;
import java.awt.Window;
import java.io.FilenameFilter;

import org.junit.Test;

/** The rules the commands rest on, in this JVM */
public class AddonMainTest {

    /**
     * JobsIT compares the paths of the add-on's menu entries against this same set.
     */
    static final String[] PATHS = {
        "savePDF", "sign", "sign_ts", "timestamp", "certify", "certify_ts", "profiles", "preferences"
    };

    /**
     * Sets only Protocol and Path; every other field keeps its default.
     */
    private static URL url(String protocol, String path) {
        URL url = new URL();
        url.Protocol = protocol;
        url.Path = path;
        return url;
    }

    @Test
    public void queryDispatchAnswersForTheEightPathsOnly() {
        AddonMain addon = new AddonMain(null);
        for (String path : PATHS) {
            assertSame(path, addon, addon.queryDispatch(url("com.meltaria.addonmain:", path), "", 0));
        }
        // Differs from "savePDF" only in case and gets null, so path matching is case-sensitive.
        assertNull(addon.queryDispatch(url("com.meltaria.addonmain:", "savepdf"), "", 0));
        // A known path under another protocol also gets null.
        assertNull(addon.queryDispatch(url(".uno:", "sign"), "", 0));
        DispatchDescriptor[] descriptors = {
            new DispatchDescriptor(url("com.meltaria.addonmain:", "open"), "", 0),
            new DispatchDescriptor(url("com.meltaria.addonmain:", "sign"), "", 0)
        };
        // Results keep the order of the descriptors, with null where a descriptor has no match.
        assertArrayEquals(new XDispatch[] {null, addon}, addon.queryDispatches(descriptors));
    }

    @Test
    public void changeExtensionReplacesOnlyTheLastExtension() {
        // With two dots, only the part after the last one is replaced.
        assertEquals("/dir/a.b.pdf", AddonMain.changeExtension("/dir/a.b.odt", ".pdf"));
        // A name with no dot gets the extension appended.
        assertEquals("readme.pdf", AddonMain.changeExtension("readme", ".pdf"));
    }

    @Test(timeout = 60000)
    public void saveDialogListsPdfFilesOnly() throws Exception {
        AddonMain addon = new AddonMain(null);
        addon.INIT();
        // SaveAs blocks while its dialog is open, so it runs off the test thread.
        Thread save = new Thread(() -> addon.SaveAs("/dir/doc.odt"));
        save.start();
        FileDialog dialog = null;
        // Polls every 100 ms; the 60-second timeout ends the test if no dialog ever shows.
        while (dialog == null) {
            for (Window window : Window.getWindows()) {
                if (window instanceof FileDialog && window.isVisible()) {
                    dialog = (FileDialog) window;
                }
            }
            Thread.sleep(100);
        }
        FilenameFilter filter = dialog.getFilenameFilter();
        assertTrue(filter.accept(null, "doc.pdf"));
        assertFalse(filter.accept(null, "doc.odt"));
        // Hiding the dialog lets SaveAs return; the join waits at most 10 seconds.
        dialog.setVisible(false);
        save.join(10000);
    }
}
