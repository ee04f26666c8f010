/*
 * Runs one annotated service method per instance by reflection and binds per-thread call state
 * around each run. The public entry point call() times the work with a per-method profiler and
 * hands a callable to the static invokeWithCallInfo. That method stores the call info, its
 * statistic and a validation context in ThreadLocals, runs the callable, logs completion and
 * clears the state. Subclasses supply callInSpecificMode and callRestApiInSpecificMode. The
 * instance invokeWithCallInfo does the reflective invoke on the service implementation, and
 * CloningParamsMethodInvoker deep-clones the arguments before that invoke. When a call has been
 * killed, its exceptions are turned into interruption exceptions that carry the kill reason.
 */
package resto.rpc;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.Err;
import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.InterruptedServiceCallException;
import resto.core.RestoCoreProperties;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntitiesCutoffStrategy;
import resto.db.XMLConverter;
import resto.db.hibernate.HibernateSession;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.exceptions.StacktraceWrapperException;
import resto.utils.log4j.AccessLogger;
import resto.utils.log4j.LastLogEventAppender;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;
import resto.utils.profiling.Profiler;
import resto.utils.reflect.ReflectionUtil;
import resto.validate.ValidationContext;

/**
 * Base class for service method invocation.
 */
public abstract class ServiceMethodCaller {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private ServiceMethodCallerUtility utility;

    public static final EntitiesCutoffStrategy ENTITY_SERIALIZATION_STRATEGY = EntitiesCutoffStrategies.getPersistedEntityStrategy();

    /**
     * Reflective handle to call(ServiceParamsReader, ServiceMethodCallInfo), resolved once in the
     * static initializer; renaming that method or changing its parameters makes class
     * initialization fail.
     */
    public static final Method CALL_METHOD;

    // Текущий вызов и статистика текущего вызова хранятся в ThreadLocal-переменных.
    private static final ThreadLocal<ServiceMethodCallInfo> TL_CURRENT_CALL = new ThreadLocal<>();
    private static final ThreadLocal<ServiceMethodCallStatistic> TL_CURRENT_CALL_STATISTIC = new ThreadLocal<>();
    /**
     * Unlike the other two, this slot can also be filled outside a bound call, by
     * getValidationContext creating an implicit context or by invokeWith/invokeWithException.
     */
    private static final ThreadLocal<ValidationContext> TL_VALIDATION_CONTEXT = new ThreadLocal<>();

    static {
        // Added to the root logger once, when the class loads; the appender gets a supplier that
        // reads the current thread's call info at logging time.
        final Appender lastLogEventAppender = new LastLogEventAppender("ServiceMethodCaller", ServiceMethodCaller::getCurrentCallInfo);
        Logger.getRootLogger().addAppender(lastLogEventAppender);

        try {
            CALL_METHOD = ServiceMethodCaller.class.getDeclaredMethod(
                    "call", ServiceParamsReader.class, ServiceMethodCallInfo.class);
        } catch (NoSuchMethodException e) {
            // Rethrown unchecked so the static final can be assigned; a failure here aborts
            // loading of the class.
            throw RestoException.rethrow(e);
        }

    }

    protected final ServiceCaller<?> serviceCaller;
    protected final Method method;
    protected final String[] argumentNames;
    protected final boolean dontSendEntityUpdates;

    /**
     * One profiler per caller instance, labelled with the same Class.method text that
     * getMethodReference returns.
     */
    private final Profiler methodProfiler;

    // конструкторы

    protected ServiceMethodCaller(final @NotNull ServiceCaller<?> serviceCaller, final @NotNull Method method, final @NotNull ServiceMethodCallerUtility utility) {
        // A method without @Op is rejected here. The @Op lookup below relies on this check and
        // does not test for null.
        if (!method.isAnnotationPresent(Op.class))
            throw RestoException.format("Method should have @Op annotation: %s", method);
        this.serviceCaller = serviceCaller;
        this.method = method;
        this.utility = utility;

        final String methodName = method.getDeclaringClass().getSimpleName() + '.' + method.getName();
        methodProfiler = new Profiler("Service method " + methodName);

        // Missing or duplicate @Arg names make construction fail, so a badly annotated method is
        // rejected when its caller is built, not when it is called.
        argumentNames = getArgumentNames(method);
        dontSendEntityUpdates = method.getAnnotation(Op.class).dontSendEntityUpdates();
    }

