/*
 * Runs each menu command end to end in a LibreOffice driven through Office, with one office shared
 * by every test of the class. A typical job loads a small document and dispatches the command on
 * its own thread. It then answers the save dialog with keystrokes and reads the logged program
 * start after the dispatch ends; for exports it also reads the PDF text through pdftotext. The
 * remaining tests check that nothing starts when no PDF is written, and that a spreadsheet is
 * exported too.
 */
package com.meltaria;

import static com.meltaria.Office.qi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XNameAccess;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.util.URL;
import com.sun.star.util.XURLTransformer;

import java.io.File;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs, each through the installed extension in LibreOffice, with the stand-ins' registry */
public class JobsIT {

    /**
     * Office.answer matches this as the whole window title; LookupIT uses it as well.
     */
    static final String SAVE_TITLE = ResourceBundle.getBundle("AlmetisStrings").getString("saveas");
    /**
     * The quoted program path expected at the start of each logged start, before a tab.
     */
    static final String EXECUTIVE = "\"C:\\Apps\\Executive\\Almetis Executive.exe\"";
    /**
     * Started once before the first test and closed after the last one.
     */
    private static Office office;

    @BeforeClass
    public static void start() throws Exception {
        office = new Office(null);
    }

    @AfterClass
    public static void stop() throws Exception {
        office.close();
    }

    @Test
    public void menuOffersTheEightCommands() throws Exception {
        // A document is opened only so that a frame carrying the add-on's menu exists.
        XComponent document = office.load("menu.txt", "menu");
        PropertyValue node = new PropertyValue();
        node.Name = "nodepath";
        node.Value = "/org.openoffice.Office.Addons/AddonUI/OfficeMenuBar/com.meltaria.addonmain/Submenu";
        // Read access to that configuration node; each of its elements is one menu entry with a
        // URL property.
        XNameAccess menu = qi(XNameAccess.class, qi(XMultiServiceFactory.class,
                office.create("com.sun.star.configuration.ConfigurationProvider")).createInstanceWithArguments(
                "com.sun.star.configuration.ConfigurationAccess", new Object[] {node}));
        TreeSet<String> urls = new TreeSet<>();
        XDispatchProvider frame = qi(XDispatchProvider.class,
                qi(XModel.class, document).getCurrentController().getFrame());
        XURLTransformer transformer = qi(XURLTransformer.class, office.create("com.sun.star.util.URLTransformer"));
        for (String entry : menu.getElementNames()) {
            URL[] url = {new URL()};
            url[0].Complete = (String) qi(XPropertySet.class, menu.getByName(entry)).getPropertyValue("URL");
            // Strict parsing splits the URL into protocol and Path; each entry must then get a
            // dispatch from the document's frame, and a failure reports the full URL.
            transformer.parseStrict(url);
            assertNotNull(url[0].Complete, frame.queryDispatch(url[0], "", 0));
            urls.add(url[0].Path);
        }
        // Sets ignore order, so this checks that the menu and PATHS hold the same paths.
        assertEquals(new TreeSet<>(Arrays.asList(AddonMainTest.PATHS)), urls);
    }

    /* Saves a Writer document through the command and checks the PDF and the application's start */
    private static void save(String path, String mode) throws Exception {
        // The document is named after the command and holds "text of" plus the path, which
        // pdftotext must later return exactly.
        XComponent document = office.load(path + ".txt", "text of " + path);
        Thread dispatch = office.dispatch(document, path);
        // Return accepts the proposed name, which the next line expects to be the path plus ".pdf"
        // in office.dir.
        assertTrue(office.answer(dispatch, SAVE_TITLE, "Return"));
        File pdf = new File(office.dir, path + ".pdf");
        // The mode is glued to the PDF path inside the quotes; sign expects "1" followed by the
        // path, while savePDF's empty mode leaves the quoted path alone.
        assertEquals(EXECUTIVE + "\t\"" + mode + pdf + "\"", office.launched(dispatch));
        // The "-" argument makes pdftotext write to standard output, which run returns trimmed.
        assertEquals("text of " + path, Office.run("pdftotext", pdf.getPath(), "-"));
    }

    @Test
    public void savePDF() throws Exception {
        save("savePDF", "");
    }

