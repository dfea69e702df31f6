/*
 * Dispatches IPC messages to methods of a target object that carry the Handles annotation. The
 * constructor scans the target's public methods once and records each annotated method under its
 * annotation value. onMessage then reflectively invokes every recorded method whose key matches
 * the message type.
 */
package cattura.utils.ipc;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class AnnotatedHandler implements IPC.Handler
{
    private Object _target;
    /**
     * A multimap lets several methods share one type name; all of them run, in the order they were
     * put.
     */
    private Multimap<String, Method> _handlers = LinkedHashMultimap.create();

    private AnnotatedHandler(Object target)
    {
        this._target = target;

        // Map the 'Handles' annotations:
        for (Method method : target.getClass().getMethods())
        {
            Handles annotation = method.getAnnotation(Handles.class);
            if (annotation != null)
            {
                _handlers.put(annotation.value(), method);
            }
        }
    }

    public static AnnotatedHandler forTarget(Object target)
    {
        return new AnnotatedHandler(target);
    }

    @Override
    public void onMessage(String type, Object body, String id)
    {
        for (Map.Entry<String, Method> handler : _handlers.entries())
        {
            // Matching ignores case, so a key "Ping" also handles type "PING".
            if (handler.getKey().equalsIgnoreCase(type))
            {
                try
                {
                    Method method = handler.getValue();
                    // The parameter count picks the call: two parameters get (body, id), one gets
                    // body, and otherwise none are passed.
                    if (method.getParameterTypes().length == 2)
                    {
                        method.invoke(_target, body, id);
                    }
                    else if (method.getParameterTypes().length == 1)
                    {
                        method.invoke(_target, body);
                    }
                    else
                    {
                        method.invoke(_target);
                    }
                }
                catch (IllegalAccessException exception)
                {
                    throw new RuntimeException(exception);
                }
                catch (InvocationTargetException exception)
                {
                    throw new RuntimeException(exception);
                }
            }
        }
    }

    /**
     * RUNTIME retention is what lets getAnnotation in the constructor see the annotation at all.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Handles
    {
        String value();
    }
}
