package com.belderio.pix_image_thumbnail;

public final class R {
  private R() {}
}
