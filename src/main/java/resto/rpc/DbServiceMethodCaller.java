/*
 * Invokes a service method either in a permission-enabled store session inside a DbEntityManager
 * transaction, or directly with @NotTransacted. @UsesDB sets whether that transaction is read-only
 * and whether results load lazily. Annotation conflicts and writing paged methods are rejected
 * when the caller is built.
 */
package resto.rpc;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.core.RestoServiceLocator;
import resto.db.DbEntityManager;
import resto.db.PagingResultList;
import resto.db.XMLConverter;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

public class DbServiceMethodCaller extends ServiceMethodCaller {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final boolean runInTransaction;

    private final boolean lazyResult;

    private final boolean readonly;

    DbServiceMethodCaller(@NotNull ServiceCaller<?> serviceCaller, @NotNull Method method, @NotNull ServiceMethodCallerUtility utility) {
        super(serviceCaller, method, utility);

        boolean notTransacted = method.isAnnotationPresent(NotTransacted.class);
        boolean usesDb = method.isAnnotationPresent(UsesDB.class);
        // Given the check below, this comes down to "not @NotTransacted"; @UsesDB only supplies
        // transaction settings.
        runInTransaction = usesDb || !notTransacted;

        // The message is formatted with the method so the offending declaration is named.
        if (usesDb && notTransacted) {
            throw Exceptions.illegalState("Method %s can not be declared as @UsesDB and @NotTransacted at the same time", method);
        }

        // Without @UsesDB a transacted call is treated as a write (readonly false) with eager
        // results.
        if (usesDb) {
            UsesDB txConfig = method.getAnnotation(UsesDB.class);
            readonly = !txConfig.write();
            lazyResult = txConfig.lazyResult();
        } else {
            readonly = false;
            lazyResult = false;
        }

        // Because readonly defaults to false, a transacted method without @UsesDB returning
        // PagingResultList is rejected too; only @UsesDB without write may return one.
        if (runInTransaction && PagingResultList.class.isAssignableFrom(method.getReturnType()) && !readonly) {
            throw RestoException.format("Method returning PagingResultList cannot write to DB: %s", method);
        }
    }

    /**
     * Arguments are deep-cloned inside the transaction before invocation. Unlike the AEM caller,
     * the result is returned without cloning.
     */
    @Override
    Object callRestApiInSpecificMode(Object[] methodArgs, ServiceMethodCallInfo callInfo) throws Exception {
        final DbEntityManager em = RestoServiceLocator.get(DbEntityManager.class);
        if (runInTransaction) {
            final boolean enableWarnings = ServiceMethodCaller.getValidationContext().isEnableWarnings();
            StoreSessionTemplate storeSessionTemplate = StoreSessionTemplate.create().enablePermissions().setEnableWarnings(enableWarnings);
            return em.callTransacted(() -> {
                final List<Object> clonedArgs = XMLConverter.INSTANCE.deepClone(Arrays.asList(methodArgs), false);
                final Callable<Object> callable = () -> method.invoke(serviceCaller.getServiceImpl(), clonedArgs.toArray());
                return storeSessionTemplate.exec(callable);
            }, readonly, lazyResult);
        }

        // Non-transacted path: the caller's argument objects go straight to the service method.
        return method.invoke(serviceCaller.getServiceImpl(), methodArgs);
    }

    /**
     * Same two paths as the REST entry point, with arguments taken from the params reader.
     */
    @Override
    public Object callInSpecificMode(ServiceParamsReader paramsReader, ServiceMethodCallInfo callInfo) throws Exception {
        final DbEntityManager em = RestoServiceLocator.get(DbEntityManager.class);
        final Object[] methodArgs = paramsReader.getMethodArgs();
        if (runInTransaction) {
            final boolean enableWarnings = ServiceMethodCaller.getValidationContext().isEnableWarnings();
            StoreSessionTemplate storeSessionTemplate = StoreSessionTemplate.create().enablePermissions().setEnableWarnings(enableWarnings);
            return em.callTransacted(() -> {
                final Callable<Object> callable = new CloningParamsMethodInvoker(methodArgs, callInfo);
                return storeSessionTemplate.exec(callable);
            }, readonly, lazyResult);
        }

        // Direct invocation for @NotTransacted methods, with no session or transaction.
        return invokeWithCallInfo(methodArgs, callInfo);
    }

    @Override
    public String toString() {
        return String.format("DbServiceMethodCaller{method=%s, dontSendEntityUpdates=%b, runInTransaction=%b, readonly=%b, lazyResult=%b}",
                method.getName(), dontSendEntityUpdates, runInTransaction, readonly, lazyResult);
    }

}
