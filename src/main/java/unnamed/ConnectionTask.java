/*
 * Runs one exchange with the remote side as a state machine driven by replies. runStep sends the
 * first message for the chosen mode, and handleReply reads each command-14 reply, advances state
 * and sends the next message. Every mode except 3 is wrapped in start (17) and finish (18)
 * messages. State 3 means finished and -1 means failed, and each handled reply refreshes the timer
 * that isExpired checks.
 */
package unnamed;

import java.util.Vector;

public final class ConnectionTask extends Task {
    private RemoteObject owner;
    private FolderNode target;
    private FolderNode peer;
    /**
     * Step of the reply sequence: 3 is finished, -1 is failed, and any other value selects what
     * handleReply sends next.
     */
    private int state;
    private int mode;

    /**
     * Message id mapped from a reply's error. It is never reset, so once set it keeps failing the
     * task and is what fail reports.
     */
    private int errorCode;

    /**
     * Set at construction and after each handled reply. isExpired fails the task 10000 ms after
     * it.
     */
    private long startTime;

    public ConnectionTask(RemoteObject item, int mode) {
        startTime = System.currentTimeMillis();
        this.mode = mode;
        owner = item;
        this.target = (FolderNode)((Item)owner).getParent();
    }
    public ConnectionTask(FolderNode folder, int mode) {
        startTime = System.currentTimeMillis();
        this.mode = mode;
        owner = null;
        target = folder;
    }

    /**
     * Without an owner this sends the folder's node data and waits in state 11. With an owner it
     * stores a fresh remote id first, so the payload carries that id, and waits in state 18; mode
     * 5 adds the awaiting field.
     */
    private void sendRequest() throws TaskException {
        byte[] data = null;
        if (owner == null) {
            data = buildNodeData(target);
            state = 11;

        } else {
            // Read again so that the folder data sent after a successful reply in state 18 belongs
            // to the item's current parent.
            target = (FolderNode)((Item)owner).getParent();
            owner.setRemoteId(bridge.nextId());
            data = buildPayload(owner, ((Item)owner).getLevel(), mode == 5);
            state = 18;
        }
        send(new Message(19, 8, DataBuffer.nextSequence(), data));
    }

    /**
     * Move constructor: from becomes target and to becomes peer, and mode 4 sends the item at the
     * source folder's depth and then at the destination's.
     */
    public ConnectionTask(RemoteObject item, FolderNode from, FolderNode to) {
        startTime = System.currentTimeMillis();
        owner = item;
        target = from;
        peer = to;
        mode = 4;
    }

    public final void runStep() throws TaskException {
        // Mode 3 sends no start, and no finish is sent for it later either.
        if (mode != 3) sendStart();
        switch (mode) {
        case 1:
        case 5:
            sendRequest();
            break;

        case 2: {
            byte[] data = null;

            if (owner != null) {
                data = buildPayload(owner, 0, false);
                // State 7 goes on to the target folder's data and then finish; state 9 goes on to
                // the root data and then finish.
                state = 7;
            } else {
                data = buildNodeData(target);
                state = 9;
            }
            send(new Message(19, 10, DataBuffer.nextSequence(), data));
            break;
        }

        case 3:
            byte[] data = null;
            if (owner != null)
                data = buildPayload(owner, 0, false);
            else
                data = buildNodeData(target);

            send(new Message(19, 9, DataBuffer.nextSequence(), data));

            state = 1;
            break;

        case 4:
            // First message of the move. Later replies send command 10 at the source depth, then
            // command 8 at the destination depth, then the destination folder's data, then finish
            // from state 14.
            send(new Message(19, 9, DataBuffer.nextSequence(), buildPayload(owner, target.getDepth(), false)));
            state = 4;
            break;
        }
    }

