/*
 * Fixed catalogue of event kinds, each tied at declaration to a severity, a category and a
 * readable label. Severity carries a number and Category its own display label, so consumers can
 * rank or group events without any further lookup. Event uses OTHER as the type for its
 * no-argument constructor and for events built from a free-form type string.
 */
package cattura.agents.configuration.model.vos.events;

public enum EventType {

    UPCOMING_CAPTURE(Severity.NORMAL, Category.CAPTURE, "Upcoming Capture"),
    CAPTURE_START(Severity.NORMAL, Category.CAPTURE, "Capture Started"),
    CAPTURE_STOP(Severity.NORMAL, Category.CAPTURE, "Capture Done"),
    CAPTURE_STOP_FAILS(Severity.NORMAL, Category.CAPTURE, "Capture Failed to Stop"),
    CAPTURE_FAIL(Severity.SEVERE, Category.CAPTURE, "Capture Failed"),
    UPCOMING_CAPTURE_MISSING_DEVICE(Severity.SEVERE, Category.CAPTURE, "Upcoming capture and one or more devices are missing"),
    PUBLISH_SUCCESS(Severity.NORMAL, Category.PUBLISHING, "Publish Success"),
    PUBLISH_FAILURE(Severity.SEVERE, Category.PUBLISHING, "Publish Failure"),
    HARD_DISK_SPACE(Severity.FATAL, Category.SYSTEM, "Hard disk space low"),
    EXCEPTION(Severity.WARNING, Category.SYSTEM, "Otherwise unhandled exceptions"),
    ANY(Severity.NORMAL, Category.INTERNAL, "Any event"),
    CAPTURE_MODULE_MESSAGE(Severity.NORMAL, Category.INTERNAL, "Capture module messages"),
    PLUGINS_FOUND(Severity.NORMAL, Category.INTERNAL, "Emitted when the system loads plugins"),
    FILE_UPLOADED(Severity.NORMAL, Category.INTERNAL, "A file was uploaded"),
    OTHER_INTERNAL(Severity.NORMAL, Category.INTERNAL, "Other internal events"),
    CAPTURE_STATUS(Severity.NORMAL, Category.INTERNAL, "Intermediary capture status message"),
    DEVICES_DETECTED(Severity.NORMAL, Category.INTERNAL, "Devices were detected"),
    OTHER(Severity.NORMAL, Category.OTHER, "");

    /**
     * The numbers fall as the level name grows more serious, from NORMAL at 99 to FATAL at 1, so a
     * lower number goes with a more serious level.
     */
    public enum Severity {
        NORMAL(99),
        WARNING(50),
        SEVERE(10),
        FATAL(1);

        private int _numberValue;

        Severity(int numberValue) {
            this._numberValue = numberValue;
        }

        public int getNumberValue() {
            return this._numberValue;
        }
    }

    /**
     * The label is a display name kept apart from the constant name; for example, SYSTEM shows as
     * Operating System.
     */
    public enum Category {
        CAPTURE("Capture"),
        PUBLISHING("Publishing"),
        SYSTEM("Operating System"),
        INTERNAL("Internal"),
        OTHER("Other");

        private String _label;

        Category(String label) {
            this._label = label;
        }

        public String getLabel() {
            return this._label;
        }
    }

    private final Severity _severity;

    private final Category _category;

    private final String _label;

    /**
     * All three values are final and fixed per constant, so an event type's severity and category
     * never change at runtime.
     */
    EventType(Severity severity, Category category, String label) {
        this._severity = severity;
        this._category = category;
        this._label = label;
    }

    public String getLabel() {
        return this._label;
    }

    public Severity getSeverity() {
        return this._severity;
    }

    public Category getCategory() {
        return this._category;
    }
}
