/*
 * Declares a contract for objects exposing a readable and writable visibility flag.
 */
package com.hp.amgr.core;

public interface Visible{
  boolean isVisible();

  void setVisible(boolean flag);
}
