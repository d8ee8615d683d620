package com.sylarix.engine;

public class AppsFlyerWrapper {

    /**
     * Told when additional attributes arrive after they were asked for.
     */
    public interface RequestAdditionalAttributes {
        void onUpdate();
    }
}
