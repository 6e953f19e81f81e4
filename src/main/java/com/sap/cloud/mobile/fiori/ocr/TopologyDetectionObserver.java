package com.sap.cloud.mobile.fiori.ocr;

/**
 * Receives the text found in each analysed preview frame.
 */
public interface TopologyDetectionObserver {

    /**
     * Called on the main thread with the text elements of one frame, grouped into rows and columns.
     *
     * @param topology the elements found
     */
    void onTopologyDetected(TextBlockTopology topology);
}
