/*
 * Network change callback whose handlers do nothing by default, so a subclass overrides only what
 * it needs.
 */
package com.mo8.download.netstate;

public class NetChangeObserver {
    public void onConnect(NetWorkUtil.netType type) {
    }

    public void onDisConnect() {
    }
}
