package lcf.clock;

/**
 * One reading. Slots with time 0 and value 0 count as empty.
 */
public class TValuePressure {
    public int value; // давление
    public long time; // со временем. должно быть кратно минимальному интервалу получения значений (час)

    TValuePressure(int val, long t) {
        value = val;
        time = t;
    }
}
