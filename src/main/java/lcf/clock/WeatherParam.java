package lcf.clock;

import java.util.HashMap;
import java.util.Map;

// Параметры прогноза погоды

public abstract class WeatherParam{
    /**
     * Holds the int code of a SourcesWeather value, not the enum itself; decode it with
     * SourcesWeather.valueOf(int). The default is OpenWeather, code 0.
     */
    public static int SourceWeather = SourcesWeather.OPENWEATHER.getValue();

    public static boolean ShowWeatherTime = false;                          // Показать дату(или час) в таблице погоды

    public static boolean UseOpenWeather = false;                           // Использовать сервис OpenWeather
    public static boolean UseForeca = false;                                // Использовать сервис Foreca

    public static String ForecaLand = "";                                   // Страна при использовании Foreca
    public static String ForecaCity = "";                                   // Город
    public static String ForecaPoint = "";                                  // Точка

    public static boolean UseNarodMonTemperature = false;                   // Использовать датчик температуры Народный мониторинг
    public static String NarodMonTemperatureID = "";                        // ID датчика на Народном мониторинге

    public static boolean UseNarodMonPressure = false;                      // Использовать датчик давления Народный мониторинг
    public static String NarodMonPressureID = "";                           // ID датчика давления на Народном мониторинге
    public static int HeightPressureSensor = 0;                             // Высота датчика над уровнем моря при измерении давления

    public static boolean UseAbovePressure = true;                          // Использовать истинное давление на уровне моря (выкл - теоретическое давление, которое было бы на уровне моря)

    public static boolean ShowFeelsLike = false;                            // Показывать температуру по ощущениям
    public static boolean ShowFeelsLikeHours = false;                       // Показывать температуру по ощущениям в прогнозе погоды на день/перечасам.

    public static boolean ShowDewPoint = false;                             // Показывать точку росы

    public static String IconFolder = "";

    public static float Lat = 0;                                            // Широта города
    public static float Lon = 0;                                            // Долгота города
    public static String UserOpenWeatherLink = "";                          // Ссылка, по которой можно получить файл OpenWeather с координатами пользователя
    /**
     * Minutes between widget weather updates; the default 5 means one update every 300 seconds.
     */
    public static int UpdateIntervalMin = 5;                                // Интервал обновления виджета погоды в минутах

    public static String APIkey = "";                                       // ключ доступа к OpenWeather
    public static String NarodMonAPIkey = "";                               // ключ доступа к Народный мониторинг
    public static String MD5_1 = "";                                        // md5 логина на Народный мониторинг
    public static String MD5_2 = "";                                        // md5 пароля на Народный мониторинг

    public static int MoonPhasesCount = 8;                                  // количество отображаемых фаз луны

    public static boolean ShowProbabilityPrecipitationColumn = true;     // отображать или нет столбец Вероятность осадков в таблице прогноза погоды
    public static int SideProbabilityPrecipitationColumn = 0;            // на какой стороне показывается прогноз вероятности осадков

    public static boolean ShowGMI = false;                                  // Показывать геомагнитный индекс
    public static int SideGMI = 0;                                          // На какой стороне показывать геомагнитный индекс

    public static String UserSensorsLink = "";

    /**
     * Codes must stay unique, because the static map keeps only the last constant for each code.
     */
    public enum SourcesWeather {
        OPENWEATHER(0),
        FORECA(1);

        private final int value;
        private SourcesWeather(int value) {
            this.value = value;
        }
        /**
         * Keys are boxed Integers, so a lookup must pass an int or Integer; a Long or String key
         * finds nothing.
         */
        private static final Map<Integer, SourcesWeather> map;
        static {
            map = new HashMap<>();
            for (SourcesWeather v: SourcesWeather.values()) {
                map.put(v.value, v);
            }
        }

        /**
         * This overloads the generated valueOf(String). It returns null for a code with no
         * constant, e.g. 2, so callers must handle null.
         */
        public static SourcesWeather valueOf(int value) {
            return map.get(value);
        }
        public int getValue() {
            return value;
        }
        /**
         * Decimal form of the code, e.g. "1" for FORECA.
         */
        public String value_string() { return String.valueOf(value); }
    }

    /**
     * True if either service is enabled. SourceWeather is not consulted, so it may name a service
     * that is switched off.
     */
    public static boolean useWeather(){
        return (UseOpenWeather || UseForeca);
    }

}
