package com.zenrivio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The native helper, outside Robolectric so that the library loads for real. */
public class JniHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void resolvesSymlinksAndStatsFiles() throws Exception {
        File target = folder.newFile("target.txt");
        Files.write(target.toPath(), "twelve bytes".getBytes(StandardCharsets.US_ASCII));
        File link = new File(folder.getRoot(), "link.txt");
        Files.createSymbolicLink(link.toPath(), target.toPath());

        assertEquals(target.getCanonicalPath(), JniHelper.resolveSymLink(link.getPath()));
        FileStat stat = JniHelper.getFileStat(link.getPath());
        assertEquals(12, stat.size);
        assertEquals(0100000, stat.mode & 0170000);
        assertNull(JniHelper.getFileStat(new File(folder.getRoot(), "missing").getPath()));
    }
}
