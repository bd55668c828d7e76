/*
 * Starts a notification consumer that stores what it receives in a directory service. main reads
 * the consumer port and the service location from the command line, falling back to defaults. It
 * builds the service proxy through getXdrsStartpoint and passes it to an XDirNotificationHandler.
 * The handler is then registered with a consumer service started on that port. The proxy-building
 * code follows the same plain-or-credential logic as BaseClient, but takes the location as a
 * parameter.
 */
package wsnt.xdir;

import java.security.cert.X509Certificate;

import org.exolab.jms.util.CommandLine;
import org.globus.gsi.GlobusCredential;
import org.globus.gsi.GlobusCredentialException;
import org.globus.gsi.TrustedCertificates;

import soaprmi.RemoteException;

import wsnt.NotificationHandler;
import wsnt.WsntClientAPI;

import xdrs.XDirectoryService;

import xdrs_util.XmlNodeUtil;

import xsul.MLogger;
import xsul.XsulException;

public class XdirClient
{

	private final static MLogger logger = MLogger.getLogger();

	boolean QUIET = false;

	boolean secure = true;

	/**
	 * Set from a system property but not read by any code shown here.
	 */
	boolean xdrs_internal_test = System.getProperty("xdrs_internal_test") != null;

	String key = System.getProperty("xdrs_key");
	String cert = System.getProperty("xdrs_cert");

	String internalServerPort;

	public static void main(String[] args)
	{
		// consumer port and directory service location, with defaults
		CommandLine cmdline = new CommandLine(args);

		XDirectoryService directoryService = null;
		XdirClient xdirClient = new XdirClient();
		// Options are looked up by name, "port" and "xdirLocation". A port value that is not an
		// integer makes parseInt throw before any connection is attempted.
		int port = Integer.parseInt(cmdline.value("port", "19999"));
		String location = cmdline.value("xdirLocation", "http://localhost:1847");
		WsntClientAPI client = new WsntClientAPI();

		try
		{
			// main does not change secure before this call, so it takes the credential path. The
			// key and cert come from the xdrs_key and xdrs_cert system properties, or the default
			// Globus credential is used when neither is set.
			directoryService = xdirClient.getXdrsStartpoint(location);
		}
		catch(RemoteException ex)
		{
			ex.printStackTrace();
		}
		catch(GlobusCredentialException ex)
		{
			ex.printStackTrace();
		}
		catch(XsulException ex)
		{
			ex.printStackTrace();
		}
		// directoryService is still null when any of the caught exceptions occurred, and the
		// process then ends with status 1 without starting the consumer.
		if(directoryService == null) System.exit(1);

		NotificationHandler handler = new XDirNotificationHandler(directoryService);
		// From here on, each received notification is passed to the handler, which writes it to
		// the directory service.
		client.startConsumerService(port, handler);
	}

	private XDirectoryService getXdrsStartpoint(String location) throws XsulException,GlobusCredentialException,RemoteException 
	{
		XDirectoryService directoryService = null;
		if(!secure) {
			directoryService = XmlNodeUtil.getDirectoryServiceProxy(location);
		} else {

			GlobusCredential cred = null;
			if(key == null && cert == null) {
				msg("using default CoG credential");
				cred = GlobusCredential.getDefaultCredential();
			} else {
				msg("using certificate "+cert+" and key "+key);
				cred = new GlobusCredential(cert, key);
			}

			logger.config("cred="+cred);
			msg("using globus credential with DN="+cred.getSubject());

			// gather all trusted certificates
			TrustedCertificates tc = TrustedCertificates.getDefaultTrustedCertificates();
			// Without trusted certificates no secure proxy can be built, so this throws instead of
			// returning null.
			if(tc == null) throw new XsulException(getPrefix()+" can not be started as trusted certificates were not found");
			X509Certificate[] trustedCerts = tc.getCertificates();
			msg("list of trusted of certifcates");
			for(int i = 0; i < trustedCerts.length; i++)
			{
				msg("trusted cert "+i+"="+trustedCerts[i].getSubjectDN());
			}
			directoryService = XmlNodeUtil.getDirectoryServiceProxy(location, cred, trustedCerts);
			msg("*****using directory service "+location+" with credential "+cred.getIssuer());
		}

		return directoryService;
	}

	private void msg(String msg)
	{
		// QUIET starts false and nothing in this class changes it, so these messages are printed.
		if(!QUIET)
			System.err.println(getPrefix()+msg);
	}

	public String getPrefix()
	{
		return "VerySimple WS_Notification Client: ";
	}
}
