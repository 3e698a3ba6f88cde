package ca.dalvonor.widget;

public final class R {
  public static final class drawable {
    public static final int brand_header = 0x7f010000;
    public static final int broom = 0x7f010001;
    public static final int button = 0x7f010002;
    public static final int camera = 0x7f010003;
    public static final int icon = 0x7f010004;
    public static final int in_panel = 0x7f010005;
    public static final int launcher_background = 0x7f010006;
    public static final int launcher_foreground = 0x7f010007;
    public static final int mini_out = 0x7f010008;
    public static final int mini_panel = 0x7f010009;
    public static final int mini_primary = 0x7f01000a;
    public static final int mini_project = 0x7f01000b;
    public static final int mini_secondary = 0x7f01000c;
    public static final int mini_task = 0x7f01000d;
    public static final int modulfab_launcher = 0x7f01000e;
    public static final int modulfab_launcher_legacy = 0x7f01000f;
    public static final int modulfab_logo = 0x7f010010;
    public static final int modulfab_mini_logo = 0x7f010011;
    public static final int notification_delivery = 0x7f010012;
    public static final int out_panel = 0x7f010013;
    public static final int panel = 0x7f010014;
    public static final int primary = 0x7f010015;
    public static final int receipt = 0x7f010016;
    public static final int ruler = 0x7f010017;
  }
  public static final class id {
    public static final int __arcore_cancelButton = 0x7f020000;
    public static final int __arcore_continueButton = 0x7f020001;
    public static final int __arcore_messageText = 0x7f020002;
    public static final int body = 0x7f020003;
    public static final int cleanup = 0x7f020004;
    public static final int complete = 0x7f020005;
    public static final int date = 0x7f020006;
    public static final int description = 0x7f020007;
    public static final int finish_task = 0x7f020008;
    public static final int footer = 0x7f020009;
    public static final int guide = 0x7f02000a;
    public static final int hour_dock = 0x7f02000b;
    public static final int hours = 0x7f02000c;
    public static final int hoursNote = 0x7f02000d;
    public static final int meal = 0x7f02000e;
    public static final int mini_cleanup = 0x7f02000f;
    public static final int mini_finish = 0x7f020010;
    public static final int mini_finish_label = 0x7f020011;
    public static final int mini_in = 0x7f020012;
    public static final int mini_out = 0x7f020013;
    public static final int mini_project = 0x7f020014;
    public static final int mini_refresh = 0x7f020015;
    public static final int mini_settings = 0x7f020016;
    public static final int mini_status = 0x7f020017;
    public static final int mini_task = 0x7f020018;
    public static final int nextLabel = 0x7f020019;
    public static final int note = 0x7f02001a;
    public static final int panel_back = 0x7f02001b;
    public static final int panel_confirm = 0x7f02001c;
    public static final int panel_count = 0x7f02001d;
    public static final int panel_detail = 0x7f02001e;
    public static final int panel_label = 0x7f02001f;
    public static final int panel_next = 0x7f020020;
    public static final int panel_prev = 0x7f020021;
    public static final int panel_status = 0x7f020022;
    public static final int panel_title = 0x7f020023;
    public static final int project = 0x7f020024;
    public static final int punch = 0x7f020025;
    public static final int refresh = 0x7f020026;
    public static final int scan_qr = 0x7f020027;
    public static final int send_measure = 0x7f020028;
    public static final int send_receipt = 0x7f020029;
    public static final int settings = 0x7f02002a;
    public static final int state = 0x7f02002b;
    public static final int switch_task = 0x7f02002c;
    public static final int task = 0x7f02002d;
    public static final int timer = 0x7f02002e;
    public static final int title = 0x7f02002f;
  }
  public static final class layout {
    public static final int __arcore_education = 0x7f030000;
    public static final int board = 0x7f030001;
    public static final int board_compact = 0x7f030002;
    public static final int board_mini = 0x7f030003;
    public static final int board_panel = 0x7f030004;
  }
  public static final class mipmap {
    public static final int ic_launcher = 0x7f040000;
  }
  public static final class raw {
    public static final int keep_arcore = 0x7f050000;
  }
  public static final class string {
    public static final int __arcore_cancel = 0x7f060000;
    public static final int __arcore_continue = 0x7f060001;
    public static final int __arcore_install_app = 0x7f060002;
    public static final int __arcore_install_feature = 0x7f060003;
    public static final int __arcore_installing = 0x7f060004;
    public static final int widget_description = 0x7f060005;
    public static final int widget_mini_description = 0x7f060006;
  }
  public static final class xml {
    public static final int widget = 0x7f070000;
    public static final int widget_mini = 0x7f070001;
  }
}
