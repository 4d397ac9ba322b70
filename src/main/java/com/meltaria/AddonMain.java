/*
 * Acts as a UNO protocol handler for the "com.meltaria.addonmain:" protocol. queryDispatch returns
 * this object for eight command paths, and dispatch maps each path to an action. On the first
 * dispatch, INIT looks up an external executable's install folder in the Windows registry and
 * loads a resource bundle, keeping both in static fields shared by every instance. The PDF
 * commands run through CreatePDF in a fixed order: get the current document's system path, ask for
 * a target with SaveAs, export with convert, then launch the executable with the PDF path. The
 * profiles and preferences commands run rundll32 against a DLL in the same install folder.
 */
package com.meltaria;

import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.DispatchDescriptor;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XModuleManager;
import com.sun.star.frame.XStatusListener;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XInitialization;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.lang.XSingleComponentFactory;
import com.sun.star.lib.uno.helper.Factory;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.registry.XRegistryKey;
import com.sun.star.ucb.XFileIdentifierConverter;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.URL;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Dispatch service for interaction with a toolbar, menu or keyboard shortcut
 * object belongs to the menu item.
 */
public final class AddonMain extends WeakBase implements XServiceInfo, XDispatchProvider, XInitialization, XDispatch {

    /**
     * Static, so INIT's one-time setup covers every instance in the JVM. It is set to true before
     * the lookups run, so a lookup that fails is not retried.
     */
    private static boolean isInit = false;
    private final XComponentContext m_xContext;
    /**
     * Set from the first argument passed to initialize.
     */
    private XFrame m_xFrame; // Necessary for XInitialization
    /**
     * The fully qualified class name. The factory lookup and the registration both compare against
     * it, so the two must stay the same value.
     */
    private static final String m_implementationName = AddonMain.class.getName();
    private static final String[] m_serviceNames = {
        "com.sun.star.frame.ProtocolHandler"
    };
    /**
     * Filled only by a successful ReadPath. A null AppPath is how dispatch detects that no
     * executable was found.
     */
    private static String AppPath;
    private static String AppFullPath;
    private static String AppExeName;
    /**
     * Loaded once in INIT. SaveAs reads its "saveas" key for the dialog title. If loading fails it
     * stays null.
     */
    private static ResourceBundle res;

    /* System path of the current document, or null if there is none */
    private String GetCurrentPath() throws com.sun.star.uno.Exception {
        // Gets the desktop's current component. If that component cannot be seen as an XModel, for
        // instance when there is none, the method returns null.
        XMultiComponentFactory xmcf = m_xContext.getServiceManager();
        Object desktop = xmcf.createInstanceWithContext("com.sun.star.frame.Desktop", m_xContext);
        XDesktop xDesktop = UnoRuntime.queryInterface(XDesktop.class, desktop);
        XComponent document = xDesktop.getCurrentComponent();
        XModel xmodel = UnoRuntime.queryInterface(XModel.class, document);
        if (xmodel!= null) {
            return convertFromURL(m_xContext, xmodel.getURL());
        }
        return null;
    }

    /* Looks up the install path of the given executable in the Windows registry */
    public boolean ReadPath(String productName) throws InterruptedException, IOException {
        // The /ve switch queries the default value of the App Paths key named after productName.
        // That value holds the executable's full path.
        Process process = Runtime.getRuntime().exec("reg query \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\" + productName + "\" /ve");
        // Standard output is drained on a separate thread while waitFor blocks, so the child
        // cannot stall on a full pipe. The join makes sure all of the output has been collected
        // before getResult reads it.
        StreamReader reader = new StreamReader(process.getInputStream());
        reader.start();
        process.waitFor();
        reader.join();
        String result = reader.getResult();
        // Everything after the "REG_SZ" type marker, trimmed, is taken as the path. For example,
        // "(Default)    REG_SZ    C:\Prog\App\x.exe" gives AppFullPath "C:\Prog\App\x.exe" and
        // AppPath "C:\Prog\App".
        int p = result.indexOf("REG_SZ");
        if (p == -1) {
            return false;
        }
        AppFullPath = result.substring(p + "REG_SZ".length()).trim();
        AppPath = AppFullPath.substring(0, AppFullPath.lastIndexOf('\\'));
        // The name stored here is the lookup key, not the file name from the registry value.
        // CreatePDF builds the launch path from AppPath plus this name.
        AppExeName = productName;
        return true;
    }

