package lcf.clock;

/**
 * How brightness is changed: by camera or by schedule.
 */
enum TypeBrightnessChange {
    Camera,//Камера
    Shedule//Расписание
}
