/*
 * Declares a settable layer index and supplies Layer, a holder that clamps requested indexes to
 * optional bounds.
 */
package cattura.utils.interfaces;

public interface ILayerable {

    /**
     * Sets the requested layer index.
     *
     * @param layerIndex The requested layer index
     */
    void setLayerIndex(int layerIndex);

    /**
     * Returns the layer index.
     *
     * @return The layer index
     */
    int getLayerIndex();

    @SuppressWarnings("unused")
    final class Layer implements ILayerable {

        /**
         * A bound of -1 means that bound is unset, so -1 itself can never act as a bound.
         */
        private int _minLayerIndex;
        private int _maxLayerIndex;
        private int _layerIndex;

        public Layer() {
            _minLayerIndex = -1;
            _maxLayerIndex = -1;
            _layerIndex = 0;
        }

        public Layer(int minLayerIndex) {
            _minLayerIndex = minLayerIndex;
            _maxLayerIndex = -1;
            _layerIndex = 0;
        }

        public Layer(int minLayerIndex, int maxLayerIndex) {
            _minLayerIndex = minLayerIndex;
            _maxLayerIndex = maxLayerIndex;
            _layerIndex = 0;
        }

        @Override
        public final void setLayerIndex(int layerIndex) {
            // The lower bound is checked first: with bounds 0 and 10, -5 becomes 0, 15 becomes 10
            // and 7 stays 7. The index starts at 0 and is clamped only here, so a Layer built with
            // lower bound 3 reports 0 until it is set.
            if (_minLayerIndex != -1 && layerIndex < _minLayerIndex) {
                _layerIndex = _minLayerIndex;
            } else if (_maxLayerIndex != -1 && layerIndex > _maxLayerIndex) {
                _layerIndex = _maxLayerIndex;
            } else {
                _layerIndex = layerIndex;
            }
        }

        @Override
        public final int getLayerIndex() {
            return _layerIndex;
        }
    }
}
