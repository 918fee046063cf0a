import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
    private static ResourceLoader instance; // Singleton instance.
    
    /** Get (or create) instance of ResourceLoader */
    public static ResourceLoader getInstance() {
        // Lazy creation with no locking; two threads calling at once could each build an instance.
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }
    
    /**
     *  Fetches an image from the resource root via the name. 
     *  @param filename the file to fetch.
     *  @return the image represented by the filename, or null if the image can't be read.
     *  @see Image
     */
    public static Image loadImage(String filename)  {
        Image image = null;

        try {
            // The leading slash makes the name absolute from the resource root rather than
            // relative to this class's package.
            image = Image.createImage("/" + filename);
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
        return image;
    }    

    /**
     *  Reads a generic resource into a byte array. 
     *  @param filename the file to fetch.
     *  @return the filename resource contents as an array of bytes, or null if it couldn't be loaded
     */
    public final byte[] readResource(String filename) {
        DataInputStream dis = null;
        try {
            // getResourceAsStream returns null for a missing file; the wrapper then fails on the
            // first read, and the catch below turns that into a null return.
            dis = new DataInputStream(getClass().getResourceAsStream("/" + filename));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // read returns -1 only at end of stream, so zero-length reads just loop again.
            byte[] buf = new byte[100];
            int len = dis.read(buf);
            while (len != -1) {
                baos.write(buf, 0, len);
                len = dis.read(buf);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            System.out.println("Err loading " + filename+ ": " + e.getMessage());
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
                // nothing was open
            }
        }
        return null;
    }    
}
