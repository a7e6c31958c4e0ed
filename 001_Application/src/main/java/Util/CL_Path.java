package Util;

import Application.CL_Application;

//( Beginning of class "CL_Path" )================
public class CL_Path
{
  //( Method ) ===========================================
  // The default path is the folder the installer runs in.
  public static String getDefault( )
  {
    // Returns the DEFAULT_JAR constant as it stands. Nothing is resolved or checked here.
    return CL_Application.DEFAULT_JAR;
  }
}
