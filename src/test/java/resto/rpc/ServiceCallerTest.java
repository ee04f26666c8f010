/*
 * Covers the service caller on a cache-backed server. It tests registering OrderService and
 * refusing malformed services, and calling each kind of op: a cache write, a lazy read, a database
 * write and a non-transacted op. It also tests the REST entry point and killing a running call.
 * orders is registered once in @BeforeClass and shared by all tests. call builds the parameter
 * reader from the call info's own special args, and callInfo gives every call fresh ids.
 */
package resto.rpc;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import resto.DisplayableException;
import resto.Err;
import resto.Fixtures;
import resto.Fixtures.Order;
import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntitiesUpdateItem;
import resto.db.Guid;
import resto.db.PagingResultList;
import resto.db.PersistedEntity;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.revisions.RevisionManager;
import resto.localization.generated.RestoServerErrors;
import resto.utils.log4j.RestoLogger;
import resto.validate.ValidationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ServiceCallerTest {
    /**
     * echo logs through this logger, and the call info's last logging event then returns that
     * line.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @ClassRule
    public static final ExternalResource SERVER = Fixtures.server(true);

    private static ServiceCaller<OrderService> orders;

    @DataClass
    @javax.persistence.Entity
    public static class Receipt extends PersistedEntity {
    }

    @RemoteService(name = "orders")
    public static class OrderService {
        @Op
        public Order create(@Arg("name") String name) {
            Order order = Fixtures.order(name);
            Fixtures.cache().save(order);
            return order;
        }

        @Op
        @UsesDB(lazyResult = true)
        public Long countRecords() {
            return (Long) HibernateSession.get().createQuery("SELECT count(*) FROM EntityRecord").uniqueResult();
        }

        @Op
        @UsesDB(write = true)
        public Receipt addReceipt() {
            Receipt receipt = new Receipt();
            HibernateSession.get().save(receipt);
            return receipt;
        }

        /**
         * dontSendEntityUpdates makes the result carry no entities update, even when the caller
         * sends an entities version.
         */
        @Op(dontSendEntityUpdates = true)
        @NotTransacted
        public String echo(@Arg("text") String text) {
            LOG.info("echo " + text);
            // The ENABLE_WARNINGS special arg reaches the op through the validation context.
            assertTrue(ServiceMethodCaller.getValidationContext().isEnableWarnings());
            return ServiceMethodCaller.getCurrentCallInfo().getLastLoggingEvent();
        }

        @Op
        @NotTransacted
        public void sleep() throws InterruptedException {
            // The sleep is long enough that the kill test always interrupts it mid-call.
            Thread.sleep(20000);
        }
    }

    public static class Unnamed {
    }

    @RemoteService(name = "bad")
    public static class Overloaded {
        @Op
        public void get() {
        }

        @Op
        public void get(@Arg("id") String id) {
        }
    }

    @RemoteService(name = "bad")
    public static class Conflicting {
        @Op
        @UsesDB
        @NotTransacted
        public void both() {
        }
    }

    @RemoteService(name = "bad")
    public static class WritingPages {
        @Op
        @UsesDB(write = true)
        public PagingResultList<Order> page() {
            return null;
        }
    }

    @RemoteService(name = "bad")
    public static class ArgumentNames {
        @Op
        public void unnamed(String id) {
        }

        @Op
        public void twice(@Arg("id") String first, @Arg("id") String second) {
        }
    }

    @BeforeClass
    public static void register() {
        orders = ServiceCaller.of(OrderService.class);
    }

    private static Map<SpecialArg, Object> specialArgs(Object... pairs) {
        // The arguments alternate key and value, so an odd count throws on pairs[i + 1].
        Map<SpecialArg, Object> result = new EnumMap<>(SpecialArg.class);
        for (int i = 0; i < pairs.length; i += 2) {
            result.put((SpecialArg) pairs[i], pairs[i + 1]);
        }
        return result;
    }

    private static ServiceMethodCallResult call(String method, ServiceMethodCallInfo callInfo, Object... args) throws Exception {
        return orders.getMethodCaller(method).call(Fixtures.params(callInfo.getSpecialArgs(), args), callInfo);
    }

    private static ServiceMethodCallInfo callInfo(Map<SpecialArg, Object> specialArgs) {
        return new ServiceMethodCallInfo(Guid.newGuid(), specialArgs, Guid.newGuid(), new Date());
    }

    private static void assertRefused(Class<? extends Exception> error, Class<?> service) {
        try {
            ServiceCaller.of(service);
            fail("registered " + service);
        } catch (Exception e) {
            assertEquals(error, e.getClass());
        }
    }

    @Test
    public void registersACallerAnOpMethodAndRefusesWrongDeclarations() throws Exception {
        assertEquals("orders", orders.getServiceName());
        // The five ops are create, countRecords, addReceipt, echo and sleep.
        assertEquals(5, orders.getMethodNames().size());
        // create has neither @UsesDB nor @NotTransacted, so it gets the cache-backed caller.
        assertTrue(orders.getMethodCaller("create") instanceof AemServiceMethodCaller);
        assertEquals("name", ServiceCaller.getArgumentNames(OrderService.class.getMethod("create", String.class))[0]);
        assertRefused(RestoException.class, Unnamed.class);
        assertRefused(RestoException.class, Overloaded.class);
        assertRefused(RestoException.class, Conflicting.class);
        assertRefused(RestoException.class, WritingPages.class);
        assertRefused(IllegalStateException.class, ArgumentNames.class);
        try {
            ServiceMethodCaller.getArgumentNames(ArgumentNames.class.getMethod("twice", String.class, String.class));
            fail("two arguments of one name");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void callsEachModeOverTheCache() throws Exception {
        // The revision is read first so later checks can measure from it; the licence ids "a, b"
        // come out as the set {a, b}, recorded for the call's user id.
        int revision = Fixtures.cache().getRevision();
        ServiceMethodCallInfo callInfo = callInfo(specialArgs(SpecialArg.CLIENT_TYPE, "BACK", SpecialArg.ENTITIES_VERSION, revision,
                SpecialArg.OBTAINED_LICENSE_CONNECTIONS_IDS, "a, b"));
        ServiceMethodCallResult created = call("create", callInfo, "pasta");
        Order order = (Order) created.getResult();
        // The returned order is a separate instance from the cached one but holds the same data,
        // and the first update item carries its id.
        assertNotSame(Fixtures.cache().get(Order.class, order.getId()), order);
        assertEquals("pasta", Fixtures.cache().get(Order.class, order.getId()).name);
        EntitiesUpdateItem item = created.getSideEffectsInfo().getEntitiesUpdate().getItems().get(0);
        assertEquals(order.getId(), item.getId());
        assertEquals(new HashSet<>(Arrays.asList("a", "b")),
                orders.getMethodCaller("create").getUtility().getLicenseConnections(callInfo.getUserId()));

        assertTrue((Long) call("countRecords", callInfo(specialArgs())).getResult() >= 1);
        // The test closes the session left by the lazy-result call before the next call opens its
        // own.
        HibernateSession.close();

        Receipt receipt = (Receipt) call("addReceipt", callInfo(specialArgs())).getResult();
        // The receipt carries the highest committed revision, which lies more than one past the
        // start because create committed in between.
        assertEquals(RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision(), receipt.getRevision());
        assertTrue(receipt.getRevision() > revision + 1);
        assertNotNull(Fixtures.inSession(() -> HibernateUtil.getById(Receipt.class, receipt.getId())));

        ServiceMethodCallResult echo = call("echo", callInfo(specialArgs(SpecialArg.ENABLE_WARNINGS, true,
                SpecialArg.ENTITIES_VERSION, revision)), "hi");
        assertEquals("echo hi", echo.getResult());
        assertNull(echo.getSideEffectsInfo().getEntitiesUpdate());
        // Once the call ends, no call info stays on the thread.
        assertNull(ServiceMethodCaller.getCurrentCallInfo());
    }

    @Test
    public void restApiCallRunsWithoutParamsReaderAndClosesTheSession() throws Exception {
        ServiceMethodCallInfo callInfo = new ServiceMethodCallInfo(Guid.newGuid(), "orders", "orders/create",
                Collections.singletonMap("name", "rest"), specialArgs(), null, null, new Date(), null, false);
        // restApiCall takes the arguments as an array, with no parameter reader; afterwards no
        // session is open, even after the lazy countRecords.
        Order order = (Order) orders.getMethodCaller("create").restApiCall(new Object[] {"rest"}, callInfo);
        assertEquals("rest", Fixtures.cache().get(Order.class, order.getId()).name);
        assertTrue((Long) orders.getMethodCaller("countRecords").restApiCall(new Object[0], callInfo) >= 1);
        assertFalse(HibernateSession.isOpened());
    }

    @Test
    public void killedCallEndsWithItsReasonAndClearsTheThread() throws Exception {
        ServiceMethodCallInfo callInfo = callInfo(specialArgs());
        AtomicReference<Exception> error = new AtomicReference<>();
        Thread caller = new Thread(() -> {
            try {
                call("sleep", callInfo);
            } catch (Exception e) {
                error.set(e);
            }
        });
        caller.start();
        // Polling until the call has recorded its thread keeps the interrupt from arriving before
        // the call starts.
        while (callInfo.getCurrentThread() == null) {
            Thread.sleep(10);
        }
        // The reason " stopped by admin " comes back trimmed as the message body, with the
        // interrupted-call key and code, and the call info's thread is cleared.
        callInfo.setKilled(true);
        callInfo.setKillReason(" stopped by admin ");
        callInfo.setKiller(Thread.currentThread());
        callInfo.tryInterruptCurrentThread();
        caller.join();
        DisplayableException killed = (DisplayableException) error.get();
        assertEquals("stopped by admin", killed.getMessageBody());
        assertEquals(RestoServerErrors.Service_call_has_been_interrupted, killed.getMessageKey());
        assertEquals(Err.RMS_43751_1, killed.getCode());
        assertNull(callInfo.getCurrentThread());

        ValidationContext context = new ValidationContext("test", false, true);
        // invokeWith installs the context only while the lambda runs and puts the previous one
        // back afterwards.
        ServiceMethodCaller.invokeWith(context, () -> assertSame(context, ServiceMethodCaller.getValidationContext()));
        assertNotSame(context, ServiceMethodCaller.getValidationContext());
        try {
            // Nesting invokeWithCallInfo with a different call info throws
            // IllegalArgumentException.
            ServiceMethodCaller.invokeWithCallInfo(callInfo(specialArgs()),
                    () -> ServiceMethodCaller.invokeWithCallInfo(callInfo(specialArgs()), () -> 1));
            fail("nested call with another call info");
        } catch (IllegalArgumentException expected) {
        }
    }
}
