package com.brasario.px.mobile.core;

public final class R {
  private R() {
  }

  public static final class integer {
    public static final int gpx_device_type = 2131230724;

    private integer() {
    }
  }
}
