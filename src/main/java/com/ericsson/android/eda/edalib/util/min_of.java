package com.ericsson.android.eda.edalib.util;

public class min_of {
    /**
     * Each branch needs its argument to be no greater than all the others. When no earlier branch
     * holds, the last argument is the smallest and is returned.
     */
    public static int min_of_four(int first, int second, int third, int fourth) {
        if (first <= second && first <= third && first <= fourth) {
            return first;
        } else if (second <= first && second <= third && second <= fourth) {
            return second;
        } else if (third <= first && third <= second && third <= fourth) {
            return third;
        } else {
            return fourth;
        }
    }

    /**
     * Same rule as min_of_four, extended to six arguments; the sixth is returned when none of the
     * first five is smallest.
     */
    public static int min_of_six(int first, int second, int third, int fourth, int fifth, int sixth) {
        if (first <= second && first <= third && first <= fourth && first <= fifth && first <= sixth)
            return first;

        else if (second <= first && second <= third && second <= fourth && second <= fifth && second <= sixth)
            return second;

        else if (third <= first && third <= second && third <= fourth && third <= fifth && third <= sixth)
            return third;

        else if (fourth <= first && fourth <= third && fourth <= second && fourth <= fifth && fourth <= sixth)
            return fourth;

        else if (fifth <= first && fifth <= third && fifth <= second && fifth <= fourth && fifth <= sixth)
            return fifth;

        else
            return sixth;
    }
}
