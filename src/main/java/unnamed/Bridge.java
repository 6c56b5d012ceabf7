/*
 * Keeps one socket session with the server and the local copy of its folders and items. A reader
 * thread turns each incoming frame into a load call, for the stored list, or a step call, for a
 * reply. A timer calls step(null) every second, and UI code queues tasks through runTask. The
 * Bridge monitor serializes all of these, so only one task is current and frames never interleave.
 * After each change the tree is rebuilt on the display thread, and lines maps every row back to
 * its folder or item.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The session with the server. Holds the folders and items, runs one task at a time and shows
 * the tree of folders and, for an expanded folder, its items.
 */
public final class Bridge implements Runnable, CommandListener {
    /** The group of the frames that carry a file: 1 its header, 2 a chunk. */
    static final int FILE_GROUP = 21;
    private static final Command TOGGLE = new Command(Lang.get("open"), Command.ITEM, 1);
    private static final Command LOG = new Command(Lang.get("j5"), Command.SCREEN, 2);

    /**
     * Every item known locally. load rebuilds it from scratch, and FolderAction and Item add and
     * remove entries directly.
     */
    public final Vector items = new Vector();
    /**
     * Folders in tree order; an index here is the folder's id in the tree rows and in Item's move
     * chooser.
     */
    public final Vector connectedFolders = new Vector();
    final Menu tree = new Menu();
    /**
     * Runs parallel to the tree's rows: row r shows lines[r], which is how commandAction finds
     * what is under the selection.
     */
    private final Vector lines = new Vector();

    /**
     * Highest id handed out or seen in a stored list, so nextId never repeats a stored id.
     */
    private int lastId;
    /**
     * A folder's depth is its key for folderAt; keeping the highest one seen makes each new depth
     * unique.
     */
    private int lastDepth;
    private DataInputStream in;
    /**
     * Null before connecting and after the connection drops; isActive reads it.
     */
    private DataOutputStream out;
    private final Timer timer = new Timer();

    /**
     * Tasks waiting to run, oldest first; current is the one being stepped, or null.
     */
    private final Vector tasks = new Vector();
    private Task current;
    /** Requests sent whose reply has not come yet. */
    private int pendingReplies;

    public Bridge() {
        // The tree sits at the bottom of the Navigator stack, so it gets no back command.
        tree.list.removeCommand(Menu.BACK);
        tree.list.addCommand(TOGGLE);
        tree.list.addCommand(LOG);
        // Replaces Menu's own listener, so both row selects and commands reach commandAction here.
        tree.list.setCommandListener(this);
    }

    /** Connects to url (socket://HOST:PORT) and asks for the stored list. */
    public void start(String url) {
        try {
            StreamConnection connection = (StreamConnection)Connector.open(url);
            in = connection.openDataInputStream();
            out = connection.openDataOutputStream();
            // The reader thread starts only after both streams exist, because a reply it reads may
            // lead to a send.
            new Thread(this).start();
            // The first call comes after one second and then repeats every second, so a task can
            // expire even when no reply arrives.
            timer.schedule(new TimerTask() {
                public void run() { step(null); }
            }, 1000, 1000);
            // Requests the stored list; its reply, a group 19 command 6 frame, goes to load rather
            // than to a task.
            send(new Message(19, 4, DataBuffer.nextSequence(), new byte[0]));
        } catch (Exception e) {
            // If connecting fails, out stays null and no reader or timer runs.
            LogPanel.logEntry(this, url, "connect", e.toString());
        }
    }

    public synchronized boolean isActive() {
        return out != null;
    }

    public synchronized int nextId() {
        return ++lastId;
    }

    public Item findItem(String key) {
        for (int i = 0; i < items.size(); i++)
            if (((Item)items.elementAt(i)).getKey().equals(key)) return (Item)items.elementAt(i);
        return null;
    }

    public FolderNode findFolder(String title) {
        for (int i = 0; i < connectedFolders.size(); i++)
            if (((FolderNode)connectedFolders.elementAt(i)).getTitle().equals(title)) return (FolderNode)connectedFolders.elementAt(i);
        return null;
    }

    public DataObject findObject(String key, String title) {
        Item item = findItem(key);
        // A matching item key wins over a folder title; the result is null when neither matches.
        return item != null ? (DataObject)item : findFolder(title);
    }

    public FolderNode createFolder(String title) {
        FolderNode folder = new FolderNode();
        folder.owner = this;
        folder.setTitle(title);
        // A fresh depth one past any seen so far; load then overwrites it with the stored level.
        folder.setDepth(++lastDepth);
        folder.setFlags(7);
        return folder;
    }

    public void addFolder(FolderNode folder) {
        connectedFolders.addElement(folder);
        // The folder is listed before its task runs, so the tree shows it at once.
        runTask(new ConnectionTask(folder, 1), folder.getTitle());
    }

