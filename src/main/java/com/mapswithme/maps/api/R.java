package com.mapswithme.maps.api;

public final class R
{
  public final static class drawable
  {
    public final static int gray = 0x7f020062;
    public final static int green = 0x7f020063;
    public final static int background_pattern = 0x7f02003a;
    public final static int btn_back_gray = 0x7f02003c;
    public final static int btn_back_gray_active = 0x7f02003d;
    public final static int btn_back_green = 0x7f02003e;
    public final static int btn_back_green_active = 0x7f02003f;
    public final static int btn_gray_selector = 0x7f020040;
    public final static int btn_green_selector = 0x7f020041;
    public final static int overflow = 0x7f020078;
    public final static int pattern = 0x7f020079;
    public final static int shadow = 0x7f02007f;
  }	

  public final static class layout
  {
    public final static int dlg_install_mwm = 0x7f03001a;
  }

  public final static class style
  {
    public final static int promoButton = 0x7f070015;
  }

  public final static class id
  {
    public final static int btn_pro = 0x7f0c0091;
  }

  public final static class string
  {
    public final static int mwm_should_be_installed = 0x7f060011;
    public final static int down_pro = 0x7f060012;
    public final static int url_pro = 0x7f060013;
  }
}