    public String getMethodReference() {
        return method.getDeclaringClass().getSimpleName() + '.' + method.getName();
    }

    /**
     * Return an array of argument names taken from the values of the Arg
     * annotations for a given method
     * @param method the method to analyze
     * @return the array of argument names, wich size is the same as method.getParameterCount().
     */
    public static String[] getArgumentNames(Method method) {
        // The outer array has one entry per parameter, so a method with no parameters yields an
        // empty name array.
        final Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        final String[] argumentNames = new String[parameterAnnotations.length];
        final Collection<String> names = new HashSet<>();
        for (int i = 0; i< parameterAnnotations.length; i++) {
            String name = null;
            for (Annotation annotation : parameterAnnotations[i]) {
                // Only the first @Arg on a parameter counts.
                if (annotation instanceof Arg) {
                    name = ((Arg)annotation).value();
                    break;
                }
            }
            if (name == null) {
                throw Exceptions.illegalState("Annotation @Arg not present for parameter #%d %s of method %s", i+1, method.getParameterTypes()[i].getName(), method);
            }
            // HashSet.add returns false for a name already seen; the message uses a 1-based index,
            // so the third parameter is reported as #3.
            if (!names.add(name)) {
                throw Exceptions.illegalState("Duplicate argument name for parameter #%d %s of method %s: %s", i+1, method.getParameterTypes()[i].getName(), method, name);
            }
            argumentNames[i] = name;
        }
        return argumentNames;
    }

    // исполняемый метод

    abstract Object callInSpecificMode(ServiceParamsReader argsReader, ServiceMethodCallInfo callInfo) throws Exception;

    /**
     * Despite its name, the first parameter holds argument values that are already built, not a
     * reader.
     */
    abstract Object callRestApiInSpecificMode(Object[] argsReader, ServiceMethodCallInfo callInfo) throws Exception;


    /**
     * Обрабатывает вызов метода.
     *
     * @param paramsReader Доступ к сериализованным параметрам вызова.
     * @param callInfo     Информация о вызове метода.
     * @return Результат вызова.
     * @throws Exception В случае ошибки.
     */
    public ServiceMethodCallResult call(
            final @NotNull ServiceParamsReader paramsReader,
            final @NotNull ServiceMethodCallInfo callInfo
    ) throws Exception {
        // begin/end bracket the whole call, including license update and side-effect collection,
        // and end runs in finally so failed calls are timed too.
        final long start = methodProfiler.begin();
        try {
            return (ServiceMethodCallResult) invokeWithCallInfo(callInfo, () -> {
                // This and the following steps run inside invokeWithCallInfo, that is, after the
                // call's thread-local state is bound.
                ServiceMethodCallStatistic.logDeserializationTime(paramsReader.getDeserializationTime());

                final String obtainedConnectionIdArgValue =
                        (String) paramsReader.getSpecialArg(SpecialArg.OBTAINED_LICENSE_CONNECTIONS_IDS);
                utility.updateLicenseConnections(obtainedConnectionIdArgValue, callInfo);

                // Side effects are collected only after the method returns; if it throws, no
                // result object is built and the exception goes through the kill-reason wrapping
                // in invokeWithCallInfo.
                Object result = callInSpecificMode(paramsReader, callInfo);

                ServiceResultSideEffectsInfo sideEffectsInfo = utility.getSideEffectsInfo(this, paramsReader);

                return new ServiceMethodCallResult(result, sideEffectsInfo);
            });
        } finally {
            methodProfiler.end(start);
        }
    }

    public @Nullable Object restApiCall(
            final @NotNull Object[] methodArgs,
            final @NotNull ServiceMethodCallInfo callInfo
    ) throws Exception {
        // This path does not bind call info or use the profiler itself; it only wraps the
        // exception and, on success or failure, closes a Hibernate session that is still open.
        try {
            return callRestApiInSpecificMode(methodArgs, callInfo);
        } catch (Exception e) {
            throw wrapWithKillReasonIfInterrupted(callInfo, e);
        } finally {
            if (HibernateSession.isOpened()) HibernateSession.close();
        }
    }

