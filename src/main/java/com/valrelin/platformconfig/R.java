package com.valrelin.platformconfig;

public final class R {
  private R() {}
}
