/*
 * Unpacks a gzip-compressed tar stream into a target directory and returns the first directory
 * entry found, or null if the archive holds none. Input is layered as buffer, gunzip and tar. Each
 * entry's path is resolved against the target and checked with isInside before anything is
 * written. File data is copied in 2048-byte chunks, and the tar stream is closed in a finally
 * block even when extraction fails.
 */
package net.norvetro.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarInputStream;

public final class TarExtractor
{
    public static File extractTarGz(InputStream input, File location) throws IOException
    {
        // An existing directory is used as it is; otherwise it is created with any missing
        // parents.
        if (!location.isDirectory() && !location.mkdirs())
        {
            throw new IOException("Directory does not exist and couldn't be created");
        }

        TarInputStream inputStream = new TarInputStream(new GZIPInputStream(new BufferedInputStream(input)));
        TarEntry entry;

        File rootPath = null;
        int bufferSize = 2048;
        byte data[] = new byte[bufferSize];

        try
        {
            while ((entry = inputStream.getNextEntry()) != null)
            {
                File extracted = new File(location, entry.getName());

                // For example, with location /data/out, an entry named ../x resolves to /data/x,
                // which is not under /data/out/, so extraction stops with an IOException.
                if (!isInside(location, extracted))
                {
                    throw new IOException("Entry is outside of the target directory: " + entry.getName());
                }

                if (entry.isDirectory())
                {
                    // The first directory in archive order, which need not be the top-level one.
                    if (rootPath == null)
                    {
                        rootPath = extracted;
                    }
                    // A directory that already exists, such as the root entry ./, is kept as it is.
                    if (!extracted.isDirectory() && extracted.mkdirs() == false)
                    {
                        // Thrown as an unchecked RuntimeException, unlike the other failures,
                        // which are IOExceptions.
                        throw new RuntimeException("Directory couldn't be extracted");
                    }
                }
                else
                {
                    // Parent directories are not created for files, so a file's directory must
                    // already exist or appear earlier in the archive; otherwise FileOutputStream
                    // throws.
                    BufferedOutputStream destination = new BufferedOutputStream(new FileOutputStream(extracted));

                    int count;

                    try
                    {
                        // The loop relies on read returning -1 at the end of the current entry, so
                        // each file gets only its own bytes.
                        while ((count = inputStream.read(data)) != -1)
                        {
                            destination.write(data, 0, count);
                        }

                        destination.flush();
                    }
                    finally
                    {
                        // Closed in finally so a failed write does not leave the file open.
                        destination.close();
                    }
                }
            }
        }
        finally
        {
            inputStream.close();
        }

        return rootPath;
    }

    private static boolean isInside(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so that a sibling such as /data/output does not pass as inside
        // /data/out.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // The base itself counts as inside, so an entry that resolves to the target directory,
        // such as ./, is allowed.
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }
}
