package com.belderio.video_player;

public final class R {
  private R() {}
}
