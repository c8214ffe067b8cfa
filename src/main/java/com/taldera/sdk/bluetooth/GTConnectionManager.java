/*
 * Sits between the radio link and the command center: outgoing packets go to the current link, and
 * incoming ones go on to GTCommandCenter. Connect and disconnect both broadcast and then tell the
 * command center, which starts or stops its sending and polling. A null link is what means
 * disconnected.
 */
package com.taldera.sdk.bluetooth;

import android.content.Context;
import android.content.Intent;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.commands.GTCommandCenter;

/**
 * Holds the link to the connected radio and announces connects and disconnects with the local
 * broadcasts gt-connection-established and gt-connection-lost.
 */
public class GTConnectionManager {
    private static final GTConnectionManager instance = new GTConnectionManager();
    private GTDeviceLink link;
    private GTDeviceType deviceType;

    public static GTConnectionManager getInstance() {
        return instance;
    }

    public GTDeviceType getDeviceType() {
        return deviceType;
    }

    public boolean isConnected() {
        return link != null;
    }

    public void connect(GTDeviceLink link, GTDeviceType deviceType) {
        this.link = link;
        this.deviceType = deviceType;
        sendLocalBroadcast("gt-connection-established");
        GTCommandCenter.getInstance().onConnected();
    }

    public void disconnect() {
        // Once the link is null, isConnected is false and writePacket drops packets; the device
        // type stays as it was.
        link = null;
        sendLocalBroadcast("gt-connection-lost");
        GTCommandCenter.getInstance().onDisconnected();
    }

    public void writePacket(byte[] packet) {
        if (link != null) {
            link.writePacket(packet);
        }
    }

    public void onPacketReceived(byte[] packet) {
        GTCommandCenter.getInstance().onPacketReceived(packet);
    }

    private void sendLocalBroadcast(String action) {
        Context context = TaldeRa.getContext();
        // Limiting the Intent to this app's package keeps the broadcast inside the app; it needs
        // TaldeRa.initialize to have run.
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }

    public interface GTDeviceLink {
        void writePacket(byte[] packet);
    }

    public enum GTDeviceType {
        V1,
        MESH
    }
}
