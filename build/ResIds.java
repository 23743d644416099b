// Build step: Debian's aapt (aapt1) always puts the attr type first and orders
// the others as it meets them, so it can't give the type ids that the hand-written
// R.java uses. This renumbers the types of aapt's resources.ap_ (resource table and
// compiled XML references) to R.java's ids and fails if any entry name differs.
// Usage: java build/ResIds.java <R.java> <resources.ap_>

import java.io.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class ResIds {
    static final int[] map = new int[256];

    public static void main(String[] a) throws Exception {
        Map<String, Integer> typeIds = new HashMap<>();
        Map<String, String> names = new HashMap<>();
        String type = null;
        for (String line : Files.readAllLines(Paths.get(a[0]))) {
            Matcher m = Pattern.compile("class (\\w+)").matcher(line);
            if (m.find()) type = m.group(1);
            m = Pattern.compile("int (\\w+)\\s*=\\s*0x([0-9a-fA-F]{8})").matcher(line);
            if (m.find()) {
                int id = (int) Long.parseLong(m.group(2), 16);
                typeIds.put(type, (id >> 16) & 0xff);
                names.put(type + "/" + (id & 0xffff), m.group(1));
            }
        }
        Path apk = Paths.get(a[1]);
        Map<String, byte[]> files = new LinkedHashMap<>();
        Map<String, Integer> methods = new HashMap<>();
        try (ZipFile z = new ZipFile(apk.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                files.put(e.getName(), z.getInputStream(e).readAllBytes());
                methods.put(e.getName(), e.getMethod());
            }
        }
        table(ByteBuffer.wrap(files.get("resources.arsc")).order(ByteOrder.LITTLE_ENDIAN), typeIds, names);
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            ByteBuffer b = ByteBuffer.wrap(f.getValue()).order(ByteOrder.LITTLE_ENDIAN);
            if (f.getKey().endsWith(".xml") && b.remaining() > 8 && b.getShort(0) == 3) xml(b);
        }
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk))) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                ZipEntry e = new ZipEntry(f.getKey());
                byte[] d = f.getValue();
                if (methods.get(f.getKey()) == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(d);
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(d.length);
                    e.setCrc(crc.getValue());
                }
                out.putNextEntry(e);
                out.write(d);
                out.closeEntry();
            }
        }
    }

    static int id(int v) {
        return (v >>> 24) == 0x7f ? (v & 0xff00ffff) | (map[(v >> 16) & 0xff] << 16) : v;
    }

    static void value(ByteBuffer b, int at) {
        int t = b.get(at + 3);
        if (t == 1 || t == 2) b.putInt(at + 4, id(b.getInt(at + 4)));
    }

    static List<String> strings(ByteBuffer b, int at) {
        int count = b.getInt(at + 8), start = at + b.getInt(at + 20);
        boolean utf8 = (b.getInt(at + 16) & 0x100) != 0;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int p = start + b.getInt(at + b.getShort(at + 2) + 4 * i);
            if (utf8) {
                p += (b.get(p) & 0x80) != 0 ? 2 : 1;
                int n = b.get(p) & 0xff;
                if ((n & 0x80) != 0) n = ((n & 0x7f) << 8) | (b.get(++p) & 0xff);
                out.add(new String(b.array(), p + 1, n, StandardCharsets.UTF_8));
            } else {
                int n = b.getShort(p) & 0xffff;
                out.add(new String(b.array(), p + 2, n * 2, StandardCharsets.UTF_16LE));
            }
        }
        return out;
    }

    static void table(ByteBuffer b, Map<String, Integer> typeIds, Map<String, String> names) {
        int pkg = b.getShort(2);
        while (b.getShort(pkg) != 0x0200) pkg += b.getInt(pkg + 4);
        int typePool = pkg + b.getInt(pkg + 268), keyPool = pkg + b.getInt(pkg + 276);
        List<String> types = strings(b, typePool), keys = strings(b, keyPool);
        int next = Collections.max(typeIds.values());
        int[] offsets = new int[types.size()];
        int offsetsAt = typePool + b.getShort(typePool + 2);
        for (int i = 0; i < types.size(); i++) {
            Integer n = typeIds.get(types.get(i));
            map[i + 1] = n != null ? n : ++next;
            offsets[map[i + 1] - 1] = b.getInt(offsetsAt + 4 * i);
        }
        for (int i = 0; i < offsets.length; i++) b.putInt(offsetsAt + 4 * i, offsets[i]);
        int end = pkg + b.getInt(pkg + 4);
        for (int c = pkg + b.getShort(pkg + 2); c < end; c += b.getInt(c + 4)) {
            int kind = b.getShort(c);
            if (kind != 0x0201 && kind != 0x0202) continue;
            int old = b.get(c + 8) & 0xff;
            b.put(c + 8, (byte) map[old]);
            if (kind != 0x0201) continue;
            int count = b.getInt(c + 12), entries = c + b.getInt(c + 16);
            for (int i = 0; i < count; i++) {
                int off = b.getInt(c + b.getShort(c + 2) + 4 * i);
                if (off == -1) continue;
                int e = entries + off;
                String name = keys.get(b.getInt(e + 4)), want = names.get(types.get(old - 1) + "/" + i);
                if (!name.equals(want))
                    throw new IllegalStateException(types.get(old - 1) + " " + i + ": aapt has " + name + ", R.java " + want);
                if ((b.getShort(e + 2) & 1) == 0) {
                    value(b, e + 8);
                    continue;
                }
                b.putInt(e + 8, id(b.getInt(e + 8)));
                int n = b.getInt(e + 12);
                for (int k = 0, m = e + b.getShort(e); k < n; k++, m += 12) {
                    b.putInt(m, id(b.getInt(m)));
                    value(b, m + 4);
                }
            }
        }
    }

    static void xml(ByteBuffer b) {
        for (int c = b.getShort(2); c < b.limit(); c += b.getInt(c + 4)) {
            int kind = b.getShort(c), ext = c + b.getShort(c + 2);
            if (kind == 0x0180) {
                for (int p = ext; p < c + b.getInt(c + 4); p += 4) b.putInt(p, id(b.getInt(p)));
            } else if (kind == 0x0102) {
                int start = ext + b.getShort(ext + 8), size = b.getShort(ext + 10), count = b.getShort(ext + 12);
                for (int i = 0; i < count; i++) value(b, start + i * size + 12);
            } else if (kind == 0x0104) {
                value(b, ext + 4);
            }
        }
    }
}
