/*
 * Keeps a card's ordered image-set keys and registers each one in CardLoader's global lookup,
 * along with the kind named by its prefix character. The first key stored is the primary one.
 * Lookups by index, by prefix or by double-faced partner fall back to the primary key or to an
 * empty string. Static helpers shorten and restore key text.
 */
package open.batoru.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CardDataImageSet {
  public static class Mask {
    public static final char IGNORE = '!';
    public static final char VERTICAL = '=';
    public static final char PORTRAIT_OFFSET_LEFT = '<';
    public static final char PORTRAIT_OFFSET_RIGHT = '>';
    public static final char PORTRAIT_OFFSET_CENTER_RIGHT = '\\';
    public static final char DOUBLE_FACED_UR = '&';
  }

  public enum MaskType {
    NORMAL,
    IGNORE,
    VERTICAL,
    PORTRAIT_OFFSET_LEFT,
    PORTRAIT_OFFSET_RIGHT,
    PORTRAIT_OFFSET_CENTER_RIGHT,
    DOUBLE_FACED_UR
  }

  private final List<String> data;

  public CardDataImageSet() {
    data = new ArrayList<>();
  }

  /**
   * Each string must be non-empty, since its first character is read. Stripping a mask can leave
   * an empty key, which CardLoader.addImageSet reports and does not register. Keys keep call
   * order, so the first string of the first call becomes primary.
   */
  public void set(Card cardObject, String... imageSets) {
    for(String imageSet : imageSets) {
      final MaskType maskType = switch(imageSet.charAt(0)) {
        case Mask.IGNORE -> MaskType.IGNORE;
        case Mask.VERTICAL -> MaskType.VERTICAL;
        case Mask.PORTRAIT_OFFSET_LEFT -> MaskType.PORTRAIT_OFFSET_LEFT;
        case Mask.PORTRAIT_OFFSET_RIGHT -> MaskType.PORTRAIT_OFFSET_RIGHT;
        case Mask.PORTRAIT_OFFSET_CENTER_RIGHT -> MaskType.PORTRAIT_OFFSET_CENTER_RIGHT;
        case Mask.DOUBLE_FACED_UR -> MaskType.DOUBLE_FACED_UR;
        default -> MaskType.NORMAL;
      };

      // Mask prefixes are stripped, except for double-faced ones which stay part of the key
      if(maskType != MaskType.NORMAL && maskType != MaskType.DOUBLE_FACED_UR)
        imageSet = imageSet.substring(1);

      data.add(imageSet);
      CardLoader.addImageSet(imageSet, cardObject, maskType);
    }
  }

  public String getPrimaryImageSet() {
    return !data.isEmpty() ? data.getFirst() : "";
  }

  /**
   * With keys [WX01-001, SP05-003] and prefix SP, the primary lacks the prefix, so the loop
   * returns SP05-003. When no key matches, the primary is returned.
   */
  public String getImageSetByPrefixBias(String imageSetPrefix) {
    if(data.isEmpty() || getPrimaryImageSet().startsWith(imageSetPrefix))
      return getPrimaryImageSet();

    for(String imageSet : data)
      if(imageSet.startsWith(imageSetPrefix))
        return imageSet;

    return getPrimaryImageSet();
  }

  public int getImageSetIndex(String imageSet) {
    return data.indexOf(imageSet);
  }

  public List<String> getDataArray() {
    return Collections.unmodifiableList(data);
  }

  public String getImageSetByArrayId(int index) {
    return index >= 0 && index < data.size() ? data.get(index) : "";
  }

  public int getImageSetsNum() {
    return data.size();
  }

  /**
   * Faces pair by position in the two lists. An unknown key gives index -1 and so an empty string,
   * as does a card with no partner.
   */
  public static String getDoubleFacedPairImageSet(Card cardObject, String imageSet) {
    if(cardObject.getDoubleFacedCardPairObject() == null)
      return "";
    return cardObject.getDoubleFacedCardPairObject().getImageSets()
        .getImageSetByArrayId(cardObject.getImageSets().getImageSetIndex(imageSet));
  }

  /**
   * Substitutions run in the order listed, and decompressImageSetData applies them in reverse. For
   * example, WX01-001 becomes WX01-*1 and then x01-*1, and decompressing gives back WX01-001.
   */
  public static String compressImageSetData(String data) {
    return data.replace("00", "*")
        .replace("-0", "/")
        .replace("WD", "d")
        .replace("WX", "x")
        .replace("SP", "s")
        .replace("PR", "p")
        .replace("CP0", "c")
        .replace(",0", "^");
  }

  public static String decompressImageSetData(String data) {
    return data.replace("*", "00")
        .replace("/", "-0")
        .replace("d", "WD")
        .replace("x", "WX")
        .replace("s", "SP")
        .replace("p", "PR")
        .replace("c", "CP0")
        .replace("^", ",0");
  }
}
