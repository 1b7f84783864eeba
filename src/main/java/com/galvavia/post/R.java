package com.galvavia.post;

public final class R {
    private R() {}
}
