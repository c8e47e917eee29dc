package dalvinia.srcclient;

import dalvinia.DalviNiaException;

public class GenericSrcClientConfig extends SrcClientConfig
{
    /** The local port that this program will listen on for incoming connections. */
    public int localListenPort = 1024;

    /** The number of milliseconds to pause before trying to reconnect to the server. */
    public long serverReconnectDelay = 5 * 1000;

    /** The dalvinia config name for this config set. */
    public String configName = "";
    
    public boolean onlyAnonSSL = false;
    
    public GenericSrcClientConfig()
    {
    }

    @Override
    public String toString()
    {
        return configName;
    }

    /**
     * Validate the attributes to make sure they are all set.
     *
     * @throws DalviNiaException if not all attributes have been set.
     */
    @Override
    public void checkValid() throws DalviNiaException
    {
        super.checkValid();
    }

}
