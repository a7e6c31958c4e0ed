/*
 * Shared constants for the application: a version string and the software label built from it,
 * preset fonts in one family at fixed sizes, and DateFormat patterns for times, years, months and
 * dates in several orders. Each value is created once, when the interface is initialised, and is
 * reached through the interface by static reference or by implementing it.
 */
package telvavik.constants;

import java.awt.Font;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * <p><b><i>TelvaVik</i> data constants</b>.</p>
 */
public interface CL_Constants {

  // TelvaVik version
  public static final String VERSION = "2026.7.1";
  /**
   * The label is built from VERSION when the interface initialises, so changing VERSION updates
   * it.
   */
  public static final String SOFTWARE = "Northwind Softworks TelvaVik v" + VERSION;

  // Font
  public static final Font FONT_ARIAL_PLAIN_11 = new Font("Arial Unicode MS", Font.PLAIN, 11);
  public static final Font FONT_ARIAL_PLAIN_12 = new Font("Arial Unicode MS", Font.PLAIN, 12);
  public static final Font FONT_ARIAL_PLAIN_14 = new Font("Arial Unicode MS", Font.PLAIN, 14);
  public static final Font FONT_ARIAL_PLAIN_16 = new Font("Arial Unicode MS", Font.PLAIN, 16);
  public static final Font FONT_ARIAL_BOLD_11 = new Font("Arial Unicode MS", Font.BOLD, 11);
  public static final Font FONT_ARIAL_BOLD_12 = new Font("Arial Unicode MS", Font.BOLD, 12);
  public static final Font FONT_ARIAL_BOLD_14 = new Font("Arial Unicode MS", Font.BOLD, 14);
  public static final Font FONT_ARIAL_BOLD_16 = new Font("Arial Unicode MS", Font.BOLD, 16);
  public static final Font FONT_ARIAL_BOLD_18 = new Font("Arial Unicode MS", Font.BOLD, 18);
  public static final Font FONT_ARIAL_BOLD_20 = new Font("Arial Unicode MS", Font.BOLD, 20);
  public static final Font FONT_ARIAL_BOLD_24 = new Font("Arial Unicode MS", Font.BOLD, 24);
  /**
   * The only monospaced font here, for fixed-width text.
   */
  public static final Font FONT_COURIER_PLAIN_12 = new Font("Courier", Font.PLAIN, 12);

  // Date
  public static final DateFormat DATEFORMATHHmm = new SimpleDateFormat("HH:mm");
  /**
   * HH is the 24-hour hour, 00 to 23, so these patterns never print an AM/PM marker.
   */
  public static final DateFormat DATEFORMATHHmmss = new SimpleDateFormat("HH:mm:ss");
  public static final DateFormat DATEFORMATyyyy = new SimpleDateFormat("yyyy");
  public static final DateFormat DATEFORMATMMyyyy = new SimpleDateFormat("MMyyyy");
  public static final DateFormat DATEFORMATyyyyMMdd = new SimpleDateFormat("yyyyMMdd");
  /**
   * Day comes before month here, unlike the pattern above, so the two give different strings for
   * the same date whenever day and month differ.
   */
  public static final DateFormat DATEFORMATyyyyddMM = new SimpleDateFormat("yyyyddMM");
  /**
   * Month comes first, with slashes; the next pattern puts the day first, so the same date prints
   * differently in each.
   */
  public static final DateFormat DATEFORMATMMddyyyy = new SimpleDateFormat("MM/dd/yyyy");
  public static final DateFormat DATEFORMATddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
  public static final DateFormat DATEFORMATMMddyyyyHHmm = new SimpleDateFormat("MM/dd/yyyy HH:mm");
  public static final DateFormat DATEFORMATddMMyyyyHHmm = new SimpleDateFormat("dd/MM/yyyy HH:mm");
  public static final DateFormat DATEFORMATMMddyyyyHHmmss = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
  public static final DateFormat DATEFORMATddMMyyyyHHmmss = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
  public static final DateFormat DATEFORMATyyyyMMddHHmm = new SimpleDateFormat("yyyyMMddHHmm");
  public static final DateFormat DATEFORMATyyyyddMMHHmm = new SimpleDateFormat("yyyyddMMHHmm");
  public static final DateFormat DATEFORMATyyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss");
  public static final DateFormat DATEFORMATyyyyddMMHHmmss = new SimpleDateFormat("yyyyddMMHHmmss");

} // End of interface CL_Constants
