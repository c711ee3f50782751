package com.zalvitia.fgv;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

/**
 * Stand-in for the VPN device under Robolectric, which has none: the addresses are taken as given,
 * and establish() hands out one end of a pipe as the interface, as the system hands out the tun
 * device.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The apps left out of the last interface set up. */
    static java.util.List<String> s_lastDisallowed = new java.util.ArrayList<>();

    @RealObject
    private VpnService.Builder builder;
    private final java.util.List<String> disallowed = new java.util.ArrayList<>();

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowed.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        s_lastDisallowed = disallowed;
        return ParcelFileDescriptor.createPipe()[0];
    }
}
