package dalvinia.filetransfer.dest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import dalvinia.lib.io.FileCRC32;
import dalvinia.lib.io.FileIO;

public class UpgradeDALVINIA
{
    private static final File UpgradeJar =
        new File(System.getProperty("java.io.tmpdir"), "dalvinia.jar");
    private static final File UpgradeJarCRC32 =
        new File(System.getProperty("java.io.tmpdir"), "dalvinia.jar.crc32");

    public static void main(String[] args)
    {
        try
        {
            System.out.println("Checking for " + UpgradeJar);
            System.out.println("Checking for " + UpgradeJarCRC32);
            if (UpgradeJarCRC32.isFile() && UpgradeJar.isFile())
            {
                System.out.println("Files are present, checking if dalvinia.jar file has CRC32 match");
                String[] lines = FileIO.GetLines(UpgradeJarCRC32.getAbsolutePath());
                if (lines.length > 0)
                {
                    long readCRC32 = Long.parseLong(lines[0]);
                    FileCRC32 fileCRC32 = new FileCRC32(UpgradeJar);

                    fileCRC32.calculateCRC32();
                    long calculatedCRC32 = fileCRC32.getCRC32();

                    // check CRC32 of the transferred jar
                    System.out.println("dalvinia.jar CRC32 = " + calculatedCRC32 +
                            ", should be "+ readCRC32);
                    if (readCRC32 == calculatedCRC32)
                    {
                        File dalviniaJar = new File(System.getProperty("user.dir"),
                        "dalvinia.jar");

                        CopyFile(UpgradeJar.getAbsolutePath(), dalviniaJar.getAbsolutePath(),
                            false, false, false);
                        System.out.println("Copied " + UpgradeJar.getAbsolutePath() + " to " +
                                dalviniaJar.getAbsolutePath());
                        System.out.println("Upgrade complete");
                    }
                    else
                    {
                        throw new Exception("Upgrade dalvinia failed: dalvinia.jar " +
                                "CRC32 error (was=" + calculatedCRC32 +
                                ", expected=" + readCRC32);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        RemoveFiles();
    }

    public static void RemoveFiles()
    {
        System.out.println(UpgradeJar + " exists=" + UpgradeJar.isFile());
        if (UpgradeJar.isFile())
        {
            if (UpgradeJar.delete() == false)
            {
                System.out.println("Failed to delete " + UpgradeJar);
            }
            else
            {
                System.out.println("Deleted " + UpgradeJar);
            }
        }

        System.out.println(UpgradeJarCRC32 + " exists=" + UpgradeJarCRC32.isFile());
        if (UpgradeJarCRC32.isFile())
        {
            if (UpgradeJarCRC32.delete() == false)
            {
                System.out.println("Failed to delete " + UpgradeJarCRC32);
            }
            else
            {
                System.out.println("Deleted " + UpgradeJarCRC32);
            }
        }
    }

    /**
     * Copies source file to destination file name.
     * @exception IOException on file copy failure.
     */
    public static void CopyFile(String sourceFile, String destinationFile, boolean append,
            boolean addLineSeparatorAtStart, boolean addLineSeparatorAtEnd)
    throws IOException
    {
        int rdByteCount;
        byte[] rdBuf = new byte[65536];
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        // If the destination is a directory copy into it
        File srcFile = new File(sourceFile);
        File destFile = new File(destinationFile);
        if (destFile.isDirectory())
        {
            destinationFile = new File(destinationFile, srcFile.getName()).
            getAbsolutePath();
        }

        try
        {
            bis = new BufferedInputStream(new FileInputStream(sourceFile));
            // create a new output file, true if append existing data
            bos = new BufferedOutputStream(new FileOutputStream(destinationFile, append));
            if (addLineSeparatorAtStart)
            {
                bos.write(System.getProperty("line.separator").getBytes());
            }
            while (true)
            {
                rdByteCount = bis.read(rdBuf);
                if (rdByteCount == -1)
                {
                    break;
                }
                bos.write(rdBuf, 0, rdByteCount);
            }
            if (addLineSeparatorAtEnd)
            {
                bos.write(System.getProperty("line.separator").getBytes());
            }
            // A failure to write the buffered bytes is thrown here, as close() below drops it
            bos.flush();

        }
        finally
        {
            try
            {
                bis.close();
            }
            catch (Exception ex)
            {
            }
            try
            {
                bos.close();
            }
            catch (Exception ex)
            {
            }
        }
    }
}
