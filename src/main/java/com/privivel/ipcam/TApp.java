/*
 * Holds the app's storage paths, server address, ports and flags, and reads and writes the device
 * list as an XML file of "item" elements under an "infor" root. The constructor fills the static
 * paths, so a TApp must be built before the static file methods run. UsePrivateFile then points
 * xmlFileName at the app's private files directory, moving over any list left at the old location.
 * SaveToFile and LoadFromFile both use whatever xmlFileName holds at the time of the call, and
 * LoadFromFile rebuilds one TDevNode from each item's attributes.
 */
package com.privivel.ipcam;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class TApp extends Activity implements Serializable
{
	// 存储设备列表的xml文件路径
	public static String xmlFileName; 
	
	// 报警图片存放路径
	public static String PathAlm;
	
	// 录像文件存放路径
	public static String PathRec;
	
	// 节点列表图片存放路径
	public static String PathNodeLstIcon;
	
	// 服务器IP地址
	public static final String ServerIP = System.getProperty("ipcam.server", "203.0.113.10");
	
	// 是否启用报警服务
	public static final boolean IS_ENABLED_ALARM = true;
	
	// http设备信息端口
	public static final int Port_httpDevSend = 800;

	// udp DDNS端口
	public static final int Port_udpDDNS = 53;

	// udp 报警端口
	public static final int Port_udpAlmAndroid = 801;

	// http 报警端口
	public static final int Port_httpAlmSend = 801;
	
	// 服务器端口
	public static final int PORT_SVR = 8000;
	
	// 是否启用测试功能
	public static final boolean IS_TEST = false;
	
	public static final boolean IS_NEW = true;
	
	// 截图时，缩略图宽
	public static final int THUMBNAIL_WIDTH = 150;
	
	// 截图时，缩略图高
	public static final int THUMBNAIL_HEIGHT = 120;
	
	public int ScreenWidth;
	public int ScreenHeight;
	
	/**
	 * TGetConnInfo reads this through main.App; at 0 it marks every node IS_CONN_NOWAY without
	 * asking the server.
	 */
	public int NetConnType = 0;// 0:无法连接

	// 标志是否切到后台
	public boolean IsBackGround;
	
	/**
	 * Each new TApp reassigns the shared static paths from the external storage root, which also
	 * resets xmlFileName to the external file, so UsePrivateFile has to run after construction.
	 */
	public TApp(){
		xmlFileName = Environment.getExternalStorageDirectory().getAbsolutePath()+"/DevLst.xml";
		PathAlm = Environment.getExternalStorageDirectory().getAbsolutePath()+"/alarm/";
		PathRec = Environment.getExternalStorageDirectory().getAbsolutePath()+"/record/";
		PathNodeLstIcon = Environment.getExternalStorageDirectory().getAbsolutePath()+"/NodeLstIcon/";
		
		// 创建存放目录
		TFun.makeDir(PathAlm);
		TFun.makeDir(PathRec);
		TFun.makeDir(PathNodeLstIcon);
	}
	
	// 设备列表含摄像机密码，存放在本应用私有目录；旧版本留在外部存储的列表移入该目录后删除
	public static void UsePrivateFile(Context context){
		String path = context.getFilesDir().getAbsolutePath()+"/DevLst.xml";
		File old = new File(xmlFileName);
		// Migration happens only when the old file exists and no private copy does, so an existing
		// private list is never overwritten.
		if( old.exists() && !new File(path).exists() ){
			ArrayList<TDevNode> lst = new ArrayList<TDevNode>();
			// Reading happens while xmlFileName still names the old file; if it throws, the method
			// returns and xmlFileName stays on the external path.
			try { LoadFromFile(lst); } catch (IOException e) { return; }
			// Switching the path before saving makes SaveToFile write the private copy.
			xmlFileName = path;
			// The old file is deleted only after SaveToFile reports 1, so a failed write keeps it.
			if( SaveToFile(lst) == 1 )
				old.delete();
		}
		xmlFileName = path;
	}
	
	//保存设备列表到xml文件
	public static int SaveToFile( ArrayList<TDevNode> NodeLst ){
		int ret = 0;
		
        FileOutputStream out = null;
        try {
			out = new FileOutputStream(xmlFileName);
		} catch (FileNotFoundException e) {ret = 0;return ret;}
		
		try{
	        // 写Xml
	    	XmlSerializer serializer = Xml.newSerializer(); 
	        serializer.setOutput(out, "UTF-8");
	        serializer.startDocument(null, true);

	        serializer.startTag(null, "infor"); // 首标签 
	    	TDevNode tmpNode;
	        for( int i=0; i<NodeLst.size(); i++){
	        	tmpNode = NodeLst.get(i);
	        	serializer.startTag(null, "item"); // 中间标签
	        	
	        	// Attribute names must match those read in LoadFromFile; renaming one side makes
	        	// the other get an empty string.
	        	serializer.attribute(null, "DevIP", 		tmpNode.DevIP);
	        	serializer.attribute(null, "SN", 			tmpNode.SN);
	        	serializer.attribute(null, "DataPort", 		tmpNode.DataPort);
	        	serializer.attribute(null, "HttpPort", 		tmpNode.HttpPort);
	        	
	        	serializer.attribute(null, "DevMAC", 		tmpNode.DevMAC);
	        	serializer.attribute(null, "DevName", 		tmpNode.DevName);
	        	
	        	serializer.attribute(null, "DDNSServer",	tmpNode.DDNSServer);
	        	serializer.attribute(null, "DDNSHost", 		tmpNode.DDNSHost);	        	
	        	serializer.attribute(null, "UID", 			tmpNode.UID);	
	        	
	        	serializer.attribute(null, "UserName", 		tmpNode.UserName);
	        	serializer.attribute(null, "Password", 		tmpNode.Password);	
	        	serializer.attribute(null, "UIDPsd", 		tmpNode.UIDPsd);
	        	
	        	serializer.attribute(null, "ConnType", 		Integer.toString(tmpNode.ConnType));
	        	
	        	// Booleans are written as the literal text true or false, and only true reads back
	        	// as true.
	        	if( tmpNode.IsManualAdd )
	        		serializer.attribute(null, "IsManualAdd", "true");	
	        	else
	        		serializer.attribute(null, "IsManualAdd", "false");	

	        	if( tmpNode.IsSound )
	        		serializer.attribute(null, "IsSound", "true");	
	        	else
	        		serializer.attribute(null, "IsSound", "false");	
	        	
	        	if( tmpNode.IsVibrate )
	        		serializer.attribute(null, "IsVibrate", "true");	
	        	else
	        		serializer.attribute(null, "IsVibrate", "false");	
	        	if( tmpNode.IsCapture )
	        		serializer.attribute(null, "IsCapture", "true");	
	        	else
	        		serializer.attribute(null, "IsCapture", "false");	
	        	
            	serializer.endTag(null, "item"); // 中间标签
            }
	
            serializer.endTag(null, "infor"); //尾标签
            serializer.endDocument();
            serializer.flush();
            out.close();
            
            ret = 1;
		}	
		catch (Exception e) {ret = 0;}
		
		return ret;
	}
	
	//从xml文件读取设备列表
	public static void LoadFromFile( ArrayList<TDevNode> NodeLst ) throws IOException{
		NodeLst.clear();
		
		File file = new File(xmlFileName);
		// A missing file is created empty; parsing it then fails, so a first run ends with an
		// empty list rather than an exception.
		if( file.exists() == false )
			file.createNewFile();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
		try {
			// Asks the parser to reject any document with a DOCTYPE declaration; if the parser
			// lacks the feature, the exception is ignored and parsing goes on without it.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// 解析器不支持此特性
		}
        DocumentBuilder db = null;  
        
        try {  
            db = dbf.newDocumentBuilder();  
        } catch (ParserConfigurationException e) {  
            e.printStackTrace();  
        }  
        Document doc = null;
        try {  
            doc = db.parse(file);
        } catch (SAXException e) {  
            e.printStackTrace();  
            // Parse errors end the method with the list still empty instead of being passed to the
            // caller.
            return;
        } catch (IOException e) {  
            e.printStackTrace();  
            return;
        } 
        
        //find root elements   
        Element root = doc.getDocumentElement();  
        
        //find user elements   
        NodeList dev = root.getElementsByTagName("item");  
        
        TDevNode tmpNode;
        Element devinfo;
        
        for (int i = 0, count = dev.getLength(); i < count; i++) {  
        	tmpNode = new TDevNode();
        	devinfo = (Element) dev.item(i);  
        	
        	// getAttribute gives an empty string for a missing attribute, so fields absent from a
        	// file load as empty text.
        	tmpNode.DevIP 			= devinfo.getAttribute("DevIP");
        	tmpNode.SN 				= devinfo.getAttribute("SN");
        	tmpNode.DataPort 		= devinfo.getAttribute("DataPort");
        	tmpNode.HttpPort 		= devinfo.getAttribute("HttpPort");
        	
        	tmpNode.DevMAC 			= devinfo.getAttribute("DevMAC");
        	tmpNode.DevName			= devinfo.getAttribute("DevName");
        	
        	tmpNode.DDNSServer		= devinfo.getAttribute("DDNSServer");
        	tmpNode.DDNSHost		= devinfo.getAttribute("DDNSHost");
        	tmpNode.UID				= devinfo.getAttribute("UID");

        	tmpNode.UserName		= devinfo.getAttribute("UserName");
        	tmpNode.Password		= devinfo.getAttribute("Password");
        	tmpNode.UIDPsd			= devinfo.getAttribute("UIDPsd");

        	tmpNode.IsManualAdd     = devinfo.getAttribute("IsManualAdd").equals("true");
        	tmpNode.IsVibrate       = devinfo.getAttribute("IsVibrate").equals("true");
        	tmpNode.IsCapture       = devinfo.getAttribute("IsCapture").equals("true");
        	tmpNode.IsSound			= devinfo.getAttribute("IsSound").equals("true");
        	
        	String tmpStr			= devinfo.getAttribute("ConnType");
        	// When ConnType is absent, the constructor default IS_CONN_LAN (2) stays; non-numeric
        	// text throws NumberFormatException out of the method.
        	if( !tmpStr.equals("") )
        		tmpNode.ConnType    = Integer.parseInt(tmpStr);

        	NodeLst.add(tmpNode);
        }
	}
	
	// 设置此项目选择的节点
	public TDevNode SelectNode;
}
