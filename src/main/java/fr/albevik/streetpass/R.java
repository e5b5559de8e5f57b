package fr.albevik.streetpass;

public final class R {
  private R() {}
}
