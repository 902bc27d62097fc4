package com.example.ins_padlock_integration;

public final class R {
  private R() {}

  public static final class array {
    public static int channel_conf = 0x7f030000;

    private array() {}
  }

  public static final class color {
    public static int black = 0x7f060021;
    public static int ineo = 0x7f060036;
    public static int navy = 0x7f060043;
    public static int purple_200 = 0x7f06004e;
    public static int purple_500 = 0x7f06004f;
    public static int purple_700 = 0x7f060050;
    public static int teal_200 = 0x7f06005d;
    public static int teal_700 = 0x7f06005e;
    public static int white = 0x7f060063;

    private color() {}
  }

  public static final class drawable {
    public static int btn_cancel = 0x7f08004f;
    public static int btn_start = 0x7f080058;
    public static int ic_launcher_background = 0x7f08005f;
    public static int loading_notif = 0x7f080060;
    public static int logo = 0x7f080061;
    public static int main_menu_button = 0x7f080062;
    public static int nfc = 0x7f080063;
    public static int nok = 0x7f080064;
    public static int ok = 0x7f080072;
    public static int progress = 0x7f080073;

    private drawable() {}
  }

  public static final class id {
    public static int NFCREADY = 0x7f090004;
    public static int approachDisplay = 0x7f09004e;
    public static int bleConnected = 0x7f09005c;
    public static int bleConnectedtxt = 0x7f09005d;
    public static int cancelTest = 0x7f090067;
    public static int channelConf = 0x7f09006e;
    public static int choiceConf = 0x7f090071;
    public static int choicePage = 0x7f090072;
    public static int choiceProd = 0x7f090073;
    public static int configCNET = 0x7f090079;
    public static int configCNETtxt = 0x7f09007a;
    public static int configPage = 0x7f09007b;
    public static int findDevice = 0x7f0900a3;
    public static int findDevicetxt = 0x7f0900a4;
    public static int frame = 0x7f0900a8;
    public static int frameEnd = 0x7f0900a9;
    public static int ledOK = 0x7f0900c8;
    public static int ledOKtxt = 0x7f0900c9;
    public static int logoSimple = 0x7f0900d1;
    public static int logoSimpleEnd = 0x7f0900d2;
    public static int main_layout = 0x7f0900d3;
    public static int nextPadlock = 0x7f0900dd;
    public static int nfcOK = 0x7f0900de;
    public static int nfcOKtxt = 0x7f0900df;
    public static int progressBarSimple = 0x7f0900f5;
    public static int registreTXT = 0x7f0900fb;
    public static int rtcWrited = 0x7f090101;
    public static int rtcWritedtxt = 0x7f090102;
    public static int saveConfig = 0x7f090103;
    public static int sealID = 0x7f090109;
    public static int sealIDtxt = 0x7f09010a;
    public static int serviceBLE = 0x7f090116;
    public static int serviceBLEtxt = 0x7f090117;
    public static int startIntegration = 0x7f09012f;
    public static int stateIntegration = 0x7f090131;
    public static int txt1 = 0x7f090154;
    public static int txt2 = 0x7f090155;
    public static int unlockProgressing = 0x7f090158;
    public static int unlockProgressingtxt = 0x7f090159;
    public static int versionTXT = 0x7f09015c;

    private id() {}
  }

  public static final class layout {
    public static int end_layout = 0x7f0c001d;
    public static int main_layout = 0x7f0c0020;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_foreground = 0x7f0d0001;
    public static int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001c;
    public static int approach = 0x7f0e001d;
    public static int cancel_test = 0x7f0e0025;
    public static int next_padlock = 0x7f0e0066;
    public static int phone_test_ok = 0x7f0e006a;
    public static int please_continue = 0x7f0e006b;
    public static int start_integration = 0x7f0e0070;

    private string() {}
  }

  public static final class style {
    public static int Theme_INSPADLOCKINTEGRATION = 0x7f0f010d;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f110000;
    public static int data_extraction_rules = 0x7f110001;
    public static int nfc_tech_filter = 0x7f110002;

    private xml() {}
  }
}
