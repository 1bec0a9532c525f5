/*
 * Fills a fixed table of 42 strings from one resource that holds two UTF strings: first all texts
 * joined together, then one char per text whose value is its length. The stream is closed even if
 * reading fails, and a length count other than 42 throws IOException. Lengths 3 and 5 over
 * "catHello" give "cat" and "Hello".
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable {
    private final static StringTable loader = new StringTable();

    public static String[] strings = new String[42];
    
    public static final void load(String path) throws IOException {
        InputStream is;
        if ((is = loader.getClass().getResourceAsStream(path)) == null) {
            throw new IOException(path + ": File not found");
        }
        else {
            DataInputStream dis = new DataInputStream(is);
            
            String data, lengths;
            
            try {
                data = dis.readUTF();
                lengths = dis.readUTF();
            }
            finally {
                dis.close();
            }
            
            int numStrings;
            if ((numStrings = lengths.length()) != strings.length) {
                throw new IOException("Wrong string count: " + numStrings);
            }
            
            int pos = 0;
            for (int i = 0; i < strings.length; i++) {
                int len = lengths.charAt(i);
                
                strings[i] = data.substring(pos, pos + len);
                pos += len;
            }
        }
    }
}
