package lcf.clock;

import android.widget.FrameLayout;

/**
 * Plain mutable holder of brightness-schedule settings. The fields are read and written directly.
 */
public class SheduleBrightnessData {
    //переменные для расписания яркости
    public FrameLayout mLayout = null;
    public boolean mUseAlternateBrightness = false;
    public boolean mStartDayTimeUseWeather = true;//включаем автоматическое определение начала дня
    public boolean mStartNightTimeUseWeather = true;//включаем автоматическое определение начала ночи
    public int mStartDayTime = -1;
    public int mStartNightTime = -1;
    public int mDayValue = 50;
    public int mNightlyValue = 50;
    /**
     * The defaults bound brightness to 2..100.
     */
    public int mMinBrightness = 2;//минимальная яркость
    public int mMaxBrightness = 100;//максимальная яркость
    public int mTypeBrightnessLimit = 0;//тип с ограничением яркости
    public boolean mFirstStarted;//определяем первый стартет
}
