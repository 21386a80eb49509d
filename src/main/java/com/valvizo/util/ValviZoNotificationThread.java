/*
 * Runs a background polling loop for the daemon service. The loop fetches a package-id
 * configuration and a notification list from a push server over HTTP, then posts the notifications
 * to the status bar. Every two minutes run() calls OperByDate to reset the weekly index when the
 * day changes. It then asks IsGetSkuTimeOut and IsGetNotificationTimeOut whether enough time has
 * passed since the last fetch of each kind. The config response maps server ids to installed
 * packages whose names contain "com.valvizo.", and the notification request reports those ids with
 * their versions. The Set... loaders must run before run(), because the timeout checks and
 * OperByDate dereference the date fields they fill.
 */
package com.valvizo.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class ValviZoNotificationThread extends Thread  { 
	
	/**
	 * Set at the end of initNotificationComponents; run() does nothing while it is false.
	 */
	private boolean 			_isInitialized = false;	
	/**
	 * Volatile so that stopThread, called from another thread, is seen by the loop, which checks
	 * it once per pass.
	 */
	private volatile boolean 	_isInterrupted = false;
	
	/**
	 * Icon of this app's launchable package, put on every posted notification.
	 */
	private int 				_notificationIconResId = -1;
	
	private NotificationManager _systemNotificationManager;
	/**
	 * One Notification object is mutated and reused for every post; only the id passed to notify
	 * differs.
	 */
	private Notification 		_notification = null;

	/**
	 * Shared by both request builders, each of which clears and refills it, so a map returned
	 * earlier is overwritten by the next build.
	 */
	private Map<String, String> params = null;
	private static String 		pushServerUrl = null;
	
	/**
	 * Highest "p" values received so far, sent back in the notification request as "l" and "w".
	 */
	private int maxNotfIndex = 0;      //最大的通知索引号	
	private int maxWeeklyIndex = 0;    //最大的周期通知索引号
    /**
     * Compared only by day of week in OperByDate.
     */
    private Date	mWeekDate = null;    //上次发送的日期信息

	private ValviZoDaemonService _daemonService = null;
	
	private ArrayList<ValviZoNotificationAbstract> 		_notificationList = null;

	
	public static ValviZoNotificationThread m_sNotificationThread = null;

	
	//the app's id map for package
	private Map<Integer,String > IdMapPackage = null;
	
	//exist valvizo game
	private List<LocalPackageInfo>	valvizoGameList  = null;  //本地安装的的popcap游戏信息
	

	//上次获得游戏列表的的时间
	private  Date mLastGetSkuListTime = null;		
	/**
	 * Intervals in milliseconds. A value of 0 makes the first check fire, after which the release
	 * default from ValviZoNotificationConfigManger is substituted.
	 */
	private long mGetNtfDisTime = 0;
	private long mGetSkuDisTime = 0;
	
	//上次获得通知列表的时间
	private  Date mLastGetNtfcTime = null;		
	
	private long    mLastSkDis = 0;			// 上次刷新sku时间间隔	
	private long 	mLastNtfDis = 0;		// 上次刷新通知的时间间隔
	
	
	/**
	 * initNotificationComponents queries system services through the given service, so the service
	 * must already be usable here.
	 */
	private ValviZoNotificationThread(ValviZoDaemonService service) {
		
		_daemonService = service;
		mLock = new ReentrantLock();
		
		initNotificationComponents();
	}
	
	/**
	 * The service argument is used only on the first call; later calls return the existing
	 * instance unchanged.
	 */
	public static ValviZoNotificationThread Instance(ValviZoDaemonService service){
		if (m_sNotificationThread == null ) 
			m_sNotificationThread = new ValviZoNotificationThread(service);
		
		return m_sNotificationThread;
	}
	
	public void SaveLogServer(String info){
	}
	
	/*
	 * 从服务器更新数据到本地保存
	 */
	private void SaveLocalData(String key ,String value){
		
		// If no manager is available, the save is silently skipped.
		ValviZoNotificationManager  manager = ValviZoNotificationManager.getInstance(_daemonService);
		
		if (null == manager) return;
		 manager.SaveDatalocal(key, value);
	}


	
	private void ClearNotificationList()
	{
		_notificationList.clear();
	}

	



	/**
	 * Builds request "I1". Installed packages are rescanned here, but only those with an id in
	 * IdMapPackage are reported, so "s" stays "[]" until FillSkuList has filled the map; a filled
	 * value looks like [{"s":12,"v":"1.0"}].
	 */
	private Map<String, String> GetNotiReqParams()
	{

		// Derived from device identifiers in GetUUId, so it is stable across requests.
		String m = GetUUId();                      //设备的UUID
		String v = Build.VERSION.SDK ;

		params.clear();
		params.put("req", "I1");
		params.put("m", m);
		params.put("v", v);
		params.put("l", String.valueOf(maxNotfIndex));
		params.put("w", String.valueOf(maxWeeklyIndex));
		params.put("e", "2");

		//refresh pop game list
		GetExistValvizoGame();
		JSONArray gameArray = new JSONArray();    //当前安装的Popcap游戏列表
		
		for(int i= 0 ;  i < valvizoGameList.size() ; i++){
			JSONObject  jsBody =  new JSONObject();
			LocalPackageInfo  gamMol = valvizoGameList.get(i);    //本地的游戏模型
			
			if(null == gamMol) continue;
			
			Integer skuId  = 	GetGameId(gamMol.getPackageName());
			if(null == skuId) continue;
			
			try{
				jsBody.put("s",skuId.intValue());
				jsBody.put("v",gamMol.getVersion());
				gameArray.put(jsBody);
				
			}catch(JSONException e){
				e.printStackTrace();
				continue;
			}
		}

	
		params.put("s",gameArray.toString());
		params.put("c", "[]");

		return params;
	}
	
	private String  GetNotificationList(){	

		// A non-empty response is cached under "skedul" before any parsing.
		String ret = NetWorkHttp.HttpReq(pushServerUrl,GetNotiReqParams());
		
		
		if(ret.length() > 0) SaveLocalData("skedul",ret);
		
		return ret;
	}
	
    
	
	private String GetGameConfig()
	{
		String ret = NetWorkHttp.HttpReq(pushServerUrl,GetGameConfigParams());
		
		if(ret.length() > 0 ) SaveLocalData("skus",ret);
		return ret ;
	}
	
	/**
	 * Request "I2" carries no parameters besides its type.
	 */
	private Map<String, String> GetGameConfigParams()
	{		
		params.clear();
		params.put("req", "I2");
		
		return params;
	}
	

	/**
	 * Same pattern that the Set...Time loaders parse, so stored dates round-trip.
	 */
	private String GetDateStr(Date date) 
	{
		if (null == date) return null;
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
	
	/**
	 * Returns the largest "p" among the entries, or 0 for an empty array. On a JSON error or a
	 * non-numeric s, t or p, the entries parsed so far stay in the list and their maximum is
	 * returned.
	 */
	private int SaveNotificationList(JSONArray jsArray){

			int maxIndex = 0;	
		try{
			
			for(int i=0 ; i < jsArray.length(); i++){
				
				JSONObject jsBody = (JSONObject) jsArray.get(i);	
				
                ValviZoNotificationForPlay ntfc = new ValviZoNotificationForPlay(
								1,jsBody.getString("i"), 
								 	 jsBody.getString("c"),
								     -1L,3);

                
                
                ntfc.SetSkuId(Integer.parseInt(jsBody.getString("s")));
                ntfc.setNtType(Integer.parseInt(jsBody.getString("t")));
                ntfc.setUrl(jsBody.getString("u"));
    
                // For entries with p of 5, 9 and 7, maxIndex ends as 9.
                int  maxNread = Integer.parseInt(jsBody.getString("p"));//得到最新的查询信息   
                
				if( maxNread > maxIndex ) 
					maxIndex = maxNread;				
				
				
				// Appends rather than replaces; FillNotificationList clears the list before the
				// two calls that add the "nl" and "wnl" entries.
				_notificationList.add(ntfc);
				
			} 
		
		}catch(JSONException | NumberFormatException e){
			
			e.printStackTrace();
		}
		
		return maxIndex;
		
	}
	
	/**
	 * Expects {"r":0,"d":{"tml":[...],"sl":[{"si":"12","pn":"com.valvizo.x"}]}}; any other r
	 * leaves the id map untouched.
	 */
	public void FillSkuList(String ret){
		
		int retCode = -1;
		JSONObject retBody ;
		
		if ((null == ret) || (0 == ret.length())){
			return ;
		}
		
		try{
			retBody = new JSONObject(ret);
			retCode = retBody.getInt("r");
			
			if(retCode != 0) return;   //未成功获得计费配置
			
			JSONObject jsBody = retBody.getJSONObject("d");  //得到数据信息
			// The map is cleared before "sl" is read, so a response lacking "sl" leaves the map
			// empty, and packages dropped by the server or uninstalled lose their ids.
			notificationId = 0;
			ClearIdMap();
			
			if(jsBody.has("tml")){
					TimeStrategy.Instance().LoadServerTimeStrage(jsBody.getJSONArray("tml"));		
				
			}
			
			JSONArray jsArray =  jsBody.getJSONArray("sl");
			
			// Rescans installed packages so that IsPackgeExist checks current state.
			GetExistValvizoGame();
			
			for(int i=0 ; i < jsArray.length(); i++){
				 
				JSONObject  skuBody = (JSONObject)jsArray.get(i);
				
				int skId  = Integer.parseInt(skuBody.getString("si"));
				
				String pkName = skuBody.getString("pn");
				
				// Only ids for packages present on the device are kept.
				if (IsPackgeExist(pkName)) {
					
					AddPackId(skId,pkName);
				}
			}
			
		}catch(JSONException | NumberFormatException e){
			e.printStackTrace();
			
		}
	

	}
		
	/**
	 * UseSparseArrays is suppressed for the Integer-keyed HashMap created below.
	 */
	@SuppressLint("UseSparseArrays")
	private void initNotificationComponents() {
		
		_systemNotificationManager = (NotificationManager)_daemonService.getSystemService(Context.NOTIFICATION_SERVICE);
		
		PackageManager pkManager = _daemonService.getPackageManager();
		// The icon is taken from the package that owns this app's launch intent.
		Intent theIntent = pkManager.getLaunchIntentForPackage(_daemonService.getPackageName());
	
		ComponentName cn = theIntent.getComponent();

		PackageInfo packageInfo = null;
	
		try 
		{
			packageInfo = pkManager.getPackageInfo(cn.getPackageName(), PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException ne)
		{
			Log.e("DEBUG", "ERROR: failed to get PackageInfo");
			ne.printStackTrace();
			this._isInitialized = false;
		}
		
		_notificationIconResId = packageInfo.applicationInfo.icon;
		
		_notification = new Notification();
		
		_isInitialized = true;
		// Every collection is created here, so all other methods depend on the constructor having
		// run this.
		_notificationList = new ArrayList<ValviZoNotificationAbstract>();
		 
		params = new HashMap<String, String>();
		
		//exist pop game
		valvizoGameList = new ArrayList<LocalPackageInfo>();

		IdMapPackage = new HashMap<Integer, String>();
		
	}
	
	//the insert valvizo android game packagen name
    public void AddPackId(int id , String pg){
    	// A repeated id overwrites the earlier package name.
    	IdMapPackage.put(id, pg);
    }
    
    
    // get installed valvizo game
    public void GetExistValvizoGame(){
    	
    	// Rebuilt from scratch on each call; versionName can be null and is stored as is.
    	valvizoGameList.clear();
    	PackageManager  pm = _daemonService.getPackageManager();
    	List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
    	
    	for(int i= 0 ;  i < packageInfoList.size(); i++){
    		PackageInfo packageInfo = packageInfoList.get(i);
    		// This is a substring match, not a prefix match: any package name containing
    		// "com.valvizo." is counted.
    		if ( packageInfo.packageName.contains("com.valvizo.")){
    			LocalPackageInfo key = new LocalPackageInfo();
    			key.setPackageName(packageInfo.packageName);
    			key.setVersion(packageInfo.versionName);
    			valvizoGameList.add(key);
    		}

    	}
    	
    }
    
    /*
     *  判断安装的包名是否被插入到了表中
     */
    private boolean IsPackgeExist(String packName){
    	
        for(int i=0;i<valvizoGameList.size();i++){
        	
        	LocalPackageInfo pkInfo = valvizoGameList.get(i);
        	
            // Case-insensitive, unlike the exact match in GetGameId.
            if((null != pkInfo) && pkInfo.getPackageName().equalsIgnoreCase(packName)){
                return true;
            }
        }

    	return false;
    }

    //通过应用的包名得到应用的ID
   public Integer GetGameId(String packStr){
	   
	   Integer ret = null;
	   
		// Reverse lookup by linear scan. If two ids map to one package, whichever HashMap
		// iteration reaches first is returned; null means not mapped.
		for (Map.Entry<Integer, String> entry : IdMapPackage.entrySet()) { 
		   if(entry.getValue().equals(packStr)){
			   ret = entry.getKey();
			   break;
		   }
		}
		
		return ret;
   }
	 //get the phone's uuid
   public String GetUUId(){
  	 
 		TelephonyManager tm = (TelephonyManager) _daemonService.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

 		// The "" + prefix turns a null identifier into the text "null", so hashCode below cannot
 		// throw.
 		String imei = "" + tm.getDeviceId();
 		String simSerial =  "" + tm.getSimSerialNumber();
 		String androidId  = Settings.Secure.getString(
 				_daemonService.getContentResolver(), 
 				Settings.Secure.ANDROID_ID) + "";

      // The high 64 bits come from the sign-extended Android ID hash. The low 64 bits hold the
      // IMEI hash in the top half and the SIM serial hash in the bottom half. The 0xffffffffL mask
      // stops a negative serial hash, such as -1, from sign-extending over the IMEI bits.
      UUID deviceUuid = new UUID(androidId.hashCode(), ((long)imei.hashCode() << 32) | (simSerial.hashCode() & 0xffffffffL));
      return deviceUuid.toString();
  }
   
   //插入启动参数的服务器地址
   public void SetURl(String url){
   	pushServerUrl = url;
   	
   }
   
   //get wifi mac address
    public String GetWifiMac(){
    	
    	WifiManager wm = (WifiManager)_daemonService.getSystemService(Context.WIFI_SERVICE);  	
    	WifiInfo wi = wm.getConnectionInfo();
    	
    	// Without connection info, the IMEI is returned instead of a MAC.
    	if(null == wi) return GetImei();
    	return wi.getMacAddress();
    }
   
    public String GetImei()
    {
    	TelephonyManager tm = (TelephonyManager) _daemonService.getSystemService (Context.TELEPHONY_SERVICE);
    	
    	if(tm == null) return null;
    	
    	return tm.getDeviceId();
    	
    }
    
    public String GetLocalTime()
    {
		return GetDateStr(new Date());
   	
    	
    }
    

	public String GetPackage(Integer id){
    	// Returns null for an id not loaded by FillSkuList.
    	return IdMapPackage.get(id);
    }
    
    public void ClearIdMap(){
    	IdMapPackage.clear();
    }
    
    //发送所有列表的通知
    private void sendNotificationList()
    {
  		
  		Iterator<ValviZoNotificationAbstract> nIteratorList = _notificationList.iterator();
  		
  		while (nIteratorList.hasNext()){
  			
  			ValviZoNotificationAbstract curNotification = nIteratorList.next();
  			// Each entry is marked with action 2 before posting.
  			curNotification.action = 2;
  			this.sendNotification(curNotification);
  		} 		
    }
	
	//插入解析到的通知信息
	public void FillNotificationList(String ret)
	{
			// Runs before the lock is taken.
			ClearNotificationList();
			mLock.lock();  //上锁
			int retCode = -1;
		
			JSONObject retBody ;
	
			try{
	
				retBody = new JSONObject(ret);
				retCode = retBody.getInt("r");
				
				// Returning inside try still reaches finally, so the lock is released.
				if(retCode != 0) return;   //未成功获得通知列表
				
				JSONObject jsBody = retBody.getJSONObject("d");  //得到数据信息
				// Checked once per response: past 128 the counter restarts, so new posts reuse ids
				// from 1 and replace older notifications with the same id.
				if(notificationId > 128  ) notificationId = 0;

				int maxIndex =  SaveNotificationList(jsBody.getJSONArray("nl"));
				// Indexes only move upward, and each rise is persisted so it survives restarts.
				if(maxNotfIndex < maxIndex){
					maxNotfIndex = maxIndex;
					SaveLocalData("maxNtfIndex",Integer.toString(maxNotfIndex));
				}
				
				int maxWkIndex =  SaveNotificationList(jsBody.getJSONArray("wnl"));
				if(maxWeeklyIndex < maxWkIndex){
					maxWeeklyIndex = maxWkIndex;
					SaveLocalData("maxWkIndex",Integer.toString(maxWeeklyIndex));
				}
					
				sendNotificationList();
				
			}catch(JSONException  e){
				e.printStackTrace();
				
			} finally{
				mLock.unlock(); //释放锁
			}
	
	}
	/**
	 * Incremented before each notify, so the first id after a reset is 1.
	 */
	private  int notificationId = 0;
    private void sendNotification(ValviZoNotificationAbstract ntf)
    {
  		notificationId++;	
  		_notification.icon = _notificationIconResId;
  		_notification.tickerText = ntf.text;
  		PendingIntent pIntent = GetPendingItent(ntf);
  		_notification.setLatestEventInfo(_daemonService,ntf.title,ntf.text,pIntent);   //setting the text and title for status bar
		// Tapping the notification dismisses it.
		_notification.flags = Notification.FLAG_AUTO_CANCEL;
		
  		_systemNotificationManager.notify(notificationId ,_notification);
    }
    
    
    //当把通知点开后发生的事件
    private PendingIntent GetPendingItent(ValviZoNotificationAbstract ntf){
    	
    	PendingIntent pIntent = null;
    	
    	if(null ==_systemNotificationManager) return pIntent;
    	
    	switch(ntf.getNtType()){
    	
    	case 0:   //文本
    		
    		pIntent = GetTextPending();
    		break;
    		
    	case 1:   //游戏
    		pIntent = GetGamePending(ntf.GetSkuId());
    		
    		if(null == pIntent)  pIntent = GetTextPending();
    		
    		break;
    		
    	case 2:   //URL
    		
    		pIntent = GetUriPending(ntf.getUrl());
    		break;
    		
    	}
    	
    	
    	return pIntent;
    }
    
    //生成URL的PendingIntent
    private PendingIntent GetUriPending(String urlStr){
    	
    	Intent  urIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(urlStr));
    	
    	// NEW_TASK is needed because the activity is started from a service context rather than an
    	// activity.
    	urIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	
    	// The URI is part of PendingIntent matching, so different URLs get separate PendingIntents
    	// despite the shared request code 0.
    	return PendingIntent.getActivity(_daemonService, 0, urIntent, PendingIntent.FLAG_IMMUTABLE);
    }
    
    
	 // 根据游戏ID生成启动游戏的PendingIntent
    private PendingIntent GetGamePending(int skId){
    	
    	PackageManager  pm = _daemonService.getPackageManager();

    	String packageName  = GetPackage(skId);
    	if(packageName  == null) return null;
    	
		Intent NtfIntent = pm.getLaunchIntentForPackage(packageName);		
		if (null == NtfIntent) return null;
    		    	
		// This tags the launch with the key/value pair defined in ValviZoPushNotificationService.
		NtfIntent.putExtra(ValviZoPushNotificationService.getSrvkey(),
				ValviZoPushNotificationService.getSrvValue());  
		NtfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// Request code 0 without FLAG_UPDATE_CURRENT means the system returns an existing
		// matching PendingIntent as is. Extras do not count in the match, so the first creation's
		// extras are kept.
		return PendingIntent.getActivity(_daemonService, 0,
				NtfIntent, PendingIntent.FLAG_IMMUTABLE);
    	
    }
    
    
    //生成文本的PendinIntent
    private PendingIntent GetTextPending(){
    	
    	return PendingIntent.getActivity(_daemonService, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
    }

	
	//When start run ,firstly get the server time strategy and sku list
	private void GetServerBaserInfo(){

		 // Run before the notification fetch in the same pass, so GetGameId can resolve ids for
		 // the request.
		 String skuList = GetGameConfig();
		 FillSkuList(skuList);
	 	 SaveLogServer("mac="+GetWifiMac()+ " theadId= " + getId() + "  getskuList locaTime= " + GetLocalTime());	
	}
	

	
	/**
	 * Held only by FillNotificationList.
	 */
	private Lock mLock = null;
	//是否获得新的SKuList信息
	private boolean IsGetSkuTimeOut()
	{
		  boolean ret = false;
		  String dateStr = null;

		  Date curDate  = new Date();

		  long delTime = curDate.getTime() - mLastGetSkuListTime.getTime();
		  if ( delTime>= mGetSkuDisTime)
		  {
		
		    dateStr = GetDateStr(curDate);
		    SaveLocalData("lstSkDis",Long.toString(mGetSkuDisTime));  //interval time
		    SaveLocalData("lstSkuTime",dateStr);  
		    
		    // set last get sku time
		    
		  	if(mGetSkuDisTime == 0)  mGetSkuDisTime  = ValviZoNotificationConfigManger.Release_GetSkuList_DisTime;
		    mLastGetSkuListTime = curDate;
		    ret = true;
		  }
		  
		  return ret;
	}

	//if get notification is time out
	private boolean IsGetNotificationTimeOut(){

		String dateStr = null;
		boolean ret = false;
		
		//获得通知信息的时间
		Date curDate = new Date();
		// With a last time at epoch 0, the difference covers any realistic interval, so the first
		// check after a "none" load fires.
		long delTime = curDate.getTime() - mLastGetNtfcTime.getTime();

		//获得通知信息的时间超过时间间隔，保存上次的时间网络检查时间，和下次网络检查时间
		if ( delTime>= mGetNtfDisTime){
			
			// Unlike the sku check, the default is substituted before the interval is saved.
			if(mGetNtfDisTime == 0) mGetNtfDisTime  = ValviZoNotificationConfigManger.Release_GetNtfList_DisTime;
			mLastGetNtfcTime = curDate;
			
			dateStr = GetDateStr(curDate);
			SaveLocalData("lstNtDis",Long.toString(mGetNtfDisTime));
			SaveLocalData("lstNtfcTime",dateStr);
			ret = true;
						
		} 
		
		return ret;
	}
	
	private 	void GetServerNotificatonList(){

			String ntfList = GetNotificationList();
			FillNotificationList(ntfList);

			// Runs after the list is fetched and posted.
			ResetSkedulTime();
				
			SaveLogServer("mac="+GetWifiMac() + " theadId= " + getId() + "  getnotificationlist  locaTime= " + GetLocalTime());
		
	}
	
	
	
	
	//thread start running
	public void run(){
	
		if(this._isInitialized)
		{
			
			while(!_isInterrupted){
		
				OperByDate();       //得到周数
				if(IsGetSkuTimeOut()) GetServerBaserInfo(); //get server time strategy and sku list
			
				
				//get and check the local strage is right
				if(IsGetNotificationTimeOut()){
							
					GetServerNotificatonList();
	
				}
				
				// Checks happen at most every two minutes plus fetch time, so intervals are
				// honoured to that granularity.
				ThreadSleep(2*60*1000);
			}
			
		}
		
	}
	
	
	private void  OperByDate(){
		
		Date curDate  = new Date();
		// getDay is the day of week (0 to 6). Because the loop checks every few minutes, any new
		// day shows up as a changed weekday, for example Monday to Tuesday.
		long preDate  = mWeekDate.getDay();
		
		if(curDate.getDay() != preDate){
			// The weekly index restarts at 0 and is persisted, so the next request sends "w" as 0.
			maxWeeklyIndex = 0;
			SaveLocalData("maxWkIndex",Integer.toString(maxWeeklyIndex));
			String sDate = GetDateStr(curDate);
			mWeekDate = curDate;
			SaveLocalData("wkDate",sDate);
			SaveLogServer(GetWifiMac()+" today is pass");
		}
		
	}
	
	
	/**
	 * Does not interrupt the sleep, so the loop ends only after its current pass finishes.
	 */
	public void stopThread(){
			
			this._isInterrupted = true;
	}
	

	private void   ThreadSleep(int time){
		try {
			// An interrupt only shortens this sleep; the loop continues unless stopThread was
			// called.
			Thread.sleep(time);
		} catch (InterruptedException e) {

			
			SaveLogServer("exceptins= " +e.getLocalizedMessage()+
					" mac= " +GetWifiMac() + " Time = "+GetLocalTime());
		}
		
	}
	//重置查询时间
	private void ResetSkedulTime(){
		
		ValviZoNotificationManager  manager = ValviZoNotificationManager.getInstance(_daemonService);
		if (null == manager ) return ;
		manager.SetSkedulDisTime();
	}
	
	//设置上次的日期信息
	public void SetWeekDate(String lastDate){
		
		 // "none" means nothing was stored; today is used and persisted, while a parse failure
		 // uses now without persisting it.
		 if(lastDate.equals("none")){
			 mWeekDate = new Date();
			 SaveLocalData("wkDate", GetDateStr(mWeekDate));
		}else {
			 SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			 try {
				 mWeekDate=df.parse(lastDate);
				
			} catch (Exception e) { 
				e.printStackTrace();	
				mWeekDate = new Date();
			}
		}	
	}
	
	public void SetMaxNotIndex(String  maxIndex){
		
		 // "none" or unparseable text gives 0, so the request reports no prior notifications.
		 if(maxIndex.equals("none")){
			 maxNotfIndex = 0;
		 }else {
			 
			 try {
				 maxNotfIndex = Integer.parseInt(maxIndex);
			} catch (NumberFormatException  e) { 
				maxNotfIndex = 0;
				e.printStackTrace();  	
			}	 
		 }
		
	}
	
	public void SetMaxWkIndex(String  maxIndex){
		
		 // Same rules as SetMaxNotIndex, for the weekly index.
		 if(maxIndex.equals("none")){
			 maxWeeklyIndex = 0;
		 }else {
			 
			 try {
				 maxWeeklyIndex = Integer.parseInt(maxIndex);
			} catch (NumberFormatException  e) { 
				maxWeeklyIndex = 0;
				e.printStackTrace();  	
			}	 
		 }
		
	}
	
	
	public void SetLastSkDis(String value){
		
		 // "none" or unparseable text gives 0.
		 if(value.equals("none")){
			 mLastSkDis = 0;
		 }else {
			 
			 try {
				 mLastSkDis = Long.parseLong(value);
			} catch (NumberFormatException  e) { 
				mLastSkDis = 0;
				e.printStackTrace();
			}
			 
		 }
		 
	}
	
	public void SetLastNtfDis(String value){
		
		 // "none" or unparseable text gives 0.
		 if(value.equals("none")){
			 mLastNtfDis = 0;
		 }else {
			 
			 try {
				 mLastNtfDis = Long.parseLong(value);
			} catch (NumberFormatException  e) { 
				mLastNtfDis = 0;
				e.printStackTrace();  	
			}
			 
		 }
		 
	}
	//Set 通知上次接收的时间
	public void SetLastGetNtfcTime(String lastDateStr){
		
		 // "none" or an unparseable date sets epoch 0, making the first timeout check fire at
		 // once.
		 if(lastDateStr.equals("none")){
			 mLastGetNtfcTime = new Date();
			 mLastGetNtfcTime.setTime(0);
		 }else {
			 
		        String strDateFmt = "yyyy-MM-dd HH:mm:ss";
				SimpleDateFormat  dateFmt = new SimpleDateFormat( strDateFmt);
			 try {
				 mLastGetNtfcTime = dateFmt.parse(lastDateStr);
			} catch (Exception  e) { 
				e.printStackTrace();
				mLastGetNtfcTime = new Date();
				mLastGetNtfcTime.setTime(0);
			}
		 }
		 
	}
	
	//Set the get skulist in the time
	public void SetLastGetSkuListTime(String lastDate){
		 // Same epoch-0 fallback as SetLastGetNtfcTime, for the sku fetch.
		 if(lastDate.equals("none")){
			 mLastGetSkuListTime = new Date();
			 mLastGetSkuListTime.setTime(0);
		 }else {
			 
			 String strDateFmt = "yyyy-MM-dd HH:mm:ss";
			 SimpleDateFormat df=new SimpleDateFormat(strDateFmt); 
			 try {
				mLastGetSkuListTime=df.parse(lastDate);
			} catch (Exception e) { 
				e.printStackTrace();	
				mLastGetSkuListTime = new Date();
				mLastGetSkuListTime.setTime(0);
			}
		 }	
	}
	//设置游戏的查询时间间隔
	public void SetSkuTime(long time){
		// Milliseconds, compared against differences of Date.getTime values.
		mGetSkuDisTime = time;
	}
	//设置通知的查询间隔时间
	public void SetNtfDisTime(long time){
		mGetNtfDisTime = time;
	}
	
	public void SetService(ValviZoDaemonService service){
		// The notification manager and icon obtained in the constructor are kept; only later
		// lookups use the new service.
		this._daemonService = service;
	}

}
