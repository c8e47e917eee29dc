/*
 * Settings object, built on SimpleConfig, that holds the local and remote directories and the
 * window's position and size.
 */
package dalvinia.filetransfer.src;

import java.io.Serializable;

import dalvinia.lib.io.SimpleConfig;

public class FileTransferConfig extends SimpleConfig implements Serializable {
	public String		localDir, remoteDir;
	public int			guiXPos, 
	guiYPos,
	guiWidth, 
	guiHeight;

	/**
	 * Defaults are position -1 on both axes and a size of 800 by 600; the local dir is the JVM's
	 * working directory and the remote dir is the root.
	 */
	public FileTransferConfig() {
		guiXPos = -1;
		guiYPos = -1;
		guiWidth = 800;
		guiHeight = 600;
		this.localDir = System.getProperty("user.dir");
		this.remoteDir = "/";
	}
	
	/**
	 * Accepts every setting, since no field is checked.
	 */
	public boolean isValid() {
		return true;
	}

	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(	"localDir  = " + localDir + "\n");
		strBuf.append(	"remoteDir = " + remoteDir + "\n");
		strBuf.append(	"guiXPos   = " + guiXPos + "\n");
		strBuf.append(	"guiYPos   = " + guiYPos + "\n");
		strBuf.append(	"guiWidth  = " + guiWidth + "\n");
		strBuf.append(	"guiHeight = " + guiHeight + "\n");
		return strBuf.toString();
	}
}
