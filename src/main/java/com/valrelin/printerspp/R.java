package com.valrelin.printerspp;

public final class R {
    private R() {}
}
