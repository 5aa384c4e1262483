/*
 * Caches the carrier code, MAC address and device ID in static fields, and switches mobile data or
 * Wi-Fi on and off. initNetworkUtils fills those fields once and stores the WifiManager and
 * ConnectivityManager that openConnectivity and disconnect depend on, so it must run before them.
 * Mobile data is read and set through reflection on ConnectivityManager methods looked up by name,
 * while Wi-Fi uses WifiManager directly. isConnected and getNetworkType are static and need only a
 * Context.
 */
package com.mo8.andashi.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class NetworkUtils {
	
	private static NetworkUtils instance = new NetworkUtils();
	
  	private static WifiManager wifiManager;
	
	private static ConnectivityManager manager;
	
	/**
	 * Makes initNetworkUtils do its work once; calls after a successful run return at once.
	 */
	private static boolean isInit = false;
	
	public static String carrier = "";   //运营商网络信息   ，值为1:移动 2：联通 3：电信
    
    public static String mac = "";       //mac 地址 
    
    public static String imei = "";      //deviceID
	
	public static NetworkUtils getInstance(){
		if(instance == null){
			instance = new NetworkUtils();
		}
		return instance;
	}

	public void initNetworkUtils(Context context){
		if(isInit || context == null){
			return;
		}
		wifiManager =  (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		manager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		getCarrier(context);
		// Concatenating onto "" turns a null result into the text "null"; the same holds for imei
		// below.
		mac += wifiManager.getConnectionInfo().getMacAddress();
		TelephonyManager phone = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
        if (phone != null) {
            imei += phone.getDeviceId();
        }
        isInit = true;
	}
	
	/**
	 * A non-empty cached value is returned as is, so the first lookup holds for the life of the
	 * process. It reads the numeric operator: the network operator for a CDMA phone with a ready
	 * SIM, otherwise the SIM operator when the SIM is ready. It then replaces that with a code,
	 * and with no ready SIM the result is "0".
	 */
	public static String getCarrier(Context pContext) {

		if(!StringUtils.isEmpty(carrier)){
			return carrier;
		}
		
    	TelephonyManager phone = (TelephonyManager)pContext.getSystemService(Context.TELEPHONY_SERVICE);
    	if(phone != null){
    		if((phone.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) && (phone.getSimState() == TelephonyManager.SIM_STATE_READY))
	  		{
	      		carrier = phone.getNetworkOperator();
	  		}
    		else if (phone.getSimState() == TelephonyManager.SIM_STATE_READY) {
	  			carrier = phone.getSimOperator();
    		}
    		carrier = analysisMCCMNCInfo(); // 1为中国移动、2为中国联通、3为中国电信
    	}else{
    		carrier = "0";
    	}
        return carrier;
    }
	
	/**
	 * Reads and rewrites the static carrier, taking the first three digits as MCC and the rest as
	 * MNC. For example, "46001" gives MCC 460, MNC 1 and the code "2". An MCC other than 460, or
	 * an MNC not listed below such as in "46008", leaves the raw digits in place.
	 */
	private static String analysisMCCMNCInfo(){   
		String strCarrier ="0";
		if(carrier==null||"".equals(carrier)||carrier==""){
			return strCarrier;
		}
		
		int mcc = Integer.valueOf(carrier.substring(0, 3));
		int mnc = Integer.valueOf(carrier.substring(3));
		
		if(mcc != 460)
		{//不是中国运营商
			return carrier;
		}
		else if(mnc == 0 || mnc == 2 || mnc == 7)
		{//中国移动
			carrier = "1";
		}
		else if(mnc == 1 || mnc == 6)
		{//中国联通
			carrier = "2";
		}
		else if(mnc == 3|| mnc == 5)
		{//中国电信
			carrier = "3";
		}
		else if(mnc == 4) 
		{
			carrier = "0";
		}
		
		return carrier;
	}  
	
	/**
	 * 是否有可用的网络
	 * @param pContext
	 * @return boolean
	 */
	public  static boolean isConnected(Context pContext) {
		if(pContext != null){
			ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
			// True only when an active network exists and reports itself connected.
			if ((activeNetworkInfo==null)||(!activeNetworkInfo.isConnected()))
			{
				return false;
			}
			if (activeNetworkInfo.isConnected())
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 获取当前网络的网络类型
	 * @param pContext
	 * @return
	 */
	public static int getNetworkType(Context pContext){
		if(pContext != null){
			ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
			// Returns -1 for a null context or no active network; otherwise it returns a
			// ConnectivityManager type constant such as TYPE_MOBILE or TYPE_WIFI.
			return activeNetworkInfo == null ? -1 : activeNetworkInfo.getType();
		}
		return -1;
		
	}
	
	/**
	 * 打开网络连接   0 为流量，1为wifi
	 */
	public void openConnectivity(int pType){
		// Any pType other than 0 or 1 does nothing.
		if(pType == 0 ){
		  boolean isOpen = isMobileEnabled("getMobileDataEnabled");
		  if(!isOpen){
			 setMobileEnabled("setMobileDataEnabled", true);
			 isMobileEnabled("getMobileDataEnabled");
		  }
		}else if(pType == 1){
			if(wifiManager != null && !wifiManager.isWifiEnabled()){
				wifiManager.setWifiEnabled(true);
			}
		}
	}
	
	/**
	 * 关闭网络连接   0 为流量，1为wifi
	 */
	public void disconnect(int type){
		if(type==0){
			boolean isOpen = isMobileEnabled("getMobileDataEnabled");
			if(isOpen){
				setMobileEnabled("setMobileDataEnabled", false);
			}
		}else if(type==1){
			if(wifiManager != null && wifiManager.isWifiEnabled()){
				wifiManager.setWifiEnabled(false);
			}
		}
	}
	
	//获取当前 网络已打开和关闭  
    private boolean isMobileEnabled(String method) {  
        // manager is dereferenced before the try, so initNetworkUtils must have run. Any
        // reflection failure, including a missing method, is printed and reported as false.
        Class c = manager.getClass();  
        Class[] parameterTypes = null;  
        Object[] argObject = null;  
        Boolean isOpen = false;  
        try {  
        	Method getDataMetod = c.getMethod(method, parameterTypes);  
        	isOpen = (Boolean) getDataMetod.invoke(manager, argObject);  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return isOpen;  
    }  
   
    // 打开或关闭移动网络    
    private void setMobileEnabled(String method, boolean enabled) {  
          Class c = manager.getClass();    
          // Looks up a method taking one boolean. A failure is only printed, so callers get no
          // sign that nothing changed.
          Class[] parameterTypes = new Class[1];  
          parameterTypes[0] = boolean.class;  
          try {  
             Method set_mobile_enabled = c.getMethod(method, parameterTypes);  
             set_mobile_enabled.invoke(manager, enabled);  
          } catch (Exception e) {  
              e.printStackTrace();  
          }  
    }
	
}
