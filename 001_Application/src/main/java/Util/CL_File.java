package Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

//( Beginning of class "CL_File" )================
public class CL_File
{
  //( Method ) ===========================================
  // Writes the stream to the file, replacing it and making missing parent folders, then closes
  // the stream. A failure is printed and the caller goes on with its next copy.
  public static void copy( InputStream inputStream, File file )
  {
    // The stream is closed even when the copy fails. A null resource is allowed here because
    // try-with-resources skips closing a null.
    try( InputStream input = inputStream )
    {
      // A missing resource arrives as a null stream.
      if( input == null )
      {
        throw new FileNotFoundException( "Resource not found for " + file );
      }
      // The absolute form is taken because a bare relative name has a null parent. The result of
      // mkdirs is ignored, since it also returns false when the folders already exist.
      file.getAbsoluteFile( ).getParentFile( ).mkdirs( );
      // Without REPLACE_EXISTING, a second run would fail with FileAlreadyExistsException.
      Files.copy( input, file.toPath( ), StandardCopyOption.REPLACE_EXISTING );
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
}
