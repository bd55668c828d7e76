/*
 * Runs a command-line client against a directory service, leaving the actual work to subclasses.
 * run calls processArgs first, which fills the shared fields (location, secure, key, cert,
 * internalServerPort) and may start an in-process server. It then calls getXdrsStartpoint, which
 * reads those fields to build a plain proxy or one using a Globus credential and trusted
 * certificates. Finally it stores the proxy in directoryService and calls the subclass's doWork.
 * Any exception along this path ends the JVM with status 1.
 */
package wsnt.xdir;

import java.security.cert.X509Certificate;

import org.globus.gsi.GlobusCredential;
import org.globus.gsi.GlobusCredentialException;
import org.globus.gsi.TrustedCertificates;

import soaprmi.RemoteException;

import xdrs.XDirectoryService;

import xdrs_impl.Run;

import xdrs_util.XmlNodeUtil;

import xsul.MLogger;
import xsul.XsulException;

/**
 * XDRS - generic implementation of test client
 */
public abstract class BaseClient {
		  
    private final static MLogger logger = MLogger.getLogger();
    
    // ----- arguments set by command line options
    boolean QUIET = false;
 
    XDirectoryService directoryService;
    
    boolean secure = true;
    
    /**
     * True when the JVM has the xdrs_internal_test system property set, with any value;
     * processArgs then starts the server in this process instead of needing a URL.
     */
    boolean xdrs_internal_test = System.getProperty("xdrs_internal_test") != null;
    
    /**
     * May be null; processArgs overrides these from --key and --cert and insists that both or
     * neither end up set.
     */
    String key = System.getProperty("xdrs_key");
    String cert = System.getProperty("xdrs_cert");
    
    // end: arguments set by command line options
	
    // ----- other fields/methods
    
    String location;
    /**
     * Kept as a string because it is passed straight to Run.main and pasted into a localhost URL.
     */
    String internalServerPort;
    
    /**
     * Text put before every console message and error line, so output from different clients can
     * be told apart.
     */
    public abstract String getPrefix();
    
    /**
     * Called only after directoryService holds a proxy, so implementations can use it at once.
     */
    public abstract void doWork() throws Exception;

    //
    // Start method
    //
    
    public void run(String[] args) {
        // The steps must run in this order, because getXdrsStartpoint relies on the fields that
        // processArgs has set.
        try {
            msg("starting ...");
            processArgs(args);
            msg("will try to connect to "+location+" with "+(secure ? "" : "no ")+"security");

            // obtain directory service proxy
            
            directoryService = getXdrsStartpoint();
            
            doWork();
            
        } catch(Exception ex) {
            // Any failure, including one thrown by doWork, is printed and turned into exit status
            // 1.
            ex.printStackTrace();
            System.err.println(getPrefix()+"client execution failed");
            System.exit(1);
        }
    }
    
    // ========== helper methods
    
	public void msg(String msg) {
		// With --quiet, progress messages are dropped but errors written elsewhere still appear.
		if(!QUIET)
            System.err.println(getPrefix()+msg);
	}
    
    public void usage(String msg) {
        if(msg != null) System.err.println("ERROR: "+msg+"\n");
        System.out.println(getUsage());
        // Exits with status 2, unlike the status 1 used for failures in run.
        System.exit(2);
    }
    
    public String getUsage() {
        String USAGE =
            "usage: java "+getClass().getName()+" http://service.location OPTIONS \n"+
            "[--cert certificate_corresponsding_to_key "+
            "--key unencrypted_private_key]\n"+
            "[--port NNNN] \t port on which to start INTERNAL service\n"+
            "[--quiet] \t do not print anything unless it is error\n"+
            "[--unsecure] \t do not use security when accessing service\n"+
            "";
        return USAGE;
    }
    
      
    /**
     * Hook for subclasses: the returned index is the last argument consumed and the loop continues
     * after it. The base version logs the argument and consumes nothing else.
     */
    public int unknownArg(String[] args, int argsCount) throws Exception {
		msg("skipping unknown argument "+args[argsCount]);
		return argsCount;
	}

    public void processArgs(String[] args) throws Exception {
    
    	// --key, --cert and --port each consume the next argument. If one of them is the last
    	// argument, the index runs past the array and run ends with status 1.
    	for(int argsCount = 0; argsCount < args.length; ++argsCount) {
        	String arg = args[argsCount];
        	if(arg.startsWith("http://")) {
        		this.location = arg;
        		continue;
        	} else if(args[argsCount].equals("--quiet")) {
				QUIET = true;
			} else if(args[argsCount].equals("--unsecure")) {
				secure = false;
			} else if(args[argsCount].equals("--key")) {
				key = args[++argsCount];
			} else if(args[argsCount].equals("--cert")) {
				cert = args[++argsCount];
			} else if(arg.equals("--port")) {
            	internalServerPort = args[++argsCount];
        	} else {
				argsCount = unknownArg(args, argsCount);
			}
        } // endif: for all arguments
        
        if(xdrs_internal_test) {
            if(internalServerPort != null) {
                msg("launching in-process internal XDRS on port "+internalServerPort);
                if(secure) {
                    Run.main(new String[]{"--port", internalServerPort});
                } else {
                    Run.main(new String[]{"--port", internalServerPort, "--unsecure"});
                }
                msg("warning: when running internal tests TCP port is automatically set!");
                // The requested port is replaced by the port Run reports. For example, asking for
                // 5000 leaves whatever Run.getServerPort returns, and that value is used later to
                // build the URL.
                internalServerPort = ""+Run.getServerPort();
            } else {
                msg("launching in-process internal XDRS");
                if(secure) {
                    Run.main(new String[]{});
                } else {
                    Run.main(new String[]{"--unsecure"});
                }
                internalServerPort = ""+Run.getServerPort();
            }
        } else if(location == null) {
            // An internal test needs no URL, because one is built later from the internal port.
            throw new RuntimeException("URL with service location is required");
        }
        
        if(key == null) key = System.getProperty("xdrs_key");
        if(cert == null) cert = System.getProperty("xdrs_cert");
        if(key != null || cert != null) {
            // Giving only one of key and cert exits through usage with status 2.
            if(key == null || cert == null) usage(getPrefix()+" both certificate and key must be set");
            msg("will use key="+key+" and cert="+cert+" instead of default proxy");
        }
        
        // Checked only when the JVM runs with assertions enabled; after the branches above, at
        // least one of the two holds.
        assert(internalServerPort != null || location != null);
        
        if(location == null && internalServerPort != null) {
            location = "http://localhost:"+internalServerPort;
        }
        
    }
    
    /**
     * With --unsecure, no credential is loaded. Otherwise the credential comes from the cert and
     * key files when they are set, or from the default Globus credential when they are not. The
     * result is returned, and run stores it in the field.
     */
    public XDirectoryService getXdrsStartpoint() throws XsulException,GlobusCredentialException,RemoteException 
	{
        XDirectoryService directoryService;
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
            // A secure connection cannot be made without trusted certificates, so this stops
            // startup with an XsulException.
            if(tc == null) throw new XsulException(getPrefix()+" can not be started as trusted certificates were not found");
            X509Certificate[] trustedCerts = tc.getCertificates();
            msg("list of trusted of certifcates");
            for(int i = 0; i < trustedCerts.length; i++)
            {
                msg("trusted cert "+i+"="+trustedCerts[i].getSubjectDN());
            }
            directoryService = XmlNodeUtil.getDirectoryServiceProxy(location, cred, trustedCerts);
            msg("using directory service "+location+" with credential "+cred.getIssuer());
        }
        
    	return directoryService;
	}
   
} // end
