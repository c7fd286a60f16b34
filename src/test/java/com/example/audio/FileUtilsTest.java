/*
 * Checks FileUtils on a temporary folder. writeBytes replaces a file's content, appendBytes adds
 * to its end, and readBytes accepts either a File or a path. deleteFile removes one file, and
 * deleteDir removes a directory that holds files and a subdirectory.
 */
package com.example.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesAppendsReadsAndDeletes() throws Exception {
        File dir = folder.newFolder("records");
        File file = new File(dir, "a.pcm");
        FileUtils.writeBytes(file, new byte[]{1, 2});
        // After the append the file holds 1, 2, 3, and the next write leaves only 4, which shows
        // writeBytes overwrites rather than appends.
        FileUtils.appendBytes(file, new byte[]{3});
        assertArrayEquals(new byte[]{1, 2, 3}, FileUtils.readBytes(file));
        FileUtils.writeBytes(file, new byte[]{4});
        assertArrayEquals(new byte[]{4}, FileUtils.readBytes(file.getPath()));

        FileUtils.deleteFile(file);
        assertFalse(file.exists());
        FileUtils.writeBytes(new File(dir, "b.pcm"), new byte[]{5});
        assertTrue(new File(dir, "sub").mkdir());
        // The nested file makes deleteDir prove that it removes non-empty subdirectories as well
        // as plain files.
        FileUtils.writeBytes(new File(dir, "sub/c.pcm"), new byte[]{6});
        FileUtils.deleteDir(dir);
        assertFalse(dir.exists());
    }
}
