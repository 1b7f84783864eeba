package com.galvavia.post.shell;

/**
 * check passes the activity and the five values given at construction, in that order, to a
 * MainActivity static method and checks nothing itself.
 */
public final class MainActivityGuard implements CloudOutputPut.Guard {
    private final MainActivity activity;
    private final String first;
    private final long length;
    private final String second;
    private final String third;
    private final String fourth;

    public MainActivityGuard(MainActivity activity, String first, long length, String second, String third, String fourth) {
        this.activity = activity;
        this.first = first;
        this.length = length;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public void check() {
        MainActivity.invokeCloudOutputPart(activity, first, length, second, third, fourth);
    }
}
