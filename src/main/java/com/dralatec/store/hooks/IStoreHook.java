/*
 * Contract for a pluggable hook: the map from persistentConfig is fed back to initWithConfig, and
 * runHookAction takes a named action with its parameters.
 */
package com.dralatec.store.hooks;

import java.util.HashMap;

/**
 * A hook that HooksController stores, rebuilds by reflection and runs.
 */
public interface IStoreHook {

    /**
     * Restores the hook from the config that persistentConfig wrote.
     */
    void initWithConfig(HashMap<String, Object> params);

    void restart();

    void runHookAction(String hookAction, HashMap<String, Object> params);

    String getProvider();

    HashMap<String, String> persistentConfig();

    HashMap<String, String> state();
}
