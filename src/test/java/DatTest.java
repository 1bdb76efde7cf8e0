/*
 * Runs Dat.main, expects 512.dat of exactly 512 MiB in the working directory, and samples offsets
 * where each byte must equal its offset mod 256, deleting the file even on failure.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

public class DatTest {

    @Test
    public void writes512MiBOfBytesCycling0To255() throws Exception {
        File f = new File("512.dat");
        try {
            Dat.main(new String[0]);
            assertEquals(536870912L, f.length());
            try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
                for (long at : new long[] {0, 255, 256, 1023, 1024 + 77, 536870911L}) {
                    r.seek(at);
                    assertEquals(at % 256, r.read());
                }
            }
        } finally {
            f.delete();
        }
    }
}
