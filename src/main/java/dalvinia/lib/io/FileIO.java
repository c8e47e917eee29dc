/*
 * Static helpers for file work: Java serialization of one object to and from a file, emptying a
 * directory tree, a dialog-driven check before writing, reading and writing text as lines or as
 * whole content, and byte copies. Nothing is kept between calls, and each method that opens a
 * stream closes it in a finally block before returning. The line-writing overloads all lead into
 * the private SetLines(filename, String[], boolean, String); shorter overloads supply the system
 * line separator or false for append.
 */
package dalvinia.lib.io;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import dalvinia.lib.gui.Dialogs;

public class FileIO
{
	/**
	 * Replaces any existing file; theObject and everything it references must be Serializable, or
	 * writeObject throws.
	 */
	public static void saveToDisk(Object theObject, File theFile) throws IOException
	{
		FileOutputStream file = null;
		ObjectOutputStream out = null;
	
		try
		{
			file = new FileOutputStream(theFile);
			out = new ObjectOutputStream(file);
			out.writeObject(theObject);
			out.flush();
		}
		finally
		{
			// Closing out also closes the file stream beneath it, so the second close only repeats
			// a finished close.
			if (out != null)	{out.close();}
			if (file != null)	{file.close();}
		}
	}

	/**
	 * Reads one object such as saveToDisk writes; the caller casts the result, and a class missing
	 * from the classpath gives ClassNotFoundException.
	 */
	public static Object loadFromDisk(File theFile) throws IOException, ClassNotFoundException
	{
		FileInputStream file = null;
		ObjectInputStream input = null;
	
		try
		{
			file = new FileInputStream(theFile);
			input = new ObjectInputStream(file);
	
			return input.readObject();
		}
		finally
		{
			if (input != null)	{input.close();}
			if (file != null)	{file.close();}
		}
	}
	
	/**
	 * Deletes every file and subdirectory under path but leaves path itself; a path that is not a
	 * directory throws IOException.
	 */
	public static void DeleteAllFiles(File path) throws IOException
	{
		if (path.isDirectory())
		{
			File[] fileList = path.listFiles();
			if (fileList.length > 0)
			{
				for(int i=0; i<fileList.length; i++)
				{
					if(fileList[i].isDirectory())
					{
						// The subdirectory is emptied first because File.delete fails on a
						// directory that still has entries.
						DeleteAllFiles(fileList[i]);
						if (!fileList[i].delete())
						{
							throw new IOException("Failed to delete " + fileList[i]);
						}
					}
					// Once a directory has been deleted above, isFile is false, so this branch
					// only deletes regular files.
					if (fileList[i].isFile())
					{
						if (!fileList[i].delete())
						{
							throw new IOException("Failed to delete " + fileList[i]);
						}
					}
				}
			}
		}
		else
		{
			throw new IOException("Delete all files failed. " + path);
		}
	}
	
	/**
	 * Returns true if the file is absent, was deleted at the user's request, or the user chose to
	 * append. Returns false if the user declines both or the file cannot be removed. A true result
	 * does not tell the caller whether to overwrite or to append.
	 */
	public static boolean OkToWriteFile(Frame frame, File theFile)
	{
		boolean okToWriteFile = false;
		boolean failedToEraseFile = false;
		
		if (theFile.isFile())
		{
			//The file already exists. Does the user want to overwrite it ?
			if (theFile.canWrite())
			{
				//We have delete rights, now prompt to overwrite or append the the file
				int response = Dialogs.showYesNoDialog(frame, "Warning", theFile.getAbsolutePath() + " file exists.\nDo you wish to overwrite this file ?");
				// A response of 0 leads to deletion; any other value moves on to the append
				// question.
				if (response == 0)
				{
					theFile.delete();
					// Success is judged by whether the file still exists, not by the return value
					// of delete.
					if (!theFile.isFile())
					{
						okToWriteFile = true;
					}
					else
					{
						failedToEraseFile = true;
					}
				}
				else
				{
					//Do not overwrite the file, can we append to it instead ?
					response = Dialogs.showYesNoDialog(frame, "Warning", theFile.getAbsolutePath() + " file exists.\nDo you wish to append to this file ?");
					if (response == 0)
					{
						okToWriteFile = true;
					}
				}
			}
			else
			{
				//We have to delete the file but do not have rights
				failedToEraseFile = true;
			}
			// Reached both when deletion did not work and when canWrite was false.
			if (failedToEraseFile)
			{
				Dialogs.showErrorDialog(frame, "Error", "Failed to delete the " + theFile.getAbsolutePath() + " file.");			
			}
		}
		else
		{
			//The file did not exist yet
			okToWriteFile = true;
		}
		return okToWriteFile;
	}	
	
