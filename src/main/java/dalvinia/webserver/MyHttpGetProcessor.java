package dalvinia.webserver;

import java.io.File;
import java.io.IOException;

/**
 * Example GET processor. It prefixes the cached file with a run of 'A' characters and writes the
 * result back, so the next GET serves the altered bytes. Each call adds another prefix. Bytes and
 * text are converted with the platform default charset.
 */
class MyHttpGetProcessor extends HttpGetProcessor {

	public MyHttpGetProcessor(WebServer webServer) {
		super(webServer);
	}

	@Override
	public void httpGet(String httpHeader, File file) {
		try {
			System.out.println("we should load the file now");
			// load the file from the cache
			byte[] contents = webServer.getFileFromCache(file.getAbsolutePath());
			// put some simple trash into it
			StringBuffer strBuf = new StringBuffer("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
			
			// get the existing file contents
			String contentString = new String(contents);
			
			// add the trash to the front
			strBuf.append(contentString);
			// and put it back into the FileCache
			webServer.setFileContentsInCache(file, strBuf.toString().getBytes());
			 contents = webServer.getFileFromCache(file.getAbsolutePath());
			contentString = new String(contents);
			System.out.println("GET and modify :" + file);
		
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
