/*
 * Runs the MIDlet headless in the emulator against a list server started as a separate Java
 * process, then drives the UI by pressing commands and choosing rows by their labels. Server state
 * is checked by opening a second Bridge and reading the list it loads. Waits poll because tasks
 * and tree rebuilds run on other threads. All tests share one server and one bridge, so each test
 * starts from the tree screen.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class ListMIDletTest {
    static Process server;
    static String url;
    static File files;
    static Bridge bridge;

    @BeforeClass
    public static void start() throws Exception {
        files = Files.createTempDirectory("files").toFile();
        // Port 0 lets the server choose the port. Received files land in files, and Inbox and Work
        // are the folders it starts with.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ListServer.java", "0",
                "auth=secret", "files=" + files, "Inbox", "Work").start();
        // The server's first output line ends with its port, which becomes the socket url.
        String listening = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        url = "socket://localhost:" + listening.substring(listening.lastIndexOf(' ') + 1);
        // Set before the MIDlet starts, since startApp reads it.
        System.setProperty("server", url);
        // The system class loader lets the test share static state, such as Navigator.stack, with
        // the MIDlet.
        Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "unnamed.ListMIDlet"});
        bridge = ((ListMIDlet) MIDletBridge.getCurrentMIDlet()).bridge;
        // Two rows mean the stored list, with both folders, has loaded.
        until(() -> bridge.tree.list.size() >= 2);
    }

    @Before
    public void showTree() {
        // Keeps only the tree and shows it again.
        Navigator.stack.setSize(1);
        Navigator.goBack();
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    static void until(Callable<Boolean> done) throws Exception {
        // Polls every 50 ms and fails after 15 s; an exception thrown by done propagates.
        for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(50))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    static Displayable shown() {
        return ((Screen) Navigator.stack.lastElement()).displayable;
    }

    static Object call(Displayable d, String name) throws Exception {
        // Reaches the emulator Displayable's no-argument methods by reflection.
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }

    /** Presses the command of the screen shown whose label is given; null is the list's select. */
    static void press(String label) throws Exception {
        Displayable d = shown();
        // With null, the first command found only shows that the screen has commands;
        // SELECT_COMMAND is sent in its place.
        for (Object c : (Vector<?>) call(d, "getCommands"))
            if (label == null || ((Command) c).getLabel().equals(label)) {
                ((CommandListener) call(d, "getCommandListener")).commandAction(label == null ? List.SELECT_COMMAND : (Command) c, d);
                return;
            }
        fail("no command " + label);
    }

    /** Selects the line of the list shown that reads text, then presses command. */
    static void choose(String text, String command) throws Exception {
        List list = (List) shown();
        // Rows may not be built yet, so this waits; trimming strips the indentation of item rows.
        until(() -> {
            for (int i = 0; i < list.size(); i++)
                if (text.equals(String.valueOf(list.getString(i)).trim())) {
                    list.setSelectedIndex(i, true);
                    return true;
                }
            return false;
        });
        press(command);
    }

    static void type(String text, String command) throws Exception {
        ((TextBox) shown()).setString(text);
        press(command);
    }

    /**
     * A second connection whose load shows what the server stores; two folders mean the list has
     * arrived.
     */
    static Bridge restart() throws Exception {
        Bridge b = new Bridge();
        b.start(url);
        until(() -> b.connectedFolders.size() >= 2);
        return b;
    }

    static boolean stored(String title) throws Exception {
        return restart().findFolder(title) != null;
    }

    /** Its folder's title and its display name, as a second start finds them. */
    static String storedItem(String key) throws Exception {
        Item item = restart().findItem(key);
        return item == null ? null : item.getParent().getTitle() + "/" + item.getDisplayName();
    }

    static String lastLogLine() {
        // flushLog shows the log panel; its last row is read and the panel is popped.
        LogPanel.flushLog();
        List log = (List) shown();
        Navigator.goBack();
        return log.getString(log.size() - 1);
    }

    @Test
    public void startBuildsTheFoldersFromTheList() throws Exception {
        assertEquals("Inbox", bridge.tree.list.getString(0));
        assertEquals("Work", ((FolderItem) bridge.connectedFolders.elementAt(1)).getTitle());
    }

    @Test
    public void folderMenuAddsRenamesAndDeletesFolders() throws Exception {
        // Choosing a folder row opens that folder's menu.
        choose("Inbox", null);
        choose("a", null);
        type("Inbox", "g2");
        // A title that is already in use leaves the text box shown.
        assertTrue(shown() instanceof TextBox);
        type("Projects", "g2");
        until(() -> stored("Projects"));
        press("back");

        choose("Projects", null);
        choose("42", null);
        type("Plans", "g2");
        until(() -> stored("Plans") && !stored("Projects"));
        press("back");

        choose("Plans", null);
        choose("Z", null);
        // The folder leaves the local list at once; the server follows later.
        assertNull(bridge.findFolder("Plans"));
        until(() -> !stored("Plans"));
    }

    @Test
    public void folderMenuAddsItemsAskingForAuthorization() throws Exception {
        choose("Inbox", null);
        choose("b", null);
        type("asked", "ok");
        choose("e2", null);
        type("secret", "ok");
        press("back");
        // Both items reach state 2 before a fresh load is checked.
        until(() -> bridge.findItem("secret").isSynced() && bridge.findItem("asked").isSynced());
        Bridge again = restart();
        assertTrue(again.findItem("asked").awaitingAuthorization);
        assertTrue(again.findItem("secret").awaitingAuthorization);
    }

    @Test
    public void itemMenuRenamesMovesAndDeletes() throws Exception {
        choose("Inbox", null);
        choose("e2", null);
        type("memo", "ok");
        press("back");
        until(() -> bridge.findItem("memo").isSynced());
        // open toggles the folder so that its item rows appear.
        choose("Inbox", "open");
        choose("memo", null);
        choose("rename", null);
        type("Memo", "ok");
        until(() -> "Inbox/Memo".equals(storedItem("memo")));
        press("back");

        choose("Memo", null);
        choose("move", null);
        choose("Work", null);
        until(() -> "Work/Memo".equals(storedItem("memo")));
        // Locally the parent is already the Work folder object.
        assertSame(bridge.findFolder("Work"), bridge.findItem("memo").getParent());

        choose("Work", "open");
        choose("Memo", null);
        choose("delete", null);
        assertNull(bridge.findItem("memo"));
        until(() -> storedItem("memo") == null);
    }

    @Test
    public void errorsReachTheLog() throws Exception {
        // The folder is created through another connection, so this bridge does not list it, and
        // adding it here fails on the server.
        restart().addFolder(bridge.createFolder("Taken"));
        until(() -> stored("Taken"));
        choose("Inbox", null);
        choose("a", null);
        type("Taken", "g2");
        press("back");
        // The log row holds the task's about text, then its number on the next line.
        until(() -> lastLogLine().matches("\\[\\d+\\]: Taken \\(.*\\)\n155\n"));

        // A socket that accepts the connection but never replies.
        try (ServerSocket silent = new ServerSocket(0)) {
            Bridge b = new Bridge();
            b.start("socket://localhost:" + silent.getLocalPort());
            Socket s = silent.accept();
            b.addFolder(b.createFolder("Unanswered"));
            // The task expires with no reply, and its failure is logged.
            until(() -> lastLogLine().contains("Unanswered"));
            b.addFolder(b.createFolder("Dropped"));
            // Closing the socket ends the reader, so lost fails the current task.
            s.close();
            until(() -> lastLogLine().contains("Dropped"));
        }
    }

    @Test
    public void logMenuActsOnItsEntries() throws Exception {
        LogPanel.logMessage(bridge, "Inbox", "one");
        LogPanel.logMessage(bridge, "nothing", "two");
        press("j5");
        List log = (List) shown();
        int last = log.size() - 1;
        // The panel opens with its last row selected.
        assertEquals(last, log.getSelectedIndex());
        press("menu");
        choose("K", null);
        assertEquals(last - 1, log.getSelectedIndex());
        press(null);
        choose("a", "back");
        press("menu");
        choose("L", null);
        press("menu");
        choose("d3", null);
        choose("z", null);
        // The log is empty but still shown.
        assertEquals(0, log.size());
        assertSame(log, shown());
        press("menu");
        choose("p", null);
        // The last entry returns to the tree.
        assertSame(bridge.tree.list, shown());
    }

    @Test
    public void fileSentToAnItemArrivesWhole() throws Exception {
        // 5000 bytes span pieces 0 to 2 of sendFile's loop.
        byte[] data = new byte[5000];
        new Random().nextBytes(data);
        File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1");
        dir.mkdirs();
        Files.write(new File(dir, "sent.bin").toPath(), data);
        choose("Inbox", null);
        choose("e2", null);
        type("box", "ok");
        press("back");
        until(() -> bridge.findItem("box").isSynced());
        bridge.findItem("box").buildMenu().show();
        choose("file", null);
        type("file:///root1/none.bin", "ok");
        // For a missing file the log panel is left shown, with the exception text.
        assertEquals("j5", shown().getTitle());
        assertTrue(lastLogLine().matches("(?s).*: box \\(.*\\)\nfile\n.*Exception.*"));
        press("back");
        type("file:///root1/sent.bin", "ok");
        File received = new File(files, "sent.bin");
        until(() -> received.length() == data.length && lastLogLine().matches(".*: box \\(.*\\)\nsent\n"));
        assertArrayEquals(data, Files.readAllBytes(received.toPath()));
        // Every piece finished, so no data item is still pending.
        assertEquals(0, bridge.findItem("box").getPendingCount());
    }

    @Test
    public void labelsFollowSetting136() throws Exception {
        // Settings reads the property on each call, so it applies to the new bridge.
        System.setProperty("setting.136", "true");
        try {
            Bridge b = restart();
            FolderAction add = new FolderAction(b, (byte) 0);
            add.folder = b.findFolder("Work");
            add.screen.setText("label");
            // Two adds with the same key, run directly without the UI.
            add.commandAction(null, null);
            add.commandAction(null, null);
            until(() -> "Work (1/2)".equals(b.tree.list.getString(1)));
        } finally {
            // Cleared so that later reads see the setting off.
            System.clearProperty("setting.136");
        }
    }
}
