/*
 * Holds one static ThreadPoolExecutor for uploads that is created on demand. It has 2 core
 * threads, up to 10 threads and a three-slot queue; when everything is full, DiscardOldestPolicy
 * drops the oldest queued task.
 */
package com.obmemex.android.uhub.service;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 單例建立uploadthreadpool
 */
public class CreateUploadThreadPool {
	
	private static ThreadPoolExecutor threadPool = null;
	private static Thread thread;
	public static void startUploadThread(){
		// Each call builds a new thread, so isAlive is false and the thread is started; its run
		// creates a new pool in place of the old one.
		thread=new Thread("uploadthread"){//定义线程                                                      
			public void run(){
				//定义线程池
				createThreadPool();
				super.run();
			};
		};
		if(!thread.isAlive()){
			thread.start();//启动线程
		}
	}
	
	private static void createThreadPool(){
		// 定义线程池
		
		threadPool = new ThreadPoolExecutor(
			2,//corePoolSize 线程池中核心线程数 
			Integer.valueOf(10),//maximumPoolSize 线程池中最大线程数目 
			3l,//keepAliveTime 非核心线程闲置超时时长 
			TimeUnit.SECONDS,//timeUnit 可秒为时间单位 
			 new ArrayBlockingQueue<Runnable>(3), //workQueue Runnable队列
			 new ThreadPoolExecutor.DiscardOldestPolicy()
			);
		
		
	}
	/**
	 * 返回线程池单例
	 * @return
	 */
	public static ThreadPoolExecutor getThreadPoolInstance(){
		// The pool is created lazily on first request.
		if(threadPool==null){//没有一个线程池则创建
			createThreadPool();
		}
		return threadPool;
	}
	
	
}
