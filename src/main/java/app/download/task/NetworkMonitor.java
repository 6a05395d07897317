/*
 * Keeps the current network type in static fields through a ConnectivityManager callback on
 * cellular and wifi networks. The constructor only builds the request, so registerCallback must be
 * called before any update arrives. onCapabilitiesChanged writes networkType, and
 * CellularFallbackTask compares it with confirmedNetType, which this class never writes.
 */
package app.download.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import app.download.util.Logger;

public class NetworkMonitor extends ConnectivityManager.NetworkCallback {
    /**
     * 当前可用的网络(wifi|cellular)
     */
    public static int networkType = -1; // 0:cellular 1:wifi -1:un
    public static String TAG = "ConnectionStateMonitor";
    public ConnectivityManager connectivityManager;
    public NetworkRequest request;
    /**
     * 记录添加下载任务时的网络状态，-1:未初始化值
     */
    public static int confirmedNetType = -1;

    /**
     * Stays -1 until an AddDownloadInfoTask has run.
     */
    public static int getConfirmedNetType() {
        return confirmedNetType;
    }

    public NetworkMonitor(Context mContext) {
         // Listing both transports in one request matches networks that have either transport.
         request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

    }

    public void registerCallback() {
        connectivityManager.registerNetworkCallback(request, this);
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        Logger.debug(TAG,  "onAvailable: 网络已连接");
    }


    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        // Each callback concerns one network, so with several networks up the last report wins; a
        // network without internet capability resets the type to -1.
        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            // 判断网络已经连接
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                networkType = 1;
                Logger.debug(TAG, "onCapabilitiesChanged: 网络类型为wifi");
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                networkType = 0;
                Logger.debug(TAG, "onCapabilitiesChanged: 蜂窝网络");
            } else {// 其它网络
                // Other transports with internet leave networkType unchanged.
                Logger.debug(TAG, "onCapabilitiesChanged: 其他网络");
            }
        } else {
            networkType = -1;
            Logger.debug(TAG, "onCapabilitiesChanged: 网络不可用");
        }

    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        // Losing a network only logs; networkType keeps its last value until a capabilities change
        // arrives.
        Logger.error(TAG,  "onLost: 网络已断开");
    }

    @Override
    public void onUnavailable() {
        super.onUnavailable();
    }
}
