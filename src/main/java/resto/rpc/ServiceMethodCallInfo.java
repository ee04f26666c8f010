package resto.rpc;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.jcip.annotations.GuardedBy;

import org.hibernate.classic.Session;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Describes one service call in progress. It is filled in by the thread that handles the call and
 * read by other threads. Fields read from outside are volatile, and currentThread is guarded by
 * currentThreadLock.
 */
public class ServiceMethodCallInfo {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final Guid callId;
    @NotNull
    private final String serviceClass;
    @NotNull
    private final String serviceMethod;
    private boolean longPolling = false;
    @NotNull
    private final Map<String, Object> arguments;
    @NotNull
    private final Map<SpecialArg, Object> specialArgs;
    @Nullable
    private Guid userId;
    @Nullable
    private String userLogin;
    @NotNull
    private final Date beginDate;
    @Nullable
    private volatile Date finishDate;
    @Nullable
    private HttpServletRequest request;

    /**
     * Последнее сообщение лога, созданного в потоке обработки данного вызова.
     */
    @Nullable
    private volatile String lastLoggingEvent = null;
    /**
     * Id процесса во внешней системе.
     */
    @Nullable
    private volatile Integer dbProcessId = null;
    /**
     * Hibernate сессия соединения с БД, в рамках которой производится долгое чтение данных.
     */
    @Nullable
    private volatile Session dbSession = null;
    /**
     * Флаг, указывающий, был ли убит вызов.
     */
    private volatile boolean killed = false;
    /**
     * Причина убийства вызова.
     */
    @Nullable
    private volatile String killReason = null;
    /**
     * Поток, пытающийся убить данный вызов. Если поле равно null, то поток еще не пытается убить вызов.
     */
    @Nullable
    private volatile Thread killer = null;

    /**
     * Статистические данные работы данного вызова
     */
    @NotNull
    protected ServiceMethodCallStatistic callStatistic;

    /**
     * Объект, выступающий в качестве замка для доступных вне потока обработки вызова полей
     * (пока это поле currentThread).
     */
    private final Object currentThreadLock = new Object();

    /**
     * Поток, из под которого был вызван метод.
     * Доступ синхронизирован через currentThreadLock, поскольку с объектом ServiceMethodCallInfo
     * могут работать несколько потоков.
     */
    @GuardedBy("currentThreadLock")
    @Nullable
    private Thread currentThread;

    /**
     * @param callId        идентификатор вызова
     * @param serviceClass  класс сервиса
     * @param serviceMethod метод сервиса
     * @param arguments     параметры вызова
     * @param specialArgs   тип вызова
     * @param userId        уникальный номер пользователя
     * @param userLogin     логин пользователя
     * @param beginDate     время начала вызова
     * @param request       HttpServletRequest
     */
    public ServiceMethodCallInfo(@NotNull Guid callId, @NotNull String serviceClass, @NotNull String serviceMethod, @NotNull Map<String, Object> arguments, @NotNull Map<SpecialArg, Object> specialArgs, @Nullable Guid userId, @Nullable String userLogin, @NotNull Date beginDate, @Nullable HttpServletRequest request, boolean isLongPolling) {
        this.callId = callId;
        this.serviceClass = serviceClass;
        this.serviceMethod = serviceMethod;
        // Copies into a LinkedHashMap so the caller's iteration order is kept. It is then wrapped
        // read-only, so later changes to the caller's map do not show here and getArguments()
        // cannot be used to change it.
        this.arguments = Collections.unmodifiableMap(Maps.newLinkedHashMap(arguments));
        // Same copy-and-wrap as for arguments, keeping the caller's key order.
        this.specialArgs = Collections.unmodifiableMap(Maps.newLinkedHashMap(specialArgs));
        this.userId = userId;
        this.userLogin = userLogin;
        this.beginDate = DateUtils.copyDate(beginDate);
        this.request = request;
        this.longPolling = isLongPolling;
        // Each call starts with its own empty statistic object. It is never shared between calls.
        this.callStatistic = new ServiceMethodCallStatistic();
    }

