/*
 * Helpers for reading bytes into a growing buffer and for flattening a folder-share response into
 * one list. appendArray is called once per chunk, and finishRead then trims the buffer to the
 * bytes actually read.
 */
package com.obmemex.android.uhub.util;

import com.obmemex.android.uhub.model.FolderShareItem;
import com.obmemex.android.uhub.model.FolderShareResponse;
import com.obmemex.android.uhub.model.FolderShareUser;

import java.util.ArrayList;
import java.util.Iterator;

public class ArrayUtil {
	/**
	 * Amount added to the buffer length whenever appendArray runs out of room: 1048576 bytes.
	 */
	public static int size = 1024 * 1024;

	public static byte[] appendArray(byte[] fromArray, byte[] toArray,
			int offSet, int dataLength) {

		int len = toArray.length;
		byte[] newArray = toArray;
		// Example: len 1048576, offSet 1048000 and dataLength 1000 overflow, so a 2097152-byte
		// array is made, the first 1048000 old bytes are copied and the chunk follows them.
		if (offSet + dataLength > len) {
			newArray = new byte[len + size];
			System.arraycopy(toArray, 0, newArray, 0, offSet);
			System.arraycopy(fromArray, 0, newArray, offSet, dataLength);
		} else {
			System.arraycopy(fromArray, 0, toArray, offSet, dataLength);
		}
		return newArray;
	}

	public static byte[] finishRead(byte[] tmpArray, int dataLenth) {
		byte[] newArray = tmpArray;
		// Trims only when the buffer is longer than the count read; otherwise the same array is
		// returned.
		if (tmpArray.length > dataLenth) {
			newArray = new byte[dataLenth];
			System.arraycopy(tmpArray, 0, newArray, 0, dataLenth);
		}
		return newArray;
	}

	/**
	 * Each folder becomes a String[2] of path and total, followed by its users, each stamped with
	 * that folder's path. A null response gives an empty list.
	 */
	public static ArrayList<Object> dataRevise(FolderShareResponse result){  
		ArrayList<Object> listItem = new ArrayList<Object>(); 
		if(result!=null){
			  ArrayList<FolderShareItem> list = result.getItems(); 
			 
			  if(list.size()!=0){ 
				  Iterator<FolderShareItem> listNext = list.iterator();  
				  while(listNext.hasNext()){ 
					  FolderShareItem item = listNext.next();  
					  String[] group = new String[2];
					  group[0] = item.getFolderpath(); 
					  
					  group[1] = String.valueOf(item.getTotal());
					  listItem.add(group);  
					  ArrayList<FolderShareUser> parentUser = item.getUsers();
					  if(parentUser.size()!=0){ 
						  Iterator<FolderShareUser> childNext =parentUser.iterator();
						  while(childNext.hasNext()){ 
							  FolderShareUser items = childNext.next(); 
							  items.path = item.getFolderpath();
							  listItem.add(items);
						  } 
					  } 

				  } 
			  } 
		}
		return listItem; 
	} 
}
