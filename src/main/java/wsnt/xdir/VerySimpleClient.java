/*
 * Connects through BaseClient and exercises the directory service: it lists the root's children,
 * printing each one's name and full XML, then stores one directory node at the root. The root is
 * addressed by an empty path.
 */
package wsnt.xdir;

import org.gjt.xpp.XmlNode;

import xdrs_util.XmlNodeUtil;

import xsul.MLogger;

public class VerySimpleClient extends BaseClient
{
	private final static MLogger logger = MLogger.getLogger();

	//=========================================
	// main method

	public static void main(String[] args)
	{
		// All argument parsing, connection and error handling happen in BaseClient.run, which then
		// calls doWork.
		new VerySimpleClient().run(args);
	}

	//=========================================
	// method require by superclass

	public String getPrefix()
	{
		return "XDRS VerySimple Client: ";
	}

	public void doWork() throws Exception
	{
		//
		// test: list childer names
		//
		String path = "";
		msg("Listing directory content of "+path);
		// Both a null result and an empty array are reported as "no nodes".
		XmlNode[] list = directoryService.getChildrenWithoutHtml(path);
		if(list != null && list.length > 0) {
			for (int j = 0; j < list.length; j++) {
				XmlNode child = list[j];
				String name = XmlNodeUtil.getNodeName(child);
				msg("Directory has node: "+name);
				msg("'"+name+"' node XML content="+XmlNodeUtil.convertXmlTreeToString(child));
			}
		} else {
			msg("no nodes in "+path);
		}


		// This node is added on every run, whatever the listing found, so repeated runs ask the
		// service to store a node with the same name again.
		XmlNode dirNodeTest = XmlNodeUtil.newDirNode("Sam Doe Test 1");
		msg("Storing dir node "+XmlNodeUtil.convertXmlTreeToString(dirNodeTest));
		directoryService.addNode("", dirNodeTest);


		//
		// test: add node
		//
		boolean adding = false;
		if(adding) {
			XmlNode dirNode = XmlNodeUtil.newDirNode("helloDir1");
			msg("Storing dir node "+XmlNodeUtil.convertXmlTreeToString(dirNode));
			directoryService.addNode("", dirNode);

			dirNode = XmlNodeUtil.newDirNode("helloDir2");
			msg("Storing dir node "+XmlNodeUtil.convertXmlTreeToString(dirNode));
			directoryService.addNode("", dirNode);
			dirNode = XmlNodeUtil.newDirNode("helloDir3");
			msg("Storing dir node "+XmlNodeUtil.convertXmlTreeToString(dirNode));
			directoryService.addNode("", dirNode);
			dirNode = XmlNodeUtil.newDirNode("helloDir4");
			msg("Storing dir node "+XmlNodeUtil.convertXmlTreeToString(dirNode));
			directoryService.addNode("", dirNode);
			dirNode = XmlNodeUtil.newDirNode("helloDirSubNode");
			msg("Storing dir node "+XmlNodeUtil.convertXmlTreeToString(dirNode));
			directoryService.addNode("helloDir3", dirNode);
			XmlNode leafNode = XmlNodeUtil.newLeafNode("foo");
			XmlNodeUtil.setNodeHtml(leafNode, "<p>Hello in Html</p>");
			String CREATED = "created";
			String AUTHOR_NS = "http://tempuri.org/author";
			XmlNodeUtil.setNodeMetadataItemFromXmlString(leafNode, "<m:created xmlns:m='"+AUTHOR_NS+"'>pat</m:created>");
			msg("Storing node "+XmlNodeUtil.convertXmlTreeToString(leafNode));
			directoryService.addNode("helloDir3", leafNode);
		}
	}
}
