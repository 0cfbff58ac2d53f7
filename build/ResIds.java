/*
 * Copies every entry of the input zip to the output zip in the same order, and rewrites resource
 * ids in place in two of them on the way. main buffers each entry with readAll, and le wraps that
 * same array, so edits made by arsc or xml are what gets written out. arsc finds each package
 * chunk and hands it to pkg. pkg sets TYPES, rotates the type-name offsets with typePool,
 * renumbers the type and type-spec chunks, and passes each entry to entry and value. xml needs
 * TYPES, which only pkg sets, so resources.arsc must come before AndroidManifest.xml in the input
 * zip.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build step: aapt (v1) always gives type attr the id 0x7f01, while the committed R has drawable
 * there. res/values/public.xml pins every id with its type byte one higher; this step moves each
 * type one down (attr goes last) in resources.arsc and in the binary manifest, so the packaged ids
 * equal the committed R. Usage: java build/ResIds.java in.apk out.apk
 */
public class ResIds {

    /**
     * Ids outside package 0x7f, such as platform ids or a zero id, come back unchanged. Otherwise
     * the type byte drops by one, and type 1 wraps to TYPES. With TYPES = 5: 0x7f020003 becomes
     * 0x7f010003, and 0x7f010000 becomes 0x7f050000.
     */
    static int map(int id) {
        if ((id >>> 24) != 0x7f) {
            return id;
        }
        int type = (id >>> 16) & 0xff;
        // Type ids start at 1 and the pool holds TYPES names, so TYPES is the last type id; type 1
        // moves there after every other type shifts down.
        int moved = type == 1 ? TYPES : type - 1;
        // The mask clears only the type byte and keeps the package byte and the 16-bit entry
        // index.
        return (id & 0xff00ffff) | (moved << 16);
    }

    /**
     * Number of names in the package's type string pool, stored by pkg; it stays 0 until a package
     * chunk is read.
     */
    static int TYPES;

