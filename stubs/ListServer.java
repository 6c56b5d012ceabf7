// Stand-in for the list server, keeping the list in memory: java stubs/ListServer.java PORT
// [limit=N] [auth=KEY,KEY] [files=DIR] FOLDER... Folders are known by depth, items by key.
// Errors: 2 no such entry, 3 already there, 10 unreadable, 12 over limit, 14 needs field 102.
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;

public class ListServer {
    record Entry(String name, int level, int id, int kind, byte[] block) {}

    static final List<Entry> folders = new ArrayList<>(), items = new ArrayList<>();
    static final Set<String> auth = new HashSet<>();
    static int limit = Integer.MAX_VALUE;
    static File files = new File(".");

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            String a = args[i];
            if (a.startsWith("limit=")) limit = Integer.parseInt(a.substring(6));
            else if (a.startsWith("auth=")) auth.addAll(Arrays.asList(a.substring(5).split(",")));
            else if (a.startsWith("files=")) files = new File(a.substring(6));
            else folders.add(new Entry(a, folders.size() + 1, 0, 1, new byte[0]));
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + server.getLocalPort());
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    static void serve(Socket s) {
        OutputStream file = null;
        long left = 0;
        try (s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int group = in.readUnsignedShort(), command = in.readUnsignedShort(), seq = in.readInt();
                byte[] p = in.readNBytes(in.readUnsignedShort());
                DataInputStream d = new DataInputStream(new ByteArrayInputStream(p));
                if (group == 21 && command == 1) {
                    // receiver's key, name, size
                    d.readUTF();
                    files.mkdirs();
                    file = new FileOutputStream(new File(files, new File(d.readUTF()).getName()));
                    left = d.readInt();
                } else if (group == 21) {
                    file.write(p, 1, p.length - 1);
                    if ((left -= p.length - 1) <= 0) file.close();
                } else if (command == 4) {
                    reply(out, 6, seq, list());
                } else if (command >= 8 && command <= 10) {
                    reply(out, 14, seq, new byte[] {0, (byte) change(command, d)});
                }
            }
        } catch (IOException e) {
        }
    }

    static void reply(DataOutputStream out, int command, int seq, byte[] p) throws IOException {
        out.writeShort(19);
        out.writeShort(command);
        out.writeInt(seq);
        out.writeShort(p.length);
        out.write(p);
        out.flush();
    }

    static synchronized byte[] list() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(folders.size() + items.size());
        for (List<Entry> list : List.of(folders, items))
            for (Entry e : list) {
                o.writeUTF(e.name);
                o.writeShort(e.level);
                o.writeShort(e.id);
                o.writeShort(e.kind);
                o.writeShort(e.block.length);
                o.write(e.block);
            }
        return b.toByteArray();
    }

    static synchronized int change(int command, DataInputStream d) {
        Entry e;
        try {
            e = new Entry(d.readUTF(), d.readUnsignedShort(), d.readUnsignedShort(), d.readUnsignedShort(),
                    d.readNBytes(d.readUnsignedShort()));
        } catch (IOException x) {
            return 10;
        }
        boolean folder = e.kind == 1;
        if (folder && e.level == 0) {
            // the root keeps the folders whose depths its field 200 lists
            ByteBuffer b = ByteBuffer.wrap(e.block);
            Set<Integer> depths = new HashSet<>();
            for (b.position(4); b.remaining() >= 2; ) depths.add(b.getShort() & 0xffff);
            folders.removeIf(f -> !depths.contains(f.level));
            return 0;
        }
        List<Entry> list = folder ? folders : items;
        Entry old = list.stream().filter(o -> folder ? o.level == e.level : o.name.equals(e.name)).findFirst().orElse(null);
        if (command == 8) {
            if (old != null || folder && folders.stream().anyMatch(f -> f.name.equals(e.name))) return 3;
            if (!folder && folders.stream().noneMatch(f -> f.level == e.level)) return 2;
            if (!folder && items.stream().filter(i -> i.level == e.level).count() >= limit) return 12;
            if (!folder && auth.contains(e.name) && !hasField(e.block, 102)) return 14;
            list.add(e);
        } else if (old == null) {
            return 2;
        } else if (command == 9) {
            list.set(list.indexOf(old), e);
        } else {
            list.remove(old);
            if (folder) items.removeIf(i -> i.level == e.level);
        }
        return 0;
    }

    static boolean hasField(byte[] block, int type) {
        ByteBuffer b = ByteBuffer.wrap(block);
        while (b.remaining() >= 4) {
            int t = b.getShort() & 0xffff, length = b.getShort() & 0xffff;
            if (t == type) return true;
            b.position(Math.min(b.limit(), b.position() + length));
        }
        return false;
    }
}
