package cattura.agents.configuration.model.utilities;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;

/**
 * Parses clock times in 12-hour form with an AM/PM marker, falling back to 24-hour form, with
 * seconds optional in both.
 */
public class TimeUtilities {
    public static DateTimeFormatter FORMATTER_12 = DateTimeFormatter.ofPattern("h:mm[:ss] a");
    public static DateTimeFormatter FORMATTER_24 = DateTimeFormatter.ofPattern("H:mm[:ss]");

    /**
     * orElse evaluates its argument first, so both formats are always tried. "1:05 PM" gives 13:05
     * from the 12-hour format, while "13:05" fails it and parses as 13:05 with the 24-hour one.
     */
    public static Optional<LocalTime> tryParseTime(String timeString) {
        return Optional.ofNullable(
                tryParseTime(timeString, FORMATTER_12)
                        .orElse(tryParseTime(timeString, FORMATTER_24)
                                .orElse(null)));
    }

    public static Optional<LocalTime> tryParseTime(String timeString, DateTimeFormatter formatter) {
        if(timeString == null){
            return Optional.empty();
        }

        try {
            return Optional.of(LocalTime.parse(timeString, formatter));
        } catch (DateTimeParseException exception) {
            return Optional.empty();
        }
    }
}
