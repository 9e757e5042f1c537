// Stand-in of the platform's identification service.
package com.lanvebex.platform.model.itf;

import com.lanvebex.platform.model.Oxid;

import java.util.List;

import matrix.db.Context;

public interface IOxidService {

    /** An Oxid for each pid whose object exists; unknown pids are left out. */
    List<Oxid> getOxidsFromPids(Context ctx, List<String> pids);
}