	/**
	 * Counts lines as readLine splits them on \n, \r or \r\n; a last line without a terminator
	 * still counts, and an empty file gives 0.
	 */
	public static int GetLineCount(File file) throws IOException
	{
		BufferedReader br = null;
		int lineCount = 0;

		try
		{
			br = new BufferedReader(new FileReader(file));
			String line = null;

			while ((line = br.readLine()) != null)
			{
				lineCount++;
			}
		}
		finally
		{
			// If the FileReader constructor threw, br is null and the exception from close is
			// swallowed, so the original exception propagates.
			try {br.close();} catch(Exception e) {}
		}
		return lineCount;
	}
	
	/**
	 * Returns every line with its terminator removed, decoded with the platform default charset.
	 */
	public static String[] GetLines(String filename) throws IOException
	{
		java.util.Vector lines = new java.util.Vector(0, 1);
		BufferedReader br = null;
		
		try
		{
			br = new BufferedReader(new FileReader(filename));
			String line = null;

			while ((line = br.readLine()) != null) 
			{
			   lines.addElement(line);
			}
		}
		finally
		{
			try {br.close();} catch(Exception e) {}
		}
		
		String[] stringLines = new String[lines.size()];
		for (int i=0; i<stringLines.length; i++)
		{
			stringLines[i] = (String)lines.elementAt(i);
		}
		
		return stringLines;
	}

	public static String[] GetLines(String filename, int startLine, int lineCount) throws IOException
	{
		java.util.Vector lines = new java.util.Vector(0, 1);
		BufferedReader br = null;
		
		try
		{
			br = new BufferedReader(new FileReader(filename));
			String line = null;
			int lineIndex = 0;

			while ((line = br.readLine()) != null) 
			{
				if (lineIndex >= startLine)
				{
					lines.addElement(line);
				}
				lineIndex++;
				if (lineIndex >= (startLine+lineCount))
				{
					break;
				}
			}
		}
		finally
		{
			try {br.close();} catch(Exception e) {}
		}
		
		String[] stringLines = new String[lines.size()];
		for (int i=0; i<stringLines.length; i++)
		{
			stringLines[i] = (String)lines.elementAt(i);
		}
		
		return stringLines;
	}
	
	/**
	 * Always overwrites, since append is passed as false.
	 */
	public static void SetLines(String filename, String[] lines, String eol) throws IOException
	{
		SetLines(filename, lines, false, eol);
	}

	public static void SetLines(String filename, String[] lines) throws IOException
	{
		String eol = System.getProperty("line.separator");
		SetLines(filename, lines, false, eol);
	}
	
	/**
	 * Writes eol after every line, the last one included; with append false the file is truncated
	 * first, so an empty array leaves an empty file.
	 */
	private static void SetLines(String filename, String[] lines, boolean append, String eol) throws IOException
	{
		BufferedWriter bw = null;
		
		try
		{
			bw = new BufferedWriter(new FileWriter(filename, append));
			
			for (int i=0; i<lines.length; i++)
			{
				bw.write(lines[i]);
				bw.write(eol);
			}
		}
		finally
		{
			if (bw != null)	{bw.close();}
		}
	}

	/**
	 * Creates the file if it does not exist, then adds one line and eol at the end.
	 */
	public static void AppendLineTo(String filename, String line, String eol) throws IOException
	{
		BufferedWriter bw = null;
		
		try
		{
			bw = new BufferedWriter(new FileWriter(filename, true));
			
			bw.write(line);
			bw.write(eol);
		}
		finally
		{
			if (bw != null)	{bw.close();}
		}
	}

	public static void AppendLineTo(String filename, String line) throws IOException
	{
		String eol = System.getProperty("line.separator");
		AppendLineTo(filename, line, eol);
	}
	
	/**
	 * Each element is written through toString, so a null element throws NullPointerException.
	 */
	public static void SetLines(String filename, Vector lines, boolean append, String eol) throws IOException
	{
		String[] array = new String[lines.size()];
		for (int i=0; i<lines.size(); i++)
		{
			array[i] = lines.elementAt(i).toString();
		}
		SetLines(filename, array, append, eol);
	}
	
	public static void SetLines(String filename, Vector lines, boolean append) throws IOException
	{
		String eol = System.getProperty("line.separator");
		SetLines(filename, lines, append, eol);
	}

