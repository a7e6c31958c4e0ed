/*
 * Holds shared constants: a version string with a title built from it, fonts in plain and bold
 * weights at fixed point sizes, and a set of date format patterns. Interface fields are implicitly
 * public, static and final, so every class that implements or names this interface shares the same
 * single instances, including the DateFormat objects.
 */
package Constants;

import java.awt.Font;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

//( Start of interface "CL_Constants" )================
public interface CL_Constants
{
  public static final String  VERSION			    	        = "2025.0.0";
  /**
   * The title is concatenated from VERSION when the interface is initialized, so changing VERSION
   * also changes the title.
   */
  public static final String  SOFTWARE			    	            = "SampleVendor FilesZip v" + VERSION;

  /**
   * Every font here uses the same family name; if that family is not installed, AWT falls back to
   * its default logical font.
   */
  public static final Font FONT_ARIAL_PLAIN_11 = new Font( "Arial Unicode MS", Font.PLAIN, 11 );
  public static final Font FONT_ARIAL_PLAIN_12 = new Font( "Arial Unicode MS", Font.PLAIN, 12 );
  public static final Font FONT_ARIAL_PLAIN_14 = new Font( "Arial Unicode MS", Font.PLAIN, 14 );
  public static final Font FONT_ARIAL_PLAIN_16 = new Font( "Arial Unicode MS", Font.PLAIN, 16 );

  /**
   * The bold sizes run from 11 up to 24 points, while the plain set above stops at 16.
   */
  public static final Font FONT_ARIAL_BOLD_11 = new Font( "Arial Unicode MS", Font.BOLD, 11 );
  public static final Font FONT_ARIAL_BOLD_12 = new Font( "Arial Unicode MS", Font.BOLD, 12 );
  public static final Font FONT_ARIAL_BOLD_14 = new Font( "Arial Unicode MS", Font.BOLD, 14 );
  public static final Font FONT_ARIAL_BOLD_16 = new Font( "Arial Unicode MS", Font.BOLD, 16 );
  public static final Font FONT_ARIAL_BOLD_18 = new Font( "Arial Unicode MS", Font.BOLD, 18 );
  public static final Font FONT_ARIAL_BOLD_20 = new Font( "Arial Unicode MS", Font.BOLD, 20 );
  public static final Font FONT_ARIAL_BOLD_24 = new Font( "Arial Unicode MS", Font.BOLD, 24 );

  /**
   * This is the only monospaced entry, and it comes in a single plain 12-point size.
   */
  public static final Font FONT_COURIER_PLAIN_12 = new Font( "Courier", Font.PLAIN, 12 );

  // DateFormat
  public static final DateFormat DATEFORMATHHmm                     = new SimpleDateFormat("HH:mm");
  /**
   * HH is the 24-hour clock, so 3:05:09 in the afternoon formats as 15:05:09.
   */
  public static final DateFormat DATEFORMATHHmmss                   = new SimpleDateFormat("HH:mm:ss");
  public static final DateFormat DATEFORMATyyyy			              = new SimpleDateFormat("yyyy");
  /**
   * With no separator, month 03 becomes 03 followed directly by the four-digit year.
   */
  public static final DateFormat DATEFORMATMMyyyy		              = new SimpleDateFormat("MMyyyy");
  public static final DateFormat DATEFORMATyyyyMMdd	    	        = new SimpleDateFormat("yyyyMMdd");
  /**
   * Here the day comes before the month, so month 03 and day 09 give yyyy0903, where yyyyMMdd
   * above gives yyyy0309.
   */
  public static final DateFormat DATEFORMATyyyyddMM		              = new SimpleDateFormat("yyyyddMM");
  /**
   * Month comes first here and day first in ddMMyyyy below, so month 03 and day 09 give 03/09 here
   * and 09/03 there.
   */
  public static final DateFormat DATEFORMATMMddyyyy                 = new SimpleDateFormat("MM/dd/yyyy");
  public static final DateFormat DATEFORMATddMMyyyy			            = new SimpleDateFormat("dd/MM/yyyy");
  public static final DateFormat DATEFORMATMMddyyyyHHmm             = new SimpleDateFormat("MM/dd/yyyy HH:mm");
  public static final DateFormat DATEFORMATddMMyyyyHHmm		          = new SimpleDateFormat("dd/MM/yyyy HH:mm");
  public static final DateFormat DATEFORMATMMddyyyyHHmmss           = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
  public static final DateFormat DATEFORMATddMMyyyyHHmmss		        = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
  public static final DateFormat DATEFORMATyyyyMMddHHmm	        	  = new SimpleDateFormat("yyyyMMddHHmm");
  public static final DateFormat DATEFORMATyyyyddMMHHmm	    	      = new SimpleDateFormat("yyyyddMMHHmm");
  /**
   * Every field has a fixed width, so strings in this pattern sort in the same order as the times
   * they encode.
   */
  public static final DateFormat DATEFORMATyyyyMMddHHmmss           = new SimpleDateFormat("yyyyMMddHHmmss");
  public static final DateFormat DATEFORMATyyyyddMMHHmmss	    	    = new SimpleDateFormat("yyyyddMMHHmmss");
};