    public void renameFolder(FolderItem folder, String title) {
        folder.setTitle(title);
        runTask(new ConnectionTask((FolderNode)folder, 3), title);
    }

    /** Takes the folder out of the list and deletes it on the server. */
    public void deleteFolder(FolderItem folder) {
        // It is removed locally first, so the tree drops it while the delete is still queued.
        connectedFolders.removeElement(folder);
        folder.clearChildren();
        runTask(new ConnectionTask((FolderNode)folder, 2), folder.getTitle());
    }

    public synchronized void runTask(Task task, String about) {
        task.bridge = this;
        task.about = about;
        tasks.addElement(task);
        next();
    }

    /**
     * The caller holds the monitor. A runStep that throws clears current, so the loop moves on; a
     * runStep that returns stays current until step ends it.
     */
    private void next() {
        refresh();
        while (current == null && tasks.size() > 0) {
            current = (Task)tasks.elementAt(0);
            tasks.removeElementAt(0);
            try {
                current.runStep();
            } catch (TaskException e) {
                current.reportError(e);
                current = null;
            }
        }
    }

    private void end() {
        current = null;
        // The count of awaited replies starts again at zero for the next task.
        pendingReplies = 0;
        next();
    }

    /** A reply, or with null the check of every second. */
    private synchronized void step(Message reply) {
        // Any reply lowers the count, even when no task is current.
        if (reply != null && pendingReplies > 0) pendingReplies--;
        Task task = current;
        if (task == null) return;
        try {
            // A reply that arrives after the task is done only counts down pendingReplies.
            if (reply != null && !task.isDone()) task.handleReply(reply);
            if (task.isDone()) {
                // the replies still due belong to this task, unless they are 10 s late
                if (pendingReplies == 0 || task.isExpired()) end();
            } else if (task.isExpired()) {
                task.fail(1);
                end();
            }
        } catch (TaskException e) {
            task.reportError(e);
            end();
        }
    }

    /**
     * Frame layout: group and command in two bytes each, sequence in four, payload length in two,
     * then the payload. A 3-byte payload therefore makes a 13-byte frame, and a payload must stay
     * under 65536 bytes to be read back whole.
     */
    synchronized void send(Message m) throws TaskException {
        try {
            byte[] payload = m.getPayload();
            out.writeShort(m.getGroup());
            out.writeShort(m.getCommand());
            out.writeInt(m.sequence);
            out.writeShort(payload.length);
            out.write(payload);
            out.flush();
        } catch (Exception e) {
            // Any write failure, including a null out after lost, comes back to the caller as
            // TaskException 154.
            throw new TaskException(154, 3, '\0');
        }
        // Only group 19 commands 8 to 10 await a reply, and they are counted only once fully
        // written.
        if (m.getGroup() == 19 && m.getCommand() >= 8 && m.getCommand() <= 10) pendingReplies++;
    }

    public void run() {
        try {
            while (true) {
                int group = in.readUnsignedShort(), command = in.readUnsignedShort(), sequence = in.readInt();
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                // The stored list bypasses the tasks and does not lower pendingReplies; an
                // IOException from load ends the session, just as a read error does.
                if (group == 19 && command == 6)
                    load(payload);
                else
                    step(new Message(group, command, sequence, payload));
            }
        } catch (IOException e) {
            lost();
        }
    }

    private synchronized void lost() {
        // isActive turns false and later sends fail; the current task fails with phase 3, and end
        // moves on through the queue.
        out = null;
        timer.cancel();
        if (current != null) current.fail(3);
        end();
    }

