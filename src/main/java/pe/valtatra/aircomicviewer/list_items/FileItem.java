/*
 * Holds a list entry's name and integer type code, and classifies file names by extension. The
 * type codes are also the primary sort key in myComparator, so their numeric order decides which
 * groups come first in a sorted list. Within a group, names are ordered with AlphanumComparator.
 * The extension checks lowercase under Locale.US, so they ignore case.
 */
package pe.valtatra.aircomicviewer.list_items;

import java.util.Comparator;
import java.util.Locale;

import pe.valtatra.aircomicviewer.AlphanumComparator;

public class FileItem {
  public static final int TYPE_UNDO = 0;
  public static final int TYPE_DIRECTORY = 1;
  public static final int TYPE_COMPRESSED = 2;
  public static final int TYPE_IMAGE = 3;
  /**
   * Code 4 is taken by ServerItem.TYPE_ACS, so the codes here skip it.
   */
  public static final int TYPE_COMPRESSED_IMAGE = 5;
  public static final int TYPE_COMPRESSED_ZIP = 6;
  public static final int TYPE_COMPRESSED_RAR = 7;
  public static final int TYPE_SEARCH_EMPTY = 8;
  public static final int TYPE_SERVER_RECENT_NOTICE = 9;
  public static final int TYPE_INTERNAL_SDCARD = 10;
  public static final int TYPE_EXTERNAL_SDCARD = 11;
  public static final int TYPE_UNKNOWN = 99;

  /**
   * Types compare as Integers, e.g. a directory (1) sorts before a compressed file (2) and an
   * image (3); equal types fall back to the name comparison, which builds a new AlphanumComparator
   * on every call.
   */
  public static final Comparator<FileItem> myComparator = (fileItem, t1) -> {
    if (!fileItem.getType().equals(t1.getType())) {
      return fileItem.getType().compareTo(t1.getType());
    }

    return (new AlphanumComparator()).compare(fileItem.getName(), t1.getName());
  };

  private String name;
  private Integer type;

  public FileItem() {
  }

  public FileItem(Integer pType, String pName) {
    type = pType;
    name = pName;
  }

  public Integer getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public void setType(Integer pType) {
    type = pType;
  }

  public void setName(String pName) {
    name = pName;
  }

  /**
   * Matches only the final extension, so "Vol1.CBZ" yields TYPE_COMPRESSED and "cover.JPEG" yields
   * TYPE_IMAGE, while any other ending gives TYPE_UNKNOWN.
   */
  public static int getFileType(String pName) {
    if (pName.toLowerCase(Locale.US).endsWith(".zip") || pName.toLowerCase(Locale.US).endsWith(".cbz") ||
        pName.toLowerCase(Locale.US).endsWith(".rar") || pName.toLowerCase(Locale.US).endsWith(".cbr")) {
      return TYPE_COMPRESSED;
    } else if (pName.toLowerCase(Locale.US).endsWith(".jpg") || pName.toLowerCase(Locale.US).endsWith(".jpeg") ||
               pName.toLowerCase(Locale.US).endsWith(".bmp") || pName.toLowerCase(Locale.US).endsWith(".gif") ||
               pName.toLowerCase(Locale.US).endsWith(".png")) {
        return TYPE_IMAGE;
    }

    return TYPE_UNKNOWN;
  }

  /**
   * Splits archives into the zip family (.zip, .cbz) and the rar family (.rar, .cbr); every name
   * getFileType calls compressed maps to one of these two.
   */
  public static int getCompressedType(String pName) {
    if (pName.toLowerCase(Locale.US).endsWith(".zip") || pName.toLowerCase(Locale.US).endsWith(".cbz")) {
      return TYPE_COMPRESSED_ZIP;
    } else if (pName.toLowerCase(Locale.US).endsWith(".rar") || pName.toLowerCase(Locale.US).endsWith(".cbr")) {
      return TYPE_COMPRESSED_RAR;
    }

    return TYPE_UNKNOWN;
  }
}