    /**
     * Нужно ли пересылать сигналы об изменении сущностей.
     */
    public boolean isSendEntityUpdate(String clientType) {
        // The client type is ignored; the answer depends only on the @Op flag.
        return !dontSendEntityUpdates;
    }

    /**
     * Возвращает обёртку исключения, если вызов был прерван отдельным запросом.
     *
     * @param callInfo  Информация о вызове метода.
     * @param e Исключение, котороое сгенерировано вызваным методом.
     * @return Исключение с информацией об отмене вызова, либо исходное исключение,
     * если вызов, приведший к исключению не был отменён.
     */
    public static @Contract(pure = true) @NotNull Exception wrapWithKillReasonIfInterrupted(final @NotNull ServiceMethodCallInfo callInfo, final @NotNull Exception e) {
        // A call that was not killed gets the very same exception back.
        if (!callInfo.isKilled()) return e;

        // An existing interruption is rebuilt so it keeps its warning flag and interrupted thread
        // and gains the killer and kill reason; any other exception is wrapped as a displayable
        // error. trimToEmpty turns a null reason into an empty body.
        if (e instanceof InterruptedServiceCallException) {
            final InterruptedServiceCallException ex = (InterruptedServiceCallException) e;
            return new InterruptedServiceCallException(ex.isWarning(), callInfo.getKiller(), ex.getInterruptedThread(), ex, RestoServerErrors.Service_call_has_been_interrupted, StringUtils.trimToEmpty(callInfo.getKillReason()));
        }
        return DisplayableException.message(RestoServerErrors.Service_call_has_been_interrupted)
                .messageBody(StringUtils.trimToEmpty(callInfo.getKillReason()))
                .code(Err.RMS_43751_1)
                .cause(e);
    }

    // управление информацией о текущем вызове метода.

    @Nullable
    private static Thread setCallInfo(final @NotNull ServiceMethodCallInfo callInfo) {
        // The statistic is taken from the call info itself, so the statistic getters report the
        // same object the call carries.
        TL_CURRENT_CALL.set(callInfo);
        TL_CURRENT_CALL_STATISTIC.set(callInfo.getCallStatistic());
        MdcUtils.putRequestToken(callInfo.getCallId().toString(), false);
        MdcUtils.putUserId(callInfo.getUserId());
        MdcUtils.putUserLogin(callInfo.getUserLoginOrCode());
        // An absent ENABLE_WARNINGS entry reads as null and gives a context with warnings off.
        final Boolean enableWarnings = (Boolean) callInfo.getSpecialArgs().get(SpecialArg.ENABLE_WARNINGS);
        TL_VALIDATION_CONTEXT.set(new ValidationContext(
                ServiceMethodCaller.class.getSimpleName(),
                RestoServiceLocator.get(RestoCoreProperties.class).isDbStrictValidationOfXmlCharacters(),
                enableWarnings != null && enableWarnings
        ));
        // The thread previously recorded on the call info is returned so clearCallInfoSafe can put
        // it back when the call ends.
        return callInfo.setCurrentThread(Thread.currentThread());
    }

    /**
     * Clears call info from {@link ThreadLocal} variable while ignoring possible exceptions (they are logged).
     *
     * @param previousThread  Thread, which has performed call before the current one. It may be <code>null</code>.
     */
    private static void clearCallInfoSafe(@Nullable Thread previousThread) {
        try {
            ServiceMethodCallInfo callInfo = TL_CURRENT_CALL.get();
            if (callInfo != null) {
                // Restores the previous thread; the value returned should be the current thread,
                // and a mismatch is only logged.
                Thread callThread = callInfo.setCurrentThread(previousThread);
                if (!Thread.currentThread().equals(callThread)) {
                    LOG.error.format("Call's thread is not equal to currently executing thread object: %s", callInfo);
                }
                // Also drops any validation context set during the call, so nothing leaks into the
                // next task on a pooled thread.
                clearAllThreadLocals();
            } else LOG.error.format("Current call is not defined.");
        } catch (Exception e) {
            // Errors are logged and swallowed because this runs in a finally block and must not
            // hide the call's own exception.
            LOG.error.format(e, "Error while clearing call info.");
        }
    }

