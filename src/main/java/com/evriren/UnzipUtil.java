/*
 * Copies one named entry from a zip file into a directory in 16 KB chunks, throwing IOException
 * when the entry is absent; both try blocks close their resources on every path.
 */
package com.evriren;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipUtil {
    /**
     * Writes the zip's entry entryName into destDir under the entry's file name.
     */
    public static void extractFile(String zipPath, String entryName, String destDir) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                throw new IOException("No entry '" + entryName + "' in " + zipPath);
            }
            // Only the last path segment is kept, so lib/x86/libcore.so becomes
            // destDir/libcore.so, replacing any file of that name.
            File dest = new File(destDir, new File(entryName).getName());
            try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[16384];
                int read;
                // read returns -1 at the end of the entry, which ends the loop.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
        }
    }
}
