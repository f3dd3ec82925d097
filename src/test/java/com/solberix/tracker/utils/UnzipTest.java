package com.solberix.tracker.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Unpacking an old local backup: the zip holds a folder with the database file.
 */
@RunWith(RobolectricTestRunner.class)
public class UnzipTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void foldersAndFilesAreUnpackedBelowTheLocation() throws Exception {
        File zip = folder.newFile("backup.zip");
        byte[] database = {1, 2, 3, 4, 5};
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // A name ending in "/" is a folder entry, which unzip must make as a folder, not a file.
        out.putNextEntry(new ZipEntry("temp/"));
        out.closeEntry();
        out.putNextEntry(new ZipEntry("temp/periods.db"));
        out.write(database);
        out.closeEntry();
        out.close();

        // With the trailing separator, the file is expected at location + entry name.
        String location = new File(folder.getRoot(), "unzipped").getAbsolutePath() + File.separator;
        assertTrue(Unzip.unzip(zip.getAbsolutePath(), location));
        assertArrayEquals(database, Files.readAllBytes(new File(location + "temp" + File.separator + "periods.db").toPath()));
    }

    @Test
    public void aMissingOrCutOffZipFails() throws Exception {
        String location = new File(folder.getRoot(), "unzipped").getAbsolutePath();
        // A missing zip returns false rather than throwing.
        assertFalse(Unzip.unzip(new File(folder.getRoot(), "none.zip").getAbsolutePath(), location));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        out.putNextEntry(new ZipEntry("temp/periods.db"));
        byte[] database = new byte[4096];
        // A fixed seed gives the same bytes each run. Random bytes hardly compress, so half the
        // archive stops inside the entry's data.
        new Random(1).nextBytes(database);
        out.write(database);
        out.closeEntry();
        out.close();
        File cutOff = folder.newFile("cut.zip");
        // Cutting to half drops the rest of the data and the central directory.
        Files.write(cutOff.toPath(), Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2));
        assertFalse(Unzip.unzip(cutOff.getAbsolutePath(), location));
    }
}
