/*
 * Background thread that asks the server how each device can be reached and writes the answer into
 * the shared device list. It sends each distinct serial once in a single HTTP query, then applies
 * each returned line to every node with that serial. If the server sends nothing, all nodes
 * default to LAN. Except when there is no network, it ends by posting Msg_GetConnInfoFromSvrOver
 * to the ipc handler of the object it was given.
 */
package com.privivel.ipcam;

import java.util.ArrayList;
import java.util.Random;

class TGetConnInfo extends Thread {
	/**
	 * The same list object the caller holds; run changes its nodes in place.
	 */
	ArrayList<TDevNode> NodeLst;
	main Activity;
	
	// 设备当前的连接方式
	public static final int IS_CONN_NODEV	=  0;	// 节点不可用
	public static final int IS_CONN_OFFLINE	=  1;	// 无网络/ConnErr
	public static final int IS_CONN_LAN     =  2;	// 内显
	public static final int IS_CONN_DDNS    =  3;	// ddns
	public static final int IS_CONN_P2P     =  4;	// p2p
	public static final int IS_CONN_NOWAY	=  5;	// 节点不可用（不在线）
	
	public TGetConnInfo( ArrayList<TDevNode> iNodeLst, main act ){
		NodeLst 	= iNodeLst;
		Activity	= act;
	}
	
	@Override 
	public void run() {
		// With no network every node becomes IS_CONN_NOWAY, and the thread returns before the
		// completion message is sent.
		if( main.App.NetConnType == 0 ){
			for( int i=0; i<NodeLst.size(); i++ ){
				TDevNode tmpNode = NodeLst.get(i);
				tmpNode.ConnType = IS_CONN_NOWAY;
			}
			return;
		}
		
		// 1、先挑选出不重复的SN列表；  
		ArrayList<String> iSNLst = new ArrayList<String>();
		// Duplicate serials are dropped, keeping the order of first appearance, so the server is
		// asked once per device.
		for( int i=0; i<NodeLst.size(); i++ ){
			TDevNode 		tmpNode = NodeLst.get(i);
			
			Boolean IsFind = false;
			for( int k=0; k<iSNLst.size(); k++ ){
				if( tmpNode.SN.equals( iSNLst.get(k) ) ){
					IsFind = true;
					break;
				}
			}
			
			// 如果没找到则添加
			if( IsFind == false )
				iSNLst.add(tmpNode.SN);
		}
		
		// 2、把不重复的SN列表作为参数发送给服务器，返回当前的连接方式，然后更新NodeLst信息
		
		// 从服务器获取各SN的连接方式
		String url =  String.format("http://%s:%d/geturl.asp?sn=", TApp.ServerIP,TApp.Port_httpDevSend);
    	// Serials are joined with @, e.g. abc and def give ...?sn=abc@def.
    	for( int i=0; i<iSNLst.size(); i++ ){
    		if( i==0 ){
    			url += iSNLst.get(i) ;
    		}else{
    			url += "@"+iSNLst.get(i)  ;
    		}
    	}

    	Random r = new Random();
	    // A random number is appended so every request URL differs.
	    url = url + "&s=" +r.nextInt();

		try {
			String StrConnTypeLst = TFun.httpGet(url);
			if(  StrConnTypeLst!=null && StrConnTypeLst.length()>0 ) 
			{
				// 得到的结果：SN,当前的连接方式(1、有网无连接 2、内网 3、DDNS 4、P2P)，IP，端口1，端口2
				// SN,当前的连接方式,IP,端口1，端口2
				String tmpLst[] = StrConnTypeLst.split("\r\n");
				
				for( int i=0; i<tmpLst.length; i++ )
				{
					String devLst[] = tmpLst[i].split(",");
					// Lines without exactly five comma-separated fields are skipped.
					if( devLst.length == 5 )
					{
						// The server's serial is lowercased, so it matches only nodes whose stored
						// SN is lowercase.
						String tmpSN 		= devLst[0].toLowerCase();
						String tmpConnType	= devLst[1];
						String tmpIP 		= devLst[2];
						String tmpHttpPort  = devLst[3];
						String tmpDataPort  = devLst[4];
						// 找SN是否存在列表里
						for( int k=0; k<NodeLst.size(); k++ ){
							TDevNode 		tmpNode = NodeLst.get(k);
							if( !tmpNode.SN.equals(tmpSN) )
								continue;
							
							// Any code is stored, but only 2, 3 and 4 also change the address
							// fields below; other codes leave them as they were.
							tmpNode.ConnType = Integer.parseInt(tmpConnType);
							
							switch( tmpNode.ConnType )
							{
								case IS_CONN_LAN: 
									{
										tmpNode.DevIP = tmpIP;
										tmpNode.HttpPort =  tmpHttpPort;
										tmpNode.DataPort =  tmpDataPort;
										tmpNode.UID = "";
									}
									break; 
								case IS_CONN_DDNS: 
									{
										tmpNode.DevIP = tmpIP;
										tmpNode.HttpPort =  tmpHttpPort;
										tmpNode.DataPort =  tmpDataPort;
										tmpNode.UID = "";
									}
									break; 
								case IS_CONN_P2P: 
									{
										// For P2P the third field is the device UID, and the IP
										// and ports are cleared.
										tmpNode.DevIP = "";
										tmpNode.UID = tmpIP;
										tmpNode.HttpPort =  "";
										tmpNode.DataPort =  "";
									}
									break; 
							}
							
						} // for( int k=0; k<NodeLst.size(); k++ )
					}
				}
				
			}
			else
			{
				// 服务器无返回，默认内显
				for( int k=0; k<NodeLst.size(); k++ ){
					TDevNode tmpNode = NodeLst.get(k);
					tmpNode.ConnType = IS_CONN_LAN;
				}
			}
		} 
		catch (Exception e) {
			// 出错也通知界面刷新
		}
		
		// Reached after success, an empty reply or an exception; nodes updated before an exception
		// keep their changes.
		Activity.ipc.sendEmptyMessage(TMsg.Msg_GetConnInfoFromSvrOver);
	}
}
