/*
 * Runnable job that uploads one file to a path by passing the file, path, id and context to a new
 * UploadFile. The part number is stored but not passed on, and getTask always returns null.
 */
package com.obmemex.android.uhub.service;

import android.content.Context;

import java.io.File;
import java.io.Serializable;

public class ThreadPoolTask implements Runnable,Serializable{  
	private static final long serialVersionUID = 0L;
    private long m_id;//线程ID，标记不同线程  
    private int m_partno;//分块编号  
	private File m_file; //上传的文件名 
	private String m_path;//上传路径名 
	private Context context;
    
	ThreadPoolTask(File file,String path,int partno,long id,Context context) 
	{  
		this.context = context;
    	m_file = file;
    	m_path = path;
    	m_partno = partno;
        m_id = id;  
        
    }  
														  
    // 执行任务操作  
    public void run() {
    	
        new UploadFile().uploadWholeFileMethod(m_file, m_path, m_id,context);
		
    }  
    // 返回任务  
    public Object getTask() {  
        return null;  
    }  
}
