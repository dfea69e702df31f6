package cattura.utils.media.xuggler.vos;

import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IContainerFormat;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * VO to hold {@link IContainer} objects taking part in a container convert process
 *
 */
@ToString
@EqualsAndHashCode
public final class ContainerConfig {

    /**
     * @param container       the {@link IContainer} that will be wrapped
     * @param containerType   the {@link IContainer.Type} of the input container
     * @param containerFormat the {@link IContainerFormat} of the input container
     */
    public ContainerConfig(final IContainer container,
                           final IContainer.Type containerType,
                           final IContainerFormat containerFormat) {
        // Nulls are accepted here. Only isValid reports whether all three parts are present.
        updateContainerProperties(container, containerType, containerFormat);
    }

    /**
     * Clears all data of current {@link ContainerConfig}
     */
    public void clear() {
        // This only drops the references. The container is not closed here, so close it before
        // clearing if it is open.
        _container = null;
        _containerType = null;
        _containerFormat = null;
    }

    /**
     * @return the {@link IContainer} that will be wrapped
     */
    public IContainer getContainer() {
        return _container;
    }

    /**
     * @return the {@link IContainer.Type} of the input container
     */
    public IContainer.Type getContainerType() {
        return _containerType;
    }

    /**
     * @return the {@link IContainerFormat} of the input container
     */
    public IContainerFormat getContainerFormat() {
        return _containerFormat;
    }

    /**
     * Updates the properties of the current {@link ContainerConfig}
     *
     * @param container       input new {@link IContainer} object
     * @param containerType   input new {@link IContainer.Type} object
     * @param containerFormat input new {@link IContainerFormat} object
     */
    public void updateContainerProperties(final IContainer container,
                                          final IContainer.Type containerType,
                                          final IContainerFormat containerFormat) {
        // Each field is overwritten as given, with nulls included, so a partial update can make
        // isValid false.
        _container = container;
        _containerType = containerType;
        _containerFormat = containerFormat;
    }

    /**
     * @return flag to mark if the {@link ContainerConfig} has valid properties
     */
    public boolean isValid() {
        // All three parts are required. A container with no type or format counts as invalid.
        return _container != null && _containerType != null && _containerFormat != null;
    }

    /**
     * the {@link IContainer} to be configured
     */
    private IContainer _container;

    /**
     * the container type of the input {@link IContainer}
     */
    private IContainer.Type _containerType;

    /**
     * the format of the input {@link IContainer}
     */
    private IContainerFormat _containerFormat;

}