    /** Builds the folders and items from the stored list: a count, then the entries. */
    private synchronized void load(byte[] list) throws IOException {
        // The stored list replaces all local folders and items, including any added before it
        // arrived.
        items.removeAllElements();
        connectedFolders.removeAllElements();
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(list));
        // Each entry is a UTF name, then level, id and kind as unsigned shorts, then a block
        // prefixed by its length.
        for (int count = d.readUnsignedShort(); count > 0; count--) {
            String name = d.readUTF();
            int level = d.readUnsignedShort(), id = d.readUnsignedShort(), kind = d.readUnsignedShort();
            byte[] block = new byte[d.readUnsignedShort()];
            d.readFully(block);
            lastId = Math.max(lastId, id);
            if (kind == 1) {
                // depth 0 is the root, which only lists the folders
                if (level == 0) continue;
                // createFolder bumps lastDepth, but the stored level then replaces the depth.
                FolderNode folder = createFolder(name);
                folder.setDepth(level);
                lastDepth = Math.max(lastDepth, level);
                connectedFolders.addElement(folder);
                continue;
            }
            // The item joins the folder whose depth equals level, so that folder's entry must come
            // earlier in the list; otherwise folderAt returns null.
            Item item = new Item(this, folderAt(level), name);
            item.setRemoteId(id);
            boolean awaiting = false;
            DataInputStream fields = new DataInputStream(new ByteArrayInputStream(block));
            while (fields.available() > 0) {
                int type = fields.readUnsignedShort();
                // Fields are laid out as type, length, data, as in writeField. For 305 the length
                // doubles as readUTF's prefix, so the data is the name's modified UTF-8 bytes.
                if (type == 305)
                    item.setDisplayName(fields.readUTF());
                else {
                    fields.skip(fields.readUnsignedShort());
                    if (type == 102) awaiting = true;
                }
            }
            // State 2 is what isSynced checks.
            item.setState((byte)2, awaiting);
            items.addElement(item);
        }
        // Rebuilds the tree and starts any task that was queued while the list was awaited.
        next();
    }

    private FolderNode folderAt(int depth) {
        for (int i = 0; i < connectedFolders.size(); i++)
            if (((FolderNode)connectedFolders.elementAt(i)).getDepth() == depth) return (FolderNode)connectedFolders.elementAt(i);
        return null;
    }

    /**
     * Runs on its own thread so the UI is not held up; each send takes the monitor, so file frames
     * never split a task's frame.
     */
    public void sendFile(final FileEntry file) {
        new Thread() {
            public void run() {
                String text = "sent";
                try {
                    DataBuffer header = new DataBuffer();
                    // The header holds the owning item's key, the file name, then the size in four
                    // bytes.
                    header.writeString(file.parent.getKey());
                    header.writeString(file.name);
                    header.writeInt(file.size, false);
                    send(new Message(FILE_GROUP, 1, DataBuffer.nextSequence(), header.toByteArray()));
                    // The loop sends size / 2048 + 1 pieces, so 5000 bytes gives pieces 0, 1 and
                    // 2.
                    for (int piece = 0; piece <= file.size / 2048; piece++)
                        send(new Message(FILE_GROUP, 2, DataBuffer.nextSequence(), file.readChunk(piece)));
                } catch (TaskException e) {
                    // A failed send stops the remaining pieces, and the exception's number is
                    // logged in place of sent.
                    text = String.valueOf(e.messageId);
                }
                LogPanel.logMessage(Bridge.this, file.parent.getKey(), text);
                // The entry stops counting toward the item's pending count, and refresh updates
                // the labels.
                file.done = true;
                refresh();
            }
        }.start();
    }

    /**
     * Reloads children and labels under the monitor, then queues the row rebuild for the display
     * thread.
     */
    private synchronized void refresh() {
        for (int i = 0; i < connectedFolders.size(); i++) {
            ((FolderNode)connectedFolders.elementAt(i)).reloadChildren();
            ((FolderNode)connectedFolders.elementAt(i)).updateLabel();
        }
        // the lines change on the display's thread, between its paints
        Navigator.display.callSerially(new Runnable() {
            public void run() { showTree(); }
        });
    }

    private synchronized void showTree() {
        // The selection is restored by index after the rebuild; Menu ignores an index beyond the
        // new rows.
        int selected = tree.list.getSelectedIndex();
        tree.clear();
        lines.removeAllElements();
        for (int i = 0; i < connectedFolders.size(); i++) {
            FolderNode folder = (FolderNode)connectedFolders.elementAt(i);
            String label = folder.getLabel();
            // A folder row is level 1 with the first of buildOptions as its icon; a null label
            // falls back to the title.
            tree.addItem(label != null ? label : folder.getTitle(), 1, folder.buildOptions()[0], i);
            lines.addElement(folder);
            Vector children = folder.getChildren();
            // Item rows appear, indented, only under expanded folders, and each row gets its lines
            // entry in the same order.
            for (int j = 0; folder.expanded && j < children.size(); j++) {
                tree.addItem(((Item)children.elementAt(j)).getDisplayName(), 2, null, j);
                lines.addElement(children.elementAt(j));
            }
        }
        tree.setSelectedIndex(selected);
    }

    public void commandAction(Command c, Displayable d) {
        // The index is -1 on an empty list, which skips both row actions.
        int index = tree.list.getSelectedIndex();
        if (c == LOG) {
            LogPanel.flushLog();
        } else if (index >= 0 && c == TOGGLE) {
            TreeNode node = (TreeNode)lines.elementAt(index);
            node.expanded = !node.expanded;
            refresh();
        } else if (index >= 0 && c == List.SELECT_COMMAND) {
            // Folders and items both answer buildMenu; a null menu shows nothing.
            Menu menu = ((DataObject)lines.elementAt(index)).buildMenu();
            if (menu != null) menu.show();
        }
    }
}
