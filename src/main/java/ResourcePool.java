/*
 * Reads binary resources from the classpath, either directly by name or as named entries inside
 * pack files "a<pack>.bin", and keeps one byte array in a record store. readEntry with pack 0
 * reads a resource directly. With a nonzero pack it loads the whole pack into data once, reads its
 * entry count and looks names up in a fixed-width index, caching the last match. save, load and
 * getSize each open the store, do one operation and close it, reporting failure as false or -1.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class ResourcePool {

    /**
     * Name of the pack held in data; it starts empty, so no pack name matches it until a pack has
     * been loaded.
     */
    private String loadedName = "";
    private byte[] data;
    private int entryCount;
    private char[] nameChars = new char[16];
    /**
     * lastName, entryOffset and entryLength cache the most recent successful lookup in the loaded
     * pack.
     */
    private String lastName = "";
    private int entryOffset;
    private int entryLength;
    String resourcePrefix = "/";
    String altResourcePrefix = "/";
    private RecordStore recordStore = null;

    /**
     * Returns the byte count (entry length or resource size), or 0 when not found, and copies the
     * bytes into buf from index 0 unless sizeOnly. bufLen and skip only affect direct reads.
     */
    final int readEntry(int pack, String name, byte[] buf, boolean sizeOnly, int bufLen, int skip, boolean altRes) {

        try {

            String resName;
            InputStream input;
            int length;
            int bufOffset = 0;
            int entryStart;
            int entryLen;

            resName = "a" + pack + ".bin";
            if ((pack != 0) && (loadedName.compareTo(resName) == 0)) {

                if (lastName.compareTo(name) != 0) {

                    nameChars = name.toCharArray();
                    length = nameChars.length;

                    entryLen = 0;
                    // Index: 4-byte entry count, then 20-byte entries (name, offset at +12, length at +16)
                    for (int i = 0; (i < entryCount) && (entryLen == 0); i++) {

                        entryStart = 4 + (i * 20);
                        bufOffset = 0;

                        // An index name matches when every char equals its byte and the next byte
                        // is 0, so "map" matches the bytes 'm','a','p',0.
                        while ((bufOffset < length) && (data[entryStart + bufOffset] == nameChars[bufOffset])) {

                            bufOffset++;

                        }

                        if ((data[entryStart + bufOffset] == 0) && (bufOffset == length)) {

                            // Offset and length are big-endian 32-bit values, so the bytes 00 00
                            // 01 2C give 300.
                            bufOffset = ((0xFF & data[entryStart + 12]) << 24) + ((0xFF & data[entryStart + 13]) << 16) + ((0xFF & data[entryStart + 14]) << 8) + (0xFF & data[entryStart + 15]);
                            entryLen = ((0xFF & data[entryStart + 16]) << 24) + ((0xFF & data[entryStart + 17]) << 16) + ((0xFF & data[entryStart + 18]) << 8) + (0xFF & data[entryStart + 19]);
                            entryLength = entryLen;
                            entryOffset = bufOffset;
                            lastName = name;

                        }

                    }

                } else {

                    // Same name as last time, so the cached position is reused without scanning.
                    bufOffset = entryOffset;
                    entryLen = entryLength;

                }

                // A length of 0 means no entry matched; nothing is copied and 0 is returned.
                if ((entryLen != 0) && (!sizeOnly)) {

                    for (int i = 0; i < entryLen; i++) {

                        buf[i] = data[bufOffset++];

                    }

                }

                return entryLen;
            }

            if (pack == 0) {

                if (altRes) {
                    resName = altResourcePrefix + name;
                } else {
                    resName = resourcePrefix + name;
                }

                input = getClass().getResourceAsStream(resName);
                if (input == null) {

                    return 0;

                }

                // The bytes available on the fresh stream are taken as the resource size.
                length = input.available();

                if (!sizeOnly) {

                    // A nonzero bufLen replaces the read length, and skip bytes are discarded
                    // before reading.
                    if (bufLen != 0) {
                        length = bufLen;
                    }

                    if (skip != 0) {

                        new DataInputStream(input).skipBytes(skip);

                    }

                    new DataInputStream(input).readFully(buf, 0, length);

                }

                input.close();

            } else {

                // Probes the pack file's size through the direct path without reading it.
                length = readEntry(0, resName, null, true, 0, 0, altRes);

                if (length == 0) {

                    // No pack file: load the resource directly by name
                    return readEntry(0, name, buf, sizeOnly, bufLen, skip, altRes);

                }

                // The cache is cleared because its offsets belonged to the previously loaded pack.
                loadedName = resName;
                lastName = "";
                data = null;
                data = new byte[length];
                readEntry(0, resName, data, false, 0, 0, altRes);

                entryCount = ((0xFF & data[0]) << 24) + ((0xFF & data[1]) << 16) + ((0xFF & data[2]) << 8) + (0xFF & data[3]);

                // loadedName now matches, so this call takes the in-memory lookup branch.
                return readEntry(pack, name, buf, sizeOnly, bufLen, skip, altRes);
            }

            return length;

        } catch (Throwable thrown) {

            // Any failure, including checked IO exceptions, propagates to the caller unchecked.
            throw rethrow(thrown);
        }
    }

    private boolean openStore(boolean create) {

        try {

            // Only save passes create as true; load and getSize fail if the store does not exist.
            recordStore = RecordStore.openRecordStore("mmmpool", create);
            return true;

        } catch (Exception e) {

            return false;
        }
    }

    private boolean closeStore() {

        try {
            recordStore.closeRecordStore();
            recordStore = null;
            return true;

        } catch (Exception e) {

            return false;
        }
    }

    /**
     * An empty store gets the data added as its first record, which RecordStore numbers 1;
     * otherwise record 1 is overwritten. The result is whether closing succeeded.
     */
    public final boolean save(byte[] data) {

        int numRecords;

        if (!openStore(true)) {
            return false;
        }

        try {

            numRecords = recordStore.getNumRecords();

        } catch (Exception e) {

            closeStore();
            return false;
        }

        if (numRecords == 0) {

            try {

                recordStore.addRecord(data, 0, data.length);

            } catch (Exception e) {
                closeStore();
                return false;
            }

        } else {

            try {

                recordStore.setRecord(1, data, 0, data.length);

            } catch (Exception e) {
                closeStore();
                return false;
            }
        }

        return closeStore();
    }

    public final boolean load(byte[] data) {

        if (!openStore(false)) {
            return false;
        }

        try {
            // The array must be large enough for record 1, or getRecord throws and false is
            // returned.
            recordStore.getRecord(1, data, 0);
        } catch (Exception e) {
            closeStore();
            return false;
        }

        return closeStore();
    }

    final int getSize() {

        int size;

        if (!openStore(false)) {
            return -1;
        }

        {
            try {

                // Total bytes the store occupies; -1 means the store could not be opened or read.
                size = recordStore.getSize();

            } catch (Exception e) {

                closeStore();
                return -1;
            }
        }

        closeStore();

        return size;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is, and the return type
        // lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
