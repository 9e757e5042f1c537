// Stand-in of the platform's navigation services: a navigable object holds its Oxid.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

/**
 * Each NavBusObject only wraps the given Oxid; the Context is ignored.
 */
public class NavigationServicesProvider {

    public static INavBusProvider getNavBusProvider() {
        return (ctx, oxid) -> new NavBusObject(oxid);
    }

    private static class NavBusObject implements INavBusObject, IOxIdentifiable {

        private final Oxid oxid;

        NavBusObject(Oxid oxid) {
            this.oxid = oxid;
        }

        @Override
        public Oxid getOxid() {
            return oxid;
        }
    }
}
