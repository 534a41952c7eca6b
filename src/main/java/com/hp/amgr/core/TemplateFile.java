/*
 * Manages one template definition XML file and the in-memory table of templates it holds, keyed by
 * their Ukey. Changes to the table are made while holding the lock returned by Data's
 * getSyncTemplates, except in create. In each path that writes, the whole file is rewritten and
 * mtime is set to the file's new modification time, so refresh does not re-read the file just
 * written. refresh brings the table in line with the file on disk when it is newer, by adding,
 * adopting or removing templates. The corresponding create, update or remove events are raised for
 * each change.
 */
package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;
import com.hp.amgr.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

import org.xml.sax.SAXParseException;

public class TemplateFile
  implements Serializable
  {
  static Logger logger = Logger.getLogger("am.template");
  static final String SEPARATOR = System.getProperty("file.separator");
  static final String SUFFIX = ".atd";  /* AM TemplateDefinition file */

  static TemplateFileParser parser = new TemplateFileParser();

  File file = null;
  /**
   * Holds the file's last-modified time as last seen by this object; refresh re-parses only when
   * the file is newer than this value.
   */
  long mtime = 0;   /* modification time: 0 == non-existent */
  Hashtable templates = new Hashtable();
  /**
   * Set by a failed parse and cleared by the next successful one, together with parseError.
   */
  boolean parseErrorSeen = false;
  String parseError = null;

  public TemplateFile(String filename)
    { 
    this.file = new File(filename); 
    }

  public TemplateFile(Template template)
   throws AmExceptionDuplicateObject
   {
   Properties properties = Properties.getProperties();
   // User templates go under <dataroot>/templates/local, named from the template's filename
   // converted by Util.toFilename plus the .atd suffix.
   String userRoot = properties.getProperty("dataroot")
                     + SEPARATOR
                     + "templates"
                     + SEPARATOR
                     + "local"; 
   String filename = userRoot
                     + SEPARATOR
                     + Util.toFilename(template.getFilename())
                     + SUFFIX;
   this.file = new File(filename);
   }

  public void create(Template template) throws AmExceptionDuplicateObject
    { 
    // Any old file is removed first; if it cannot be removed, nothing is stored and the
    // duplicate-object exception is raised.
    if (file.exists() && !file.delete())
      throw new AmExceptionDuplicateObject("Old template file exists. Can not remove and create a new template file,"+getName());
    templates.put(template.getUkey(), template);
    write();
    mtime = file.lastModified();
    Data.getData().addEventable(template); 
    Event.create(EventType.Type.TEMPLATE_CREATE, template);
    }

  /*
   * Writes the template into this file, adding it or updating the existing one.
   * @throws AmExceptionDuplicateObject when the existing file can't be deleted or the file can't be written
   */
  public void update(Template template) throws AmExceptionDuplicateObject
    {
    boolean isNew = false;
    DataInterfaceThick data = Data.getData();
    synchronized (data.getSyncTemplates()) {
      // The existing file is deleted before rewriting; if deletion fails, the table is left
      // untouched.
      if (file.exists())
        {
        if (!file.delete())
          throw new AmExceptionDuplicateObject("Can't overwrite exist template file " + getName());

        else
          logger.info("update exist template file "+getName());
        }

      // An already known template is updated in place through adopt, so holders of that object see
      // the new values; only a genuinely new one is stored and registered with Data.
      Template currT = (Template) templates.get(template.getUkey());
      if (currT == null) {
        currT = template;
        templates.put(template.getUkey(), template);
        isNew = true;
        }
      else
        currT.adopt(template);
   
      write();
      mtime = file.lastModified();
      if (isNew) {
        data.addEventable(template);
        Event.create(EventType.Type.TEMPLATE_CREATE, currT);
        }
      else
        Event.create(EventType.Type.TEMPLATE_UPDATE, currT);
      }
    }

  public void deleteTemplate(Template t) throws AmException
   {
   DataInterfaceThick data = Data.getData();
   synchronized (data.getSyncTemplates()) {
     if (!templates.containsKey(t.getUkey())) {
       throw new AmExceptionMissingEntity(t, "Can not find template to delete!");
        }
    
     templates.remove(t.getUkey());
     // When the last template is removed, the file itself is deleted instead of writing an empty
     // applications element.
     if (templates.size()==0) {
       //remove template file for it has empty content
       if (!file.delete())
         throw new AmException("Can not delete template file!");
   
       else
         logger.info("Delete template file "+getName()+" for last template in it is deleted.");
       }
     else {
       write();
       mtime = file.lastModified();
       }
   
     logger.info("Delete template " + t.getUkey());
     // The event text is built before trash, because trash nulls the platform that getNameUnique
     // reads.
     Event.create(EventType.Type.TEMPLATE_REMOVE, t.getName()+t.getNameUnique());
     t.trash();
     }
   }

  public Template[] getTemplates()
    { 
    DataInterfaceThick data = Data.getData();
    synchronized (data.getSyncTemplates()) {
      return Template.toArray(templates);
      }
    }

  /**
    * Returns a Template with the specified ukey, or null when not found.
    */
  public Template getTemplate(Ukey ukey)
    {
    if (ukey==null)
      return null;
    DataInterfaceThick data = Data.getData();
    synchronized (data.getSyncTemplates()) {
      return (Template) templates.get(ukey);
      }
    }

  public int getTemplateCount()
    { 
    DataInterfaceThick data = Data.getData();
    synchronized (data.getSyncTemplates()) {
      return templates.size();
      }
    }

  public String getName()
    {
    return file.getAbsolutePath();
    }

  /*
   * Re-reads the file when it was modified and brings the templates in line with it.
   */
  public void refresh()
    {
    DataInterfaceThick data = Data.getData();
    synchronized (data.getSyncTemplates()) {
     if (file.exists())
        {
        // Only a file modified since the last read or write is parsed; otherwise nothing changes.
        if (file.lastModified() > mtime)
          {
          logger.info("reading template file "+file.getAbsolutePath());

          Hashtable parsedTs = null;
          try {
            parsedTs = parser.parse(file);
            }
          catch (Exception e) {
            parseErrorSeen = true;
            parseError = e.getMessage();
            // For XML syntax errors, the line number is appended to the stored message.
            if (e instanceof SAXParseException)
              parseError += " at line " + ((SAXParseException) e).getLineNumber();
            }
          // mtime advances even when parsing fails, so the same broken file is not parsed again
          // until it is modified.
          mtime = file.lastModified();

          if (parsedTs==null) {
            logger.warning("skipping "+file.getAbsolutePath()+"; parsing errors");
            // On a parse error, the templates already loaded are kept unchanged.
            return;
            }
            
          parseErrorSeen = false;
          parseError = null;

          Enumeration e = parsedTs.elements();
          while (e.hasMoreElements())
            {
            Template tempT = (Template) e.nextElement();
            Template realT = (Template) templates.get(tempT.getUkey());
            if (realT == null)
              {
              logger.info("new template: " + tempT.getName());
              templates.put(tempT.getUkey(), tempT);
              data.addEventable(tempT);
              Event.create(EventType.Type.TEMPLATE_CREATE, tempT);
              }
            else 
              {
              logger.info("reloaded template: " + tempT.getName());
              // An existing template with the same key is adopted, and announced, only when
              // isUpdated reports a difference, which avoids update events for unchanged
              // templates.
              if (realT.isUpdated(tempT))
                {
                realT.adopt(tempT);
                Event.create(EventType.Type.TEMPLATE_UPDATE, realT);
                }
              }
            }

          e = templates.elements();
          while (e.hasMoreElements())
            {
            Template realT = (Template) e.nextElement();
            // Templates whose keys no longer appear in the parsed file are dropped and announced
            // as removed.
            if (!parsedTs.containsKey(realT.getUkey()))
              {
              logger.info("deleted template: " + realT.getName());
              boolean ok = templates.remove(realT.getUkey())!=null;
              assert ok : ("failed to remove template");
              Event.create(EventType.Type.TEMPLATE_REMOVE, realT.getName()+realT.getNameUnique());
              }
            }
          }

        else
          logger.info("skipping "+file.getAbsolutePath()+"; not modified");
        }

      else {
        logger.info("template file is gone: "+file.getAbsolutePath());
        // A vanished file means every template it held is removed, with a remove event for each.
        java.util.Enumeration e = templates.elements();
        while (e.hasMoreElements()) {
          Template t = (Template) e.nextElement();
          logger.info("deleting template "+t.getName()+" for "+file.getAbsolutePath());
          templates.remove(t.getUkey());
          Event.create(EventType.Type.TEMPLATE_REMOVE, t.getName()+t.getNameUnique());
          }
        }
      }
    }


  /*
   * returns true if the file exists
   */
  public boolean validate()
    {
    if (!file.exists())
      return false;
    return true;
    }


  protected void write() throws AmExceptionDuplicateObject
    {
    try {
      FileOutputStream os = new FileOutputStream(file);
      // The writer is created with auto-flush and UTF-8, matching the encoding named in the XML
      // declaration.
      PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8), true);
      pw.println("<?xml version='1.0' encoding='utf-8'?>");
      pw.println("<!--");
      pw.println("  * This is an AM-written application template definition.");
      pw.println("  -->");
      pw.println("<applications>");
      Enumeration e = templates.elements();
      while (e.hasMoreElements())
        {
        Template t = (Template)e.nextElement();
        t.write(pw);
        }
      pw.println("</applications>");
      pw.close();
      // PrintWriter does not throw on I/O errors, so checkError after close is how a failed write
      // is detected.
      if (pw.checkError())
        throw new AmExceptionDuplicateObject(getName(), "Can not write template file " + getName());
      }
    catch (FileNotFoundException e) 
      {
      logger.warning("TemplateFile.write() caught "+e);
      // A file that cannot be opened is logged and reported with the same exception type as other
      // write failures.
      throw new AmExceptionDuplicateObject(getName(), "Can not write template file " + getName() + ": " + e.getMessage());
      }
    }

  public boolean hasError()
     {
     return parseErrorSeen;
     }

  public String getParseError()
    {
    return parseError;
    }
  }
