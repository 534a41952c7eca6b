package com.hp.amgr.ui.sim2.util;

import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.ui.sim2.AmScreen;
import com.hp.amgr.util.Ukey;

/**
 * class used to encode an href
 */
public class 
Href
{
    public static final String ROOT = "/amgr/main";

    private boolean tornoff;
    private String view;
    String s = null;

    /**
     * create a new Href object
     * @param view the view name
     * @param tornoff true if a tornoff required
     */
    public Href(String view, boolean tornoff)
    {
        s = "javascript:toView('"+view+"');";
        this.view = view;
        this.tornoff = tornoff;
    }

    /**
     * create a new Href object
     * @param view the view name
     * @param key the key to return to this view
     * @param tornoff true if a tornoff required
     */
    public Href(String view, String key, boolean tornoff)
    {
        s = "javascript:toViewKey('"+view+"','"+escapeQuotation(key)+"');";
        this.view = view;
        this.tornoff = tornoff;
    }

    /**
     * create a new Href object
     * @param view the view name
     * @param ukey the key to return to this view
     * @param tornoff true if a tornoff required
     */
    public Href(String view, Ukey ukey, boolean tornoff)
    {
        // A null key still builds a link, passing the literal key "unk".
        if (ukey == null)
        {
            s = "javascript:toViewKey('"+view+"','unk');";
        }
        else
        {
            s = "javascript:toViewKey('"+view+"','"+escapeQuotation(ukey.toString())+"');";
        }
        this.view = view;
        this.tornoff = tornoff;
    }

    /**
     * escape ' chars
     * @param str the string to be escaped
     * @return escaped string
     */
    private static String 
    escapeQuotation(String str)
    {
	if (str != null)
	{
	    // In a replaceAll replacement a backslash is itself an escape, so "\\\\'" in source emits
	    // a single backslash before each quote, keeping the JavaScript string literal closed
	    // correctly.
	    return str.replaceAll("'", "\\\\'");
	}
	return str;
    }

    /**
     * returns href.toString, the string is javascript method called by the href
     * @return href string
     */
    @Override
    public String 
    toString()
    {
        return s;
    }

    /**
     * return an href with a label
     * @param text label
     * @return href string
     */
    public String
    getLinkHtml(String text)
    {
        // A torn-off link to a view that cannot be torn off is reduced to its bare label with no
        // anchor.
        if (tornoff && AmScreen.notTearoffableViews.contains(view))
        {
            return text;
        }
        else
        {
            // The script is passed through HtmlUtil.transform because it sits inside a
            // double-quoted attribute.
            return "<a href=\"" + HtmlUtil.transform(s) + "\">" + text + "</a>";
        }
    }

}
