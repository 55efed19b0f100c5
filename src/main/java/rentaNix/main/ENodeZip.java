package rentaNix.main;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packs a single file into a zip file and unpacks it again.
 */
public final class ENodeZip {

    /**
     * Only static methods, so no instances are made.
     */
    private ENodeZip() {
    }

    /**
     * Writes a new zip file holding one file.
     *
     * @param sourceFilePath the file to pack
     * @param zipFilePath the zip file to write (replaced when it exists)
     * @param entryName the name of the file inside the zip
     * @throws IOException when reading or writing fails
     */
    public static void zip(String sourceFilePath, String zipFilePath, String entryName) throws IOException {
        // The output stream creates the zip file or truncates an existing one.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(Path.of(zipFilePath)))) {
            out.putNextEntry(new ZipEntry(entryName));
            // On failure the zip file is left partly written. Closing the stream writes the zip's
            // central directory.
            Files.copy(Path.of(sourceFilePath), out);
            out.closeEntry();
        }
    }

    /**
     * Extracts one entry of a zip file to a file.
     *
     * @param zipFilePath the zip file
     * @param outputFilePath the file to write (replaced when it exists)
     * @param entryName the entry to extract, or null for the first file in the zip
     * @throws IOException when reading or writing fails, or the entry is not in the zip
     */
    public static void unzip(String zipFilePath, String outputFilePath, String entryName) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipFilePath)) {
            // A named entry is looked up directly. With a null name, the loop below picks one.
            ZipEntry entry = entryName == null ? null : zipFile.getEntry(entryName);
            if (entryName == null) {
                final Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entry == null && entries.hasMoreElements()) {
                    final ZipEntry candidate = entries.nextElement();
                    // Folders are skipped, so the first file in the zip's entry order is taken.
                    if (!candidate.isDirectory()) {
                        entry = candidate;
                    }
                }
            }
            if (entry == null) {
                // The message adds the entry name only when one was asked for.
                throw new FileNotFoundException(zipFilePath + (entryName == null ? "" : " " + entryName));
            }
            try (InputStream in = zipFile.getInputStream(entry)) {
                // The output path comes only from outputFilePath, never from the entry's name, so
                // names inside the zip cannot choose where it is written.
                Files.copy(in, Path.of(outputFilePath), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