    private void sendStart() throws TaskException {
        send(new Message(19, 17, DataBuffer.nextSequence(), new byte[0]));
    }
    private void sendFinish() throws TaskException {
        send(new Message(19, 18, DataBuffer.nextSequence(), new byte[0]));
    }
    private void sendRoot() throws TaskException {
        send(new Message(19, 9, DataBuffer.nextSequence(), buildRootData()));
    }

    private void sendData(FolderNode item) throws TaskException {
        send(new Message(19, 9, DataBuffer.nextSequence(), buildNodeData(item)));
    }

    /**
     * Only group 19, command 14 replies are taken, and true is returned for them. Codes 2, 3, 10,
     * 12 and 13 map to ids 154 to 158 and fail the task. Any other code, including 0, lets the
     * current state send its next message.
     */
    public final boolean handleReply(BaseMessage m) throws TaskException {
        boolean result = false;
        if (m instanceof Message) {
            Message message = (Message)m;
            if (message.getGroup() == 19 && message.getCommand() == 14) {
                int error =DataBuffer.readInt(message.getPayload(), 0);
                // map the reply's error code to a message id
                switch (error) {
                case 2:
                    errorCode = 154;
                    break;
                case 12:
                    errorCode = 157;
                    break;
                case 3:
                    errorCode = 155;
                    break;
                case 10:
                    errorCode = 156;
                    break;

                case 13:
                    errorCode = 158;
                    break;
                }

                result = true;
                // Error 10 in mode 2 finishes the exchange. errorCode is still set to 156, so the
                // block after the switch sends finish and isExpired will still mark the task
                // expired.
                if (10 == error && 2 == mode) {
                    state = 3;
                } else {
                    if (errorCode != 0) {
                        state = -1;

                    } else switch (state) {
                        case 1:
                            if (mode != 3) sendFinish();
                            state = 3;
                            break;

                        case 4:
                            // The payload goes out with the old remote id before a new one is
                            // stored, so the command 8 sent from state 5 carries the new id.
                            send(new Message(19, 10, DataBuffer.nextSequence(), buildPayload(owner, target.getDepth(), false)));
                            owner.setRemoteId(bridge.nextId());
                            state = 5;
                            break;

                        case 5:
                            send(new Message(19, 8, DataBuffer.nextSequence(), buildPayload(owner, peer.getDepth(), mode == 6)));

                            state = 6;
                            break;

                        case 6:
                            sendData(peer);
                            state = 14;
                            break;


                        case 7:
                            sendData(target);
                            state = 8;
                            break;

                        case 8:
                            sendFinish();
                            state = 3;
                            break;

                        case 9:
                            sendRoot();
                            state = 10;
                            break;

                        case 10:
                            state = 3;
                            sendFinish();
                            break;

                        case 11:
                            if (bridge.connectedFolders.size() > 0) {
                                sendRoot();
                                state = 12;
                            } else {
                                sendFinish();
                                state = 3;
                            }
                            break;

                        case 12:
                            sendFinish();
                            state = 3;
                            break;

                        case 14:
                            sendFinish();
                            state = 3;
                            break;

                        // Error 0 sends the target folder's data and gives the item state 2 before
                        // finishing. An unmapped nonzero error still sends finish; in mode 1 the
                        // request is then repeated as mode 5 inside a new start, with the awaiting
                        // field, returning to state 18.
                        case 18:
                            if (error == 0) {
                                sendData(target);

                                ((Item)owner).setState((byte)2,
                                              mode == 5);
                            }

                            sendFinish();

                            if (error == 0) {
                                state = 3;
                            } else {
                                if (mode == 1) {
                                    mode = 5;
                                    sendStart();
                                    sendRequest();
                                }
                            }
                            break;
                        }
                    // update start time
                    startTime = System.currentTimeMillis();
                }
            }
        }
        // A mapped error sends finish, except in modes 3 and 4, and restarts the timer.
        if (result && errorCode != 0) {
            if (mode != 4 && mode != 3)
                sendFinish();
            startTime = System.currentTimeMillis();
        }
        return result;
    }

