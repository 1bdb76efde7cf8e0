/*
 * Writes a 512 MiB file named 512.dat in the working directory, 1 KiB at a time, filled with bytes
 * counting 0 to 255 and wrapping; any open, write or close failure is printed and ends the run.
 */
import java.io.File;
import java.io.FileOutputStream;

public class Dat {

    public static void main(String[] args) {
        int i;

        int fileNumber = 512;
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(new File(fileNumber + ".dat"));
        } catch (Exception e) {
            System.out.println("" + e);
            return;
        }

        int value = 0;
        byte[] buf = new byte[1024];
        int size = 0;
        while (size < 512 * 1024*1024) {
            for (i = 0; i < buf.length; i++) {
                // The cast keeps the low 8 bits, so value 256 is written as 0 again; value only
                // reaches 2^29, far below int overflow.
                buf[i] = (byte)(value++);
            }
            try {
                fos.write(buf, 0, buf.length);
            } catch (Exception e) {
                System.out.println("" + e);
                break;
            }
            size += buf.length;
        }
        try {
            fos.close();
        } catch (Exception e) {
            System.out.println("" + e);
            return;
        }
    }

}