    public AddonMain(final XComponentContext context) {
        m_xContext = context;
    }

    /**
     * Returns null for any other implementation name, which tells the loader that this class does
     * not provide it.
     */
    public static XSingleComponentFactory __getComponentFactory(final String sImplementationName) {
        XSingleComponentFactory xFactory = null;
        if (sImplementationName.equals(m_implementationName)) {
            xFactory = Factory.createComponentFactory(AddonMain.class, m_serviceNames);
        }
        return xFactory;
    }

    /**
     * Writes the implementation name under each entry of m_serviceNames into the given registry
     * key.
     */
    public static boolean __writeRegistryServiceInfo(final XRegistryKey xRegistryKey) {
        return Factory.writeRegistryServiceInfo(m_implementationName,
                m_serviceNames,
                xRegistryKey);
    }

    /*
     XServiceInfo
     */
    @Override
    public String getImplementationName() {
        return m_implementationName;
    }

    @Override
    public boolean supportsService(final String sService) {
        // A linear scan with an exact, case-sensitive match against the single service name.
        final int len = m_serviceNames.length;

        for (int i = 0; i < len; i++) {
            if (sService.equals(m_serviceNames[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String[] getSupportedServiceNames() {
        // Returns the shared static array itself, not a copy.
        return m_serviceNames;
    }

    /*
     XDispatchProvider
     */
    @Override
    public XDispatch queryDispatch(final URL aURL,
            final String sTargetFrameName,
            final int iSearchFlags) {
        // Returns this object for exactly the eight paths that dispatch handles, and null for
        // anything else. The two lists must be kept in step.
        if (aURL.Protocol.compareTo("com.meltaria.addonmain:") == 0) {
            if (aURL.Path.compareTo("savePDF") == 0) {
                return this;
            } else if (aURL.Path.compareTo("sign") == 0) {
                return this;
            } else if (aURL.Path.compareTo("sign_ts") == 0) {
                return this;
            } else if (aURL.Path.compareTo("timestamp") == 0) {
                return this;
            } else if (aURL.Path.compareTo("certify") == 0) {
                return this;
            } else if (aURL.Path.compareTo("certify_ts") == 0) {
                return this;
            } else if (aURL.Path.compareTo("profiles") == 0) {
                return this;
            } else if (aURL.Path.compareTo("preferences") == 0) {
                return this;
            }
        }
        return null;
    }

    @Override
    public XDispatch[] queryDispatches(final DispatchDescriptor[] seqDescriptors) {
        // Produces one result per descriptor, in the same order. Unsupported URLs leave a null in
        // their slot.
        final int nCount = seqDescriptors.length;
        final XDispatch[] seqDispatcher = new XDispatch[seqDescriptors.length];

        for (int i = 0; i < nCount; ++i) {
            seqDispatcher[i] = queryDispatch(seqDescriptors[i].FeatureURL,
                    seqDescriptors[i].FrameName,
                    seqDescriptors[i].SearchFlags);
        }

        return seqDispatcher;
    }

    public void INIT(){
        if (!isInit)
        {
            isInit = true;
            try {
                // The || means the second executable is queried only when the first is not found,
                // so the first one found wins. If neither is found, AppPath stays null and
                // dispatch warns again on every call.
                if ( ! (ReadPath("Almetis Executive.exe") || ReadPath("Almetis Essential.exe")))
                {
                    JOptionPane.showMessageDialog(null, "Could not locate Almetis Executive or Essential. Please make sure that you have one of them installed.", "alert", JOptionPane.PLAIN_MESSAGE);
                }
            } catch (InterruptedException ex) {
                // Lookup failures are logged and not rethrown, so setup carries on to load the
                // resource bundle.
                Logger.getLogger(AddonMain.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(AddonMain.class.getName()).log(Level.SEVERE, null, ex);
            }
            try {
                res = ResourceBundle.getBundle("AlmetisStrings");
            } catch (RuntimeException e) {
                Logger.getLogger(AddonMain.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }
    /*
     XInitialization
     */
    @Override
    public void initialize(final Object[] object)
            throws com.sun.star.uno.Exception {
        // The frame arrives as the first argument. An empty array leaves m_xFrame unchanged.
        if (object.length > 0) {
            m_xFrame = UnoRuntime.queryInterface(XFrame.class, object[0]);
        }
    }

    /*
     * Create PDF and open it in the add-on application
     * 0 = plain save
     * 1 = sign
     * 2 = timestamp
     * 3 = signts
     * 4 = certify
     * 5 = certifyts
     */
    public void CreatePDF(int mod)
    {
        // If GetCurrentPath throws, doc stays "". If it returns null, doc is null. SaveAs treats
        // both cases alike and suggests no file name.
        String doc = "";
        try {
            doc = GetCurrentPath();
        } catch (com.sun.star.uno.Exception ex) {
            Logger.getLogger(AddonMain.class.getName()).log(Level.SEVERE, null, ex);
        }
        // A null result means the user cancelled the dialog, so nothing is exported or launched.
        String pdf = SaveAs(doc);
        if (pdf == null)
        {
            return;
        }
        // The export runs before the launch because the launched application opens the exported
        // file. Nothing is launched when the export fails.
        if (!convert(convertToURL( m_xContext, pdf, pdf)))
        {
            return;
        }
        // The executable path is quoted and built from the values found by ReadPath. For mode 1
        // and the file C:\d\a.pdf, the argument is "1C:\d\a.pdf", including the quotes.
        String cmdLine = "\"" + AppPath + "\\" + AppExeName + "\"";
        String cmdArgs;
        if (mod == 0)
            cmdArgs = "\"" + pdf + "\""; // just open the file
        else
            cmdArgs = "\"" + mod + pdf + "\""; // mode prefixed to the path

        try {
            // The process is started without waiting for it and without reading its output. A
            // start failure is only logged.
            new ProcessBuilder(cmdLine, cmdArgs).start();
        } catch (IOException ex) {
            Logger.getLogger(AddonMain.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /*
     XDispatch
     */
    @Override
    public void dispatch(final URL aURL, final PropertyValue[] aArguments) {
        // INIT must run first so that AppPath is filled before it is checked.
        INIT();

        if (AppPath == null) {
            JOptionPane.showMessageDialog(null, "Could not locate Almetis Executive or essential. Please make sure that you have one of them installed.", "alert", JOptionPane.PLAIN_MESSAGE);
            return;
        }

        if (aURL.Protocol.compareTo("com.meltaria.addonmain:") == 0) {
            if (aURL.Path.compareTo("savePDF") == 0) {
                CreatePDF(0);
                return;
            } else if (aURL.Path.compareTo("sign") == 0) {
                CreatePDF(1);
                return;
            } else if (aURL.Path.compareTo("sign_ts") == 0) {
                // sign_ts maps to mode 3 and timestamp to mode 2, which follows the numbering
                // listed above CreatePDF rather than the order of these branches.
                CreatePDF(3);
                return;
            } else if (aURL.Path.compareTo("timestamp") == 0) {
                CreatePDF(2);
                return;
            } else if (aURL.Path.compareTo("certify") == 0) {
                CreatePDF(4);
                return;
            } else if (aURL.Path.compareTo("certify_ts") == 0) {
                CreatePDF(5);
                return;
            } else if (aURL.Path.compareTo("profiles") == 0) {
                try {
                    // Runs rundll32 from the Windows system folder, calling the named entry point
                    // of the DLL in the install folder. The process is not waited for.
                    String cmd = System.getenv("windir") + "\\system32\\rundll32.exe " + '"' + AppPath + "\\silcorui.dll" + '"' + ",ManageProfsEntry";
                    Runtime.getRuntime().exec(cmd);
                } catch (IOException ex) {
                    Logger.getLogger(AddonMain.class.getName()).log(Level.SEVERE, null, ex);
                }
                return;
            } else if (aURL.Path.compareTo("preferences") == 0) {
                try {
                    // Same as profiles, but calls the preferences entry point.
                    String cmd = System.getenv("windir") + "\\system32\\rundll32.exe " + '"' + AppPath + "\\silcorui.dll" + '"' + ",ManagePrefsEntry";
                    Runtime.getRuntime().exec(cmd);
                } catch (IOException ex) {
                    Logger.getLogger(AddonMain.class.getName()).log(Level.SEVERE, null, ex);
                }
                return;
            }
        }
    }

    /**
     * No status events are sent to listeners, so registering one has no effect.
     */
    @Override
    public void addStatusListener(final XStatusListener xControl, final URL aURL) {
    }

    @Override
    public void removeStatusListener(final XStatusListener xControl, final URL aURL) {
    }

    /* Asks the user for the target PDF file, suggesting the document's name */
    public String SaveAs(String in) {
        // The dialog title comes from the bundle's "saveas" key, so res must already have been
        // loaded by INIT.
        String msg = res.getString("saveas");
        FileDialog d = new FileDialog((Frame)null, msg, FileDialog.SAVE);
        d.setFilenameFilter(new PDFfilter());
        if (in != null && !in.isEmpty())
        {
            // The suggestion keeps the document's full path with a .pdf extension, for example
            // C:\d\report.odt becomes C:\d\report.pdf.
            String fileName = changeExtension(in, ".pdf");
            d.setFile(fileName);
        }
        d.setVisible(true);
        // getFile is null when the dialog is cancelled. Otherwise the extension is forced to .pdf,
        // so typing "out" gives "out.pdf" and typing "out.txt" also gives "out.pdf".
        if (d.getFile() != null) {
            return d.getDirectory() + changeExtension(d.getFile(), ".pdf");
        } else {
            return null;
        }
    }

    /* Exports the current document to PDF with the filter matching its module; false if it was not written */
    public boolean convert(String targetFilename)  
    {
        try {
            XMultiComponentFactory xmcf = m_xContext.getServiceManager();
            Object desktop = null;
            try {
                desktop = xmcf.createInstanceWithContext("com.sun.star.frame.Desktop", m_xContext);
            } catch (com.sun.star.uno.Exception ex) {
                Logger.getLogger(AddonMain.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Works on the desktop's current component, the same one GetCurrentPath resolved.
            XDesktop xDesktop = UnoRuntime.queryInterface(XDesktop.class, desktop);
            XComponent document = xDesktop.getCurrentComponent();
            String appName = getApplicationName(document);
            String conversionFilter;
            // The filter is chosen by module identifier. Any module not listed, or none identified,
            // falls back to the Writer filter.
            if (appName == null || appName.equals("com.sun.star.text.TextDocument"))
                conversionFilter = "writer_pdf_Export";
            else if (appName.equals("com.sun.star.sheet.SpreadsheetDocument"))
                conversionFilter = "calc_pdf_Export";
            else if (appName.equals("com.sun.star.presentation.PresentationDocument"))
                conversionFilter = "impress_pdf_Export";
            else if (appName.equals("com.sun.star.drawing.DrawingDocument"))
                conversionFilter = "draw_pdf_Export";
            else if (appName.equals("com.sun.star.formula.FormulaProperties"))
                conversionFilter = "math_pdf_Export";
            else if (appName.equals("com.sun.star.text.WebDocument"))
                conversionFilter = "writer_web_pdf_Export";
            else if (appName.equals("com.sun.star.text.GlobalDocument"))
                conversionFilter = "writer_globaldocument_pdf_Export";
            else if (appName.equals("com.sun.star.chart.ChartDocument"))
                conversionFilter = "chart_pdf_Export";
            else
                conversionFilter = "writer_pdf_Export";

            XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, document);
            // No document is current, as in the Start Center: there is nothing to export.
            if (xStorable == null) {
                return false;
            }
            // Overwrite lets the export replace an existing file without asking. FilterName picks
            // the export filter chosen above.
            PropertyValue[] conversionProperties = new PropertyValue[2];
            conversionProperties[0] = new PropertyValue();
            conversionProperties[0].Name = "Overwrite";
            conversionProperties[0].Value = new Boolean(true);
            conversionProperties[1] = new PropertyValue();
            conversionProperties[1].Name = "FilterName";
            conversionProperties[1].Value = conversionFilter;
            // storeToURL writes a copy to the target. The document keeps its own location and is
            // not switched to the PDF.
            xStorable.storeToURL(targetFilename, conversionProperties);
            return true;
        } catch (com.sun.star.io.IOException ex) {
            Logger.getLogger(AddonMain.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /* Module identifier of the given component, or null */
    public String getApplicationName(XComponent myXComponent) {
        // If either creating the ModuleManager or identifying the component fails, the method
        // returns null, and convert then falls back to the Writer filter.
        XModuleManager xMM = null;
        String sOOoApp;
        XMultiComponentFactory xmcf = m_xContext.getServiceManager();

        try {
            xMM = UnoRuntime.queryInterface(XModuleManager.class,
              xmcf.createInstanceWithContext("com.sun.star.frame.ModuleManager", m_xContext));
        } catch (com.sun.star.uno.Exception e) {
            return null;
        }

        try {
            sOOoApp = xMM.identify( myXComponent );
        } catch (com.sun.star.uno.Exception e) {
            return null;
        }
        return sOOoApp;
    }


    /**
     * Uses the file content provider as the converter between file URLs and system paths.
     * Exceptions are printed and any other Throwable is swallowed; in both cases the method
     * returns null.
     */
    public static String convertFromURL(XComponentContext xContext, String sFileURL) {
        String sSystemPath = null;
        try {
            try {
                XFileIdentifierConverter xFileConverter = UnoRuntime.queryInterface(XFileIdentifierConverter.class, xContext.getServiceManager().createInstanceWithContext("com.sun.star.ucb.FileContentProvider", xContext));
                sSystemPath = xFileConverter.getSystemPathFromFileURL(sFileURL);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Throwable e) {
        }
        return sSystemPath;
    }

    /**
     * Converts a system path to a file URL, with sBase given to the converter as its base.
     * Failures are handled the same way as in convertFromURL and give null.
     */
    public static String convertToURL(XComponentContext xContext, String sBase, String sSystemPath) {
        String sURL = null;
        try {
            try {
                XFileIdentifierConverter xFileConverter = UnoRuntime.queryInterface(XFileIdentifierConverter.class, xContext.getServiceManager().createInstanceWithContext("com.sun.star.ucb.FileContentProvider", xContext));
                sURL = xFileConverter.getFileURLFromSystemPath(sBase, sSystemPath);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
        }
        return sURL;
    }

    /**
     * Replaces the text from the last dot onward, or appends the extension when there is no dot.
     * For example, "a.b.odt" becomes "a.b.pdf" and "notes" becomes "notes.pdf".
     */
    static String changeExtension(String originalName, String newExtension) {
        int lastDot = originalName.lastIndexOf(".");
        if (lastDot != -1) {
            // Changing the existing extension
            return originalName.substring(0, lastDot) + newExtension;
        } else {
            // Adding the extension to the end
            return originalName + newExtension;
        }
    }

    /**
     * Collects a stream on its own thread. Each byte read is written as one char, so the text is
     * built byte for byte.
     */
    static class StreamReader extends Thread {

        private InputStream is;
        private StringWriter sw;

        StreamReader(InputStream is) {
            this.is = is;
            sw = new StringWriter();
        }

        @Override
        public void run() {
            try {
                int c;
                // An IOException ends the loop quietly, keeping whatever was collected up to that
                // point.
                while ((c = is.read()) != -1) {
                    sw.write(c);
                }
            } catch (IOException e) {
            }
        }

        /**
         * Meant to be called after join, which makes the thread's writes visible to the caller.
         */
        String getResult() {
            return sw.toString();
        }
    }

    class PDFfilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // The suffix match is case-sensitive, so "A.PDF" is not accepted.
            return name.endsWith(".pdf");
        }
    }
}
