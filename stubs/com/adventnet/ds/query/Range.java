// Stand-in written for this project, replacing the persistence platform's Range: the page of a
// select. startIndex is 1-based (1 = first row, values below 1 mean the first row too);
// numberOfObjects 0 or less means no limit.
package com.adventnet.ds.query;

public class Range {

    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }
}
