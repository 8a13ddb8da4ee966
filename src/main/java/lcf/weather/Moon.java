/*
 * Computes the moon phase by counting days from a fixed new moon and taking the remainder of one
 * mean synodic month. The age is then split into count equal steps. Nothing is kept between calls.
 */
package lcf.weather;

import java.util.Date;

/**
 * Moon phase from the mean synodic month counted from a known new moon.
 */
public abstract class Moon {
    private static final double SYNODIC_MONTH_DAYS = 29.530588853;
    private static final long KNOWN_NEW_MOON = 947182440000L; // 2000-01-06 18:14 UTC
    private static final double MS_IN_DAY = 86400000.0;

    /**
     * Returns 1..count, where 1 is the new moon and count/2+1 the full moon for an even count;
     * each phase is centred on its moment, so a date within half a step of the new moon gives 1.
     */
    public static int moon_phase(Date date, int count) {
        // Java's % keeps the sign of the dividend, so a date before the reference gives a negative
        // age, which the next line shifts back into 0..29.53.
        double age = (date.getTime() - KNOWN_NEW_MOON) / MS_IN_DAY % SYNODIC_MONTH_DAYS;
        if (age < 0)
            age += SYNODIC_MONTH_DAYS;
        // The + 0.5 rounds to the nearest step. With count 8, an age of 14.77 days gives 4.0 +
        // 0.5, so phase 4 and the result is 5. An age of 29 days gives 8.36, so phase 8, which
        // wraps to 0 and gives 1.
        int phase = (int) Math.floor(age / SYNODIC_MONTH_DAYS * count + 0.5);
        return phase % count + 1;
    }
}
