/*
 * Record of a device's Wi-Fi state, with access-point and station credentials.
 */
package com.privivel.ipcam;

public class TwifiSte {
	boolean wifi_Active;
	boolean wifi_IsAPMode;
	
	String wifi_SSID_AP;
	String wifi_Password_AP;
	
	String wifi_SSID_STA;
	String wifi_Password_STA;
	
	String wifi_EncryptType; // 加密类型
}
