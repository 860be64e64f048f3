/*
 * Orders locations by short name and breaks ties by full name, where a full name equal to its
 * short name counts as empty and so sorts first.
 */
package jp.r246.twicca.trends;

import java.util.Comparator;

final class LocationComparator implements Comparator {
	final AvailableLocationDialog dialog;
	
    LocationComparator(AvailableLocationDialog availablelocationdialog)
    {
        super();
        dialog = availablelocationdialog;
    }

    public final int compare(Object o1, Object o2) {
        Location2 loc1 = (Location2)o1;
        Location2 loc2 = (Location2)o2;

        int cmp = loc1.shortName.compareTo(loc2.shortName);
        if (cmp == 0) {
            // For example, short "X" with full "X" becomes "" and precedes short "X" with full
            // "Y".
            String n1 = loc1.fullName.equals(loc1.shortName) ? "" : loc1.fullName;
            String n2 = loc2.fullName.equals(loc2.shortName) ? "" : loc2.fullName;
            cmp = n1.compareTo(n2);
        }
        return cmp;
    }
}
