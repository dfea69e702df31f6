/*
 * Immutable report of a numeric progress value and a message; Lombok's @Data supplies getters,
 * equals, hashCode and toString.
 */
package cattura.task_queue.vos;

import lombok.Data;

import java.beans.ConstructorProperties;

@Data
public class Progress
{
    private final double _progress;
    private final String _message;

    @ConstructorProperties({"progress", "message"})
    public Progress(final double $progress, final String $message)
    {
        _progress = $progress;
        _message = $message;
    }
}
