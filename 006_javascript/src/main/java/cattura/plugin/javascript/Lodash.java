/*
 * Loads the lodash helper script into a script engine and exposes lodash template compilation to
 * Java. The constructor evaluates the lodash text, then wraps two small script functions through
 * ScriptingHelper. Each template call compiles its string into a script function, and Template
 * wraps that function so apply renders a String.
 */
package cattura.plugin.javascript;

import cattura.plugins.loader.scripting.ScriptingHelper;

import java.util.Map;
import java.util.function.Function;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class Lodash {
    private final ScriptEngine _engine;
    private final ScriptingHelper _helper;
    private final Function<Object[], ?> _templateFunction;
    private final Function<Object[], ?> _toStringFunction;

    public Lodash() {
        try {
            ScriptEngineManager manager = new ScriptEngineManager();

            _engine = manager.getEngineByName("rhino-nonjdk");

            // A missing lodash.js makes get return null, so toString throws a NullPointerException
            // here.
            String lodash = JavascriptHelpers.getJavaScriptHelperModules().get("lodash").toString();
            _engine.eval(lodash);

            _helper = ScriptingHelper.forEngine(_engine);
            // The wrapper looks up _ when called, so it depends on the global lodash defined by
            // the eval above.
            _templateFunction = _helper.wrapScriptFunction(_engine.eval("(function (str, options) { return _.template(str, options); })"))::apply;
            _toStringFunction = _helper.wrapScriptFunction(_engine.eval("(function (value) { return value.toString(); })"))::apply;

        } catch (ScriptException exception) {
            throw new RuntimeException(exception);
        }
    }

    public Template template(String string) {
        return new Template(_templateFunction.apply(new Object[]{string}));
    }

    public Template template(String string, Map<String, Object> options) {
        return new Template(_templateFunction.apply(new Object[]{string, options}));
    }

    /**
     * Non-static, so each Template uses the enclosing instance's _helper and _toStringFunction.
     */
    public class Template implements Function<Object[], String> {

        private final Object _templateFunction;
        private final Function<Object[], ?> _wrappedTemplateFunction;

        Template(Object templateFunction) {
            _templateFunction = templateFunction;
            _wrappedTemplateFunction = _helper.wrapScriptFunction(templateFunction);
        }

        @Override
        public String apply(Object[] args) {
            return _wrappedTemplateFunction.apply(args).toString();
        }

        @Override
        public String toString() {
            // Passes the raw script function, not the wrapper, so the script-side toString
            // describes the compiled template.
            return _toStringFunction.apply(new Object[]{_templateFunction}).toString();
        }
    }
}
