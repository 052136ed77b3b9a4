package com.cylevex.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int netflix_black=0x7f03000b;

    public static int netflix_red=0x7f03000c;
  }

  public static final class drawable {
    private drawable() {}

    public static int clicksub_logo=0x7f050002;

    public static int ic_launcher_background=0x7f05005a;

    public static int ic_launcher_foreground=0x7f05005b;

    public static int tv_banner=0x7f050069;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0a0000;

    public static int ic_launcher_round=0x7f0a0001;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0c0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_ClickSub=0x7f0d002f;

    public static int Theme_ClickSub_Player=0x7f0d0030;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f0f0000;

    public static int network_security_config=0x7f0f0001;
  }
}
