/*
 * Helper module "convenience" (require('convenience')): turns the Java values that scripts are handed into
 * plain script values, so that property access and JSON.stringify work on them.
 */
var Objects = {
    /**
     * Maps become objects; collections and arrays become arrays; Java strings, numbers and booleans become
     * script primitives; script objects and arrays are copied. With deep, their members are converted too.
     * Other Java objects and functions are returned as they are.
     */
    toJS: function (object, deep) {
        var convert = function (value) {
            return deep ? Objects.toJS(value, true) : value;
        };
        var result, i;

        if (object === null || object === undefined || typeof object !== 'object')
            return object;
        if (Array.isArray(object))
            return object.map(function (value) { return convert(value); });

        if (object instanceof java.lang.Object) {
            if (object instanceof java.lang.String || object instanceof java.lang.Character)
                return String(object);
            if (object instanceof java.lang.Number)
                return Number(object);
            if (object instanceof java.lang.Boolean)
                return object.booleanValue() == true;
            if (object instanceof java.util.Map) {
                result = {};
                for (i = object.entrySet().iterator(); i.hasNext();) {
                    var entry = i.next();
                    result[String(entry.getKey())] = convert(entry.getValue());
                }
                return result;
            }
            if (object instanceof java.util.Collection) {
                result = [];
                for (i = object.iterator(); i.hasNext();)
                    result.push(convert(i.next()));
                return result;
            }
            if (object.getClass().isArray()) {
                result = [];
                for (i = 0; i < object.length; i++)
                    result.push(convert(object[i]));
                return result;
            }
            return object;
        }

        result = {};
        for (var key in object)
            result[key] = convert(object[key]);
        return result;
    }
};

exports.Objects = Objects;
