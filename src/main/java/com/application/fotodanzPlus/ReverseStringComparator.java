/*
 * Comparator that sorts strings in descending natural order by swapping the operands of compareTo;
 * for example, "b" comes before "a".
 */
package com.application.fotodanzPlus;

import java.util.Comparator;

final class ReverseStringComparator implements Comparator<String> {
	
	// the variables
	final AlbumActivity albumActivity;
	
	
	ReverseStringComparator(AlbumActivity act) {
		albumActivity = act;
	}
	
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public final int compare(String string1, String string2) {
        return string2.compareTo(string1);
	}

}
