/*
 * Keeps store hooks in key-value storage and rebuilds them by reflection. The key
 * "dralatec.store.hooksProviders" holds a JSON array of provider names, and each provider's
 * persistent config, plus the hook's simple class name, is saved as a JSON object under
 * "dralatec.store.hooks.<provider>". addAndRestartStoreHook writes both keys, restarts the hook
 * and posts an initialized event. Later calls to initialize, getAllHooks and runHookAction build
 * new instances from those saved configs, and removeHookFromDB deletes both entries. No hook
 * instances are cached, so every action runs on a newly built hook.
 */
package com.dralatec.store.hooks;

import android.text.TextUtils;

import com.dralatec.store.BusProvider;
import com.dralatec.store.HighwayUtils;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.events.HighwayHookInitializedEvent;
import com.dralatec.store.events.HighwayHookInitiatedEvent;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HooksController {
    private static String TAG = "DRALATEC HooksController";

    public static void initialize(List<IStoreHook> storeHooks) {

        // The given hooks are used only when no provider list can be read; a saved list, even an
        // empty "[]", wins and the given hooks are ignored.
        if (!initializeFromDB()) {
            StoreUtils.LogDebug(TAG, "Initializing HooksController with a given store hooks.");

            for (IStoreHook hook : storeHooks) {
                addAndRestartStoreHook(hook);
            }
        }
    }

    public static List<IStoreHook> getAllHooks() {
        List<String> providers = hooksProvidersNames();

        if (providers == null) {
            return new ArrayList<IStoreHook>();
        }

        List<IStoreHook> hooks = new ArrayList<IStoreHook>();
        for (String provider : providers) {
            // Each name yields a new instance built from saved config; the result keeps the stored
            // order, one entry per name.
            IStoreHook hook = createHook(provider);
            hooks.add(hook);
        }
        return hooks;
    }

    public static List<String> hooksProvidersNames() {
        String providersStr = StorageManager.getKeyValueStorage().getValue(keyHooksProviders());
        List<String> providers = null;
        // A missing or empty value and an unparsable array both give null, which callers read as
        // "nothing saved yet".
        if (!TextUtils.isEmpty(providersStr)) {
            try {
                providers = HighwayUtils.JSONArrayToStringList(new JSONArray(providersStr));
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, "Couldn't create JSONArray from string list of providers: " + providersStr);
            }
        }
        return providers;
    }

    public static void runHookAction(String action, String provider, HashMap<String, Object> params) {
        // The hook is rebuilt from storage for every action, so state held by an earlier instance
        // is not seen here; an unknown provider does nothing and posts no event.
        IStoreHook hook = createHook(provider);
        if (hook != null) {
            hook.runHookAction(action, params);
            BusProvider.getInstance().post(new HighwayHookInitiatedEvent(new JSONObject(params)));
        }
    }

    public static void addAndRestartStoreHook(IStoreHook hook) {
        HashMap<String, String> persistentConfig = hook.persistentConfig();
        String hookSimpleClassName = hook.getClass().getSimpleName();
        // createHook needs this key to find the class again; e.g. DralatecSponsorpay with appId
        // "123" is saved under "dralatec.store.hooks.sponsorpay" as
        // {"appId":"123","dralatecHookClassName":"DralatecSponsorpay"}.
        persistentConfig.put("dralatecHookClassName", hookSimpleClassName);

        // Config is saved before restart, so the hook can be rebuilt from storage even if restart
        // fails.
        addProviderToDB(hook.getProvider());
        StorageManager.getKeyValueStorage().setValue(keyHookConfig(hook.getProvider()), new JSONObject(persistentConfig).toString());

        hook.restart();

        BusProvider.getInstance().post(new HighwayHookInitializedEvent(new JSONObject(persistentConfig)));
    }

    public static void addAndRestartStoreHook(HashMap<String, Object> hookConfig) {
        // The map must already hold "dralatecHookClassName"; otherwise creation fails, the failure
        // is logged and nothing is stored.
        IStoreHook hook = createHook(hookConfig);
        if (hook != null) {
            addAndRestartStoreHook(hook);
        }
    }

    public static void removeHookFromDB(String provider) {
        removeProviderFromDB(provider);
        StorageManager.getKeyValueStorage().deleteKeyValue(keyHookConfig(provider));
    }

    private static boolean initializeFromDB() {
        List<String> providersNames = hooksProvidersNames();
        if (providersNames != null) {
            for (String provider : providersNames) {
                IStoreHook hook = createHook(provider);
                if (hook != null) {
                    // Hooks rebuilt here are restarted but not saved again, and the event carries
                    // persistentConfig without the class-name key.
                    hook.restart();
                    BusProvider.getInstance().post(new HighwayHookInitializedEvent(new JSONObject(hook.persistentConfig())));
                }
            }
        } else {
            StoreUtils.LogDebug(TAG, "hooks are not in DB yet.");
            return false;
        }
        // Returns true even if every stored hook failed to build, so initialize does not fall back
        // to the given hooks.
        return true;
    }

    private static void removeProviderFromDB(String provider) {
        // providerExists being true guarantees the list read next is non-null; remove drops only
        // the first matching name.
        if (providerExists(provider)) {
            List<String> providersList = hooksProvidersNames();
            providersList.remove(provider);
            JSONArray providers = new JSONArray(providersList);
            StorageManager.getKeyValueStorage().setValue(keyHooksProviders(), providers.toString());
        }
    }

    private static void addProviderToDB(String provider) {
        // Skipping names already present keeps the list free of duplicates when the same provider
        // is added again.
        if (!providerExists(provider)) {
            List<String> providersList = hooksProvidersNames();
            if (providersList == null) {
                providersList = new ArrayList<String>();
            }

            JSONArray providers = new JSONArray(providersList);
            // The new name is appended after the existing ones, e.g. ["a"] plus "b" gives
            // ["a","b"].
            providers.put(provider);
            StorageManager.getKeyValueStorage().setValue(keyHooksProviders(), providers.toString());
        }
    }

    private static boolean providerExists(String provider) {
        boolean exists = false;
        List<String> providersList = hooksProvidersNames();
        if (providersList != null) {
            for (String p : providersList) {
                // A null provider never matches here, since equals with null is false.
                if (p.equals(provider)) {
                    exists = true;
                    break;
                }
            }
        }
        return exists;
    }

    private static IStoreHook createHook(String provider) {
        IStoreHook hook = null;
        JSONObject hookConfigJSON = paramsForProvider(provider);
        // A provider with no saved config, or with config that fails to parse, yields null and is
        // logged.
        if (hookConfigJSON!=null) {
	        HashMap<String, Object> hookConfig = HighwayUtils.JSONObjectToHashMap(hookConfigJSON);
	        if (hookConfig!=null) {
	        	hook = createHook(hookConfig);
	        }
        } else {
        	StoreUtils.LogError(TAG, "(createHook) Couldn't get hook config for provider: " + provider);
        }
        return hook;
    }

    /**
     * The class must be in com.dralatec.store.hooks and have a public no-arg constructor. Any
     * failure, including a missing class-name key, is logged and returns null.
     */
    private static IStoreHook createHook(HashMap<String, Object> hookParams) {
        try {
            String className = "com.dralatec.store.hooks." + hookParams.get("dralatecHookClassName").toString();
            Class<?> providerClass = Class.forName(className);
            Constructor<?> providerConstructor = providerClass.getConstructor();
            IStoreHook hook = (IStoreHook)providerConstructor.newInstance();

            // The whole saved map, including the class-name key, is passed on; each hook takes
            // only the keys it reads.
            hook.initWithConfig(hookParams);
            return hook;

        } catch (ClassNotFoundException e) {
            StoreUtils.LogError(TAG, "Couldn't create Class object for provider: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            StoreUtils.LogError(TAG, "Couldn't get Class Constructor for provider: " + e.getMessage());
        } catch (Exception e) {
            StoreUtils.LogError(TAG, "An error occurred while trying to run Class Constructor for provider: " + e.getMessage());
        }
        return null;
    }

    private static String keyHookConfig(String provider) {
        // For example, "sponsorpay" maps to "dralatec.store.hooks.sponsorpay".
        return "dralatec.store.hooks." + provider;
    }

    private static String keyHooksProviders() {
        return "dralatec.store.hooksProviders";
    }

    private static JSONObject paramsForProvider(String provider) {
        String hookParamsStr = StorageManager.getKeyValueStorage().getValue(keyHookConfig(provider));
        JSONObject hookParams = null;
        // A missing or empty value returns null without logging; only malformed JSON logs an
        // error.
        if (!TextUtils.isEmpty(hookParamsStr)) {
            try {
                hookParams = new JSONObject(hookParamsStr);
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, "Couldn't parse fetched hook config for provider: " + provider);
            }
        }
        return hookParams;
    }
}
