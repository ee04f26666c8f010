/*
 * Runs one @Op service method in a mode fixed at construction from its annotations. With neither
 * @NotTransacted nor @UsesDB, the call runs in a permission-enabled store session inside an
 * EntityManager transaction. With @UsesDB, it runs in a Hibernate session retried through
 * EntityLockManager. With @NotTransacted alone, the method is invoked directly. Both entry points
 * then may block until the committed revision is flushed to the database, throwing a displayable
 * error on timeout. The REST entry point takes the client type from ServiceMethodCaller; the other
 * reads it, the arguments and the client's entity revision from a ServiceParamsReader.
 */
package resto.rpc;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ClientTypes;
import resto.DisplayableException;
import resto.RestoException;
import resto.back.cache.AemUpdateManager;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.caller.Op;
import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.PagingResultList;
import resto.db.XMLConverter;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.RevisionUpdateInterceptor;
import resto.db.revisions.RevisionManager;
import resto.localization.generated.RestoServerErrors;
import resto.utils.entitylock.EntityLockManager;
import resto.utils.exceptions.StacktraceWrapperException;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public class AemServiceMethodCaller extends ServiceMethodCaller {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final boolean useRestoExecutor;
    private final boolean useDB;
    private final boolean waitFlush;
    private final boolean waitFlushBeforeStart;
    private final boolean lazyResult;
    private final boolean readonly;

    AemServiceMethodCaller(@NotNull ServiceCaller<?> serviceCaller, @NotNull Method method, @NotNull ServiceMethodCallerUtility utility) {
        super(serviceCaller, method, utility);

        // Only the presence of @NotTransacted matters here; it has no settings to read.
        final boolean notTransacted = method.isAnnotationPresent(NotTransacted.class);

        UsesDB dbExecConfig = method.getAnnotation(UsesDB.class);
        useDB = (dbExecConfig != null);
        if (useDB) {
            lazyResult = dbExecConfig.lazyResult();
            readonly = !dbExecConfig.write();
        } else {
            lazyResult = false;
            readonly = false;
        }

        // Plain @Op method gives true (store session); @UsesDB gives false (Hibernate path);
        // @NotTransacted alone gives false with useDB false, which means a direct call.
        useRestoExecutor = !notTransacted && !useDB;
        // Expects @Op on every method passed in; without it getAnnotation returns null and this
        // line throws NullPointerException.
        waitFlush = method.getAnnotation(Op.class).waitFlush();
        // Pre-call waiting needs all three: @UsesDB, its requiresSync flag, and the global
        // property permitting it.
        waitFlushBeforeStart = useDB && dbExecConfig.requiresSync() && RestoServiceLocator.get(RestoCoreProperties.class).isAllowRequiresSync();
        // Paged results are allowed only from @UsesDB methods declared without write.
        if (PagingResultList.class.isAssignableFrom(method.getReturnType()) && useDB && dbExecConfig.write()) {
            throw RestoException.format("Method returning PagingResultList cannot write to DB: %s", method);
        }

        // @UsesDB already implies running outside the store-session transaction, so declaring both
        // is rejected at construction.
        if (notTransacted && useDB) {
            throw RestoException.format("Method be declared as @UsesDB is automatically assumed @NotTransacted: %s", method);
        }
    }

    /**
     * REST entry point, which receives raw arguments and has no client entity revision, so the
     * flush check below gets null as the revision.
     */
    @Override
    @Nullable
    Object callRestApiInSpecificMode(Object[] methodArgs, ServiceMethodCallInfo callInfo) throws Exception {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final EntitiesDatabaseSynchronizer dbSynchronizer = RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class);
        final Object result;
        if (useRestoExecutor) {
            // The warnings flag is read on the calling thread before the transaction lambda runs,
            // and it is handed to the store session.
            final boolean enableWarnings = ServiceMethodCaller.getValidationContext().isEnableWarnings();
            StoreSessionTemplate storeSessionTemplate = StoreSessionTemplate.create().enablePermissions().setEnableWarnings(enableWarnings);
            result = em.callTransacted(() -> {
                final Callable<?> restoCall = () -> {
                    // Arguments are deep-cloned inside the call so the service works on copies
                    // rather than the caller's objects.
                    final List<Object> clonedArgs = XMLConverter.INSTANCE.deepClone(Arrays.asList(methodArgs), false);
                    return invokeWithStackTraceWrapper(clonedArgs.toArray(), callInfo);
                };
                final Object callResult = storeSessionTemplate.exec(restoCall);
                // A null result stays null; anything else is deep-cloned, so the caller gets a
                // copy, not the object produced inside the transaction.
                return Optional.ofNullable(callResult)
                        .map(r -> XMLConverter.INSTANCE.deepClone(r, false))
                        .orElse(null);
            });
        } else if (useDB) {
            // Cloning sits inside the callable, so each retry by callRetry clones the original
            // arguments afresh and changes made by a failed attempt do not reach the next one.
            Callable<?> invoker = () -> {
                List<Object> clonedArgs = XMLConverter.INSTANCE.deepClone(Arrays.asList(methodArgs), false);
                return invokeWithStackTraceWrapper(clonedArgs.toArray(), callInfo);
            };
            // Bounds how long EntityLockManager keeps retrying the DB call.
            int timeout = RestoServiceLocator.get(RestoCoreProperties.class).getRemoteCallTimeout();
            result = RestoServiceLocator.get(EntityLockManager.class).callRetry(timeout, () -> {
                // Read-only calls get no transaction timeout or interceptor. Write calls get the
                // revision-update timeout and a RevisionUpdateInterceptor, which
                // try-with-resources closes after each attempt.
                if (readonly) {
                    return HibernateSession.exec(invoker, true, true, lazyResult, null);
                } else {
                    int transactionTimeout = RestoServiceLocator.get(RestoCoreProperties.class).getDbRevisionUpdateTransactionTimeoutMs();
                    try (RevisionUpdateInterceptor interceptor = new RevisionUpdateInterceptor()) {
                        return HibernateSession.exec(invoker, true, false, lazyResult, transactionTimeout, interceptor);
                    }
                }
            });
        } else {
            // No cloning, no session and no retry: the service sees the caller's own argument
            // objects.
            result = invokeWithStackTraceWrapper(methodArgs, callInfo);
        }

        // if front client waitFlush is explicitly defined or its implicitly needed then wait until needed revision is flushed
        final String clientType = ServiceMethodCaller.getRestApiClientType();
        // With a null revision, a front client that receives entity updates always waits, because
        // the isOnlyFlushedUpdate check is skipped.
        if (isWaitFlush(clientType, null)) {
            // A read-only call whose client receives updates waits on the last flushed revision.
            // Every other case reads the max committed revision in its own transaction.
            final long maxCommittedRevision = readonly && isSendEntityUpdate(clientType) ?
                    dbSynchronizer.getLastFlushedRevision() :
                    (int) em.callTransacted(() -> RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision());
            // False from the synchronizer means the revision was not flushed in time, which the
            // caller sees as a displayable error.
            final boolean success = dbSynchronizer.waitUntilRevisionFlushed(maxCommittedRevision);
            if (!success) {
                throw DisplayableException.message(RestoServerErrors.Flush_failed_within_given_timeout).format("Failed to flush data to database within given timeout");
            }
        }

        return result;
    }

    /**
     * Stores a StacktraceWrapperException keyed by the API v3 method name in the logging MDC
     * before the reflective call. The target is null for static-only services, which Method.invoke
     * accepts for static methods.
     */
    private Object invokeWithStackTraceWrapper(@NotNull Object[] methodArgs, @NotNull ServiceMethodCallInfo callInfo) throws Exception {
        final String methodName = callInfo.getServiceMethodApiV3();
        MdcUtils.putStacktraceWrapper(StacktraceWrapperException.getInstance(methodName));
        return method.invoke(serviceCaller.getServiceImpl(), methodArgs);
    }

    /**
     * Params-reader entry point. Besides the arguments, it reads the client's entity revision
     * (possibly null) and client type as special args.
     */
    @Override
    public Object callInSpecificMode(ServiceParamsReader paramsReader, ServiceMethodCallInfo callInfo) throws Exception {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final EntitiesDatabaseSynchronizer dbSynchronizer = RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class);
        final Integer entitiesRevision = (Integer) paramsReader.getSpecialArg(SpecialArg.ENTITIES_VERSION);
        final Object[] methodArgs = paramsReader.getMethodArgs();
        final Object result;
        if (useRestoExecutor) {
            final boolean enableWarnings =  ServiceMethodCaller.getValidationContext().isEnableWarnings();
            StoreSessionTemplate storeSessionTemplate = StoreSessionTemplate.create().enablePermissions().setEnableWarnings(enableWarnings);
            result = em.callTransacted(() -> {
                final Callable<?> restoCall = new CloningParamsMethodInvoker(methodArgs,callInfo);
                final Object callResult =  storeSessionTemplate.exec(restoCall);
                return (callResult == null) ? null : XMLConverter.INSTANCE.deepClone(callResult, false);
            });
        } else if (useDB) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("revision to wait db flush for is: %s", entitiesRevision));
            }
            // Waits for the client's revision only when one was supplied and the method allows
            // pre-call sync. A timeout here is only logged, and the call still proceeds.
            if (entitiesRevision != null && waitFlushBeforeStart) {
                final boolean success = dbSynchronizer.waitUntilRevisionFlushed(entitiesRevision);
                if (!success) {
                    LOG.warn.format("Failed to wait revision to be flushed: %s", entitiesRevision);
                }
            }

            // One invoker instance is handed to every retry attempt.
            CloningParamsMethodInvoker invoker = new CloningParamsMethodInvoker(methodArgs, callInfo);
            int timeout = RestoServiceLocator.get(RestoCoreProperties.class).getRemoteCallTimeout();
            result = RestoServiceLocator.get(EntityLockManager.class).callRetry(timeout, () -> {
                if (readonly) {
                    return HibernateSession.exec(invoker, true, true, lazyResult, null);
                } else {
                    int transactionTimeout = RestoServiceLocator.get(RestoCoreProperties.class).getDbRevisionUpdateTransactionTimeoutMs();
                    try (RevisionUpdateInterceptor interceptor = new RevisionUpdateInterceptor()) {
                        return HibernateSession.exec(invoker, true, false, lazyResult, transactionTimeout, interceptor);
                    }
                }
            });
        } else {
            result = invokeWithCallInfo(methodArgs, callInfo);
        }

        // if front client waitFlush is explicitly defined or its implicitly needed then wait until needed revision is flushed
        final String clientType = (String) paramsReader.getSpecialArg(SpecialArg.CLIENT_TYPE);
        // With a supplied revision, a front client skips the wait when AemUpdateManager reports
        // only a flushed update for that revision.
        if (isWaitFlush(clientType, entitiesRevision)) {
            final long maxCommittedRevision = readonly && isSendEntityUpdate(clientType) ?
                    dbSynchronizer.getLastFlushedRevision() :
                    (int) em.callTransacted(() -> RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision());
            final boolean success = dbSynchronizer.waitUntilRevisionFlushed(maxCommittedRevision);
            if (!success) {
                throw DisplayableException.message(RestoServerErrors.Flush_failed_within_given_timeout).format("Failed to flush data to database within given timeout");
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return String.format("AemServiceMethodCaller{method=%s, dontSendEntityUpdates=%b, useRestoExecutor=%b, useDB=%b (readonly=%b, lazyResult=%b, waitFlushBeforeStart=%b), waitFlush=%b}",
                method.getName(), dontSendEntityUpdates, useRestoExecutor, useDB, readonly, lazyResult, waitFlushBeforeStart, waitFlush);
    }

    @Override
    public boolean isSendEntityUpdate(final String clientType) {
        // invoked with SIXBIT_FRONT and using DB -> don't send entity updates
        // in all other cases send it
        return super.isSendEntityUpdate(clientType) && !(useDB && ClientTypes.isFront(clientType));
    }

    /**
     * Example: waitFlush false, front client, updates sent, revision 42. If
     * isOnlyFlushedUpdate(42, client) is true the result is false; with revision null the result
     * is true.
     */
    private boolean isWaitFlush(String clientType, @Nullable Integer revision) {
        // let wait if:
        // * we need to wait manually
        // * sixbit front && should send entity updates && !only data flushed
        return waitFlush ||
                ClientTypes.isFront(clientType) && isSendEntityUpdate(clientType) &&
                        (revision == null || !RestoServiceLocator.get(AemUpdateManager.class).isOnlyFlushedUpdate(revision, clientType));
    }
}
