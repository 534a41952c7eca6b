/*
 * Gives subclasses power-of-two size constants, a logger and the handle from Data.getData(); it
 * has no methods.
 */
package com.hp.amgr.ui.sim2.graphics;

import com.hp.amgr.core.Data;
import com.hp.amgr.core.DataInterfaceThin;

import java.util.logging.Logger;

public class Image {

  protected final int K2 = 1024;
  protected final int M2 = K2*K2;
  /**
   * 1024 cubed is 1073741824, which still fits in an int.
   */
  protected final int G2 = M2*K2;

  protected Logger logger = Logger.getLogger("am.image");
  protected final DataInterfaceThin data = Data.getData();

}
