package com.rennovo.web;

public final class R {
  private R() {}
  public static final class layout { private layout() {} public static int activity_main = 2131427356; }
  public static final class id { private id() {} public static int root = 2131230862; public static int content_container = 2131230803; public static int banner_container = 2131230785; public static int connection_error = 2131230800; public static int noid_webview = 2131230842; }
  public static final class style { private style() {} public static int NoidTheme = 2131624097; }
  public static final class mipmap { private mipmap() {} public static int ic_launcher = 2131492864; }
  public static final class string { private string() {} public static int advertisement = 2131558427; public static int app_name = 2131558429; public static int asset_statements = 2131558430; public static int offline_message = 2131558472; }
  public static final class color { private color() {} public static int surface = 2131034212; }
}
