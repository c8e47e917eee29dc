/*
 * Runs UpgradeDALVINIA in its own JVM, with the working folder and temp folder set up as at a
 * restart. It checks that the installed jar is replaced only when the sent jar's CRC32 matches its
 * CRC file, and that both temporary files are removed either way. A second test calls CopyFile
 * directly and checks that a failure to write the last bytes of a copy is reported.
 */
package dalvinia.filetransfer.dest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs UpgradeDALVINIA as the restart does: its own JVM, in the folder of dalvinia.jar, with the
 * sent jar and its CRC file in the temp folder.
 */
class UpgradeDALVINIATest
{
    @TempDir
    File dir;

    /**
     * Returns the installed jar's content after the run: "new" if it was replaced, "old"
     * otherwise.
     */
    private String upgrade(String crc32Line) throws Exception
    {
        File installDir = new File(dir, "install");
        File tempDir = new File(dir, "temp");
        installDir.mkdir();
        tempDir.mkdir();
        Files.writeString(new File(installDir, "dalvinia.jar").toPath(), "old");
        Files.writeString(new File(tempDir, "dalvinia.jar").toPath(), "new");
        // The CRC file holds one decimal line, in the form CRC32.getValue prints.
        Files.writeString(new File(tempDir, "dalvinia.jar.crc32").toPath(), crc32Line + "\n");

        String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
        // java.io.tmpdir points the child at the temp folder and the working folder is the install
        // folder. The test class path is passed on so the child can load UpgradeDALVINIA.
        new ProcessBuilder(java, "-Djava.io.tmpdir=" + tempDir, "-cp", System.getProperty("java.class.path"),
                UpgradeDALVINIA.class.getName()).directory(installDir).inheritIO().start().waitFor();

        assertFalse(new File(tempDir, "dalvinia.jar").exists() || new File(tempDir, "dalvinia.jar.crc32").exists());
        return Files.readString(new File(installDir, "dalvinia.jar").toPath());
    }

    @Test
    void replacesTheJarOnlyWhenItsCrc32Matches() throws Exception
    {
        CRC32 crc32 = new CRC32();
        crc32.update("new".getBytes());
        assertEquals("new", upgrade("" + crc32.getValue()));
        // One more than the right value must fail the check and leave the old content.
        assertEquals("old", upgrade("" + (crc32.getValue() + 1)));
    }

    @Test
    void copyFailsWhenTheLastBytesCannotBeWritten() throws Exception
    {
        // /dev/full takes no byte, as a full disk; the 3 bytes stay buffered until the end
        File source = new File(dir, "dalvinia.jar");
        Files.writeString(source.toPath(), "new");
        assertThrows(IOException.class, () -> UpgradeDALVINIA.CopyFile(source.getPath(), "/dev/full", false, false, false));
    }
}
