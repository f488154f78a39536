// Stand-in written for this project, replacing the persistence platform's Function: holds the
// reserved (keyword) parameter that Column.createFunction takes, e.g. the date part of LONG_TO_DATE.
package com.adventnet.ds.query;

public class Function {

    public static class ReservedParameter {

        private final String name;

        public ReservedParameter(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
