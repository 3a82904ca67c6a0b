/*
 * Handler message codes. Values repeat (Msg_Search and Msg_ClearImgOver are both 2), so a code
 * means something only to its receiving handler.
 */
package com.privivel.ipcam;

public class TMsg {
	// 搜索返回
	public static final int Msg_SearchOver 						= 0;
	
	// 获取连接方式回调
	public static final int Msg_GetConnInfoFromSvrOver 			= 1;

	// 清空图片相关回调
	public static final int Msg_ClearImgOver 					= 2;
	
	// 网络连接错误
	public static final int Msg_NetConnError 					= 3;
	
	// 搜索
	public static final int Msg_Search 							= 2;
	
	// Wifi Setting相关的消息
	public static final int Msg_SmartConfigOver 				= 0;
	public static final int Msg_SmartConfigClose				= 1;
}
