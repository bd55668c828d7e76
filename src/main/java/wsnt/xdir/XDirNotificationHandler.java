/*
 * Handles each notification given as a raw SOAP message string and stores it in the directory
 * service. The message is parsed, and SOAP 1.2 is tried before SOAP 1.1 to find the envelope's
 * body. The topic is then taken from NotificationMessage/Topic, and only the simple topic dialect
 * is accepted. A leaf node named after the topic's local part plus the current time in
 * milliseconds holds the whole message as its HTML content. It is added under helloDir4, and that
 * directory's permissions are then set.
 */
package wsnt.xdir;

import java.io.StringReader;
import java.util.Date;

import javax.xml.namespace.QName;

import org.gjt.xpp.XmlNode;
import org.gjt.xpp.XmlPullParserException;
import org.xmlpull.v1.builder.XmlElement;
import org.xmlpull.v1.builder.XmlInfosetBuilder;
import org.xmlpull.v1.builder.XmlNamespace;

import soaprmi.RemoteException;
import soaprmi.soaprpc.SoapClientFault;

import wsnt.NotificationHandler;

import xdrs.XDirectoryService;

import xdrs_util.XmlNodeUtil;

import xsul.MLogger;
import xsul.XmlConstants;
import xsul.XsulException;
import xsul.soap.SoapUtil;
import xsul.soap11_util.Soap11Util;
import xsul.soap12_util.Soap12Util;
import xsul.util.Util;

/**
 * Notification handler that stores received notification messages in XDRS
 */
public class XDirNotificationHandler implements NotificationHandler 
{
	private final static MLogger logger = MLogger.getLogger();

	/**
	 * Proxy supplied by the constructor and used on every notification to add nodes and set
	 * permissions.
	 */
	XDirectoryService directoryService;
	
	private static final XmlInfosetBuilder builder = XmlConstants.BUILDER;
	public static final XmlNamespace WSNT_NS = builder.newNamespace("wsnt",
            "http://www.ibm.com/xmlns/stdwip/web-services/WS-BaseNotification");
	public static final String SIMPLE_TOPIC_DIALECT =
    	"http://www.ibm.com/xmlns/stdwip/web-services/WS-Topics/TopicExpression/simple";
	
	/**
	 * Tried in this order: the first utility that recognizes the envelope handles the message.
	 */
	private final static SoapUtil soapUtils[] = {Soap12Util.getInstance(),
											   		  Soap11Util.getInstance() };
	
	public XDirNotificationHandler(XDirectoryService directoryService)
	{
		this.directoryService = directoryService;
	}
	
	public void handleNotification(String message) 
	{
		 System.out.println("*******XDirectory Notification handler Received message********");
		 System.out.println(message);
		 
		 System.out.println("*******GET here.0");
		//
		// parse full MESSAGE
		//
		System.out.println("*******GET here.0.1");
		XmlElement messageEl = builder.parseFragmentFromReader(
			new StringReader(message));
		
		// validate SOAP
		System.out.println("*******GET here.0.2");
		
		System.out.println(Util.safeXmlToString(messageEl));
		System.out.println(messageEl.getName()+" of "+messageEl.getNamespaceName());
        // TODO: make it more general
		
		System.out.println("*******GET here.0.3");
		SoapUtil soapUtil = null;
		for(int i = 0; i < soapUtils.length; i++)
        {
			if(soapUtils[i].isSoapEnvelopeSupported(messageEl))
            {
				soapUtil = soapUtils[i];
				break;
			}
		}
		// A message whose envelope neither SOAP version recognizes is rejected with a
		// RuntimeException, before anything is stored.
		if(soapUtil == null)
        {
			// TODO: should be xsul exception
			throw new RuntimeException("only SOAP 1.1 or 1.2 is supported");
		}
        
        XmlElement bodyContent = soapUtil.requiredBodyContent(messageEl); // can not be null
        
		// parse notify payload
		System.out.println("*******GET here.1");
		System.out.println(messageEl.toString());
		logger.finest("before extracting Topic from "+bodyContent.toString());
		
		// Both elements are looked up in the WSNT_NS namespace; requiredElement is asked to insist
		// on their presence.
		XmlElement topicExpressionEl =
        		bodyContent.requiredElement(WSNT_NS, "NotificationMessage").requiredElement(WSNT_NS, "Topic");
		System.out.println("*******GET here..1.1");
		if(topicExpressionEl == null)
		{
			System.out.println("It is null");
		}
		System.out.println("TopicExpression="+topicExpressionEl.getName());
		System.out.println("*******GET here..1.11");
        String topicExpression = topicExpressionEl.requiredTextContent();
        System.out.println("*******GET here.1.2");
        String dialectString = topicExpressionEl.attribute("dialect").getValue();
        System.out.println("*******GET here.2");
        
        String topicLocalString = null;
        // For the simple dialect, the text is read as a QName that may have a prefix, resolved
        // against the Topic element's namespaces. Only its local part is kept for the node name.
        if(dialectString.equals(SIMPLE_TOPIC_DIALECT)) 
        {
        	// convert to QNAME
            QName topicExpressionQName = Util.toQName(topicExpressionEl, topicExpression);
            topicLocalString = topicExpressionQName.getLocalPart();
        }
        else
        {
        	try
        	{
        		// The fault is thrown and caught on the spot so its stack trace is printed. It is
        		// then rethrown as an unchecked RuntimeException with the same text, and no node
        		// is stored.
        		throw new SoapClientFault("Unkown dialect: "+dialectString);
        	}catch(SoapClientFault ex)
        	{
        		ex.printStackTrace();
        		throw new RuntimeException(ex.getMessage());
        	}
        }
        
        System.out.println("*******GET here.3");
        
        Date today = new Date();
        long timeStamp = today.getTime();
        XmlNode leafNode = null;
        try
        {
        
		// For example, topic local part "news" at time 1700000000000 gives the node name
		// "news1700000000000". Notifications on the same topic stay apart as long as their
		// milliseconds differ.
		leafNode = XmlNodeUtil.newLeafNode(topicLocalString+timeStamp);
		// The node's HTML content is the complete original message, SOAP envelope included, not
		// just the payload.
		XmlNodeUtil.setNodeHtml(leafNode, message);
		String CREATED = "created";
		String AUTHOR_NS = "http://tempuri.org/author";
		XmlNodeUtil.setNodeMetadataItemFromXmlString(leafNode, "<m:created xmlns:m='"+AUTHOR_NS+"'>SamDoe</m:created>");
		System.out.println("Storing node "+XmlNodeUtil.convertXmlTreeToString(leafNode));
        }catch(XmlPullParserException ex)
        {
        	ex.printStackTrace();
        }
        
        try
        {
        	// Permissions are set on the parent directory after each add, not on the new leaf.
        	directoryService.addNode("helloDir4", leafNode);
        	directoryService.setPermissions("helloDir4", "Sam Doe", "extreme", "extreme", true);
        }catch(XsulException ex)
        {
        	ex.printStackTrace();
        }catch(RemoteException ex)
        {
        	ex.printStackTrace();
        }
	}
}
