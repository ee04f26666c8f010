/*
 * Registers a record-stored Menu and a Hibernate-mapped Table with their loaders, then starts the
 * runtime in console mode. It calls createMenu through ServiceCaller with a hand-built parameter
 * reader and prints the entities update returned with the call. It then asks the update manager
 * what a client at revision 0 should receive. stop runs in finally, so the runtime ends even when
 * the call or the update fails.
 */
package resto.example;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.DiscriminatorValue;

import resto.ClientTypes;
import resto.back.cache.AemUpdateManager;
import resto.back.cache.EntitiesUpdate;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.AsyncEntityManager;
import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.HibernateEntityLoader;
import resto.db.loaders.PersistedEntityLoader;
import resto.rpc.RemoteService;
import resto.rpc.ServiceCaller;
import resto.rpc.ServiceMethodCallInfo;
import resto.rpc.ServiceMethodCallResult;
import resto.rpc.ServiceParamsReader;
import resto.rpc.SpecialArg;
import resto.server.RuntimeContext;

/**
 * The caller's part: two entities and their loaders, the start, one service call that saves an
 * entity through the cache, and the client's update.
 */
public class Example {

    /** A menu stored as an XML record. */
    @DataClass
    public static class Menu extends PersistedEntity {
        String title;
    }

    /** A table mapped by Hibernate. */
    @DataClass
    @javax.persistence.Entity
    @DiscriminatorValue("T")
    public static class Table extends CachedEntity {
        int seats;
    }

    @RemoteService(name = "menus")
    public static class MenuService {
        @Op
        public Menu createMenu(@Arg("title") String title) {
            Menu menu = new Menu();
            menu.title = title;
            // The save goes through the asynchronous cache, which is why the call result carries
            // an entities update that main prints.
            RestoServiceLocator.get(AsyncEntityManager.class).save(menu);
            return menu;
        }
    }

    public static void main(String[] args) throws Exception {
        AllEntityLoaders.register(Menu.class, new PersistedEntityLoader<Menu>(Menu.class));
        AllEntityLoaders.register(Table.class, new HibernateEntityLoader<Table>(Table.class) { });
        RuntimeManager runtimeManager = RuntimeManager.start(RuntimeContext.createConsoleContext(true));
        try {
            // The special args make the caller treat the client as a front client at entities
            // version 0; the reader hands out the single argument Lunch and reports zero
            // deserialization time.
            Map<SpecialArg, Object> specialArgs = new HashMap<>();
            specialArgs.put(SpecialArg.CLIENT_TYPE, ClientTypes.FRONT);
            specialArgs.put(SpecialArg.ENTITIES_VERSION, 0);
            ServiceParamsReader params = new ServiceParamsReader() {
                public Object[] getMethodArgs() {
                    return new Object[] {"Lunch"};
                }

                public Object getSpecialArg(SpecialArg arg) {
                    return specialArgs.get(arg);
                }

                public long getDeserializationTime() {
                    return 0;
                }
            };
            // The call info gets a fresh id, the service and method names, the title argument by
            // name and the same special args.
            ServiceMethodCallResult result = ServiceCaller.of(MenuService.class).getMethodCaller("createMenu")
                    .call(params, new ServiceMethodCallInfo(Guid.newGuid(), "menus", "createMenu",
                            Collections.singletonMap("title", "Lunch"), specialArgs, null, null, new Date(), null, false));
            System.out.println("Update sent with the result: " + result.getSideEffectsInfo().getEntitiesUpdate());

            AemUpdateManager updateManager = RestoServiceLocator.get(AemUpdateManager.class);
            // getUpdate runs on RestoExecutor and asks for Menu changes since revision 0 for a
            // BACK client; get(0) below throws if the update has no items.
            EntitiesUpdate update = RestoServiceLocator.get(RestoExecutor.class).call(() -> updateManager.getUpdate(0,
                    Collections.singletonList(Menu.class), "BACK", false));
            System.out.println("Update for a client at revision 0: " + update);
            System.out.println(update.getItems().get(0).getXml());
        } finally {
            runtimeManager.stop();
        }
    }
}
