// Stand-in of the platform's interface of what has an Oxid.
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.Oxid;

public interface IOxIdentifiable {

    Oxid getOxid();
}
