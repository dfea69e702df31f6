/*
 * Pairs a piece of text with a format tag and a validity flag that is fixed at construction. The
 * type is either given or guessed by determineType from the first and last characters. ofJSON
 * first checks the text with the JSON tag's delimiter test. Option is a subclass whose toString
 * hides the content.
 */
package cattura.utils.parsing;

import cattura.utils.validators.Validate;

import com.google.common.primitives.Doubles;

public class StringMimeType {

    public static enum FORMAT_TYPE {

        JSON, XML, YAML, PROPS, KEY_VALUE, UNKNOWN;

        public boolean isValid() {
            return (this != UNKNOWN);
        }

        public boolean isValidContent(String text) {
            switch (this) {
                case JSON:
                    // Only the outer delimiters or a literal are checked, not full syntax, so
                    // "{abc}" passes while "null" does not. A null text throws
                    // NullPointerException.
                    text = text.trim();

                    return ((text.startsWith("{") && text.endsWith("}"))
                            || (text.startsWith("[") && text.endsWith("]"))
                            || (text.startsWith("\"") && text.endsWith("\""))
                            || text.equals("true")
                            || text.equals("false")
                            || Doubles.tryParse(text) != null);
                // Every other format accepts any text.
                default:
                    return true;
            }
        }
    }

    private FORMAT_TYPE _type;
    private String _content;
    private final boolean _isValid;

    public StringMimeType(StringMimeType vo) {
        this((vo != null ? vo.getType() : null),
                (vo != null ? vo.getContent() : null));
    }

    public StringMimeType(String content) {
        this(determineType(content), content);
    }

    public StringMimeType(FORMAT_TYPE type, String content) {
        super();
        // A null type becomes UNKNOWN and null content becomes the empty string, so the getters
        // never return null. Validity needs both non-empty content and a known type.
        _type = (type == null ? FORMAT_TYPE.UNKNOWN : type);
        _content = (content == null ? "" : content);
        _isValid = (!_content.isEmpty() && _type.isValid());
    }

    public final FORMAT_TYPE getType() {
        return _type;
    }

    public final String getContent() {
        return _content;
    }

    public final boolean isValid() {
        return _isValid;
    }

    @Override
    public String toString() {
        return getContent();
    }

    public static FORMAT_TYPE determineType(String content) {
        if (!Validate.isValid(new String[]{content})) {
            return FORMAT_TYPE.UNKNOWN;
        }

        final int contentLength = content.length();
        // There is no trimming here: " {}" is UNKNOWN, "<a/>" is XML, and a JSON array like "[1]"
        // is UNKNOWN because only braces are recognised.
        String firstChar = content.substring(0, 1);
        String lastChar = content.substring(contentLength - 1, contentLength);

        if (firstChar.equals("{") && lastChar.equals("}")) {
            return FORMAT_TYPE.JSON;
        } else if (firstChar.equals("<") && lastChar.equals(">")) {
            return FORMAT_TYPE.XML;
        }

        return FORMAT_TYPE.UNKNOWN;
    }

    public static StringMimeType ofJSON(String string) {
        if (!FORMAT_TYPE.JSON.isValidContent(string)) {
            throw new IllegalArgumentException("Content must be valid JSON");
        }

        return new StringMimeType(FORMAT_TYPE.JSON, string);
    }

    public static final class Option extends StringMimeType {

        /**
         * Built from nulls, so its type is UNKNOWN, its content is empty and isValid is false.
         */
        public static final Option INVALID = new Option(null, null);

        public Option(FORMAT_TYPE type, String content) {
            super(type, content);
        }

        @Override
        public final String toString() {
            return "<StringMimeType.Option>";
        }
    }
}
