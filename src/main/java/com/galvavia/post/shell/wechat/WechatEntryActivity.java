/*
 * Receives the intent WeChat returns, passes it to WechatAuth.handle, and closes right away.
 */
package com.galvavia.post.shell.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class WechatEntryActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        deliver(getIntent());
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent pointing at the latest delivery.
        setIntent(intent);
        deliver(intent);
    }

    private void deliver(Intent intent) {
        try {
            WechatAuth.handle(intent);
        } finally {
            // Runs even when handle throws, so the screen never stays open.
            finish();
        }
    }
}
