package com.meltaria;

import com.sun.star.beans.PropertyValue;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.NoConnectException;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.lang.DisposedException;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

/**
 * LibreOffice as start.sh starts it, with the stand-ins of stubs/, on its own profile and folder, and
 * driven over a UNO connection the way the menu drives the extension.
 */
final class Office implements AutoCloseable {

    final File dir;
    final XComponentContext context;
    private final File log;
    private final Process process;
    private final XDesktop desktop;
    private volatile Throwable failure;

    /* registry: the stand-in registry's lines, or null for stubs/registry.txt */
    Office(String registry) throws Exception {
        dir = Files.createTempDirectory("addonmain").toFile();
        log = new File(dir, "stand-ins.log");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProcessBuilder start = new ProcessBuilder(new File("start.sh").getAbsolutePath(), "--norestore",
                "-env:UserInstallation=" + new File(dir, "profile").toURI(),
                "--accept=socket,host=localhost,port=" + port + ";urp;").inheritIO();
        if (registry != null) {
            File file = new File(dir, "registry.txt");
            Files.writeString(file.toPath(), registry);
            start.environment().put("STUB_REGISTRY", file.getPath());
        }
        start.environment().put("STUB_LOG", log.getPath());
        process = start.start();
        XUnoUrlResolver resolver = UnoUrlResolver.create(Bootstrap.createInitialComponentContext(null));
        XComponentContext remote = null;
        for (int i = 0; remote == null; i++) {
            try {
                remote = qi(XComponentContext.class, resolver.resolve(
                        "uno:socket,host=localhost,port=" + port + ";urp;StarOffice.ComponentContext"));
            } catch (NoConnectException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        context = remote;
        desktop = qi(XDesktop.class, create("com.sun.star.frame.Desktop"));
    }

    static <T> T qi(Class<T> type, Object object) {
        return UnoRuntime.queryInterface(type, object);
    }

    Object create(String service) throws Exception {
        return context.getServiceManager().createInstanceWithContext(service, context);
    }

    /* Writes the text to the file of that name in dir and opens it in a window of its own */
    XComponent load(String name, String text, PropertyValue... arguments) throws Exception {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), text);
        return qi(XComponentLoader.class, desktop).loadComponentFromURL(
                file.toURI().toString().replace("file:/", "file:///"), "_blank", 0, arguments);
    }

    /* Dispatches the command to the document's frame, as its menu entry does, on a thread of its own */
    Thread dispatch(XComponent document, String path) throws Exception {
        XFrame frame = qi(XModel.class, document).getCurrentController().getFrame();
        frame.activate();
        return dispatch(frame, path);
    }

    /* Dispatches the command to the frame as it is */
    Thread dispatch(XFrame frame, String path) throws Exception {
        log.delete();
        failure = null;
        XDispatchHelper helper = qi(XDispatchHelper.class, create("com.sun.star.frame.DispatchHelper"));
        Thread thread = new Thread(() -> helper.executeDispatch(qi(XDispatchProvider.class, frame),
                "com.meltaria.addonmain:" + path, "", 0, new PropertyValue[0]));
        thread.setUncaughtExceptionHandler((t, e) -> failure = e);
        thread.start();
        return thread;
    }

    /*
     * Waits, while the dispatch runs, for a window of that title and presses the key in it, such as "Return" or
     * "ctrl+a type /dir/name.pdf\r" (xdotool's keys, then its commands); false if none came
     */
    boolean answer(Thread dispatch, String title, String key) throws Exception {
        for (int i = 0; i < 300 && dispatch.isAlive(); i++) {
            String id = run("xdotool", "search", "--onlyvisible", "--name", "^" + title + "$");
            if (!id.isEmpty()) {
                // Java's own windows, such as the alert, take keys through their child window FocusProxy
                String proxy = run("xdotool", "search", "--onlyvisible", "--name", "^FocusProxy$");
                run(String.join(" ", "xdotool windowfocus --sync", Arrays.stream((proxy + "\n" + id).split("\n"))
                        .filter(w -> !w.isEmpty()).max(Comparator.comparingLong(Long::parseLong)).get(), "key", key).split(" "));
                // a window that is still starting up misses the key: it is pressed again
                Thread.sleep(1000);
                if (!run("xdotool", "search", "--onlyvisible", "--name", "^" + title + "$").equals(id)) {
                    return true;
                }
            }
            Thread.sleep(200);
        }
        return false;
    }

    /* The starts the stand-ins logged for the dispatch, once it has ended without an error; empty if none */
    String launched(Thread dispatch) throws Exception {
        dispatch.join(60000);
        if (failure != null) {
            throw new AssertionError("the dispatch failed", failure);
        }
        for (int i = 0; i < 50; i++) {
            if (log.exists() && Files.readString(log.toPath()).endsWith("\n")) {
                break;
            }
            Thread.sleep(100);
        }
        return log.exists() ? Files.readString(log.toPath()).trim() : "";
    }

    static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out.trim();
    }

    @Override
    public void close() throws Exception {
        try {
            desktop.terminate();
        } catch (DisposedException e) {
            // the bridge may go before the answer
        }
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
