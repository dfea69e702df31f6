/*
 * Stand-in for the metadata processor: on "start" it registers its element as the node's output,
 * keyed by the element's ID (else "metadata"), and terminates. Asked for an output, it hands the
 * element on when the element is of that type or of no particular type.
 */
package cattura.stubs.plugins.metadata;

import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.output.ProcessorOutput;

public class MetadataProcessor extends Processor.Default<Object, Object> {

    @Processor.Inject.Output
    private ProcessorOutput _output;

    private final Element _element;

    MetadataProcessor(final Element element) {
        super(MetadataFactory.ID, Processor.TYPE.METADATA);
        _element = element;
    }

    @Processor.Subscribe(event = "start")
    public synchronized void onStart() {
        if (getState().isAtLevel(Processor.STATE.TYPE.STOPPING)) {
            return;
        }
        setState(Processor.STATE.TYPE.RUNNING);
        setState(Processor.STATE.TYPE.STOPPING);
        if (_output != null) {
            _output.register(_element.getID() != null ? _element.getID() : "metadata", _element);
        }
        getStatus().update(Processor.STATUS.TYPE.SUCCEEDED, null);
        setState(Processor.STATE.TYPE.UNLOCKED);
        setState(Processor.STATE.TYPE.TERMINATED);
    }

    @Override
    public StringMimeType getOutput(final Element.TYPE type) {
        return type.equals(_element.getType()) || Element.TYPE.ANY.equals(_element.getType()) ? _element.to("") : super.getOutput(type);
    }
}
