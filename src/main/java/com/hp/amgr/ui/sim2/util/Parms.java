package com.hp.amgr.ui.sim2.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * map request paramaters
 */
public class Parms
{
    Map map = null;
    String key;
    long lastUpdate;

    /**
     * create a Parms object
     */
    public
    Parms()
    {
        map = new HashMap();
    }

    /**
     * create a new Parms object
     * @param map map used to store paramaters
     */
    public
    Parms(Map map)
    {
        this.map = new HashMap(map);
    }

    /**
     * create a new Parms object using the given map directly
     */
    public
    Parms(Map map, long lu)
    {
        this.map = map;
        lastUpdate = lu;
    }

    /**
     * Returns true if  request got the named parameter
     * @param name the name of the paramater
     * @return true if  request got the named parameter
     */
    public boolean
    have(String name)
    {
        String a[] = (String[]) map.get(name);
        if (a == null || a.length < 1)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns true if  request got request parameter name and value
     * @param name the name of the paramater
     * @param value value of the paramater
     * @return true if  request got request parameter name and value
     */
    public boolean
    haveValue(String name, String value)
    {
        String a[] = (String[]) map.get(name);
        if (a == null || a.length < 1)
        {
            return false;
        }
        for (int i = 0; i < a.length; i++)
        {
            if (a[i].equals(value))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns all values of the specified parameter as String array, null is returned
     * if not exists
     * @param name the name of the paramater
     * @return all values of the specified parameter as a String array
     */
    public String[]
    get(String name)
    {
        return (String[]) map.get(name);
    }

    /**
     * Returns the first value of the specified parameter as a String, null is returned
     * if not exists
     * @param name the name of the paramater
     * @return first value of the specified parameter as a String
     */
    public String
    get1(String name)
    {
        String a[] = (String[]) map.get(name);
        if (a == null || a.length < 1)
        {
            return null;
        }
        return a[0];
    }

    /**
     * Returns the first value of the specified parameter as a trimmed String, null
     * is returned if not exists
     * @param name the name of the paramater
     * @return first value of the specified parameter as a trimmed String
     */
    public String
    getTrimmedValue(String name)
    {
        String value = get1(name);
        return (value == null)?null:value.trim();

    }

    /**
     * Set the parm with the name and value
     * @param name name of the paramater
     * @param value the value of the paramater
     */
    public void
    set(String name, String value)
    {
        String a[] = new String[1];
        a[0] = value;
        map.put(name, a);
    }

    /**
     * Set the parm with the name and boolean value transformed to a String
     * @param name name of the parameter
     * @param value the value of the parameter
     */
    public void
    set(String name, boolean value)
    {
        String a[] = new String[1];
        a[0] = value?"true":"false";
        map.put(name, a);
    }

    /**
     * Set the parm with the name and long value transformed to a String
     * @param name name of the parameter
     * @param value the value of the parameter
     */
    public void
    set(String name, long value)
    {
        String a[] = new String[1];
        a[0] = Long.toString(value);
        map.put(name, a);
    }

    /**
     * returns a string representing the paramater
     * @return string
     */
    @Override
    public String
    toString()
    {
        String s = "";
        if (map != null)
        {
            Set keys = map.keySet();
            for (Iterator iter = keys.iterator(); iter.hasNext();)
            {
                String key = (String) iter.next();
                String values[] = (String[]) map.get(key);
                String v = "";
                for (int i = 0; i < values.length; i++)
                {
                    if (v.length() > 0)
                    {
                        v += ",";
                    }
                    v += "\"" + values[i] + "\"";
                }
                if (s.length() > 0)
                {
                    s += " ";
                }
                s += key + "=" + v;
            }
        }
        return s;
    }

    /**
     * returns first key starting with keystart
     * @param keystart string
     * @return the key
     */
    public String
    getKeyStartingWith(String keystart)
    {
        if (map != null)
        {
            Set keys = map.keySet();
            for (Iterator iter = keys.iterator(); iter.hasNext();)
            {
                String key = (String) iter.next();
                if (key.startsWith(keystart))
                {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * remove a key value from Parms object
     * @param key the key paramater
     */
    public void
    remove(String key)
    {
        map.remove(key);
    }

    /**
     * if map is empty
     * @return true if map is empty
     */
    public boolean
    isEmpty()
    {
        return map.isEmpty();
    }

    /**
     * return map size
     * @return map size
     */
    public int
    size()
    {
        return map.size();
    }

    /**
     * return value of key
     * @return value of key
     */
    public String
    getKey()
    {
        return key;
    }

    /**
     * set value of key
     * @param key
     */
    public void
    setKey(String key)
    {
        this.key = key;
    }

    /**
     * return value of last Update
     * @return lastUpdate
     */
    public long
    getLastUpdate()
    {
        return lastUpdate;
    }

    /**
     * set value of last Update
     * @param lastUpdate
     */
    public void
    setLastUpdate(long lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    /**
     * return if paramaters are in min state
     * @return true if only "v", or only "v" and "key", are set
     */
    public boolean
    isMinState()
    {
        if (have("v") && map.size() == 1)
        {
            return true;
        }
        if (have("v") && have("key") && map.size() == 2)
        {
            return true;
        }
        return false;
    }

    /**
     * return map
     * @return map
     */
    public Map
    getMap()
    {
        return map;
    }
}
