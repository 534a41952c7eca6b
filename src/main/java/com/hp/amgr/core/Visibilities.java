package com.hp.amgr.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;

public class Visibilities extends Accessor{

  java.util.Properties visibilities=null;
  /*
   * Ensure we only have one Visibilities object.
   */
  protected static Visibilities singleton=null;

  static{
    singleton = new Visibilities();
  }

  protected Visibilities(){
    visibilities=new java.util.Properties();
    
    /*
     * If we can't read visibilities, carry on anyway.
     */
    if(!read()){
    }
  }

  public static Visibilities getVisibilities(){
    return singleton;
  }

  // Test if we have a particular key.
  public boolean haveVisibility(String name){
    return visibilities.getProperty(name)!=null;
  }

  // Return specified visibility key.
  public String getVisibility(String name){
    return visibilities.getProperty(name);
  }

  // Set a new visibility value and persist the visibilities.
  public void setVisibility(String name,boolean value){
    if(value){
      visibilities.setProperty(name,"true");
    }
    else{
      visibilities.setProperty(name,"false");
    }
    write();
  }

  /*
   * read the default visibilities file from hard disk. Return whether
   * successful.
   */

  private boolean read(){
    Properties properties=Properties.getProperties();
    String visiRoot=properties.getProperty("dataroot");
    String visiFile=visiRoot+SEPARATOR+"visibilities";
    try{
      File file=new File(visiFile);
      try(FileInputStream is=new FileInputStream(file)){
        visibilities.load(is);
      }
      return true;
    }catch(IOException e){
      return false;
    }
  }

  // Write the default visibilities file to hard disk
  private void write(){
    Properties properties=Properties.getProperties();
    String visiRoot=properties.getProperty("dataroot");
    String visiFile=visiRoot+SEPARATOR+"visibilities";
    File dir=new File(visiRoot);
    if(!dir.exists()&&!dir.mkdirs()){
      logger.severe("failed to mkdir "+visiRoot);
      System.exit(1);
    }
    write(visiFile,visibilities,"AM visibilities");
  }

  // Write a named Properties file to disk. Exit if not successful
  private void write(String fileName,java.util.Properties props,String header){
    File file=null;
    try{
      file=new File(fileName);
      file.createNewFile();
    }catch(IOException e){
      logger.log(Level.SEVERE,"io exception creating "+fileName,e);
      System.exit(1);
    }

    try(FileOutputStream os=new FileOutputStream(file)){
      props.store(os,header);
    }catch(IOException e){
      logger.log(Level.SEVERE,"io exception storing "+fileName,e);
      System.exit(1);
    }
  }

}
