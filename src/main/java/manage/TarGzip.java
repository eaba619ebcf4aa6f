/*
 * Extracts both archive formats the same way: each opener walks its entries in order and hands
 * every entry, with the stream positioned at its bytes, to extractEntry. A zip failure is logged
 * and returned as false, while a tar.gz failure propagates as IOException; entries written before
 * the failure stay on disk.
 */
package manage;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip and tar.gz archives into a folder. Entries whose path resolves outside that folder
 * are skipped.
 */
public class TarGzip {

    /**
     * Unpacks the zip file at zipPath into destDir. Returns false when the archive cannot be read.
     */
    public static boolean unpackZip(String zipPath, String destDir) {
        File dest = new File(destDir);
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                extractEntry(zis, dest, entry.getName(), entry.isDirectory());
                // closeEntry skips any unread bytes so the next getNextEntry starts at the
                // following entry.
                zis.closeEntry();
            }
            return true;
        } catch (IOException e) {
            Utility.Log("CAN'T UNZIP " + zipPath + " " + e);
            return false;
        }
    }

    /**
     * Unpacks the gzip-compressed tar file tarGz into destDir.
     */
    public static void unpackTarGz(File tarGz, File destDir) throws IOException {
        try (TarArchiveInputStream tis = new TarArchiveInputStream(
                new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(tarGz))))) {
            TarArchiveEntry entry;
            while ((entry = tis.getNextEntry()) != null) {
                // getNextEntry skips what remains of the previous entry, so no explicit close is
                // needed here.
                extractEntry(tis, destDir, entry.getName(), entry.isDirectory());
            }
        }
    }

    /**
     * Writes the current entry of the archive stream under destDir, unless its path leaves destDir.
     */
    private static void extractEntry(InputStream in, File destDir, String name, boolean isDirectory) throws IOException {
        File target = new File(destDir, name);
        // A name such as "../x" resolves outside destDir and is logged and dropped instead of
        // written.
        if (!Resources.isInsideFolder(destDir, target)) {
            Utility.Log("SKIPPING ENTRY OUTSIDE FOLDER " + name);
            return;
        }
        if (isDirectory) {
            target.mkdirs();
            return;
        }
        File parent = target.getParentFile();
        if (parent != null) {
            // A file may come before its folder entry, or with none at all, so its parents are
            // made here.
            parent.mkdirs();
        }
        // copyToFile reads until the current entry's end, overwrites any existing file and leaves
        // the archive stream open for the next entry.
        FileUtils.copyToFile(in, target);
    }
}
