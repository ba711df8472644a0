package be.solnevik.assistent;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 0x7f030002;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_bg = 0x7f050015;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090001;

    public static int ic_fg = 0x7f090000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_App = 0x7f0b0005;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0d0000;

    public static int no_backup = 0x7f0d0001;
  }
}
