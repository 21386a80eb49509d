/*
 * A singleton that a host Activity uses to start and poke the daemon service through intents with
 * action "com.valvizo.util.DAEMON_SERVICE", restricted to its own package. SetOwnActivity must be
 * called first. StartService sends a "version" extra, while SetUserLastOpt binds briefly, calls
 * SetUserLastOpt through IRemoteService and unbinds. getSrvkey and getSrvValue supply the extra
 * that the notification thread attaches to game launch intents.
 */
package com.valvizo.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public class ValviZoPushNotificationService {

	private static ValviZoPushNotificationService m_Notification = null;
	
	private Activity activity = null;
	/**
	 * The key and value form the extra that tags game launches started from a notification.
	 */
	private static String srvkey ="com.valvizo.notice";
	private static String srvValue = "1";
	
	
	// pop cap notification singlon class
	public static ValviZoPushNotificationService Instance() {
		if (null == m_Notification)
			m_Notification = new ValviZoPushNotificationService();
		return m_Notification;
	}
	
	public static String getSrvkey() {
			return srvkey;
	}
	
	public static String getSrvValue(){
		return srvValue;
	}
	
	//需要用到Activity生命周期
	public void SetOwnActivity(Activity act ){
		
		activity = act;
	}
	
	// Return value: 0 ok, 1 Activity没有被指定, 2 不合法的版本号 (only 1 or 2 accepted)
	
	public int StartService(int version){
		
		if (null == activity) return 1;
		
		if(version == ValviZoNotificationConfigManger.Release_Version||version == ValviZoNotificationConfigManger.Debug_Version)
		{
			
			//启动 Daemon Service，将初始化配置参数传递过去
			Intent intent = new Intent("com.valvizo.util.DAEMON_SERVICE");
			// Android 5.0 and later reject implicit service intents, so the package is set
			// explicitly.
			intent.setPackage(activity.getPackageName());
			Bundle data = new Bundle();
			data.putInt("version", version);
			intent.putExtras(data);		
			activity.startService(intent);
			
		}else {
			return 2;
		}
		
		return 0;
		
	}
	
	/**
	 * Same as StartService(int) with the release version and no version check.
	 */
	public int StartService(){
		
		if (null == activity) return 1;
		
		//启动 Daemon Service，将初始化配置参数传递过去
		Intent intent = new Intent("com.valvizo.util.DAEMON_SERVICE");
		intent.setPackage(activity.getPackageName());
		Bundle data = new Bundle();
		 
		data.putInt("version", ValviZoNotificationConfigManger.Release_Version);
		intent.putExtras(data);
		activity.startService(intent);
		return 0;
		
	}
	
	
	//当用户使用了手机后使用
	public void SetUserLastOpt(){
		
		if (activity != null){	
	            Intent bindIntent = new Intent( "com.valvizo.util.DAEMON_SERVICE"); 		
	            bindIntent.setPackage(activity.getPackageName());
		        activity.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);  //绑定远程服务
		}
		

	}
	

	
    private IRemoteService mIRemoteService=null;

    /**
     * Unbinds right after the single call, so the binding lasts only for it; a RemoteException is
     * logged and the unbind still happens.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

             mIRemoteService = IRemoteService.Stub.asInterface(service);//获取远程服务对象
             if(mIRemoteService != null ){
           	     try {
            		 mIRemoteService.SetUserLastOpt();
            		 
					} catch (RemoteException e) {
						
						e.printStackTrace();
					}
             }
             
             if ( activity != null )
            	 activity.unbindService(connection);
        }

        public void onServiceDisconnected(ComponentName className) {
            mIRemoteService=null;
        }
    };
}
