package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

/** Objects that can generate events
 */

public interface Eventable 
{
    /** return the name of the object
     */

    public String getName();

    /** unique key
     */

    public Ukey getUkey();

    /** event name.
     * used to encode any needed ancillary arguments
     */

    public String getNameUnique();

    public boolean detect();

    public void setDetect(boolean d);
}
