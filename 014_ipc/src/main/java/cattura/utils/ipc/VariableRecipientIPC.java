package cattura.utils.ipc;

/**
 * Adds the ability to transmit to a variable recipient
 * @param <RECIPIENT> Recipient type
 */
public abstract class VariableRecipientIPC<RECIPIENT> extends IPC
{
    /**
     * These address a single recipient instead of using the inherited transmit methods.
     */
    public abstract void transmit(String type, Object body, RECIPIENT recipient);
    public abstract void transmit(String type, Object body, String id, RECIPIENT recipient);
}
