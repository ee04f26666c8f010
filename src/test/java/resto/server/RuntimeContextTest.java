/*
 * Checks the process-wide runtime context and how its settings reach startup. A console context is
 * installed once and cannot be replaced. Two runtime starts then show that the context's period
 * start limits what the entity cache loads. Last, a loader for a class that is not a data class
 * must make startup throw after the context's failure hook has run.
 */
package resto.server;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDate;
import org.junit.Test;

import resto.Fixtures;
import resto.Fixtures.Visit;
import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.PersistedEntity;
import resto.db.hibernate.HibernateSession;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.PersistedEntityLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RuntimeContextTest {
    /**
     * Set only by the anonymous context's onStartupFailed override and read in the final catch
     * block, so it shows that the hook ran before the exception reached the test.
     */
    private boolean startupFailed;

    /** Not a @DataClass: its loader fails the start. */
    public static class Unregistered extends PersistedEntity {
    }

    /**
     * Dates the visit whole days before now: 20 falls before the ten-day period start used below,
     * and 1 falls after it.
     */
    private static Visit visit(int daysAgo) {
        Visit visit = new Visit();
        visit.date = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo));
        return visit;
    }

    @Test
    public void contextIsSetOnceAndItsPeriodLimitsWhatIsLoaded() {
        RuntimeContext context = new RuntimeContext.ConsoleRuntimeContext(true, new LocalDate().minusDays(10)) {
            @Override
            public void onStartupFailed() {
                startupFailed = true;
            }
        };
        RuntimeContext.setRuntimeContext(context);
        try {
            // Setting again fails even with the same instance, while setRuntimeContextIfNotSet
            // keeps the installed context and returns it.
            RuntimeContext.setRuntimeContext(context);
            fail("set twice");
        } catch (IllegalStateException expected) {
        }
        assertSame(context, RuntimeContext.setRuntimeContextIfNotSet(RuntimeContext.createConsoleContext(false)));

        AllEntityLoaders.register(Visit.class, new Fixtures.VisitLoader(true, false));
        RuntimeManager runtimeManager = Fixtures.start(true);
        Visit old = visit(20);
        Visit recent = visit(1);
        Fixtures.inSession(() -> {
            HibernateSession.get().save(old);
            return HibernateSession.get().save(recent);
        });
        RestoCoreProperties properties = RestoServiceLocator.get(RestoCoreProperties.class);
        assertTrue(properties.isDisableBackgroundTasks());
        assertEquals(new LocalDate().minusDays(10).toDate(), properties.getDbPeriodStart());
        runtimeManager.stop();

        // After the restart the cache is loaded from the database, where only the one-day-old
        // visit lies inside the period that starts 10 days ago.
        runtimeManager = Fixtures.start(true);
        Collection<Visit> loaded = Fixtures.cache().getAll(Visit.class);
        assertEquals(1, loaded.size());
        assertEquals(recent.getId(), loaded.iterator().next().getId());
        runtimeManager.stop();

        AllEntityLoaders.register(Unregistered.class, new PersistedEntityLoader(Unregistered.class));
        try {
            Fixtures.start(true);
            fail("started with a loader of an unregistered class");
        } catch (IllegalArgumentException expected) {
            assertTrue(startupFailed);
        }
    }
}