    /**
     * Unlike clearCallInfoSafe, this does not restore the thread recorded on the call info.
     */
    public static void clearAllThreadLocals() {
        TL_CURRENT_CALL.remove();
        TL_CURRENT_CALL_STATISTIC.remove();
        TL_VALIDATION_CONTEXT.remove();
    }

    /**
     * Returns {@link ValidationContext} used to validate operation parameters.
     */
    public static @NotNull ValidationContext getValidationContext() {
        ValidationContext result = TL_VALIDATION_CONTEXT.get();
        // Without a bound context, an implicit one with warnings off is created and stored, so
        // later lookups on the same thread get that one until the thread locals are cleared.
        if (result == null) {
            final boolean checkXmlNames = RestoServiceLocator.get(RestoCoreProperties.class).isDbStrictValidationOfXmlCharacters();
            result = new ValidationContext(String.format("implicit for %s", ReflectionUtil.getCallerStackElement()), checkXmlNames, false);
            setValidationContext(result);
        
            LOG.debug.format("Creating implicit validation context for thread %s: %s", Thread.currentThread(), result);
            // The exception is created only to log a stack trace at trace level; it is never
            // thrown.
            if (LOG.isTraceEnabled()) LOG.trace.stacktrace(RestoException.format("Creating implicit validation context for thread %s: %s", Thread.currentThread(), result));
        }
        return result;
    }

    /**
     * Returns the old context so callers can restore it, even when it was null.
     */
    private static @Nullable ValidationContext setValidationContext(@Nullable ValidationContext context) {
        ValidationContext oldContext = TL_VALIDATION_CONTEXT.get();
        TL_VALIDATION_CONTEXT.set(context);
        return oldContext;
    }

    /**
     * The previous context is restored in finally, so nested uses unwind correctly even when the
     * runnable throws.
     */
    public static void invokeWith(@NotNull ValidationContext context, @NotNull Runnable runnable) {
        ValidationContext previous = setValidationContext(context);
        try {
            runnable.run();
        } finally {
            setValidationContext(previous);
        }
    }

    public static @Nullable <T> T invokeWithException(@NotNull ValidationContext context, @NotNull Callable<T> callable) throws Exception {
        ValidationContext previous = setValidationContext(context);
        try {
            return callable.call();
        } finally {
            setValidationContext(previous);
        }
    }

    public static @Nullable ServiceMethodCallInfo getCurrentCallInfo() {
        return TL_CURRENT_CALL.get();
    }

    /**
     * Returns profiling and statistic information about current executing call.
     * Result depends on current executing thread.
     */
    public static @Nullable ServiceMethodCallStatistic getCurrentCallInfoStatistics() {
        return TL_CURRENT_CALL_STATISTIC.get();
    }

    /**
     * Initialization of the {@link ThreadLocal} variable for current call statistics.
     */
    public static void initCurrentCallInfoStatistics() {
        // Replaces the statistic with a fresh one without touching the current call info.
        TL_CURRENT_CALL_STATISTIC.set(new ServiceMethodCallStatistic());
    }

    // геттеры / сеттеры

    /**
     * Returns an cloned array of argument names.
     */
    public String[] getArgumentNames() {
        // A clone keeps callers from changing the array that the caller instance uses.
        return argumentNames.clone();
    }

    public String getName() {
        return method.getName();
    }

    public Method getMethod() {
        return method;
    }

    public static @Nullable String getLocalClientType() {
        // Null when no call is bound to this thread or the call has no client-type argument.
        return (String) getCurrentCallArg(SpecialArg.CLIENT_TYPE);
    }
    
    public static String getRestApiClientType() {
        return "RESTAPI";
    }
    
    public static @Nullable Object getCurrentCallArg(SpecialArg arg) {
        ServiceMethodCallInfo callInfo = getCurrentCallInfo();
        return callInfo != null
                ? callInfo.getSpecialArgs().get(arg)
                : null;
    }

    public Profiler getMethodProfiler() {
        return methodProfiler;
    }

