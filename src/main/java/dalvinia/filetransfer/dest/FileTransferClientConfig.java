package dalvinia.filetransfer.dest;

import java.io.Serializable;

import dalvinia.DalviNiaException;
import dalvinia.destclient.DestClientConfig;

public class FileTransferClientConfig extends DestClientConfig
implements Serializable
{
    public boolean guiMode;
    // If true the anonymous SSL and trust store options are not
    // shown in the config dialog.
    public boolean onlyAnonSSL = false;

    public FileTransferClientConfig()
    {
        destClientType = DEST_CLIENT_TYPES.FILE_TRANSFER;
    }

    @Override
    public void checkValid()
    throws DalviNiaException
    {
        super.checkValid();
    }
}