    /**
     * Конструктор для тестов
     *
     * @param callId      идентификатор вызова
     * @param specialArgs тип вызова
     * @param userId      уникальный номер пользователя
     * @param beginDate   время начала вызова
     */
    public ServiceMethodCallInfo(@NotNull Guid callId, @NotNull Map<SpecialArg, Object> specialArgs, @Nullable Guid userId, @NotNull Date beginDate) {
        this.callId = callId;
        // Uses the runtime class, so a subclass reports its own simple name. The request name then
        // reads e.g. "ServiceMethodCallInfo.test".
        this.serviceClass = getClass().getSimpleName();
        this.serviceMethod = "test";
        // A test call always has an empty, immutable argument map.
        this.arguments = ImmutableMap.of();
        this.specialArgs = Collections.unmodifiableMap(Maps.newLinkedHashMap(specialArgs));
        this.userId = userId;
        this.userLogin = null;
        this.beginDate = DateUtils.copyDateNotNull(beginDate);
        this.request = null;
        this.longPolling = false;
        // Same as the main constructor: a fresh statistic per call.
        this.callStatistic = new ServiceMethodCallStatistic();
    }

    /**
     * Возвращает имя метода в формате ClassName.methodName
     */
    @NotNull
    public String getRequestName() {
        // E.g. serviceClass "OrderService" and serviceMethod "get" give "OrderService.get".
        return String.format("%s.%s", getServiceClass(), getServiceMethod());
    }

    /**
     * Возвращает класс сервиса
     *
     * @return класс сервиса
     */
    @NotNull
    public String getServiceClass() {
        return serviceClass;
    }

    /**
     * Возвращает метод сервиса
     *
     * @return метод сервиса
     */
    @NotNull
    public String getServiceMethod() {
        return serviceMethod;
    }

    /**
     * Возвращает метод сервиса для API version 3 (часть getServiceMethod после '/')
     *
     * @return метод сервиса
     */
    @NotNull
    public String getServiceMethodApiV3() {
        // Splits on every '/' and takes the second piece, so "orders/get" gives "get" and "a/b/c"
        // gives "b". A method name with no '/' has no second piece and throws
        // ArrayIndexOutOfBoundsException.
        return serviceMethod.split("/")[1];
    }

    /**
     * Признак того, выполняется ли для нас в данный момент лонгполлинг-метод.
     *
     * @return true - да, false - нет
     */
    public boolean isLongPolling() {
        return longPolling;
    }

    public void setLongPolling(boolean longPolling) {
        this.longPolling = longPolling;
    }

    /**
     * Возвращает параметры вызова
     *
     * @return параметры вызова
     */
    @NotNull
    public Map<String, Object> getArguments() {
        return arguments;
    }

    /**
     * Отформатировать аргументы.
     *
     * @return аргументы в виде строки.
     */
    @NotNull
    public String formatArguments() {
        return ArgumentsFormatUtil.formatArguments(getRequestName(), arguments);
    }

    /**
     * Возвращает тип вызова
     *
     * @return тип вызова
     */
    @NotNull
    public Map<SpecialArg, Object> getSpecialArgs() {
        return specialArgs;
    }

    /**
     * Возвращает уникальный номер пользователя
     *
     * @return уникальный номер пользователя
     */
    @Nullable
    public Guid getUserId() {
        return userId;
    }

    /**
     * Takes a non-null id. There is no way here to reset userId to null after it is set.
     */
    public void setUserId(@NotNull Guid userId) {
        this.userId = userId;
    }

    /**
     * Возвращает логин пользователя либо код, если исполнение происходит либо не в сессии, либо в
     * сессии без авторизации
     *
     * @return логин или код пользователя
     */
    @Nullable
    public String getUserLoginOrCode() {
        return userLogin;
    }

    /**
     * Takes a non-null login. Once set, the login cannot be cleared through this setter.
     */
    public void setUserLogin(@NotNull String userLogin) {
        this.userLogin = userLogin;
    }

    /**
     * Возвращает время начала вызова
     *
     * @return время начала вызова
     */
    @NotNull
    public Date getBeginDate() {
        return beginDate;
    }

    /**
     * Возвращает время завершения вызова
     *
     * @return время завершения вызова
     */
    @Nullable
    public Date getFinishDate() {
        return finishDate;
    }

    /**
     * Устанавливает время завершения вызова. Метод копирует переданную дату
     * {@link DateUtils#copyDate(Date)}
     *
     * @param finishDate время завершения вызова
     */
    public void setFinishDate(@Nullable Date finishDate) {
        // Null is passed through, so the finish date can be cleared again.
        this.finishDate = DateUtils.copyDate(finishDate);
    }

    /**
     * Возвращает HttpServletRequest
     *
     * @return HttpServletRequest
     */
    @Nullable
    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Возвращает последнее сообщение лога, созданного в потоке обработки данного вызова.
     * Возвращает null, если сообщений лога вызов еще не создал.
     */
    @Nullable
    public String getLastLoggingEvent() {
        return lastLoggingEvent;
    }

