/*
 * Loads a text resource of "key: value" lines into a Hashtable and serves lookups from it. The
 * constructor always reads with readUTF, whatever its second argument; getString falls back to the
 * key itself and getInt to a given default, and split breaks a value on a separator character.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceStore {

    public Hashtable entries;

    public ResourceStore(String resourceName, boolean isEnabled) {
        entries = new Hashtable();

        load(resourceName, true);
    }

    /**
     * With utf each entry is one readUTF string, whose EOFException at end of stream ends load's
     * loop. Otherwise bytes are gathered up to a carriage return (13) and the byte after it is
     * skipped; any exception just ends the line, and an empty line returns null, which also ends
     * the loop.
     */
    public static final String readLine(DataInputStream stream, boolean utf) throws IOException {
        if (utf)
            return stream.readUTF();

        StringBuffer out = new StringBuffer();
        try {
            byte temp;

            while ((temp = stream.readByte()) != 13) {
                out.append((char) temp);
            }
            stream.readByte();
        } catch (Exception _ex) {
        }

        if (out.length() > 0) {
            return out.toString();
        }
        return null;
    }

    private void load(String resourceName, boolean utf) {
        try {
            InputStream input = Main.getResource(resourceName);
            DataInputStream stream = new DataInputStream(input);

            String result;

            try {
                while ((result = readLine(stream, utf)) != null) {
                    int position;

                    // Lines without a colon are skipped; a repeated key keeps the last value read.
                    if ((position = result.indexOf(':')) > -1) {
                        String key = result.substring(0, position);
                        // The value starts two characters after the colon, past ": ". "speed: 4"
                        // gives key "speed" and value "4"; "speed:" gives an empty value.
                        String value = result.substring(Math.min(position + 2, result.length()), result.length());

                        entries.put(key, value);
                    }
                }
            } catch (EOFException _ex) {
            }

            stream.close();
            System.gc();
        } catch (IOException e) {
            throw ResourceStore.<RuntimeException>rethrow(e);
        }
    }

    /**
     * A missing key returns the key itself, so absent text shows its key instead of null.
     */
    public final String getString(String key) {
        String out;
        if ((out = (String) entries.get(key)) == null) {
            return key;
        }
        return out;
    }

    /**
     * Returns defaultValue both when the key is missing and when the value does not parse, such as
     * "4a".
     */
    public final int getInt(String key, int defaultValue) {
        String value;
        if ((value = (String) entries.get(key)) == null) {
            return defaultValue;
        }
        int out;
        try {
            out = Integer.parseInt((String) entries.get(key));
        } catch (Exception _ex) {
            out = defaultValue;
        }
        return out;
    }

    /**
     * Counts separators to size the result, then peels chunks off the end: "a,,b" with ',' gives
     * "a", "", "b", and a string without the separator gives a one-element array.
     */
    public static final String[] split(String data, char needle) {
        int count = 1;
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) == needle) {
                count++;
            }
        }
        String[] chunks = new String[count];
        for (int index = count - 1; index > 0; index--) {
            chunks[index] = data.substring(data.lastIndexOf(needle) + 1);
            data = data.substring(0, data.lastIndexOf(needle));
        }
        chunks[0] = data;
        return chunks;
    }

    /* Passes a checked exception on without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
