/*
 * Supplies the channel SDK by constructing a new YingyingbaoChannel per call.
 */
package com.talleno.channel;

import com.talleno.sdk.server.ChannelSdk;

public class ChannelFactory {
    /**
     * 子渠道的工厂
     */
    public static ChannelSdk create() {
        return  new YingyingbaoChannel();
    }
}
