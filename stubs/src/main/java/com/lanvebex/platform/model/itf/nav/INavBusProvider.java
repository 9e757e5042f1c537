// Stand-in of the platform's provider of navigable business objects.
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.Oxid;

import matrix.db.Context;

public interface INavBusProvider {

    /** A new INavBusObject, which is also an IOxIdentifiable. */
    INavBusObject createNavBusObject(Context ctx, Oxid oxid);
}
