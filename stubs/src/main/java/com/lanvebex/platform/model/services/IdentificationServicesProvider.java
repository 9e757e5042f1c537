// Stand-in of the platform's identification services: an object is identified by its physicalid.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.IOxidService;

import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObject;

/**
 * Keeps the pids whose objects exist in the stub database, in input order.
 */
public class IdentificationServicesProvider {

    public static IOxidService getOxidService() {
        return (ctx, pids) -> {
            List<Oxid> oxids = new ArrayList<>();
            for (String pid : pids) {
                if (new BusinessObject(pid).exists(ctx)) {
                    oxids.add(new Oxid(pid));
                }
            }
            return oxids;
        };
    }
}
