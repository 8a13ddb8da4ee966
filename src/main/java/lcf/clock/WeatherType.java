/*
 * Enumerates four weather data kinds: Now, Hourly, Day and Expired.
 */
package lcf.clock;

enum WeatherType {
    Now,
    Hourly,
    Day,
    Expired,
}
