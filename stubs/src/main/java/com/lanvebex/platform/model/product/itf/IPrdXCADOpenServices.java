// Stand-in of the platform's CAD open services.
package com.lanvebex.platform.model.product.itf;

import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public interface IPrdXCADOpenServices {

    /** For each key of the map, a HashMap whose "Filename" is its authoring file; null when it has none. */
    HashMap<INavBusObject, HashMap<String, String>> getXCADAuthoringFileMD5AndFilename(Context ctx, Map<INavBusObject, INavBusObject> navObjects);
}
