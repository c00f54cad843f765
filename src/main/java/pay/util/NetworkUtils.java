/*
 * Wraps connectivity checks, installed-package lookup and empty-string testing, choosing debug or
 * release network checks by SdkConfig.mode.
 */
package pay.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import dxtx.dj.pay.pay_util.enums.NetWorkType;
import dxtx.dj.pay.pay_util.enums.SdkMode;

import java.util.List;

public class NetworkUtils{

	/**
	 * @param context
	 * @return True if network connected, otherwise, false
	 */
	public static final boolean isNetworkConnected(Context context) {
	    return NetworkChecker.isConnected(context);
	}

	public static final boolean isAppInstalled(Context context, String uri){
		boolean flag = false;
		PackageManager pm = context.getPackageManager();
		// Scans every installed package for an exact package-name match. A null list or an empty
		// uri returns false.
		List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
		if(packageInfos != null && !TextUtils.isEmpty(uri)){
			for(int i=0;i<packageInfos.size();i++){
				if(packageInfos.get(i).packageName.equals(uri)){
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * @param txt
	 * @return True if txt is null or empty, otherwise, false
	 */
	public static final boolean isEmpty(String txt){
		return TextUtils.isEmpty(txt);
	}

	public static final NetWorkType getNetworkType(Context context){
		// Enum.valueOf throws if the returned type name matches no NetWorkType constant.
		return NetWorkType.valueOf(NetworkChecker.getTypeName(context));
	}

	/**
     * <br>判断网络是否连接
     * @param context 上下文
     * @return
     */
    public static final boolean isNetworkOnline(Context context){
    	// Outside RELEASE mode the check passes 60*1000L, that is 60000, as a second argument.
    	if(!(SdkMode.RELEASE == SdkConfig.mode)){
        	return NetworkChecker.isConnected(context,60*1000L);
    	}else{
    		return NetworkChecker.isConnected(context);
    	}
    }

	/**
     * 手动刷新当前网络状态
     * @param context 上下文
     */
    public static final void updateNetworkState(Context context){
    	// Uses the same mode split as isNetworkOnline: DEV and every other non-release mode use
    	// the debug refresh.
    	if(!(SdkMode.RELEASE == SdkConfig.mode)){
    		NetworkChecker.refreshDebug(context);
    	}else{
    		NetworkChecker.refresh(context);
    	}
    }
}
