/*
 * A CloudOutputPut guard that captures a request id, navigation, origin and cookie snapshots and
 * an address when built, and on each check passes them unchanged to
 * MainActivity.invokeCloudOutputPart for the given activity.
 */
package com.galvavia.post.shell;

public final class MainActivityGuard implements CloudOutputPut.Guard {
    private final MainActivity activity;
    private final String requestId;
    private final long navigationSnapshot;
    private final String originSnapshot;
    private final String cookieSnapshot;
    private final String address;

    public MainActivityGuard(MainActivity activity, String requestId, long navigationSnapshot, String originSnapshot, String cookieSnapshot, String address) {
        this.activity = activity;
        this.requestId = requestId;
        this.navigationSnapshot = navigationSnapshot;
        this.originSnapshot = originSnapshot;
        this.cookieSnapshot = cookieSnapshot;
        this.address = address;
    }

    /**
     * Any unchecked exception from the delegated call propagates to the caller of check.
     */
    @Override
    public void check() {
        MainActivity.invokeCloudOutputPart(activity, requestId, navigationSnapshot, originSnapshot, cookieSnapshot, address);
    }
}
