/*
 * Stand-in for the external asset processor: on "start" it registers its asset (copied into the
 * node's working directory first when asked to) as the node's ASSET output, keyed by the asset's
 * ID (else the file name), and terminates; it fails when the file is missing.
 */
package cattura.stubs.plugins.asset;

import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.output.ProcessorOutput;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetProcessor extends Processor.Default<Object, Object> {

    @Processor.Inject.Output
    private ProcessorOutput _output;
    @Processor.Inject.Logger
    private Logger _logger = Logger.getLogger(AssetProcessor.class.getName());

    private final Asset _asset;
    private final boolean _copy;

    AssetProcessor(final Asset asset, final boolean copy) {
        super(AssetFactory.ID, Processor.TYPE.READ);
        _asset = asset;
        _copy = copy;
    }

    @Processor.Subscribe(event = "start")
    public synchronized void onStart() {
        if (getState().isAtLevel(Processor.STATE.TYPE.STOPPING)) {
            return;
        }
        setState(Processor.STATE.TYPE.RUNNING);
        setState(Processor.STATE.TYPE.STOPPING);
        Throwable failure = null;
        try {
            if (!_asset.getFile().isFile()) {
                throw new IOException("No such file: " + _asset.getFile());
            }
            if (_copy && getWorkingDir().isPresent()) {
                final File copy = new File(getWorkingDir().get(), _asset.getFile().getName());
                copy.getParentFile().mkdirs();
                Files.copy(_asset.getFile().toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                _asset.update(_asset.getMimeType(), copy);
            }
            if (_output != null) {
                _output.register(_asset.getID() != null ? _asset.getID() : _asset.getFile().getName(), _asset);
            }
        } catch (IOException | RuntimeException exception) {
            failure = exception;
            _logger.log(Level.WARNING, "Asset not available", exception);
        }
        getStatus().update(failure == null ? Processor.STATUS.TYPE.SUCCEEDED : Processor.STATUS.TYPE.FAILED, failure);
        setState(Processor.STATE.TYPE.UNLOCKED);
        setState(Processor.STATE.TYPE.TERMINATED);
    }

    @Override
    public StringMimeType getOutput(final Element.TYPE type) {
        return Element.TYPE.ASSET.equals(type) ? _asset.to("") : super.getOutput(type);
    }
}