    public @NotNull ServiceMethodCallerUtility getUtility() {
        return utility;
    }

    /**
     * Deep-clones the arguments on every call() before invoking, so the service method works on
     * copies of the values passed to the constructor.
     */
    protected class CloningParamsMethodInvoker implements Callable<Object> {
        private final ServiceMethodCallInfo callInfo;
        private final Object[] methodArgs;

        public CloningParamsMethodInvoker(Object[] methodArgs, ServiceMethodCallInfo callInfo) {
            this.methodArgs = methodArgs;
            this.callInfo = callInfo;
        }

        @Override
        public @Nullable Object call() throws Exception {
            List<Object> clonedArgs = XMLConverter.INSTANCE.deepClone(Arrays.asList(methodArgs), false);
            // Goes through the instance invokeWithCallInfo, so logging and thread-local binding
            // happen as for a direct invoke.
            return invokeWithCallInfo(clonedArgs.toArray(), callInfo);
        }
    }

    /**
     * Invokes method with logging of call's info.
     *
     * @param methodArgs Array of arguments for call.
     * @param callInfo   Call information.
     * @return Result of call.
     * @throws Exception
     */
    protected @Nullable Object invokeWithCallInfo(final Object[] methodArgs, final ServiceMethodCallInfo callInfo) throws Exception {
        // Start logging and the stack-trace wrapper are put in place before the reflective invoke,
        // inside the bound call state.
        return invokeWithCallInfo(callInfo, () -> {
            try {
                final String argumentsToString = callInfo.formatArguments();
                LOG.debug.format("Invoking service method %s %s", callInfo.getRequestName(), argumentsToString);
                AccessLogger.SERVICE_METHOD_CALLER.logStart(null, callInfo.getRequestName(), argumentsToString, callInfo.getBeginDate());

                MdcUtils.putStacktraceWrapper(StacktraceWrapperException.getInstance(callInfo.getRequestName()));

                // Exceptions from the invoke, including reflection wrappers, are rethrown through
                // RestoException.rethrow.
                return method.invoke(serviceCaller.getServiceImpl(), methodArgs);
            } catch (Exception e) {
                throw RestoException.rethrow(e);
            }
        });
    }

    static @Nullable <T> Object invokeWithCallInfo(final @NotNull ServiceMethodCallInfo callInfo, @NotNull Callable<T> callable) throws Exception {

        // A call already bound to this thread means this is a nested invocation.
        final ServiceMethodCallInfo currentCallInfo = getCurrentCallInfo();
        if (currentCallInfo != null) {
            // Вложенный вызов допускается только в рамках того же вызова.
            if (!currentCallInfo.equals(callInfo)) throw Exceptions.illegalArgument();

            // A nested run does no timing, logging or cleanup; the outer invocation that bound the
            // state owns all of that.
            return callable.call();
        }

        final Thread previousThread = setCallInfo(callInfo);

        long startTime = System.nanoTime();
        Exception exception = null;
        try {
            return callable.call();
        } catch (Exception e) {
            // Kept so that the completion log in finally reports the wrapped exception; it stays
            // null on success.
            exception = wrapWithKillReasonIfInterrupted(callInfo, e);
            throw exception;
        } finally {
            final double durationMs = DateUtils.convertNanosToMillis(System.nanoTime() - startTime);
            // Если это главная нить, то пишем в логи завершение работы.
            if (!RestoServiceLocator.get(RestoExecutor.class).isInsideContext()) {
                if (LOG.isDebugEnabled())
                    LOG.debug(String.format("Service method %s completed. Ttotal = %.2fms; %s.", callInfo.getRequestName(), durationMs, callInfo.getCallStatistic()));
                // Arguments are passed as a supplier, so they are formatted only if the access
                // logger uses them.
                AccessLogger.SERVICE_METHOD_CALLER.logCompletion(null, exception, null, callInfo.getRequestName(),
                        () -> callInfo.formatArguments(), callInfo.getBeginDate(), durationMs, callInfo.getCallStatistic());
            }

            // Always runs last, after completion logging, so the logs above still see the bound
            // call state.
            clearCallInfoSafe(previousThread);
        }
    }

}
