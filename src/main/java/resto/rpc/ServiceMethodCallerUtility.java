/*
 * State and helpers shared by every service method caller made by one factory. Each client's
 * licence connection list is kept per user in a concurrent map and replaced whole on each report.
 * The side-effects helper asks the update manager for the changes since the client's revision,
 * running on the shared executor.
 */
package resto.rpc;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import resto.back.cache.AemUpdateManager;
import resto.back.cache.EntitiesUpdate;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.Guid;

/**
 * What the service method callers share: the licence connections the clients report and the entity
 * update sent with a result.
 */
public class ServiceMethodCallerUtility {
    /**
     * The key for calls without a user, so a null user id still maps to a single entry.
     */
    private static final String NO_USER = "";

    private final Map<String, Set<String>> licenseConnectionsByUser = new ConcurrentHashMap<>();

    /**
     * Records the comma-separated ids of the licence connections the client holds, for its user.
     * It grants nothing.
     */
    public void updateLicenseConnections(@Nullable String connectionIds, ServiceMethodCallInfo callInfo) {
        if (connectionIds != null) {
            // Blank items are dropped and order is kept, so " a, ,b,a" gives [a, b]; a null string
            // leaves the user's last list in place.
            Set<String> ids = Arrays.stream(connectionIds.split(",")).map(String::trim).filter(id -> !id.isEmpty())
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            licenseConnectionsByUser.put(Objects.toString(callInfo.getUserId(), NO_USER), ids);
        }
    }

    /** The licence connection ids last reported for the user (null: calls without a user). */
    public Set<String> getLicenseConnections(@Nullable Guid userId) {
        return licenseConnectionsByUser.getOrDefault(Objects.toString(userId, NO_USER), Collections.emptySet());
    }

    /**
     * The entity update for the client since the revision it gave, when the caller sends updates
     * and the entity cache is loaded.
     */
    public ServiceResultSideEffectsInfo getSideEffectsInfo(ServiceMethodCaller caller, ServiceParamsReader paramsReader) {
        String clientType = (String) paramsReader.getSpecialArg(SpecialArg.CLIENT_TYPE);
        Integer revision = (Integer) paramsReader.getSpecialArg(SpecialArg.ENTITIES_VERSION);
        AemUpdateManager updateManager = RestoServiceLocator.getInstance().tryGetService(AemUpdateManager.class);
        // Without a client revision, an update manager or the caller's consent, the result carries
        // a null update rather than no result.
        if (revision == null || updateManager == null || !caller.isSendEntityUpdate(clientType)) {
            return new ServiceResultSideEffectsInfo(null);
        }
        // The update is built on RestoExecutor while this thread waits for it, limited to the
        // types that the client's context includes.
        EntitiesUpdate update = RestoServiceLocator.get(RestoExecutor.class).call(() -> updateManager.getUpdate(revision,
                updateManager.getContext().getIncludedTypesForClient(clientType), clientType, false));
        return new ServiceResultSideEffectsInfo(update);
    }
}
