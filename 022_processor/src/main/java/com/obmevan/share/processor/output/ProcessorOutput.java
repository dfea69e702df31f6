/*
 * Collects Element values under string labels and exposes the registered label-to-Element map.
 */
package com.obmevan.share.processor.output;

import com.obmevan.share.processor.data_provider.Element;

import java.util.Map;

public interface ProcessorOutput {

    void register(String label, Element element);

    Map<String, Element> getRegisteredOutputs();

}
