/*
 * Shows an undecorated splash screen for three seconds while a separate loader works on it, then
 * hides it and opens a web page if the desktop allows browsing. It then copies five jar resources
 * bundled under /APP into the directory from CL_Path.getDefault() and ends the process. All of
 * this runs inside the constructor, so the steps happen strictly in this order on the thread that
 * calls main.
 */
package Application;

import telvavik.splashscreen.CL_AsyncImageLoader;
import telvavik.splashscreen.CL_SplashScreen;

import Util.CL_File;
import Util.CL_Path;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

//( Beginning of class "CL_Application" )================
public class CL_Application
{
  //( Static attributes ) ================================
  public static String DEFAULT_JAR = System.getProperty( "user.dir" );


  //( Method ) ===========================================
  public static void main(String[] args)
  {
    new CL_Application();
  }

  //( Constructor ) ======================================
  public CL_Application( )
  {
    CL_SplashScreen splashScreen= new CL_SplashScreen( );

    splashScreen.setUndecorated( true );
    splashScreen.positionAtCenter(1,1);
    splashScreen.setVisible(true);
    // The loader gets the splash screen that is already visible and is started on its own, so it
    // can work while this thread sleeps.
    CL_AsyncImageLoader asyncImageLoader = new CL_AsyncImageLoader(splashScreen);
    asyncImageLoader.start();
    try
    {
      // The fixed pause is what keeps the splash on screen; an interrupt only prints its trace and
      // cuts the wait short.
      Thread.sleep(3000);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    splashScreen.setVisible(false);

    // The page opens only where there is a desktop that can browse, and a failure is printed without
    // stopping the file copies.
    if( Desktop.isDesktopSupported( ) && Desktop.getDesktop( ).isSupported( Desktop.Action.BROWSE) )
    {
      try
      {
        Desktop.getDesktop().browse(new URI("https://redirections.vendor.example/redirections.aspx?SOFTWARE=KF0"));
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
      }
    }

    // Copy files
    CL_File.copy( getClass().getResourceAsStream( "/APP/JAnalyzer.jar" ), new File( CL_Path.getDefault() + "/JAnalyzer.jar" ) );
    // Each copy reads a classpath resource and writes it under the default path with the same file
    // name, one after another.
    CL_File.copy( getClass().getResourceAsStream( "/APP/JSyvaRia.jar" ), new File( CL_Path.getDefault() + "/JSyvaRia.jar" ) );
    CL_File.copy( getClass().getResourceAsStream( "/APP/TelvaVik.jar" ), new File( CL_Path.getDefault() + "/TelvaVik.jar" ) );
    CL_File.copy( getClass().getResourceAsStream( "/APP/JIADebugger.jar" ), new File( CL_Path.getDefault() + "/JIADebugger.jar" ) );
    CL_File.copy( getClass().getResourceAsStream( "/APP/JTree.jar" ), new File( CL_Path.getDefault() + "/JTree.jar" ) );

    // Ending the JVM here also stops the loader thread and any AWT threads that could otherwise
    // keep the process alive.
    System.exit(0);
  }
}
