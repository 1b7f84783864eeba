// Stand-in for the WebView host's file-chooser result parsing (see the class comment).
package com.galvavia.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the WebView host's file-chooser result parsing, which Robolectric does not have
 * (FileChooserParams.parseResult asks the WebView provider): as the host does, a cancelled result
 * is null, and an OK result with data is that one URI.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserHost {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) return null;
        Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
        return result == null ? null : new Uri[]{result};
    }
}
