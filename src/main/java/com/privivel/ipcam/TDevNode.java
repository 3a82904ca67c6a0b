/*
 * Holds one camera's address, ports, DDNS and P2P identifiers, login details and alert settings,
 * as saved by TApp and updated by TGetConnInfo.
 */
package com.privivel.ipcam;

import java.io.Serializable;

public class TDevNode implements Serializable
{	
	/**
	 * Holds one of the TGetConnInfo IS_CONN_ codes, which also include 5 (IS_CONN_NOWAY); a new
	 * node starts at IS_CONN_LAN.
	 */
	public int ConnType;// 0：节点不可用；1：无网络/ConnErr、2：内显；3：ddns；4：p2p
	public TDevNode()
	{
		ConnType 			= TGetConnInfo.IS_CONN_LAN;
		DevIP 				= "";
		SN					= "";
		DataPort 			= "";
		HttpPort 			= "";
		DevMAC 				= "";
		DevName				= "";
		DDNSServer			= "";
		DDNSHost			= "";
		UID					= "";
		// New nodes carry these default credentials until the user or the saved file replaces
		// them.
		UserName			= "admin";
		Password			= "admin";
		UIDPsd				= "123456";
		IsManualAdd 		= false;
		
		IsVibrate           = false;
		IsCapture           = false;
		IsSound			    = false;

	}
	public String DevIP ;			// 设备IP地址
	public String SN ;				// 设备序列号
	public String DataPort ;		// 数据传输端口	
	public String HttpPort ;		// HTTP传输端口号

	public String DevMAC ;			// MAC地址
	public String DevName ;			// 用户自定义名
	
	public String DDNSServer ;		// DDNS服务器
	public String DDNSHost ;		// DDNS域名
	public String UID ;				// UID
	
	public String UserName ;		// 用户名
    public String Password ;		// 密码
    public String UIDPsd ;			// UIDPsd
    
	public Boolean IsManualAdd ;	// 是否是手动添加的节点？
	
	public Boolean IsVibrate       ;
	public Boolean IsSound         ;
	public Boolean IsCapture       ;
	/**
	 * TApp neither saves nor loads this, so loaded nodes start at 0.
	 */
	public int     index;

}