    public final boolean isDone() {
        return state == 3;
    }

    /**
     * Phases 1 and 3 report the mapped error, or 154 with 3 when no code was received.
     */
    public final void fail(int phase) {
        switch (phase) {
        case 1:
        case 3:
            reportError(errorCode != 0 ? new TaskException(errorCode, 0, '\0') : new TaskException(154, 3, '\0'));
            break;
        }
    }

    /**
     * Example: with startTime 1000 and a clock of 11001, 11000 < 11001, so the task is expired. A
     * set errorCode also expires it, and state -1 is then permanent.
     */
    public final boolean isExpired() {
        if (state == -1)
            return true;

        if (startTime + 10000L < System.currentTimeMillis() ||
            errorCode != 0)
            state = -1;

        return state == -1;
    }

    /**
     * -1 means no id yet. One is assigned and stored on first use, so later payloads and child
     * lists reuse it.
     */
    private int getObjectId(RemoteObject item) {
        int id = item.getRemoteId();

        if (-1 == id) {
            // assign a new id on first use
            id = bridge.nextId();
            item.setRemoteId(id);
        }
        return id;
    }

    /**
     * Layout: key, level, id, 0, inner length, inner block. Level 0 means the item's own level.
     * The inner block holds 305 and the display name except in mode 2, plus field 102 when
     * awaiting.
     */
    private byte[] buildPayload(RemoteObject item, int level, boolean awaiting) {
        DataBuffer dos = new DataBuffer();
        if (level == 0) level = ((Item)item).getLevel();
        dos.writeString(((Item)item).getKey());
        dos.writeInt(level, true);
        dos.writeInt(getObjectId(item), true);
        dos.writeInt(0, true);

        DataBuffer os = new DataBuffer();
        // Mode 2 always passes awaiting as false, so its inner block is empty and the length
        // written is 0.
        if (mode != 2) {
            os.writeInt(305, true);
            os.writeString(((Item)item).getDisplayName());
        }
        if (awaiting) {
            os.writeField(102, (byte[])null);
        }

        dos.writeInt(os.size(), true);
        dos.write(os.toByteArray());
        return dos.toByteArray();
    }

    /**
     * Example: 3 children write 10, 200, 6 and three remote ids after the header; no children
     * write a single 0. Children without an id receive one here.
     */
    private byte[] buildNodeData(FolderNode folder) {
        DataBuffer dos = new DataBuffer();
        dos.writeString(folder.getTitle());

        dos.writeInt(folder.getDepth(), true);

        dos.writeInt(0, true);

        dos.writeInt(1, true);

        Vector ch = folder.getChildren();
        int count = ch.size();
        if (count == 0) {
            dos.writeInt(0, true); // empty
        } else {
	    // [size]
	    // 200 [count * 2]
            // id1, id2, ...

            dos.writeInt((count << 1) + 4, true);
	    dos.writeInt(200, true);
	    dos.writeInt(count<<1, true);
            for (int i=0; i < count; i++)
                dos.writeInt(getObjectId((RemoteObject)ch.elementAt(i)), true);
	}
        return dos.toByteArray();
    }

    /**
     * Same layout as buildNodeData with an empty title and depth 0. It lists the depths of the
     * connected folders, and an empty list still writes 4, 200, 0 rather than a single 0.
     */
    private byte[] buildRootData() {
        DataBuffer os = new DataBuffer();
        Vector items = bridge.connectedFolders;
	int count = items.size();

        os.writeString("");      // empty title
        os.writeInt(0, true);
        os.writeInt(0, true);
        os.writeInt(1, true);

	os.writeInt((count << 1) + 4, true);
	os.writeInt(200, true);
	os.writeInt(count << 1, true);

        for (int i=0; i < count; i++) {
            os.writeInt(((FolderNode)items.elementAt(i)).getDepth(), true);
	}
        return os.toByteArray();
    }

}
