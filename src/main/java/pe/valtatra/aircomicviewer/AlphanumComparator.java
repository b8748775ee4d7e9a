/*
 * Sorts names in natural order. compare splits both strings into runs with getChunk and compares
 * the runs pair by pair. Digit runs compare by value after stripLeadingZeros, other runs by
 * String.compareTo. The first unequal pair decides the order.
 */
package pe.valtatra.aircomicviewer;

import java.util.Comparator;

import pe.valtatra.aircomicviewer.list_items.FileItem;

/**
 * Natural order: runs of digits compare by their value, so "vol2" comes before "vol10". Strings
 * compare as they are, FileItems by their name.
 */
public class AlphanumComparator implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        String s1 = o1 instanceof FileItem ? ((FileItem) o1).getName() : o1.toString();
        String s2 = o2 instanceof FileItem ? ((FileItem) o2).getName() : o2.toString();
        int i1 = 0;
        int i2 = 0;
        while (i1 < s1.length() && i2 < s2.length()) {
            String chunk1 = getChunk(s1, i1);
            String chunk2 = getChunk(s2, i2);
            i1 += chunk1.length();
            i2 += chunk2.length();

            int result;
            if (Character.isDigit(chunk1.charAt(0)) && Character.isDigit(chunk2.charAt(0))) {
                String n1 = stripLeadingZeros(chunk1);
                String n2 = stripLeadingZeros(chunk2);
                // Once leading zeros are gone, the longer digit run is the larger number, so "10"
                // beats "9" on length alone. Runs of equal length compare lexically, which here
                // matches numeric order. "007" and "7" both become "7" and tie.
                result = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
            } else {
                result = chunk1.compareTo(chunk2);
            }
            if (result != 0) {
                return result;
            }
        }
        // When one string runs out, the one with more left sorts later. For "vol" against "vol1",
        // 0 - 1 = -1, so "vol" comes first.
        return (s1.length() - i1) - (s2.length() - i2);
    }

    /**
     * The run of digits or of other characters that starts at index.
     */
    private static String getChunk(String s, int index) {
        boolean digit = Character.isDigit(s.charAt(index));
        int end = index + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digit) {
            end++;
        }
        return s.substring(index, end);
    }

    private static String stripLeadingZeros(String digits) {
        int i = 0;
        // Stops one short of the end, so "000" keeps one "0" and never becomes empty.
        while (i < digits.length() - 1 && digits.charAt(i) == '0') {
            i++;
        }
        return digits.substring(i);
    }
}
