/*
 * Keeps two static, process-wide tables of hourly pressure readings: a rolling history of 145
 * hours and a 49-slot window for a graph. Init must run first, because every other method reads
 * the slots it creates. AppendPressureHourHistory records readings. FillGraphPressure then fills
 * the window, centred on a given hour, from that history, tracks the largest deviation from normal
 * pressure and sets a warning flag from the spread of the middle hours. Times are in milliseconds
 * and are matched exactly, so callers need whole hours such as getFullHour returns.
 */
package lcf.clock;

public class PressureData {
    public static final int DEFAULT_MAX_PRESSURE = 6;
    public static final int WARNING_VALUE = 5;
    public static final int WARNING_HOUR_COUNT = 12;
    public static final int PRESSURE_HOUR_HISTORY_COUNT = 145;
    public static final int PRESSURE_COUNT = 49;
    public static final int PRESSURE_HALF_COUNT = PRESSURE_COUNT / 2;

    private static final int mNormalPressure = 1013;
    private static int mMaxPressure = DEFAULT_MAX_PRESSURE;
    private static boolean mWarning;
    private static final TValuePressure mPressureValue[] = new TValuePressure[PRESSURE_COUNT];
    private static final TValuePressure mPressureHourHistory[] = new TValuePressure[PRESSURE_HOUR_HISTORY_COUNT];

    static public void Init() {
        for(int i = 0; i < PRESSURE_COUNT; i++)
            mPressureValue[i] = new TValuePressure(0, 0);

        for(int i = 0; i < PRESSURE_HOUR_HISTORY_COUNT; i++)
            mPressureHourHistory[i] = new TValuePressure(0, 0);
    }

    /**
     * A zero time or value is ignored. If a slot already has this time, only its value is
     * replaced; otherwise every slot shifts left by one, the oldest is dropped, and the reading
     * goes into the last slot, so the order is the order of arrival, not of time.
     */
    static public void AppendPressureHourHistory(long time, int val) {
        if (time == 0)
            return;
        if (val == 0)
            return;

        for(TValuePressure x : mPressureHourHistory)
            if (x.time == time) {
                x.value = val;
                return;
            }

        // сдвигаем влево все ячейки
        System.arraycopy(mPressureHourHistory, 1, mPressureHourHistory, 0, PRESSURE_HOUR_HISTORY_COUNT - 1);
        // и добавляем новую в последнюю позицию
        mPressureHourHistory[PRESSURE_HOUR_HISTORY_COUNT - 1] = new TValuePressure(val, time);
    }

    static private int getPressureHourHistoryValue(long time) { //получим значение атмосферного давления для переданного времени(в мс) или -1, если не нашли
        for(TValuePressure x : mPressureHourHistory)
            if (x.time == time)
                return x.value;
        return -1;
    }

    static public void setPressureValue(int i, long time, int val) {
        mPressureValue[i].time = time;
        mPressureValue[i].value = val;
    }

    static public void FillGraphPressure(long time) {
        int min_halfHours = 0; //мин. значение давления за заданный интервал
        int max_halfHours = 0; //макс. значение давления за заданный интервал

        mMaxPressure = DEFAULT_MAX_PRESSURE;
        // Slot 0 starts 24 hours before time, so slot 24 holds time itself and slot 48 holds 24
        // hours later.
        time = PressureData.DecHour(PRESSURE_HALF_COUNT, time);//отступаем на половину графика назад для 0-го значения

        for (int i = 0; i < PRESSURE_COUNT; i++) {//ищем перепады
            int pressure = getPressureHourHistoryValue(time);
            if (pressure > 0) {
                setPressureValue(i, time, pressure);
                // For example, 1020 gives a deviation of 7 and raises mMaxPressure from 6 to 7;
                // the value never falls below 6.
                int deviation = pressure - mNormalPressure;
                deviation = Math.max(deviation, -deviation);//модуль отклонения от нормы
                mMaxPressure = Math.max(mMaxPressure, deviation);
                // Slots 12 to 36 inclusive cover 12 hours on either side of the centre. Zero marks
                // min and max as unset, which works because only readings above 0 reach here.
                if (i >= WARNING_HOUR_COUNT && i <= WARNING_HOUR_COUNT * 3)
                {
                    if (min_halfHours == 0)
                        min_halfHours = pressure;
                    else
                        min_halfHours = Math.min(min_halfHours, pressure);

                    if (max_halfHours == 0)
                        max_halfHours = pressure;
                    else
                        max_halfHours = Math.max(max_halfHours, pressure);
                }
            }
            else
                setPressureValue(i, 0, 0);
            time = PressureData.IncHour(time);
        }
        // Readings of 1010 and 1016 in that range give a spread of 6, so the warning is set; with
        // no readings both values stay 0 and it is cleared.
        mWarning = (max_halfHours - min_halfHours) > WARNING_VALUE;
    }

    static public long getFullHour(long time) {//оставляем только целые часы
        // Truncates to the start of the hour: 5,400,000 ms (1.5 h) gives 3,600,000.
        return (time / 1000 / 60 / 60) * 3600000;
    }

    static private long getHour(long time) {//часы
        return time / 1000 / 60 / 60;
    }

    /**
     * Counts hour boundaries crossed, so 3,599,999 and 3,600,000 ms are 1 hour apart.
     */
    static public int getHoursBetween(long time1, long time2) {
        return (int)(getHour(time2) - getHour(time1));
    }

    static public TValuePressure[] getPressureValue() {
        return mPressureValue;
    }

    static public int getNormalPressure() {
        return mNormalPressure;
    }

    static public TValuePressure[] getPressureHourHistory() {
        return mPressureHourHistory;
    }

    static public int getMaxPressure() {
        return mMaxPressure;
    }

    static public boolean getWarning() {
        return mWarning;
    }

    /**
     * The long literal makes h * 3600000 a long product, so large h does not overflow int.
     */
    static public long DecHour(int h, long time) {
        return (time - (h * 3600000L));
    }

    static public long IncHour(long time) {
        return (time + 3600000);
    }
}