	/**
	 * Reads the whole file into one String decoded with the platform default charset; a missing
	 * file or a directory throws IOException.
	 */
	public static String Get(String filename) throws IOException
	{
		File theFile = new File(filename);
		if (!theFile.isFile())
		{
			throw new IOException(filename + " not found.");
		}

		int fileSize = (int)theFile.length();
		if (fileSize == 0)
		{
			return "";
		}
		byte[] buffer = new byte[fileSize];
		BufferedInputStream bis = null;
		
		try
		{
			bis = new BufferedInputStream(new FileInputStream(filename));
			// A single read must fill the whole buffer; a short read gives IOException rather than
			// partial content.
			int byteCount = bis.read(buffer);
			if (byteCount != fileSize)
			{
				throw new IOException("Failed to read all of the " + filename + " file.");
			}
		}
		finally
		{
			try {bis.close();} catch(Exception e) {}
		}
		return new String(buffer);
	}

	/**
	 * Same as Get but returns the raw bytes; an empty file gives a zero-length array.
	 */
	public static byte[] GetBytes(String filename) throws IOException
	{
		File theFile = new File(filename);
		if (!theFile.isFile())
		{
			throw new IOException(filename + " not found.");
		}

		int fileSize = (int)theFile.length();
		if (fileSize == 0)
		{
			return (new byte[0]);
		}
		byte[] buffer = new byte[fileSize];
		BufferedInputStream bis = null;
		
		try
		{
			bis = new BufferedInputStream(new FileInputStream(filename));
			int byteCount = bis.read(buffer);
			if (byteCount != fileSize)
			{
				throw new IOException("Failed to read all of the " + filename + " file.");
			}
		}
		finally
		{
			try {bis.close();} catch(Exception e) {}
		}
		return buffer;
	}

	/**
	 * Writes text with no line separator added; append false replaces the old content.
	 */
	public static void Set(String filename, String text, boolean append) throws IOException
	{
		BufferedWriter bw = null;
		
		try
		{
			bw = new BufferedWriter(new FileWriter(filename, append));
			
			bw.write(text);
		}
		finally
		{
			if (bw != null)	{bw.close();}
		}
	}

	/**
	 * Copies bytes unchanged, and can put the platform line separator before and after the copied
	 * content, for example when joining text files with append true.
	 */
	public static void CopyFile(String sourceFile, String destinationFile, boolean append, boolean addLineSeparatorAtStart, boolean addLineSeparatorAtEnd) throws IOException
	{
		byte[] rdBuf = new byte[1024*64];
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		File srcFile = new File(sourceFile);
		File destFile = new File(destinationFile);
		
		if (destFile.isDirectory())
		{
			// Example: copying /a/x.txt to the existing directory /b writes /b/x.txt.
			destinationFile = new File(destinationFile, srcFile.getName()).getAbsolutePath();
		}
		
		try
		{
			bis = new BufferedInputStream(new FileInputStream(sourceFile));
			bos = new BufferedOutputStream(new FileOutputStream(destinationFile, append));
			
			if (addLineSeparatorAtStart)
			{
				// The separator is encoded with the platform default charset.
				bos.write(System.getProperty("line.separator").getBytes());
			}
			
			int rdByteCount = 0;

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
		}
		finally
		{
			try {bis.close();} catch(Exception e) {}
			// Closing bos flushes its buffered bytes, so a write failure can still surface here as
			// IOException.
			if (bos != null)	{bos.close();}
		}
	}

	public static void CopyFile(String sourceFile, String destinationFile, boolean append) throws IOException
	{
		CopyFile(sourceFile, destinationFile, append, false, false);
	}

	public static void CopyFile(String sourceFile, String destinationFile) throws IOException
	{
		CopyFile(sourceFile, destinationFile, false, false, false);
	}

	/**
	 * Like CopyFile without separators, but skips the first offset bytes of the source: offset 100
	 * on a 250-byte file copies the last 150 bytes.
	 */
	public static void CopyFile(String sourceFile, String destinationFile, boolean append, int offset) throws IOException
	{
		byte[] rdBuf = new byte[1024*64];
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		File srcFile = new File(sourceFile);
		File destFile = new File(destinationFile);
		
		if (destFile.isDirectory())
		{
			destinationFile = new File(destinationFile, srcFile.getName()).getAbsolutePath();
		}
		
		try
		{
			bis = new BufferedInputStream(new FileInputStream(sourceFile));
			bos = new BufferedOutputStream(new FileOutputStream(destinationFile, append));
			
			// Zero or a negative offset copies the whole file.
			if (offset > 0)
			{
				bis.skip(offset);
			}
						
			int rdByteCount = 0;

			while (true)
			{
				rdByteCount = bis.read(rdBuf);
				if (rdByteCount == -1)
				{
					break;
				}
				bos.write(rdBuf, 0, rdByteCount);
			}
		}
		finally
		{
			try {bis.close();} catch(Exception e) {}
			if (bos != null)	{bos.close();}
		}
	}
}