    public static void main(String[] args) throws Exception {
        ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]));
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            byte[] data = readAll(in);
            // ByteBuffer.wrap shares the array without copying, so the in-place edits land in
            // data, which is written below.
            if (e.getName().equals("resources.arsc")) {
                arsc(le(data));
            } else if (e.getName().equals("AndroidManifest.xml")) {
                xml(le(data));
            }
            // A fresh entry copies only the name and method, so no size, compressed size or CRC
            // read from the input can clash with the rewritten bytes.
            ZipEntry n = new ZipEntry(e.getName());
            n.setMethod(e.getMethod());
            // ZipOutputStream needs size, compressed size and CRC set before putNextEntry for
            // STORED entries; stored data is uncompressed, so both sizes equal the array length.
            if (e.getMethod() == ZipEntry.STORED) {
                CRC32 crc = new CRC32();
                crc.update(data);
                n.setSize(data.length);
                n.setCompressedSize(data.length);
                n.setCrc(crc.getValue());
            }
            out.putNextEntry(n);
            out.write(data);
            out.closeEntry();
        }
        in.close();
        out.close();
    }

    /**
     * resources.arsc and binary XML store all fields little-endian, and every get and put below
     * depends on this byte order.
     */
    static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    /** A Res_value at pos: renumbers a reference or attribute into this package. */
    static void value(ByteBuffer b, int pos) {
        // In a Res_value the data type is the byte at offset 3 and the 32-bit data at offset 4.
        // Only type 1 (reference) and type 2 (attribute) carry a resource id, so strings, ints,
        // colours and other values are left alone.
        int type = b.get(pos + 3) & 0xff;
        if (type == 1 || type == 2) {
            b.putInt(pos + 4, map(b.getInt(pos + 4)));
        }
    }

    static void arsc(ByteBuffer b) {
        // Every chunk starts with a 16-bit type, a 16-bit header size and a 32-bit total size.
        // Child chunks start right after the table header, and only package chunks (0x0200) are
        // changed.
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int size = b.getInt(pos + 4);
            if (b.getShort(pos) == 0x0200) {
                pkg(b, pos);
            }
            pos += size;
        }
    }

    static void pkg(ByteBuffer b, int start) {
        // The type-strings offset sits at 268 in the package header: an 8-byte chunk header, a
        // 4-byte id and a 256-byte name field. It is relative to the package start, and the pool's
        // string count is at offset 8.
        int typeStrings = start + b.getInt(start + 268);
        TYPES = b.getInt(typeStrings + 8);
        // The names are rotated to match the new ids: the name for type id n sits at pool index
        // n-1.
        typePool(b, typeStrings);
        int pos = start + (b.getShort(start + 2) & 0xffff);
        int end = start + b.getInt(start + 4);
        while (pos < end) {
            int chunk = b.getShort(pos) & 0xffff;
            int header = b.getShort(pos + 2) & 0xffff;
            int size = b.getInt(pos + 4);
            // Type chunks (0x0201) and type-spec chunks (0x0202) both keep their type id byte at
            // offset 8. It gets the same renumbering as map, so 1 becomes TYPES and n becomes n-1.
            if (chunk == 0x0201 || chunk == 0x0202) {
                int id = b.get(pos + 8) & 0xff;
                b.put(pos + 8, (byte) (id == 1 ? TYPES : id - 1));
            }
            if (chunk == 0x0201) {
                // Entry count is at 12 and the start of the entry data at 16. The table of 32-bit
                // entry offsets follows the chunk header, and -1 marks an absent entry.
                int count = b.getInt(pos + 12);
                int entries = pos + b.getInt(pos + 16);
                for (int i = 0; i < count; i++) {
                    int off = b.getInt(pos + header + 4 * i);
                    if (off != -1) {
                        entry(b, entries + off);
                    }
                }
            }
            pos += size;
        }
    }

    static void entry(ByteBuffer b, int pos) {
        // The entry header holds its size at 0, flags at 2 and the key at 4. When flag bit 1 is
        // clear, a single Res_value follows the header.
        int size = b.getShort(pos) & 0xffff;
        if ((b.getShort(pos + 2) & 1) == 0) {
            value(b, pos + size);
            return;
        }
        // A complex entry holds a parent id at 8 and a map count at 12. Its maps start after the
        // header, 12 bytes each: a 4-byte name id and an 8-byte Res_value.
        b.putInt(pos + 8, map(b.getInt(pos + 8)));
        int count = b.getInt(pos + 12);
        // The int named map does not hide the method map(int), because Java keeps variable and
        // method names in separate namespaces.
        for (int i = 0, map = pos + size; i < count; i++, map += 12) {
            b.putInt(map, map(b.getInt(map)));
            value(b, map + 4);
        }
    }

    /** Moves the first type name (attr) to the end of the type string pool's offsets. */
    static void typePool(ByteBuffer b, int pool) {
        // Only the offsets array, which starts after the pool header, is rotated left by one; the
        // string bytes stay where they are. With names attr, drawable, layout, string, index order
        // becomes drawable, layout, string, attr.
        int count = b.getInt(pool + 8);
        int offsets = pool + (b.getShort(pool + 2) & 0xffff);
        int first = b.getInt(offsets);
        for (int i = 0; i + 1 < count; i++) {
            b.putInt(offsets + 4 * i, b.getInt(offsets + 4 * (i + 1)));
        }
        b.putInt(offsets + 4 * (count - 1), first);
    }

    static void xml(ByteBuffer b) {
        // Walks the chunks that follow the XML file header; only start-element chunks (0x0102)
        // hold typed attribute values.
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int size = b.getInt(pos + 4);
            if (b.getShort(pos) == 0x0102) {
                // The attribute extension follows the 16-byte node header. Its attribute start is
                // relative to the extension, and each attribute holds namespace, name and
                // raw-value indices (12 bytes) before its Res_value.
                int ext = pos + (b.getShort(pos + 2) & 0xffff);
                int attrStart = b.getShort(ext + 8) & 0xffff;
                int attrSize = b.getShort(ext + 10) & 0xffff;
                int attrCount = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < attrCount; i++) {
                    value(b, ext + attrStart + i * attrSize + 12);
                }
            }
            pos += size;
        }
    }
}
