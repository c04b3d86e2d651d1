package ai.sytalio.print;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_print = 2131165278;
    public static int bg_main = 2131165263;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131558429;
    public static int call_support = 2131558454;
    public static int code_hint = 2131558455;
    public static int conn_bluetooth = 2131558456;
    public static int conn_builtin = 2131558457;
    public static int conn_network = 2131558458;
    public static int conn_usb = 2131558459;
    public static int connected = 2131558460;
    public static int not_connected = 2131558475;
    public static int last_print = 2131558472;
    public static int none_saved = 2131558474;
    public static int no_printers = 2131558473;
    public static int unassigned = 2131558494;
    public static int btn_printers = 2131558440;
    public static int btn_background = 2131558435;
    public static int btn_logs = 2131558439;
    public static int btn_update = 2131558446;
    public static int version = 2131558501;
    public static int notif_channel = 2131558476;
    public static int notif_channel_update = 2131558477;
    public static int notif_running = 2131558478;
    public static int notif_update_title = 2131558480;
    public static int notif_update_text = 2131558479;
    public static int starting = 2131558490;
    public static int background_explain = 2131558430;
    public static int printers_title = 2131558485;
    public static int editor_title = 2131558462;
    public static int editor_hint = 2131558461;
    public static int field_ip = 2131558466;
    public static int field_port = 2131558468;
    public static int field_name = 2131558467;
    public static int btn_find = 2131558438;
    public static int searching = 2131558489;
    public static int found_count = 2131558469;
    public static int found_none = 2131558471;
    public static int found_header = 2131558470;
    public static int saved_header = 2131558487;
    public static int unconfirmed = 2131558496;
    public static int btn_rename = 2131558442;
    public static int btn_test = 2131558444;
    public static int btn_remove = 2131558441;
    public static int btn_add = 2131558433;
    public static int btn_add_ip = 2131558434;
    public static int btn_close = 2131558437;
    public static int btn_cancel = 2131558436;
    public static int btn_save = 2131558443;
    public static int btn_test_print = 2131558445;
    public static int update_how = 2131558497;
    public static int usb_allow_hint = 2131558498;
    public static int usb_denied = 2131558499;
    public static int usb_unplugged = 2131558500;
    public static int bt_permission_hint = 2131558432;
    public static int bt_pair_hint = 2131558431;
    public static int already_added = 2131558427;
    public static int err_ip = 2131558463;
    public static int err_name = 2131558464;
    public static int remove_confirm = 2131558486;
    public static int err_name_taken = 2131558465;
    public static int office_printer = 2131558481;
    public static int test_sent = 2131558493;
    public static int test_failed = 2131558492;
    public static int printer_problem = 2131558484;
    public static int paper_80 = 2131558483;
    public static int paper_58 = 2131558482;
    public static int unassigned_zh = 2131558495;
  }

  public static final class style {
    private style() {}

    public static int MainText = 2131624097;
    public static int Theme_SytaLioPrint = 2131624203;
  }

  public static final class id {
    private id() {}

    public static int btnBackground = 2131230785;
    public static int call = 2131230790;
    public static int code = 2131230795;
    public static int version = 2131230907;
    public static int lastPrint = 2131230823;
    public static int printerNotice = 2131230840;
    public static int status = 2131230875;
    public static int statusSub = 2131230876;
    public static int btnPrinters = 2131230787;
    public static int btnLogs = 2131230786;
    public static int btnUpdate = 2131230788;
    public static int devBadge = 2131230803;
    public static int rtId = 2131230847;
    public static int rtName = 2131230848;
    public static int rtSub = 2131230849;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;
  }

  public static final class xml {
    private xml() {}

    public static int usb_printers = 2131755008;
  }
}
