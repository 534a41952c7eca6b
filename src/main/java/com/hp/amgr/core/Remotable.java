/*
 * Declares two abstract methods: one returns a Ukey, one tests a Ukey.
 */
package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

public interface Remotable {

  public Ukey getUkey();

  /**
   * Implementations define when a given Ukey counts as belonging.
   */
  public boolean belongs(Ukey machine);

}
