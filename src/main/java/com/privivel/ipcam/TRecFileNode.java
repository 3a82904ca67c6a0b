/*
 * Entry for one recording file in a checkable list; new entries start unchecked.
 */
package com.privivel.ipcam;

public class TRecFileNode {
	public TRecFileNode(){
		IsChecked = false;
	}
	public boolean          IsChecked;
	public String FileName;
	public String   FileSize;
	
	public int 	  Width;
	public int 	  Height;
	public int     index;
}
