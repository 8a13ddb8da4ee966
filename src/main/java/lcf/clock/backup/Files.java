/*
 * Small file helpers: copying the content of a URL to a local path, deleting a file or directory
 * tree, and emptying a directory.
 */
package lcf.clock.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Files {
    private static final int BUFF_SIZE = 1024;

    /**
     * Deletes the target first, then streams the URL into it in 1 KB chunks. Errors are printed,
     * not thrown, so the caller cannot tell a failed copy, which may leave the target missing or
     * partly written.
     */
    public static void CopyFileFromTo(URL from, String to){
        InputStream is = null;

        // удаляем старый, чтоб не было проблем
        File f = new File(to);
        f.delete();

        try{
            is = from.openStream();
            byte[] buffer = new byte[BUFF_SIZE];
            int cnt;

            try (FileOutputStream fos = new FileOutputStream(to)) {
                while ((cnt = is.read(buffer)) > 0){
                    fos.write(buffer, 0, cnt);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally
        {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the children depth-first before the entry itself, because File.delete does not
     * remove a non-empty directory.
     */
    public static void DeleteDir(File fileOrDirectory) {
        if (!fileOrDirectory.exists())
            return;

        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteDir(child);

        fileOrDirectory.delete();
    }

    /**
     * Same walk as DeleteDir, but the top directory itself stays and is left empty.
     */
    public static void ClearDir(File fileOrDirectory) {
        if (!fileOrDirectory.exists())
            return;

        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteDir(child);
    }

}
