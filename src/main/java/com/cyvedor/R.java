package com.cyvedor;

public final class R {
    private R() {}
}
