package android.ext.io;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Private app files (context.getFilesDir()) whose writes reach the disk when closed.
 */
public class FileUtils {

    /**
     * Throws FileNotFoundException when the file does not exist.
     */
    public static FileInputStream openSyncedFileInput(Context context, String name) throws FileNotFoundException {
        return context.openFileInput(name);
    }

    /**
     * mode is a Context.MODE_* value; MODE_APPEND appends. close() syncs the file to disk.
     */
    public static FileOutputStream openSyncedFileOutput(Context context, String name, int mode) throws FileNotFoundException {
        File file = context.getFileStreamPath(name);
        return new FileOutputStream(file, (mode & Context.MODE_APPEND) != 0) {
            private boolean m_closed = false;

            @Override
            public void close() throws IOException {
                if (!m_closed) {
                    m_closed = true;
                    flush();
                    getFD().sync();
                }
                super.close();
            }
        };
    }
}
