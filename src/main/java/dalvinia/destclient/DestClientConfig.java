package dalvinia.destclient;

import java.io.BufferedInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Scanner;

import dalvinia.ClientConfig;
import dalvinia.DalviNiaException;

public class DestClientConfig extends ClientConfig implements Serializable
{
	public static enum DEST_CLIENT_TYPES
	{
		UNDEFINED,GENERIC,VNC,FILE_TRANSFER;
	}
	public String pcName=GetLocalHostName(); 					// Name of this PC
	public boolean expertMode;
	public DEST_CLIENT_TYPES destClientType=DEST_CLIENT_TYPES.UNDEFINED;
	public boolean allowAnonymousSSL=true;
	public long serverReconnectDelaySeconds=5; // Time between reconnect trials in seconds
	public int maxMSToWaitForServerGreetingMessage=30000;
	
	public String sslTrustStoreFile;			// Store of server cert 
	
	public static String GetLocalHostName()
	{
		String hostname="";
		try 
		{
		    InetAddress addr = InetAddress.getLocalHost();
		    hostname = addr.getHostName();
		}
		catch (UnknownHostException e) 
		{
			/*
			 * In case of an UnknownHost exception, the
			 * host name stays empty.
			 */
		}
		return hostname;
	}
	
	public static String GetPCName(String pcName)
	{
		Scanner scanner=new Scanner(new BufferedInputStream(System.in),"UTF-8");
		String newPCName;
		do
		{
			System.out.println("INFO:  Enter will set the PC name to "+pcName);
			System.out.print("INPUT: Please enter the name of the PC: ");
			if (!scanner.hasNextLine())
				return pcName;		// No input to read (a service): the name stays, as Enter keeps it
			newPCName=scanner.nextLine();
			
			if (newPCName!=null && newPCName.length()>0)
			{
				pcName=newPCName;
				return pcName;
			}
			
		}
		while (newPCName.length()!=0);
		return pcName;
	}
	
	public void checkValid() throws DalviNiaException
	{
		super.checkValid();
		
		if (pcName==null || pcName.length()<=0)
			throw new DalviNiaException("No PC name configured.");

		if (destClientType==DEST_CLIENT_TYPES.UNDEFINED)
			throw new DalviNiaException("Undefined destination client type.");
	}
}