    @Test
    public void sign() throws Exception {
        save("sign", "1");
    }

    @Test
    public void timestamp() throws Exception {
        save("timestamp", "2");
    }

    @Test
    public void signWithTimestamp() throws Exception {
        save("sign_ts", "3");
    }

    @Test
    public void certify() throws Exception {
        save("certify", "4");
    }

    @Test
    public void certifyWithTimestamp() throws Exception {
        save("certify_ts", "5");
    }

    @Test
    public void profiles() throws Exception {
        // This command shows no save dialog, so the dispatch goes straight to launched, and the
        // expected start is rundll32 with the profiles entry.
        assertEquals("win\\system32\\rundll32.exe\t\"C:\\Apps\\Executive\\silcorui.dll\",ManageProfsEntry",
                office.launched(office.dispatch(office.load("profiles.txt", "profiles"), "profiles")));
    }

    @Test
    public void preferences() throws Exception {
        assertEquals("win\\system32\\rundll32.exe\t\"C:\\Apps\\Executive\\silcorui.dll\",ManagePrefsEntry",
                office.launched(office.dispatch(office.load("preferences.txt", "preferences"), "preferences")));
    }

    @Test
    public void cancelExportsAndStartsNothing() throws Exception {
        // Escape closes the save dialog without a name; no start and no cancel.pdf may follow.
        Thread dispatch = office.dispatch(office.load("cancel.txt", "cancel"), "sign");
        assertTrue(office.answer(dispatch, SAVE_TITLE, "Escape"));
        assertEquals("", office.launched(dispatch));
        assertFalse(new File(office.dir, "cancel.pdf").exists());
    }

    @Test
    public void failedExportStartsNothing() throws Exception {
        // /proc takes no new files, so the export fails
        Thread dispatch = office.dispatch(office.load("failed.txt", "failed"), "savePDF");
        // ctrl+a selects the proposed name, which the typed path then replaces before Enter.
        assertTrue(office.answer(dispatch, SAVE_TITLE, "ctrl+a type /proc/failed.pdf\r"));
        // A failed export must not lead to any start.
        assertEquals("", office.launched(dispatch));
    }

    @Test
    public void startCenterExportsAndStartsNothing() throws Exception {
        // A separate office is used, so closing its only document leaves the shared one untouched;
        // try-with-resources closes it at the end.
        try (Office start = new Office(null)) {
            XFrame frame = qi(XModel.class, start.load("last.txt", "last")).getCurrentController().getFrame();
            // closing the only document leaves the Start Center, with its menu, in the window
            qi(XDispatchHelper.class, start.create("com.sun.star.frame.DispatchHelper")).executeDispatch(
                    qi(XDispatchProvider.class, frame), ".uno:CloseDoc", "", 0, new PropertyValue[0]);
            // The frame overload of dispatch does not activate the frame itself, so it is
            // activated here.
            frame.activate();
            Thread dispatch = start.dispatch(frame, "savePDF");
            // Although a full path is typed, no last.pdf may appear and nothing may start.
            assertTrue(start.answer(dispatch, SAVE_TITLE, "ctrl+a type " + start.dir + "/last.pdf\r"));
            assertEquals("", start.launched(dispatch));
            assertFalse(new File(start.dir, "last.pdf").exists());
        }
    }

    @Test
    public void spreadsheetIsExportedWithItsOwnFilter() throws Exception {
        PropertyValue csv = new PropertyValue();
        csv.Name = "FilterOptions";
        // 44 and 34 are the character codes of comma and double quote, so "cell,text" loads as two
        // cells.
        csv.Value = "44,34,76";
        Thread dispatch = office.dispatch(office.load("sheet.csv", "cell,text", csv), "savePDF");
        assertTrue(office.answer(dispatch, SAVE_TITLE, "Return"));
        File pdf = new File(office.dir, "sheet.pdf");
        // savePDF has no mode, so only the quoted PDF path follows the tab.
        assertEquals(EXECUTIVE + "\t\"" + pdf + "\"", office.launched(dispatch));
        // Only containment is checked, since the sheet's page carries the cells' text within other
        // layout.
        assertTrue(Office.run("pdftotext", pdf.getPath(), "-").contains("cell text"));
    }
}