    /**
     * Возвращает идентификатор вызова.
     *
     * @return идентификатор вызова.
     */
    @NotNull
    public Guid getCallId() {
        return callId;
    }

    public void setLastLoggingEvent(@Nullable String lastLoggingEvent) {
        this.lastLoggingEvent = lastLoggingEvent;
    }

    /**
     * Возвращает id процесса во внешней системе.
     * Если для данного вызова не создано соединения с внешней системой, то dbProcessId = null
     *
     * @return id процесса, либо null
     */
    @Nullable
    public Integer getDbProcessId() {
        return dbProcessId;
    }

    /**
     * Устанавливает id процесса, полученный во внешней системе. Если данный вызов не имеет соединения с
     * внешней системой, то dbProcessId необходимо установить в null.
     *
     * @param dbProcessId id процесса
     */
    public void setDbProcessId(@Nullable Integer dbProcessId) {
        this.dbProcessId = dbProcessId;
    }

    /**
     * Возвращает hibernate сессию, через которую выполняется вызов.
     * Если он завершен (или не имеет соединения с бд), то результатом будет
     * null.
     *
     * @return hibernate сессия, либо null
     */
    @Nullable
    public Session getDbSession() {
        return dbSession;
    }

    /**
     * Установка соединения с БД, через которое вызов производит
     * длительное чтение данных.
     *
     * @param dbSession Hibernate сессия, либо null
     */
    public void setDbSession(@Nullable Session dbSession) {
        this.dbSession = dbSession;
    }

    /**
     * Возвращает true, если вызов был убит. Возвращает false, если вызов еще жив.
     */
    public boolean isKilled() {
        return killed;
    }

    /**
     * Устанавливает признак. Был ли вызов убит или нет.
     *
     * @param killed признак
     */
    public void setKilled(boolean killed) {
        this.killed = killed;
    }

    /**
     * Возвращает причину убийства вызова или null, если вызов не был убит.
     */
    @Nullable
    public String getKillReason() {
        return killReason;
    }

    /**
     * Устанавливает причину убийства вызова. Если вызов не был убит, нужно передать null.
     *
     * @param killReason причина
     */
    public void setKillReason(@Nullable String killReason) {
        this.killReason = killReason;
    }

    /**
     * Null means no thread is trying to kill this call yet.
     */
    @Nullable
    public Thread getKiller() {
        return killer;
    }

    /**
     * Pass null to show that no thread is trying to kill the call.
     */
    public void setKiller(@Nullable Thread killer) {
        this.killer = killer;
    }

    /**
     * Возвращает статистические данные работы данного сервис-метода
     */
    @NotNull
    public ServiceMethodCallStatistic getCallStatistic() {
        return callStatistic;
    }

    /**
     * Устанавливает текущий поток, в который этот метод был вызван.
     * @param newCurrentThread Новый currentThread (обычно это текущий поток, из которого вызван метод).
     */
    @Nullable
    protected Thread setCurrentThread(@Nullable Thread newCurrentThread) {
        // The swap is atomic under currentThreadLock. Returning the old value lets a caller put it
        // back when it is done with this call.
        synchronized (currentThreadLock) {
            final Thread previousThread = this.currentThread;
            currentThread = newCurrentThread;
            return previousThread;
        }
    }


    /**
     * Прервать поток обработки, если currentThread не равен null.
     */
    public void tryInterruptCurrentThread() {
        // The null check and the interrupt are under the same lock as setCurrentThread. This way
        // the interrupted thread is the one registered at that moment, and it cannot be cleared or
        // swapped between the check and the call.
        synchronized (currentThreadLock) {
            if (currentThread != null) {
                currentThread.interrupt();
            } else {
                // The guard keeps the message, and so toString(), from being built when INFO
                // logging is off.
                if (LOG.isInfoEnabled()) {
                    LOG.info("Current thread not found for call: " + this + ". Cannot interrupt thread.");
                }
            }
        }
    }

    /**
     * Получить поток, из под которого был вызван данный метод.
     * @return Поток, из под которого был вызван данный метод или null, если такого потока не существует.
     */
    @Nullable
    public Thread getCurrentThread() {
        // The field is not volatile, so it is read under the lock to see the latest value written
        // by setCurrentThread from another thread.
        synchronized (currentThreadLock) {
            return currentThread;
        }
    }

    @Override
    public String toString() {
        // E.g. "Class:[OrderService];method:[get];id:[...]". This is used in log messages such as
        // the one in tryInterruptCurrentThread.
        return String.format("Class:[%s];method:[%s];id:[%s]", serviceClass, serviceMethod, callId);
    }
}
