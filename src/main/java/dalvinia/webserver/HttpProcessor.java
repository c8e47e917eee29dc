package dalvinia.webserver;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * A HTTP processor base class.
 * Any classes which handle HTTP processing should
 * derive from this. Provides utilities for reading files
 * and replacing argument strings.
 */
public class HttpProcessor 
{	
	public static final String DEFAULT_FILE = "index.html";
	public static final String MESSAGE_FILE = "message.html";
	public static final String LOGIN_FILE = "login.html";
	public static final String LOGIN_FAILED_FILE = "login_failed.html";
	public static final String UNHANDLED_POST_FILE = "unhandled_post.html";
		
	protected WebServer webServer;
	protected File referringFile;
	
	public HttpProcessor(WebServer webServer)
	{
		this.webServer = webServer;
	}
	
	// Get the referer from the HTTP header.
	public String getReferer(String httpHeader)
	{
		final String[] httpHeaderLines = getLines(httpHeader);
		return getReferer(httpHeaderLines);
	}
	
	// Get the referer from the HTTP header.
	public String getReferer(String[] httpHeaderLines)
	{
		// Used when no Referer line yields a path; a later Referer line overrides an earlier one.
		String referer = DEFAULT_FILE;
		for (int i=0; i<httpHeaderLines.length; i++)
		{
			// Get the file referring to this class. If not present, then use index.html					
			int pos=httpHeaderLines[i].toLowerCase().indexOf("referer:");
			if (pos > -1)
			{
				String tmp = httpHeaderLines[i].substring(pos+"referer:".length()).trim();
				pos = tmp.indexOf("//");
				if (pos > -1)
					tmp=tmp.substring(pos+2).trim();
		
				pos = tmp.indexOf("/");
				if (pos > -1)
					referer=tmp.substring(pos).trim();						
			}
		}
		// A blank result also falls back to the default page.
		if (referer.trim().length()==0)
			referer=DEFAULT_FILE;
		
		return referer;				
	}	
	
	// Get the contents of a file.
	protected String getFileContents(final String path, 
									 final String filename,
									 boolean fromDisk)
		throws IOException
	{
		// fromDisk is passed as forceReload, so true rereads the file even when cached; bytes are
		// decoded with the platform default charset.
		byte[] fileContents = webServer.getFileCache().getFile(new File(path, filename), fromDisk).getFileContents();
		return new String(fileContents);
	}
	
	// Get the referring file.
	protected File getReferringFile(String httpHeader)
	{
		final String referer = getReferer(httpHeader);	
		
		final File rootDir = new File(webServer.getRootDir(), "");
		final File file = new File(webServer.getRootDir(), referer);
		// Canonical paths resolve ".." and links, so a referer reaching outside the root is
		// replaced by the default file.
		if (!isInsideDir(rootDir, file))
			return new File(rootDir, DEFAULT_FILE);
		
		return file;
	}
	
	// Check that a file lies within a directory.
	boolean isInsideDir(final File dir, final File file)
	{
		try
		{
			String dirPath = dir.getCanonicalPath();
			final String filePath = file.getCanonicalPath();
			// The root directory itself counts as inside.
			if (filePath.equals(dirPath))
				return true;
			// The separator is appended so a sibling such as "/www2" does not match the root
			// "/www" by prefix.
			if (!dirPath.endsWith(File.separator))
				dirPath = dirPath + File.separator;
			return filePath.startsWith(dirPath);
		}
		catch (IOException e)
		{
			// A path that cannot be resolved is treated as outside.
			return false;
		}
	}
	
	// Get the lines of a file.
	protected String[] getFileLines(final String path, 
									final String filename)
		throws IOException
	{
		final String fileContents = getFileContents(path, filename, false);
										
		// Break up the file contents into lines			
		final StringTokenizer strTok = new StringTokenizer(fileContents, "\r\n");
		final String[] lines = new String[strTok.countTokens()];	
		int lineIndex=0;
		while (strTok.hasMoreElements()) 
		{
			lines[lineIndex]=strTok.nextToken() + "\r\n";
			lineIndex++;
		}
		
		return lines;
	}	
	
	// Split a buffer into lines.
	protected String[] getLines(String buffer)
	{
		final StringTokenizer strTok = new StringTokenizer(buffer, "\r\n");
		final String[] lines = new String[strTok.countTokens()];	
		int lineIndex=0;
		while (strTok.hasMoreElements()) 
		{
			lines[lineIndex]=strTok.nextToken() + "\r\n";
			lineIndex++;
		}
		
		return lines;
	}			

	// Replace arguments in text
	private String replaceArgs(final String text,
							   final String name, 
							   final String[] values)
	{
		String processedLine=text;
		
		if (values != null && values.length > 0)
		{
			for (int i=0; i<values.length; i++)
			{
				// Placeholders are the name followed by the index; replaceArg passes one value, so
				// name "ARG" looks for "ARG0", and only its first occurrence.
				final String argToFind=name+i;
				int startPos=text.indexOf(argToFind);
				int endPos=startPos+argToFind.length();
				if (startPos != -1)
				{
					String startText=text.substring(0, startPos);
					String endText=text.substring(endPos, text.length());
					processedLine=startText + values[i] + endText;
				}	
			}
		}
		return processedLine;
	}

	// Replace a string in some text.
	public String replaceArg(final String text,
							 final String name, 
							 final String value)
	{
		String[] values = new String[1];
		values[0]=value;
		return replaceArgs(text, name, values);
	}
	
	// Convert a string from encoded form to original form
	protected String decodeText(String encodedText)
	{
		final StringBuffer decodedText = new StringBuffer();
		final byte[] buffer = encodedText.getBytes();
		boolean readingHexByte=false;
		StringBuffer hexByte=new StringBuffer();

		for (int index=0; index<buffer.length; index++)
		{
			// The two characters after '%' are read as hex, so "%41" becomes 'A' and "+" becomes a
			// space; non-hex digits make parseInt throw.
			if (readingHexByte)
			{
				hexByte.append((char)buffer[index]);
				if (hexByte.length()==2)
				{
					// Each pair becomes one char, so "%C3%A9" yields two chars, not one.
					decodedText.append((char)Integer.parseInt(hexByte.toString(), 16));
					readingHexByte=false;
				}
			}
			else
			{
				if (buffer[index]=='%')
				{
					hexByte.delete(0, hexByte.length());
					readingHexByte=true;	
				}
				else if (buffer[index]=='+')
				{
					decodedText.append(' ');
				}
				else
				{
					decodedText.append((char)buffer[index]);
				}
			}
		}
		
		return decodedText.toString();
	}	
}
