/*
 * Record for one scanned Wi-Fi network; auth is not initialized, so it stays null.
 */
package com.privivel.ipcam;

public class TwifiNode {
	String wifiName;
	String type ;
	String encode ;
	String signal;
	String auth;
	
	TwifiNode(){
		wifiName = "";
		type = "";
		encode ="";
		signal = "";
	}
}
