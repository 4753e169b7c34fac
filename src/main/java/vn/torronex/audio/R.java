package vn.torronex.audio;

/**
 * Module-local generated resource constants; this module declares none.
 */
public final class R {
  private R() {
  }
}
