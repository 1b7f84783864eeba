package com.galvavia.post.shell;

import java.io.IOException;
import java.util.Objects;

/**
 * Snapshot of the page state a bridge request started under: navigation epoch, server origin,
 * the address it reaches and that address's cookie. A background lease keeps working after the
 * activity is destroyed.
 */
class BridgeLease {
    final long epoch;
    final String server;
    final String address;
    /** Refreshed by applyCookies when the request itself stores a new cookie. */
    volatile String cookie;
    final boolean background;

    BridgeLease(long epoch, String server, String address, String cookie) {
        this(epoch, server, address, cookie, false);
    }

    BridgeLease(long epoch, String server, String address, String cookie, boolean background) {
        this.epoch = epoch;
        this.server = server;
        this.address = address;
        this.cookie = cookie;
        this.background = background;
    }

    /** Throws when the page navigated, the origin changed, the page is gone or the cookie moved. */
    final void checkCurrent(long navigation, String origin, boolean destroyed, String cookie)
            throws IOException {
        if (navigation != epoch || !Objects.equals(server, origin)) {
            throw new IOException("页面已变化，请重新读取任务");
        }
        if (destroyed && !background) throw new IOException("页面已关闭");
        if (!Objects.equals(this.cookie, cookie)) {
            throw new IOException("登录状态已变化，请重新读取任务");
        }
    }
}
